/*
 * Loads the friend list and then the friend-request list from ApiClient, and routes each result to
 * the page handler as a message: 0 and 1 for friend-list success or failure, 2 and 3 for
 * request-list success or failure, and 4 to hide the loading indicator. The handled results fill
 * friendGroups, friendRequests and requestsCount, which the friend list, the local search and the
 * request gallery all read. setupPage must run findViews before loadData and initListeners,
 * because both use the looked-up views. onInitData reruns that sequence on resume and after close,
 * so each pass rebuilds the views and refetches the data.
 */
package com.elmetia.page;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvotec.util.DateFormatUtils;
import com.lanvotec.util.KTLog;
import com.lanvotec.util.Persistence;
import com.elmetia.analytics.Analytics;
import com.elmetia.api.ApiClient;
import com.elmetia.core.CommunityManager;
import com.elmetia.core.ErrorMessages;
import com.elmetia.core.FriendStatusPuller;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.ElmeTiaManager;
import com.elmetia.core.ListItem;
import com.elmetia.listitem.FriendItem;
import com.elmetia.listitem.FriendRequestAvatarItem;
import com.elmetia.listitem.TitleItem;
import com.elmetia.model.BaseInfo;
import com.elmetia.model.FriendRequest;
import com.elmetia.model.UserInfo;
import com.elmetia.model.UserProfile;
import com.elmetia.network.ResponseCallback;
import com.elmetia.network.ServerResponse;
import com.elmetia.res.AppResources;
import com.elmetia.response.parse.FriendRequestPagination;
import com.elmetia.response.parse.UserListPagination;
import com.elmetia.session.NewsNotifier;
import com.elmetia.session.UserManager;
import com.elmetia.tools.Tools;
import com.elmetia.widget.HorizontalListView;
import com.elmetia.widget.TouchFeedbackListener;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;

/**
 * Lists the user's friends, filters them locally by nickname, and shows a gallery of
 * friend-request avatars. When both lists come back empty, it opens NoFriendsPage instead. The
 * page registers itself as a NewsNotifier listener when it is constructed.
 */
public class MyFriendsPage extends NavigablePage implements NewsNotifier.NewsListener {
    /**
     * Key of friendGroups under which the full friend list from the server is stored.
     */
    private final String friendListKey = "friendlist";
    /**
     * Key under which searchFriends stores its matches in a separate map, so search results never
     * enter friendGroups.
     */
    private final String searchKey = "search";
    /**
     * Replaced with an empty map at the start of each requestFriendData, so a reload drops the
     * previous list until the new response is stored.
     */
    private HashMap<String, ArrayList<UserProfile>> friendGroups; // 1个分组
    /**
     * Requests from the last successful request-list response; null until then, which
     * hasFriendRequests treats as empty.
     */
    private ArrayList<FriendRequest> friendRequests;
    private ListView friendsListView;// 朋友列表view
    private TextView noFriendsText;
    private LinearLayout friendsSection;
    private View addFriendView;
    private RelativeLayout requestsBadge;// 邀请小旗
    private LinearLayout requestsLayout;// 邀请列表
    private TextView requestsCountText;// 邀请小旗文字
    private ItemAdapter requestsGalleryAdapter;
    private ImageView addButton;
    private ImageView clearButton;
    private TextView searchButton;
    private EditText searchInput;
    /**
     * Largest number of avatars setFriendRequestGallery shows: 4 in portrait and 6 otherwise,
     * fixed at construction so a later rotation does not change it.
     */
    private int maxGalleryItems;
    /**
     * Set from each request-list response, or to the saved seen count in onDisplayed; while it is
     * 0, onDisplayed skips its recheck.
     */
    private int requestsCount; // 总条数

    public MyFriendsPage() {
        super(false);
        // Paired with the unregisterObserver call in onBeforeDestroy.
        NewsNotifier.getInstance().registerObserver(this);
        // ElmeTiaManager.getContext() must be an Activity, or this cast throws ClassCastException.
        boolean isPortrait = ((Activity) (ElmeTiaManager.getContext())).getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        maxGalleryItems = isPortrait ? 4 : 6;
    }

    @Override
    public void close() {
        super.close();
        // If super.close() left this page open, its views are looked up again and its data
        // refetched through onInitData.
        if (!isClosed()) {
            onInitData();
        }
    }

    @Override
    protected int getLayoutId() {
        return AppResources.LayoutIds.my_friends;
    }

    @Override
    protected void bindViews(View view) {
    }

    @Override
    protected void onInitData() {
        setupPage();
    }

    private void showPendingPage() {
        // pendingLogin is a one-shot flag. It is cleared before navigating, so FriendRequestListPage
        // opens only once per flag.
        if (CommunityManager.pendingLogin) {
            CommunityManager.pendingLogin = false;
            FriendRequestListPage p = new FriendRequestListPage();
            goNextPage(p);
        }

    }

    @Override
    public boolean handleMessage(Message msg) {
        // Every case breaks out to super.handleMessage, so the base page also receives each of
        // these messages.
        switch (msg.what) {
            case 0:
                // Only stores the list; drawing waits for message 2, because updateFriendRequests
                // is what calls showFriendItems.
                UserListPagination userListPagination = (UserListPagination) msg.obj;
                updateFriendList(userListPagination);
                break;
            case 1:
                ServerResponse responseObject = (ServerResponse) msg.obj;
                // The activity is looked up when the message is handled and used for string
                // lookups and the toast.
                Activity mActivity = NavigablePage.getCurrentActivity();
                int stringRes = 0;
                String message = responseObject.getMessage();
                KTLog.e("YpMyFirendsPage", "get friendslist, errorCode = " + responseObject.getErrorCode());
                // For 150105 the message field carries the restriction end: "0" means permanent,
                // any other value is seconds since the epoch, so "90" becomes new Date(90000).
                switch (responseObject.getErrorCode()) {
                    case 150105:
                        if ("0".equals(responseObject.getMessage())) {
                            stringRes = AppResources.StringIds.restricted_forever;
                            message = mActivity.getString(stringRes);
                        } else {
                            stringRes = AppResources.StringIds.restricted_until;
                            // A message that is not a number makes parseLong throw
                            // NumberFormatException here.
                            long endTime = Long.parseLong(responseObject.getMessage());
                            Date date = new Date(endTime * 1000);
                            message = String.format(mActivity.getString(stringRes), DateFormatUtils.formatTime(mActivity, date));
                        }
                        break;
                    case 10101:
                        stringRes = AppResources.StringIds.error_10101;
                        message = mActivity.getString(stringRes);
                        break;
                    case 150301:
                        stringRes = AppResources.StringIds.error_150301;
                        message = mActivity.getString(stringRes);
                        break;
                    default:
                        message = ErrorMessages.getResponseMessage(responseObject);
                        break;
                }
                // Codes 150104 and 150101 clear the current user through changeUser(null), on top
                // of the toast.
                if (responseObject.getErrorCode() == 150104 || responseObject.getErrorCode() == 150101) {
                    UserManager.getInstance().changeUser(null);
                }
                Toast.makeText(mActivity, message, Toast.LENGTH_SHORT).show();
                break;
            case 2:
                // The page may have closed during the 10 ms delay.
                if (isClosed()) {
                    break;
                }
                FriendRequestPagination friendRequestPagination = (FriendRequestPagination) msg.obj;
                updateFriendRequests(friendRequestPagination);
                break;
            case 3:
                // Same handling as case 1, for request-list failures, except that 10101 has no
                // branch here and falls to the ErrorMessages default.
                ServerResponse responseObject2 = (ServerResponse) msg.obj;
                Activity mActivity2 = NavigablePage.getCurrentActivity();
                int stringRes2 = 0;
                String message2 = responseObject2.getMessage();
                KTLog.e("YpMyFirendsPage", "get friendslist, errorCode = " + responseObject2.getErrorCode());
                switch (responseObject2.getErrorCode()) {
                    case 150105:
                        if ("0".equals(responseObject2.getMessage())) {
                            stringRes2 = AppResources.StringIds.restricted_forever;
                            message2 = mActivity2.getString(stringRes2);
                        } else {
                            stringRes2 = AppResources.StringIds.restricted_until;
                            long endTime2 = Long.parseLong(responseObject2.getMessage());
                            Date date2 = new Date(endTime2 * 1000);
                            message2 = String.format(mActivity2.getString(stringRes2), DateFormatUtils.formatTime(mActivity2, date2));
                        }
                        break;
                    case 150301:
                        stringRes2 = AppResources.StringIds.error_150301;
                        message2 = mActivity2.getString(stringRes2);
                        break;
                    default:
                        message2 = ErrorMessages.getResponseMessage(responseObject2);
                        break;
                }
                if (responseObject2.getErrorCode() == 150104 || responseObject2.getErrorCode() == 150101) {
                    UserManager.getInstance().changeUser(null);
                }
                Toast.makeText(mActivity2, message2, Toast.LENGTH_SHORT).show();
                break;
            case 4:
                // Hides the indicator shown at the start of requestFriendData.
                hideLoading();
                break;
        }
        return super.handleMessage(msg);
    }

    /**
     * True only when friendGroups exists and holds a non-empty list under friendListKey; a search
     * result never counts.
     */
    protected boolean hasFriends() {
        if (friendGroups != null) {
            ArrayList<UserProfile> friendsModelList = friendGroups.get(friendListKey);
            return friendsModelList != null && !friendsModelList.isEmpty();
        }
        return false;
    }

    protected boolean hasFriendRequests() {
        return friendRequests != null && !friendRequests.isEmpty();
    }

    /**
     * True when the friend list and the request list are both empty or missing;
     * updateFriendRequests then opens NoFriendsPage.
     */
    private boolean hasNoContent() {
        return !hasFriends() && !hasFriendRequests();
    }

    /**
     * 设置整个页面
     */
    private void setupPage() {
        findViews();
        loadData();
        initListeners();
    }

    @Override
    public void onDisplayed() {
        super.onDisplayed();
        // Passes the puller's pending-change flag to onNewsChanged, which ignores it and returns
        // false.
        onNewsChanged(FriendStatusPuller.getInstance().hasChanges());
        showPendingPage();
        // When a request total is known and differs from the count saved as seen, the data is
        // refetched. Example: requestsCount 5 and saved 3 triggers loadData and sets requestsCount
        // to 3 until the new response stores the server total.
        if (requestsCount != 0) {
            Context context = NavigablePage.getCurrentActivity();
            int requestNum = Tools.getFriendRequestNum(context);
            if (requestsCount != requestNum) {
                loadData();
                requestsCount = requestNum;
            }
        }
    }

    @Override
    public void onDisplayChanged(boolean displayed) {
        // Unlike onDisplayed, this path does not recheck the request count.
        if (displayed) {
            boolean hasNews = FriendStatusPuller.getInstance().hasChanges();
            onNewsChanged(hasNews);
            showPendingPage();
        }
    }

    /**
     * 查找页面中的控件
     */
    public void findViews() {
        friendsListView = (ListView) getContentView().findViewById(AppResources.ViewIds.friends_list);
        addFriendView = getContentView().findViewById(AppResources.ViewIds.add_friend_view);
        requestsLayout = (LinearLayout) getContentView().findViewById(AppResources.ViewIds.requests_layout);
        addButton = (ImageView) getContentView().findViewById(AppResources.ViewIds.add_button);
        requestsBadge = (RelativeLayout) getContentView().findViewById(AppResources.ViewIds.requests_badge);
        requestsCountText = (TextView) getContentView().findViewById(AppResources.ViewIds.requests_count_text);
        searchButton = (TextView) getContentView().findViewById(AppResources.ViewIds.search_button);
        clearButton = (ImageView) getContentView().findViewById(AppResources.ViewIds.clear_button);
        searchInput = (EditText) getContentView().findViewById(AppResources.ViewIds.search_input);
        // updateSearchButton(true) sets the search label and shows the button, and the next line
        // hides it again until text is typed.
        updateSearchButton(true);
        searchButton.setVisibility(View.GONE);
        noFriendsText = (TextView) getContentView().findViewById(AppResources.ViewIds.no_friends_text);
        // Hidden at lookup; updateFriendRequests sets its visibility again after each request-list
        // response.
        noFriendsText.setVisibility(View.GONE);
        friendsSection = (LinearLayout) getContentView().findViewById(AppResources.ViewIds.friends_section);
    }

    public void loadData() {
        requestFriendData();// 好友列表，好友请求列表
    }

    public void initListeners() {
        // Captured once at setup; the request-entry and search listeners use this activity rather
        // than looking it up at click time.
        final Activity mActivity = NavigablePage.getCurrentActivity();
        requestsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saves the current total as seen before opening the list; updateFriendRequests
                // later counts only requests above this number as new.
                Tools.setFriendRequestNum(mActivity, requestsCount);
                goNextPage(new FriendRequestListPage());
            }
        });
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.logEvent(NavigablePage.getCurrentActivity(), "elmetia_community_friend_click_add", null);
                SnsFriendsPage p = new SnsFriendsPage();
                goNextPage(p);
            }
        });
        addButton.setOnTouchListener(new TouchFeedbackListener());
        addFriendView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.logEvent(NavigablePage.getCurrentActivity(), "elmetia_community_friend_click_add", null);
                SnsFriendsPage p = new SnsFriendsPage();
                goNextPage(p);
            }
        });
        addFriendView.setOnTouchListener(new TouchFeedbackListener());
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the soft keyboard only when some view has focus, because getCurrentFocus()
                // supplies the window token.
                if (mActivity.getCurrentFocus() != null) {
                    InputMethodManager m = (InputMethodManager) mActivity.getSystemService(Activity.INPUT_METHOD_SERVICE);
                    m.hideSoftInputFromWindow(mActivity.getCurrentFocus().getWindowToken(), 0);
                }
                String keyword = searchInput.getText().toString();
                // A valid keyword filters the already loaded list; no server search is made.
                if (validateKeyword(keyword)) {
                    searchFriends(keyword);
                }
            }
        });
        searchButton.setOnTouchListener(new TouchFeedbackListener());
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchInput.setText("");
            }
        });
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Emptying the field hides both buttons and restores the full list; any text shows
                // the clear and search buttons.
                if (searchInput.getText().toString().length() == 0) {
                    clearButton.setVisibility(View.INVISIBLE);
                    searchButton.setVisibility(View.GONE);
                    resetSearchResults();
                } else {
                    clearButton.setVisibility(View.VISIBLE);
                    updateSearchButton(true);
                }
            }
        });

    }

    public void setTitle(String title) {
    }

    /**
     * true shows the button with the search label; false sets the close label but hides it.
     * Nothing happens before findViews has set searchButton.
     */
    private void updateSearchButton(boolean search) {
        Activity mActivity = NavigablePage.getCurrentActivity();
        if (searchButton != null) {
            if (search) {
                String searchText = mActivity.getString(AppResources.StringIds.search);
                searchButton.setText(searchText);
                searchButton.setVisibility(View.VISIBLE);
            } else {
                String closeText = mActivity.getString(AppResources.StringIds.close);
                searchButton.setText(closeText);
                searchButton.setVisibility(View.GONE);
            }
        }
    }

    private void resetSearchResults() {
        // setTitle does nothing, so only the list is redrawn from friendGroups.
        setTitle(NavigablePage.getCurrentActivity().getResources().getString(AppResources.StringIds.friends_title));
        showFriendItems(friendGroups, false);
    }

    private void searchFriends(String keyword) {
        setTitle(NavigablePage.getCurrentActivity().getResources().getString(AppResources.StringIds.search_result_title));
        // A fresh map that holds only the matches, so friendGroups stays intact for
        // resetSearchResults.
        HashMap<String, ArrayList<UserProfile>> groups = new HashMap<String, ArrayList<UserProfile>>();
        ArrayList<UserProfile> models = new ArrayList<UserProfile>();
        if (friendGroups.get(friendListKey) != null) {
            for (UserProfile m : friendGroups.get(friendListKey)) {
                // Case-sensitive substring match: keyword "an" matches nickname "Dana" but not
                // "ANNA".
                if (m.getNickName().indexOf(keyword) != -1) {
                    models.add(m);
                }
            }
        }
        // An empty result still reaches showFriendItems, which then clears the list.
        if (models.size() == 0)
            Toast.makeText(NavigablePage.getCurrentActivity(), NavigablePage.getCurrentActivity().getResources().getString(AppResources.StringIds.no_search_result), Toast.LENGTH_SHORT).show();
        groups.put(searchKey, models);
        showFriendItems(groups, true);
    }

    private boolean validateKeyword(String keyword) {
        Activity mActivity = NavigablePage.getCurrentActivity();
        String showText = null;
        // Accepts 1 to 100 characters. An empty keyword toasts keyword_empty, and one of 101
        // characters toasts keyword_length_range formatted with 1 and 100.
        if (keyword == null || keyword.length() < 1) {
            showText = mActivity.getString(AppResources.StringIds.keyword_empty);
            showToast(showText);
            return false;
        }
        if (keyword.length() > 100) {
            int minLength = 1;
            int maxLenght = 100;
            String temp = mActivity.getString(AppResources.StringIds.keyword_length_range);
            showText = String.format(temp, minLength, maxLenght);
            showToast(showText);
            return false;
        }
        return true;
    }

    private void showToast(String desc) {
        // A null text shows no toast.
        if (desc != null) {
            Toast.makeText(NavigablePage.getCurrentActivity(), desc, Toast.LENGTH_SHORT).show();
        }
    }

    private void updateFriendList(UserListPagination pagination) {
        KTLog.v("YpMyFirendsPage", "updateView4FriendList");
        // Stores the server total, not the list length, as a string in the user's friend count: a
        // total of 37 becomes "37" however many users came back.
        friendGroups.put(friendListKey, pagination.getUsers());
        UserManager.getInstance().getUser().friends.setCount(pagination.getTotal() + "");
    }

    private void updateFriendRequests(FriendRequestPagination pagination) {
        KTLog.v("YpMyFirendsPage", "updateView4FriendRequests");
        // Replaced before hasNoContent runs, so the check uses this response together with the
        // friend list already stored.
        friendRequests = pagination.getRequests();
        boolean needShowNoFriendsPage = hasNoContent();
        // With no friends and no requests, NoFriendsPage opens and none of the badge, entry or
        // list views below are updated.
        if (needShowNoFriendsPage) {
            NoFriendsPage p = new NoFriendsPage();
            goNextPage(p);
            return;
        }
        showFriendItems(friendGroups, false);
        int requestsNum = pagination.getTotal();
        requestsCount = requestsNum;
        if (requestsNum > 0) {
            // Compares the server total with the count saved when the request list was last
            // opened.
            int preRequestNum = Tools.getFriendRequestNum(getCurrentActivity());
            if (requestsNum != preRequestNum) {
                // Example: total 5 and saved 3 give 2 new; total 2 and saved 5 give a negative
                // value, so all 2 are treated as new.
                int newRequestsCount = requestsNum - preRequestNum;
                if (newRequestsCount < 0) {
                    preRequestNum = 0;
                    newRequestsCount = requestsNum;
                }

                // The badge shows the full server total, not only the new requests.
                requestsCountText.setText(pagination.getTotal() + "");
                requestsBadge.setVisibility(View.VISIBLE);
                ArrayList<FriendRequest> friendReqModels = pagination.getRequests();
                ArrayList<UserInfo> models = new ArrayList<UserInfo>();
                int cnt = 0;
                // Takes the first min(new, 6) requests; new is non-zero in this branch, so at
                // least one is taken when the list has any; the gallery then trims to
                // maxGalleryItems.
                int num = Math.min(newRequestsCount, 6);
                for (FriendRequest m : friendReqModels) {
                    UserInfo model = new UserInfo();
                    model.headUrl = m.getUser().getHeadUrl();
                    models.add(model);
                    cnt++;
                    if (cnt >= num) {
                        break;
                    }
                }
                setFriendRequestGallery(models);
            } else {
                // No new requests since the list was last opened: the badge is hidden and a plain
                // entry view is shown instead.
                requestsBadge.setVisibility(View.GONE);
                // The entry view is looked up on each response, and its click listener is set
                // again each time.
                View imageView = getContentView().findViewById(AppResources.ViewIds.requests_entry);
                imageView.setVisibility(View.VISIBLE);
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        goNextPage(new FriendRequestListPage());
                    }
                });
                imageView.setOnTouchListener(new TouchFeedbackListener());
            }
        } else {
            // With no requests at all, both the badge and the entry view are hidden.
            requestsBadge.setVisibility(View.GONE);
            getContentView().findViewById(AppResources.ViewIds.requests_entry).setVisibility(View.GONE);
        }
        // needShowNoFriendsPage is false whenever this line runs, because the true case returned
        // above, so noFriendsText ends up hidden.
        noFriendsText.setVisibility(needShowNoFriendsPage ? View.VISIBLE : View.GONE);
        friendsSection.setVisibility(hasFriends() ? View.VISIBLE : View.GONE);
    }

    /**
     * 先请求好友列表，再请求好友请求列表，结果交给handler处理
     */
    protected void requestFriendData() {
        // The indicator shown here is hidden by message 4 from the request-list callback.
        showLoading();
        friendGroups = new HashMap<String, ArrayList<UserProfile>>();
        ApiClient.getInstance().getChannelFriends(String.valueOf(BaseInfo.gameId), UserManager.getInstance().getToken(), CommunityManager.channelId, "android", 0, new ResponseCallback() {
            @Override
            public void onResponse(ServerResponse responseObject4AlsoPlaying) {
                // A closed page drops the friend-list result and never asks for requests.
                if (isClosed()) {
                    return;
                }
                // The request list is requested before this friend-list result is handled, so both
                // stages start from this one callback.
                ApiClient.getInstance().getFriendRequestList(BaseInfo.gameId + "", UserManager.getInstance().getToken(), String.valueOf(0), String.valueOf(20), String.valueOf(0), new ResponseCallback() {
                    @Override
                    public void onResponse(ServerResponse responseObject) {
                        Handler handler = getHandler();
                        // Posted before the closed check, so loading is hidden even when the page
                        // closed in the meantime.
                        handler.sendEmptyMessageDelayed(4, 2L);
                        KTLog.v("YpMyFirendsPage", "get friendrequest complete");
                        if (isClosed()) {
                            return;
                        }
                        FriendRequestPagination pagination = null;
                        if (responseObject.isSuccess()) {
                            KTLog.v("YpMyFirendsPage", "get friendrequest success");
                            pagination = (FriendRequestPagination) responseObject.parse();
                            // Posted with a longer delay than message 4 (2 ms), so loading is
                            // hidden before the request list and friend list are drawn.
                            handler.sendMessageDelayed(handler.obtainMessage(2, pagination), 10L);
                        } else {
                            handler.sendMessage(handler.obtainMessage(3, responseObject));
                        }
                    }
                });
                Handler handler = getHandler();
                if (responseObject4AlsoPlaying.isSuccess()) {
                    UserListPagination pagination4AlsoPlaying = (UserListPagination) responseObject4AlsoPlaying.parse();
                    // The friend list is stored directly here and again when message 0 is handled.
                    updateFriendList(pagination4AlsoPlaying);
                    handler.sendMessage(handler.obtainMessage(0, pagination4AlsoPlaying));
                } else {
                    handler.sendMessage(handler.obtainMessage(1, responseObject4AlsoPlaying));
                }
            }
        });
    }

    /**
     * 生成好友列表项
     */
    private ArrayList<ListItem> generateItems(HashMap<String, ArrayList<UserProfile>> groups, boolean isSearch) {
        ArrayList<ListItem> items = new ArrayList<ListItem>();
        KTLog.d("YpMyFirendsPage", "=====generateItems, getMyRootView()111 = " + getContentView());
        // With no content view yet the method returns null, which showFriendItems treats as
        // nothing to draw.
        if (getContentView() != null) {
            KTLog.d("YpMyFirendsPage", "=====generateItems, getMyRootView()222 = " + getContentView().findViewById(AppResources.ViewIds.empty_view));
            // empty_view is hidden first and shown again only in the no-friends case below.
            getContentView().findViewById(AppResources.ViewIds.empty_view).setVisibility(View.GONE);
            ListItem item;
            if (isSearch) {
                ArrayList<UserProfile> searchModels = groups.get(searchKey);
                // No matches give an empty list without a title, which clears the ListView.
                if (searchModels == null || searchModels.size() == 0) {
                    return items;
                }

                String titleString = NavigablePage.getCurrentActivity().getResources().getString(AppResources.StringIds.friends_title);
                TitleItem homeTitleItem = new TitleItem(titleString);
                items.add(homeTitleItem);
                for (UserProfile model : searchModels) {
                    FriendItem post = new FriendItem(this, model);
                    items.add(post);
                }
            } else {
                ArrayList<UserProfile> alsoList = groups.get(friendListKey);
                if (alsoList == null || alsoList.size() == 0) {
                    // Reads the request count cached for this user's id under the community cache
                    // keys, defaulting to "0".
                    String s = Persistence.loadString(NavigablePage.getCurrentActivity(), "rms_community_datacache_type", "rms_community_datacache_name_friendship_request_count" + UserManager.getInstance().getUser().userId, "0");
                    int num = Integer.parseInt(s);
                    if (num <= 0) {
                        // empty_view shows only when there are no friends, the cached count is 0
                        // or less and FriendStatusPuller reports no pending changes.
                        if (!FriendStatusPuller.getInstance().hasChanges()) {
                            getContentView().findViewById(AppResources.ViewIds.empty_view).setVisibility(View.VISIBLE);
                        }
                    }
                } else {
                    if (alsoList != null && alsoList.size() != 0) {
                        // The title is friends_in_app_title formatted with this app's label from
                        // getAppName.
                        String titleString = String.format(NavigablePage.getCurrentActivity().getResources().getString(AppResources.StringIds.friends_in_app_title), getAppName(NavigablePage.getCurrentActivity()));
                        TitleItem homeTitleItem = new TitleItem(titleString);
                        items.add(homeTitleItem);

                        for (UserProfile model : alsoList) {
                            FriendItem post = new FriendItem(this, model);
                            items.add(post);
                        }
                    }
                }
            }
        } else {
            KTLog.d("YpMyFirendsPage", "=====generateItems, getMyRootView()333 = " + isClosed());
            return null;
        }

        return items;
    }

    /**
     * Returns the installed label of the running app, used in the friend-list title.
     */
    private String getAppName(Context context) {
        PackageManager packageManager = context.getApplicationContext().getPackageManager();
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        String string = (String) packageManager.getApplicationLabel(applicationInfo);
        return string;
    }


    @Override
    protected void onBeforeDestroy() {
        super.onBeforeDestroy();
        // Matches the registration in the constructor.
        NewsNotifier.getInstance().unregisterObserver(this);
    }

    @Override
    protected void onResumed() {
        super.onResumed();
        // Each resume reruns setupPage, so views are looked up again, friend data is refetched and
        // listeners are attached again.
        if (!isClosed()) {
            onInitData();
        }
    }

    /**
     * 显示好友列表或搜索结果
     */
    private void showFriendItems(HashMap<String, ArrayList<UserProfile>> groups, boolean hasSearched) {
        ArrayList<ListItem> items = generateItems(groups, hasSearched);
        if (items == null) {
            return;
        }
        // A new adapter is built on every call instead of updating the existing one.
        ItemAdapter adapter = new ItemAdapter(getCurrentActivity(), friendsListView, items);
        friendsListView.setAdapter(adapter);
    }


    /**
     * Ignores hasBadge and returns false; onDisplayed and onDisplayChanged call it with
     * FriendStatusPuller.hasChanges().
     */
    public boolean onNewsChanged(boolean hasBadge) {
        return false;
    }

    /**
     * 显示好友请求头像列表，从列表末尾取
     */
    private void setFriendRequestGallery(ArrayList<UserInfo> friendRequestModels) {
        final Activity mActivity = NavigablePage.getCurrentActivity();
        ArrayList<ListItem> friendRequestItemList = new ArrayList<ListItem>();
        int len = friendRequestModels == null ? 0 : friendRequestModels.size();
        // Walks from the end of the list. With models [a,b,c] and maxGalleryItems 4, index runs 2,
        // 1, 0, -1 and adds c, b, a; with six models in portrait only the last four show, in
        // reverse order.
        for (int i = 1; i <= maxGalleryItems; i++) {
            int index = len - i;
            if (index >= 0) {
                FriendRequestAvatarItem tempItem = new FriendRequestAvatarItem(friendRequestModels.get(index));
                friendRequestItemList.add(tempItem);
            }
        }
        HorizontalListView friendRequestGallery = (HorizontalListView) getContentView().findViewById(AppResources.ViewIds.requests_gallery);
        requestsGalleryAdapter = new ItemAdapter(mActivity, friendRequestGallery, friendRequestItemList);
        friendRequestGallery.setAdapter(requestsGalleryAdapter);
        // Resets to the first avatar and refreshes the adapter after each rebuild.
        friendRequestGallery.setSelection(0);
        requestsGalleryAdapter.notifyDataSetChanged();
        requestsGalleryAdapter.refresh();

        KTLog.d("YpMyFirendsPage", "setFriendRequestGallery size=" + friendRequestModels.size());
    }

    @Override
    public int[] getClickableViewIds() {
        return null;
    }

    @Override
    protected Hashtable<String, Object> getMgConfig() {
        // With module 2 enabled the page returns a config that tags analytics as "friends";
        // otherwise it returns null.
        boolean mgEnabled = BaseInfo.isModuleEnabled(2);
        if (mgEnabled) {
            Hashtable<String, Object> config = new Hashtable<String, Object>();
            config.put("analytics", "friends");
            return config;
        }
        return null;
    }
}
