/*
 * Shows a player's profile: the signed-in player's own page when isSelf is set, or another
 * player's page otherwise. bindViews either sends the user to LoginPage when there is no model, or
 * runs findViews and then updateViews. updateViews starts loadUserInfo, whose network reply copies
 * fresh fields into userModel and calls fillProfile. fillProfile fills the header, asks the server
 * for the friend status and then calls loadData, which fills the horizontal game list through
 * showGames. In self mode the page listens to the user, status, general, topic-store and profile
 * notifiers, and in the other mode only to TopicNotifier; onDisplayed replays any change each of
 * them holds for this page. The friendState field links setFriendState, the add and remove
 * requests and onClick, so the action text acts on the state shown.
 */
package com.elmetia.page;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvotec.util.KTLog;
import com.lanvotec.util.bitmap.BitmapLoadListener;
import com.elmetia.analytics.Analytics;
import com.elmetia.api.ApiClient;
import com.elmetia.callback.Callback;
import com.elmetia.core.CommunityManager;
import com.elmetia.core.ErrorMessages;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.ElmeTiaManager;
import com.elmetia.core.ListItem;
import com.elmetia.core.ChangeFlags;
import com.elmetia.core.UserStatusPuller;
import com.elmetia.listitem.AvatarItem;
import com.elmetia.model.BaseInfo;
import com.elmetia.model.GameItem;
import com.elmetia.model.TopicImage;
import com.elmetia.model.Topic;
import com.elmetia.model.UserInfo;
import com.elmetia.network.ResponseCallback;
import com.elmetia.network.ServerResponse;
import com.elmetia.res.AppResources;
import com.elmetia.response.parse.FailUserStatusPagination;
import com.elmetia.response.parse.GamePagination;
import com.elmetia.response.parse.StoreConfigPagination;
import com.elmetia.session.ChangeEvent;
import com.elmetia.session.GeneralNotifier;
import com.elmetia.session.ImageCacheManager;
import com.elmetia.session.ProfileManager;
import com.elmetia.session.SettingManager;
import com.elmetia.session.StatusNotifier;
import com.elmetia.session.TopicManager;
import com.elmetia.session.TopicNotifier;
import com.elmetia.session.UserManager;
import com.elmetia.tools.AdapterIconLoader;
import com.elmetia.ui.AlertDialogs;
import com.elmetia.widget.HorizontalListView;
import com.elmetia.widget.TouchFeedbackListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

/**
 * Profile page of a user, either the signed-in player's own profile or
 * another player's.
 */
@SuppressLint("StringFormatMatches")
public class UserProfilePage extends BasePage implements TopicManager.ResponseListener, StatusNotifier.StatusListener,
        ProfileManager.ProfileListener, TopicNotifier.TopicListener, GeneralNotifier.ChangeListener,
        UserManager.UserListener {

    /**
     * Shared with the constructors' callers: loadUserInfo overwrites its fields in place,
     * onLoginChanged replaces it with UserManager's user, and releaseResources sets it to null.
     */
    private UserInfo userModel;
    private ImageView avatarView;
    private TextView nameView;
    private TextView infoText;
    private TextView locationView;
    private TextView signatureView;
    private HorizontalListView gameListView;
    private TextView followingCountView;
    private TextView postCountView;
    private TextView topicCountView;
    private TextView gameCountView;
    private View topicContainer;
    private View praiseContainer;
    private View mapContainer;
    private View bottomBar;
    private View actionBar;
    private ImageView addFriendButton;
    private ImageView removeFriendButton;
    private TextView actionText;
    private View settingsContainer;
    private ImageView genderIcon;
    private TextView primaryLabel;
    private TextView secondaryLabel;

    // if it's the signed-in user's own profile
    private boolean isSelf;

    /**
     * Static, so one value is shared by every instance. Self-mode construction resets it and sets
     * it true when a user was given. Login changes set it, and opening the topic or liked-list
     * pages from the own profile clears it.
     */
    public static boolean hasUser;
    /**
     * Built once by bindGameClickListener and then kept, so the game list gets the listener a
     * single time even though showGames runs for every page of games.
     */
    private AdapterView.OnItemClickListener gameItemClickListener;
    // true when the shown user is the signed-in user
    private boolean isSignedInUser;
    // 0: not friends, 1: friends, 2: request pending
    private int friendState;

    /**
     * isSelf decides which notifiers this page joins. onBeforeDestroy uses the same flag to choose
     * which listener removals it performs.
     */
    public UserProfilePage(boolean isSubPage, UserInfo user, boolean isSelf) {
        super(isSubPage);
        this.userModel = user;
        this.isSelf = isSelf;
        if (this.isSelf) {
            hasUser = false;
            UserManager.getInstance().addListener(this);
            StatusNotifier.getInstance().addListener(this);
            GeneralNotifier.getInstance().addListener(this);
            TopicManager.getInstance().registerObserver(this);
            ProfileManager.getInstance().registerObserver(this);
            if (this.userModel != null) {
                hasUser = true;
            }
        } else {
            TopicNotifier.getInstance().registerObserver(this);
            if (CommunityManager.open && user != null) {
                HashMap<String, String> keyValues = new HashMap<String, String>();
                keyValues.put("from", "others");
            }
        }
    }

    /**
     * isSelf is not assigned here, so it keeps Java's default false. The page therefore takes the
     * other-player path and registers only with TopicNotifier.
     */
    public UserProfilePage(boolean isSubPage, UserInfo user) {
        super(isSubPage);
        this.userModel = user;
        if (this.isSelf) {
            hasUser = false;
            UserManager.getInstance().addListener(this);
            StatusNotifier.getInstance().addListener(this);
            GeneralNotifier.getInstance().addListener(this);
            TopicManager.getInstance().registerObserver(this);
            ProfileManager.getInstance().registerObserver(this);
            if (this.userModel != null) {
                hasUser = true;
            }
        } else {
            TopicNotifier.getInstance().registerObserver(this);
            if (CommunityManager.open && user != null) {
            }
        }
    }

    @Override
    protected void bindViews(View rootView) {
        // With no model there is nothing to show, so LoginPage is pushed unless it is already on
        // top, which keeps repeated calls from stacking login pages. The content container is only
        // ever made visible here.
        ViewGroup container = (ViewGroup) rootView.findViewById(AppResources.ViewIds.profile_content);

        if (userModel == null) {
            if (!PageStack.isTopPageOfType(LoginPage.class)) {
                LoginPage next = new LoginPage(true);
                goNextPage(next, false);
            }
        } else {
            container.setVisibility(View.VISIBLE);
            setupView(container);
        }
    }

    @Override
    protected int getLayoutId() {
        // Self mode picks its layout without reading userModel. Every other path calls
        // userModel.getId(), so the other-player mode needs a non-null model with a non-null id
        // before the layout is chosen.
        if (isSelf) {
            return AppResources.LayoutIds.profile_self;
        }

        String userId = userModel.getId();

        if (UserManager.getInstance().getUser() == null) {
            // This method is the only place that assigns isSignedInUser. The title-bar setup reads it
            // later, so it only holds a real value once the layout has been chosen.
            isSignedInUser = false;
            return AppResources.LayoutIds.profile_other;
        }

        String myUserId = UserManager.getInstance().getUser().getId();

        // When the viewed id equals the signed-in id, the other-player layout is still used, but
        // the title bar later shows the self title.
        if (userId.equals(myUserId)) {
            isSignedInUser = true;
        } else {
            isSignedInUser = false;
        }

        return AppResources.LayoutIds.profile_other;
    }

    @Override
    protected void onInitData() {
    }

    @SuppressLint("StringFormatMatches")
    private void updateViews() {
        Activity activity = NavigablePage.getCurrentActivity();

        // The current status flags are applied first, so the three badges reflect known changes
        // before the network reply arrives.
        ChangeFlags mUserStatus = UserStatusPuller.getInstance().getChangeFlags();
        onStatusChanged(mUserStatus);

        if (isSelf) {
            setupTitleBarSelf();
            // The settings entry shows only while the user has no email. setupTitleBarSelf applies
            // the same test to choose between a caution text and a normal title.
            settingsContainer.setVisibility(TextUtils.isEmpty(userModel.email) ? View.VISIBLE : View.GONE);
            praiseContainer.setVisibility(View.VISIBLE);
            actionBar.setVisibility(View.INVISIBLE);
            addFriendButton.setVisibility(View.GONE);
            removeFriendButton.setVisibility(View.GONE);
            bottomBar.setVisibility(View.VISIBLE);
            // The format string is filled with the self title here, and with profile_other_name in
            // the other-player branch.
            String personalInvited = activity.getString(AppResources.StringIds.profile_info_format);
            infoText.setText(String.format(personalInvited, activity.getString(AppResources.StringIds.profile_self_title)));
            primaryLabel.setText(activity.getString(AppResources.StringIds.profile_self_primary));
            secondaryLabel.setText(activity.getString(AppResources.StringIds.profile_self_secondary));
            loadUserInfo(false);
        } else {
            setupTitleBarOther();
            bottomBar.setVisibility(View.INVISIBLE);
            settingsContainer.setVisibility(View.GONE);
            praiseContainer.setVisibility(View.VISIBLE);
            actionBar.setVisibility(View.INVISIBLE);
            String userInfoInvited = activity.getString(AppResources.StringIds.profile_info_format);
            infoText.setText(String.format(userInfoInvited, activity.getString(AppResources.StringIds.profile_other_name)));
            primaryLabel.setText(activity.getString(AppResources.StringIds.profile_other_primary));
            secondaryLabel.setText(activity.getString(AppResources.StringIds.profile_other_secondary));
            actionText.setVisibility(View.GONE);
            loadUserInfo(false);
        }
        // Gender 1 selects the male drawable and 2 the female one. Any other value leaves the
        // icon's background unchanged. loadUserInfo repeats this check after it refreshes the
        // model.
        if (userModel.gender == 1) {
            genderIcon.setBackgroundResource(AppResources.DrawableIds.gender_male);
        } else if (userModel.gender == 2) {
            genderIcon.setBackgroundResource(AppResources.DrawableIds.gender_female);
        }

        // This runs after both branches, so the bottom bar always ends hidden, whatever either
        // branch set for it. The map container is hidden as well.
        bottomBar.setVisibility(View.GONE);
        mapContainer.setVisibility(View.GONE);
    }

    private void setupView(ViewGroup container) {
        findViews(container);
        updateViews();
    }

    @Override
    public void onDisplayed() {
        super.onDisplayed();
        {
            // Each notifier is asked for a ChangeEvent held for this page. When one is returned,
            // it is passed to the matching listener method, so changes that arrived while the page
            // was hidden are applied on display.
            ChangeEvent ce = UserManager.getInstance().getChangesFor(this);
            if (ce != null) {
                onLoginChanged(ce.hasChange);
            }
            ce = GeneralNotifier.getInstance().getChangesFor(this);
            if (ce != null) {
                onChanged(ce);
            }
            ce = TopicNotifier.getInstance().getChangesFor(this);
            if (ce != null) {
                onTopicChanged(ce.type, ce.data);
            }
            ce = ProfileManager.getInstance().getChangesFor(this);
            if (ce != null) {
                onProfileChanged();
            }
            ChangeFlags mUserStatus = UserStatusPuller.getInstance().getChangeFlags();
            onStatusChanged(mUserStatus);
            ce = TopicManager.getInstance().getChangesFor(this);
            if (ce != null) {
                // The event data from TopicManager is cast to StoreConfigPagination, so it must
                // carry that type.
                onStoreConfigChanged((StoreConfigPagination) ce.data);
            }
        }
    }

    @Override
    public void onDisplayChanged(boolean displaying) {
        // Only the switch to visible matters: a missing model then triggers the same guarded
        // redirect to LoginPage as bindViews.
        if (!displaying) {
            return;
        }
        if (userModel == null) {
            if (!PageStack.isTopPageOfType(LoginPage.class)) {
                LoginPage next = new LoginPage(true);
                goNextPage(next, false);
            }
        }
    }

    private void setupTitleBarSelf() {
        Activity activity = NavigablePage.getCurrentActivity();
        NavigablePage.TitleBarInfo tbi = getTitleBarInfo();
        // Clears the left button and right text before setting the title, so nothing from a
        // previous title bar remains.
        tbi.leftResId = 0;
        tbi.leftText = null;
        tbi.rightText = "";
        if (isSelf) {
            // With an email, the title is shown and the caution text is cleared. Without one, the
            // title is null and the caution area instead opens ProfilePage on click, with the same
            // analytics event as the right button below.
            if (!TextUtils.isEmpty(userModel.email)) {
                setCautionText(null, null);
                tbi.title = activity.getString(AppResources.StringIds.profile_self_title);
            }
            else {
                setCautionText(null, new View.OnClickListener() {
                    public void onClick(View v) {
                        Analytics.logEvent(NavigablePage.getCurrentActivity(), "elmetia_community_profile_click_setting", null);
                        ProfilePage next = new ProfilePage(true);
                        goNextPage(next);
                    }
                });
                tbi.title = null;
            }
            super.updateTitleBar(tbi);
        } else {
            if (isSignedInUser) {
                tbi.title = activity.getString(AppResources.StringIds.profile_self_title);
            } else {
                tbi.title = activity.getString(AppResources.StringIds.profile_other_title);
            }
        }
        // The settings button is added whichever branch ran, and the changed info is stored last
        // through setTitleBarInfo.
        setRightButton(AppResources.DrawableIds.title_settings, AppResources.DrawableIds.title_button_bg, new View.OnClickListener() {
            public void onClick(View v) {
                Analytics.logEvent(NavigablePage.getCurrentActivity(), "elmetia_community_profile_click_setting", null);
                ProfilePage next = new ProfilePage(true);
                goNextPage(next);
            }
        });
        setTitleBarInfo(tbi);
    }

    private void setupTitleBarOther() {
        Activity activity = NavigablePage.getCurrentActivity();
        NavigablePage.TitleBarInfo tbi = getTitleBarInfo();
        // isSignedInUser is assigned in getLayoutId, so this reads the value set when the layout
        // was chosen.
        if (isSignedInUser) {
            tbi.title = activity.getString(AppResources.StringIds.profile_self_title);
        } else {
            tbi.title = activity.getString(AppResources.StringIds.profile_other_title);
        }
        setTitleBarInfo(tbi);
    }

    private void findViews(ViewGroup container) {
        avatarView = (ImageView) container.findViewById(AppResources.ViewIds.profile_avatar);
        nameView = (TextView) container.findViewById(AppResources.ViewIds.profile_nickname);
        locationView = (TextView) container.findViewById(AppResources.ViewIds.profile_location);
        signatureView = (TextView) container.findViewById(AppResources.ViewIds.profile_signature);
        followingCountView = (TextView) container.findViewById(AppResources.ViewIds.profile_following_count);
        topicCountView = (TextView) container.findViewById(AppResources.ViewIds.profile_topic_count);
        gameCountView = (TextView) container.findViewById(AppResources.ViewIds.profile_game_count);
        postCountView = (TextView) container.findViewById(AppResources.ViewIds.profile_post_count);
        primaryLabel = (TextView) container.findViewById(AppResources.ViewIds.profile_primary_label);
        secondaryLabel = (TextView) container.findViewById(AppResources.ViewIds.profile_secondary_label);
        gameListView = (HorizontalListView) container.findViewById(AppResources.ViewIds.profile_game_list);

        topicContainer = container.findViewById(AppResources.ViewIds.profile_topic_container);
        // The topic and praise containers get touch feedback. Their clicks are handled by the ids
        // listed in getClickableViewIds.
        topicContainer.setOnTouchListener(new TouchFeedbackListener());
        praiseContainer = container.findViewById(AppResources.ViewIds.profile_praise_container);
        praiseContainer.setOnTouchListener(new TouchFeedbackListener());
        mapContainer = container.findViewById(AppResources.ViewIds.profile_map_container);
        bottomBar = container.findViewById(AppResources.ViewIds.profile_bottom_bar);
        actionBar = container.findViewById(AppResources.ViewIds.profile_action_bar);
        infoText = (TextView) container.findViewById(AppResources.ViewIds.profile_info_text);

        addFriendButton = (ImageView) container.findViewById(AppResources.ViewIds.profile_add_friend);
        // The profile_accept view is stored as the remove-friend button, and onClick routes that
        // id to confirmRemoveFriend.
        removeFriendButton = (ImageView) container.findViewById(AppResources.ViewIds.profile_accept);
        settingsContainer = container.findViewById(AppResources.ViewIds.profile_settings);
        actionText = (TextView) container.findViewById(AppResources.ViewIds.profile_action_text);
        genderIcon = (ImageView) container.findViewById(AppResources.ViewIds.profile_gender);
    }

    private void fillProfile(boolean isUpdate) {
        Activity activity = NavigablePage.getCurrentActivity();
        // The default avatar is set first, so it shows while the thumbnail loads and stays when no
        // head URL exists or the load returns null. Tapping then opens the full-size image only
        // when a URL exists.
        avatarView.setImageResource(AppResources.DrawableIds.avatar_default);
        if (!TextUtils.isEmpty(userModel.headUrl)) {
            avatarView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    ScreenshotPreviewPage next = new ScreenshotPreviewPage(false, null, userModel.headUrl);
                    PageStack.open(next);
                }
            });
            ImageCacheManager.getInstance();
            // A 60 by 60 thumbnail URL is requested from the shared thumbnail cache. The callback
            // sets the bitmap only when one came back and the page is still open.
            ImageCacheManager.getThumbnailCache().load(AdapterIconLoader.thumbnailUrl(userModel.headUrl, 60, 60), new BitmapLoadListener() {
                public void onStart() {
                }

                public void onLoaded(Bitmap bitmap) {
                    if (bitmap != null && !isClosed()) {
                        avatarView.setImageBitmap(bitmap);
                    }
                }
            });
        } else {
            avatarView.setOnClickListener(null);
        }
        nameView.setText(userModel.nickname);
        // The location view shows the gender label, blanked when that label equals the
        // gender_unknown string.
        if (userModel.getGenderLabel(activity).equals(activity.getString(AppResources.StringIds.gender_unknown))) {
            locationView.setText("");
        } else {
            locationView.setText(userModel.getGenderLabel(activity));
        }
        // The literal text "null" is treated like a missing city, so both leave the signature view
        // empty.
        if (userModel.city != null && !"null".equals(userModel.city)) {
            signatureView.setText(userModel.city);
        } else {
            signatureView.setText("");
        }

        // The counts come from different fields than the view names suggest. The topic count shows
        // topicFollowCount, the following count shows imageCount, the post count shows
        // beLikedCount, and the game count shows the friends count. Each is wrapped in
        // parentheses, so 7 becomes "(7)".
        int desCount = userModel.topicFollowCount;
        topicCountView.setText("(" + desCount + ")");
        int followCount = userModel.imageCount;
        followingCountView.setText("(" + followCount + ")");
        int postCount = userModel.beLikedCount;
        postCountView.setText("(" + postCount + ")");
        // A null friends list counts as 0, giving "(0)".
        gameCountView.setText("(" + (userModel.friends == null ? Integer.valueOf(0) : userModel.friends.getCount()) + ")");

        if (isSelf) {
            addFriendButton.setVisibility(View.GONE);
            removeFriendButton.setVisibility(View.GONE);
        } else {
            UserInfo myUser = UserManager.getInstance().getUser();

            // The action text is hidden when the other-player mode is showing the signed-in user's
            // own profile.
            if (myUser != null && myUser.getId().equals(userModel.getId())) {
                actionText.setVisibility(View.GONE);
            } else {
                actionText.setVisibility(View.VISIBLE);
            }

            if (userModel != null && UserManager.getInstance().getUser() != null) {
                // The friend status needs the signed-in user's id. Its result goes through
                // setFriendState, so friendState and the buttons change together.
                ApiClient.getInstance().getFriendStatus(BaseInfo.gameId, UserManager.getInstance().getUser().userId, userModel.userId, new ResponseCallback() {
                    @Override
                    public void onResponse(ServerResponse response) {
                        if (response.isSuccess()) {
                            FailUserStatusPagination page = (FailUserStatusPagination) response.parse();
                            // A successful response that parses to null is treated as an error: it
                            // is logged and turned into a toast.
                            if (page != null) {
                                friendState = page.getStatus();

                                setFriendState(friendState);
                            } else {
                                String msg = response.getMessage();

                                KTLog.e("YpUserProfilePage", "robin all friend request, errorCode = " + response.getErrorCode());

                                switch (response.getErrorCode()) {
                                    // Error code 10101 is shown with the error_request_rejected
                                    // string. Other codes use ErrorMessages, and a null message
                                    // shows no toast.
                                    case 10101:
                                        int showTransReject = AppResources.StringIds.error_request_rejected;
                                        msg = NavigablePage.getCurrentActivity().getString(showTransReject);
                                        break;

                                    default:
                                        msg = ErrorMessages.getResponseMessage(response);
                                        break;
                                }

                                if (msg != null) {
                                    Toast.makeText(NavigablePage.getCurrentActivity(), msg, Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    }
                });
            } else {
                // With no signed-in user there is no status to ask for, so the add button is shown
                // and a tap on it sends the user to login through addFriend.
                addFriendButton.setVisibility(View.VISIBLE);
            }
        }
        // The game list loads only on a first fill. The calls in this file all pass false, so
        // every profile refresh reloads the games.
        if (!isUpdate)
            loadData();
    }

    /**
     * Keeps friendState and the buttons in step, so onClick on the action text follows what is
     * shown. State 1 shows the remove-friend button. Any value outside 0 to 2
     * hides both buttons.
     */
    private void setFriendState(int state) {
        friendState = state;

        switch (state) {
            case 0:
                addFriendButton.setVisibility(View.VISIBLE);
                addFriendButton.setEnabled(true);
                removeFriendButton.setVisibility(View.GONE);
                addFriendButton.setBackgroundResource(AppResources.DrawableIds.friend_add_bg);
                actionText.setBackgroundResource(AppResources.DrawableIds.friend_add_bg);
                actionText.setText(AppResources.StringIds.friend_add);
                break;
            case 1:
                addFriendButton.setVisibility(View.GONE);
                removeFriendButton.setVisibility(View.VISIBLE);
                actionText.setBackgroundResource(AppResources.DrawableIds.friend_remove_bg);
                actionText.setText(AppResources.StringIds.friend_remove);
                actionText.setOnTouchListener(new TouchFeedbackListener());
                break;
            case 2:
                addFriendButton.setVisibility(View.VISIBLE);
                // A pending request keeps the add button visible but disabled, and onClick does
                // nothing for the action text in state 2, so a second request cannot be sent from
                // here.
                addFriendButton.setEnabled(false);
                removeFriendButton.setVisibility(View.GONE);
                addFriendButton.setBackgroundResource(AppResources.DrawableIds.friend_pending_bg);
                actionText.setBackgroundResource(AppResources.DrawableIds.friend_pending_bg);
                actionText.setText(AppResources.StringIds.friend_pending);

                break;
            // Unknown states also leave the action text's label and background as they were.
            default:
                addFriendButton.setVisibility(View.GONE);
                removeFriendButton.setVisibility(View.GONE);
                break;
        }
    }

    private void showGames(ArrayList<GameItem> games, int page) {
        Activity activity = NavigablePage.getCurrentActivity();
        ArrayList<ListItem> items = new ArrayList<ListItem>();

        // The list view is looked up again from the content view rather than trusting the field
        // set by findViews.
        gameListView = (HorizontalListView) getContentView().findViewById(AppResources.ViewIds.profile_game_list);

        items.clear();
        // A null list counts as empty, so a first page with no games still installs an empty
        // adapter.
        int size = games == null ? 0 : games.size();

        for (int i = 0; i < size; i++) {
            AvatarItem item = new AvatarItem(games.get(i));
            items.add(item);
        }

        // Later pages replace the adapter's items instead of appending, so the list holds only the
        // most recently loaded page. Non-first pages require the adapter installed by an earlier
        // first page.
        if (!isFirstPage(page)) {
            ItemAdapter adapter = (ItemAdapter) gameListView.getAdapter();
            adapter.clearItems();
            adapter.addItems(items);
        } else {
            ItemAdapter adapter = new ItemAdapter(activity, gameListView, items);
            gameListView.setAdapter(adapter);
        }

        bindGameClickListener();
    }

    private void bindGameClickListener() {
        if (gameItemClickListener == null) {
            gameItemClickListener = new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The item is read from the adapter at click time, so clicks see whatever page
                    // showGames last loaded.
                    AvatarItem avatarItem = (AvatarItem) gameListView.getAdapter().getItem(position);
                    if (avatarItem != null) {
                        GameItem game = (GameItem) avatarItem.getModel();

                        if (game != null) {
                            String url = game.getDownloadUrl();

                            // Games without a download URL do nothing: no analytics event and no
                            // intent. With a URL, the event records whether the tap came from the
                            // own profile.
                            if (url != null) {
                                HashMap<String, String> keyValues = new HashMap<String, String>();

                                if (isSelf) {
                                    keyValues.put("from", "self");
                                } else {
                                    keyValues.put("from", "others");
                                }

                                Analytics.logEvent(ElmeTiaManager.getContext(), "elmetia_cross_promotion_profile", keyValues);

                                Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                NavigablePage.getCurrentActivity().startActivity(it);
                            }
                        }
                    }
                }
            };

            gameListView.setOnItemClickListener(gameItemClickListener);
        }
    }

    @Override
    protected void loadData() {
        // The page number is captured before the request, so showGames receives the page that was
        // asked for even if the current page changes before the reply.
        final int curPage = getCurrentPage();

        // Requests games for the viewed user, ten per page. userModel.userId must parse as an
        // integer for Integer.valueOf.
        ApiClient.getInstance().getUserGames(Integer.valueOf(userModel.userId), BaseInfo.gameId, CommunityManager.channelId, curPage, 10, 0, 0, 0L, new ResponseCallback() {
            public void onResponse(ServerResponse response) {
                // Replies for a closed page are dropped before anything is posted to the UI
                // thread.
                if (isClosed()) {
                    return;
                }
                NavigablePage.getCurrentActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (response.isSuccess()) {
                            GamePagination page = (GamePagination) response.parse();
                            if (page != null) {
                                ArrayList<GameItem> gameList = page.getGames();
                                showGames(gameList, curPage);
                            } else {
                                String msg = response.getMessage();

                                KTLog.e("YpUserProfilePage", "robin all friend request, errorCode = " + response.getErrorCode());

                                switch (response.getErrorCode()) {
                                    case 10101:
                                        int showTransReject = AppResources.StringIds.error_request_rejected;
                                        msg = NavigablePage.getCurrentActivity().getString(showTransReject);
                                        break;

                                    default:
                                        msg = ErrorMessages.getResponseMessage(response);
                                        break;
                                }

                                if (msg != null) {
                                    Toast.makeText(NavigablePage.getCurrentActivity(), msg, Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    }
                });
            }
        });
    }

    protected void loadUserInfo(final boolean isUpdate) {
        final Activity activity = NavigablePage.getCurrentActivity();
        // Request user info
        ApiClient.getInstance().getUserInfo(BaseInfo.gameId, userModel.userId, new ResponseCallback() {
            @Override
            public void onResponse(ServerResponse response) {
                // Replies for a closed page are dropped. Otherwise the work is posted to the
                // activity captured when the request started.
                if (isClosed()) {
                    return;
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A successful reply that parses to null, or a null model, changes nothing
                        // and shows no message. Only a failed response reaches the error toast
                        // below.
                        UserInfo page = null;
                        if (response.isSuccess()) {
                            page = (UserInfo) response.parse();
                            // Fields are copied into the existing model rather than swapping in
                            // the parsed object, so any other holder of the same UserInfo
                            // reference sees the new values.
                            if (page != null && userModel != null) {
                                userModel.userId = page.userId;
                                userModel.email = page.email;
                                userModel.nickname = page.nickname;
                                userModel.headUrl = page.headUrl;
                                userModel.city = page.city;
                                userModel.gender = page.gender;
                                userModel.imageCount = page.imageCount;
                                userModel.replyCount = page.replyCount;
                                userModel.topicCount = page.topicCount;
                                userModel.beLikedCount = page.beLikedCount;
                                userModel.snsCount = page.snsCount;
                                userModel.topicFollowCount = page.topicFollowCount;
                                userModel.friends = page.friends;
                                // The own profile's refreshed model is handed to UserManager
                                // before the saved SNS type is checked against the user's SNS
                                // types.
                                if (isSelf) {
                                    UserManager.getInstance().setUser(userModel);
                                    String type = SettingManager.getInstance().getSendToSnsSelectedType();
                                    // && binds tighter than ||, so this branch runs when a real
                                    // saved type exists, or when the user has no SNS types. Saved
                                    // "x" with types ["a","b"] is not found, so "a" is saved.
                                    // Saved "a" is found, so nothing changes. With an empty list,
                                    // nothing is saved. The else branch covers a null, empty or
                                    // "null" saved type with at least one type, and saves the
                                    // first.
                                    if (type != null && !"".equals(type) && !"null".equals(type) || userModel.getSnsTypes().size() <= 0) {
                                        boolean isFound = false;
                                        for (String typeTmp : userModel.getSnsTypes()) {
                                            if (typeTmp.equals(type)) {
                                                isFound = true;
                                                break;
                                            }
                                        }
                                        if (!isFound && userModel.getSnsTypes().size() > 0) {
                                            type = userModel.getSnsTypes().get(0);
                                            // Need to set a default value
                                            SettingManager.getInstance().setSendToSnsSelectedType(type);
                                        }
                                    } else {
                                        type = userModel.getSnsTypes().get(0);
                                        SettingManager.getInstance().setSendToSnsSelectedType(type);
                                    }
                                }
                                // fillProfile runs only after the model is refreshed, so the
                                // header and counts show server values. The gender icon is then
                                // set again from the new gender.
                                fillProfile(isUpdate);

                                if (genderIcon != null) {
                                    if (userModel.gender == 1) {
                                        genderIcon.setBackgroundResource(AppResources.DrawableIds.gender_male);
                                    } else if (userModel.gender == 2) {
                                        genderIcon.setBackgroundResource(AppResources.DrawableIds.gender_female);
                                    }
                                }
                            }
                        } else {
                            // Failures are logged and shown through the same error-code mapping as
                            // the other requests.
                            String msg = response.getMessage();

                            KTLog.e("YpUserProfilePage", "robin all friend request, errorCode = " + response.getErrorCode());

                            switch (response.getErrorCode()) {
                                case 10101:
                                    int showTransReject = AppResources.StringIds.error_request_rejected;
                                    msg = activity.getString(showTransReject);
                                    break;

                                default:
                                    msg = ErrorMessages.getResponseMessage(response);
                                    break;
                            }

                            if (msg != null) {
                                Toast.makeText(NavigablePage.getCurrentActivity(), msg, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }

                });
            }
        });
    }

    @Override
    public synchronized boolean onLoginChanged(boolean isLogin) {
        // Only the own profile reacts: the model is reloaded from UserManager, which may be null
        // after logout.
        if (isSelf) {
            userModel = UserManager.getInstance().getUser();
            if (isLogin) {
                hasUser = true;

                setupTitleBarSelf();
            } else {
                hasUser = false;
                // On logout, profile_topic_badge is looked up inside each of the three containers
                // and hidden wherever it is found, so no change badges remain on the logged-out
                // page.
                if (topicContainer != null) {
                    if (topicContainer.findViewById(AppResources.ViewIds.profile_topic_badge) != null) {
                        topicContainer.findViewById(AppResources.ViewIds.profile_topic_badge).setVisibility(View.GONE);
                    }
                }
                if (praiseContainer != null) {
                    if (praiseContainer.findViewById(AppResources.ViewIds.profile_topic_badge) != null) {
                        praiseContainer.findViewById(AppResources.ViewIds.profile_topic_badge).setVisibility(View.GONE);
                    }
                }
                if (mapContainer != null) {
                    if (mapContainer.findViewById(AppResources.ViewIds.profile_topic_badge) != null) {
                        mapContainer.findViewById(AppResources.ViewIds.profile_topic_badge).setVisibility(View.GONE);
                    }
                }
            }
            // bindViews then either redirects to LoginPage because the model is null or rebuilds
            // the views for the new user. Every listener method in this class returns false.
            bindViews(getContentView());
        }
        return false;
    }

    @Override
    public boolean onStatusChanged(ChangeFlags userStatus) {
        if (isSelf) {
            // Badges live in views created by findViews, so the method exits until those exist,
            // and also exits when no user is signed in.
            if (topicContainer == null || praiseContainer == null || mapContainer == null) {
                return false;
            }
            if (UserManager.getInstance().getUser() == null) {
                return false;
            }
            View topicImageview = topicContainer.findViewById(AppResources.ViewIds.profile_topic_badge);
            View praiseImageview = praiseContainer.findViewById(AppResources.ViewIds.profile_praise_badge);
            View mapImageview = mapContainer.findViewById(AppResources.ViewIds.profile_map_badge);
            // Each flag maps to one badge: the topic flag to the topic badge, the image flag to
            // the map badge and the like flag to the praise badge. Each badge is shown while its
            // flag is set and hidden otherwise.
            if (userStatus.isTopicChanged()) {
                topicImageview.setVisibility(View.VISIBLE);
            } else {
                topicImageview.setVisibility(View.GONE);
            }
            if (userStatus.isImageChanged()) {
                mapImageview.setVisibility(View.VISIBLE);
            } else {
                mapImageview.setVisibility(View.GONE);
            }
            if (userStatus.isLikeChanged()) {
                praiseImageview.setVisibility(View.VISIBLE);
            } else {
                praiseImageview.setVisibility(View.GONE);
            }
        }
        return false;
    }

    @Override
    protected boolean shouldShowFooter() {
        return false;
    }

    @Override
    protected boolean shouldHideFooter() {
        return false;
    }

    @Override
    public boolean onChanged(ChangeEvent changeEvent) {
        if (isSelf) {
            // In self mode any general change rebuilds the views and passes UserManager's current
            // user back to setUser.
            bindViews(getContentView());
            UserManager.getInstance().setUser(UserManager.getInstance().getUser());
        }
        return false;
    }

    @Override
    protected void onBeforeDestroy() {
        // In self mode this removes the page from UserManager, StatusNotifier, GeneralNotifier and
        // ProfileManager. Otherwise it removes it from TopicNotifier. super.onBeforeDestroy runs
        // last.
        if (isSelf) {
            UserManager.getInstance().removeListener(this);
            StatusNotifier.getInstance().removeListener(this);
            GeneralNotifier.getInstance().removeListener(this);
            ProfileManager.getInstance().unregisterObserver(this);
        } else {
            TopicNotifier.getInstance().unregisterObserver(this);
        }
        super.onBeforeDestroy();
    }

    @Override
    protected void releaseResources() {
        // Drops the model, views and game click listener after the base class releases its own
        // resources. The loadData and loadUserInfo callbacks check isClosed before reading these
        // fields.
        super.releaseResources();
        gameListView = null;


        userModel = null;
        avatarView = null;
        nameView = null;
        infoText = null;
        locationView = null;
        signatureView = null;
        followingCountView = null;
        postCountView = null;
        topicCountView = null;
        topicContainer = null;
        praiseContainer = null;
        mapContainer = null;
        actionBar = null;
        primaryLabel = null;
        secondaryLabel = null;
        gameItemClickListener = null;
    }

    @Override
    public boolean onTopicChanged(int resultCode, Object object) {
        String userId = null;
        // Only codes 4 (Topic author) and 5 (TopicImage creator) give a user id. Any other code leaves
        // it null, so the equals check fails and nothing is rebound.
        if (resultCode == 4) {
            // Code 4 must carry a Topic and code 5 a TopicImage, or the cast throws
            // ClassCastException.
            Topic topicModel = (Topic) object;
            userId = topicModel.getCreator().userId;
        } else if (resultCode == 5) {
            TopicImage imageModel = (TopicImage) object;
            userId = imageModel.getCreator().userId;
        }
        if (userModel.userId.equals(userId)) {
            bindViews(getContentView());
        }

        return false;
    }

    @Override
    public boolean onStoreConfigChanged(StoreConfigPagination swapPagination) {
        return false;
    }

    @Override
    public boolean onProfileChanged() {
        return false;
    }

    @Override
    public int[] getClickableViewIds() {
        // These are the seven view ids that onClick below branches on.
        return new int[]{AppResources.ViewIds.profile_topic_container, AppResources.ViewIds.profile_bottom_bar, AppResources.ViewIds.profile_praise_container, AppResources.ViewIds.profile_add_friend, AppResources.ViewIds.profile_accept, AppResources.ViewIds.profile_settings, AppResources.ViewIds.profile_action_text};
    }

    private void addFriend() {
        Analytics.logEvent(getCurrentActivity(), "elmetia_community_profile_click_add_friend", null);

        // Without a signed-in user, a tap leads to LoginPage instead of a request, guarded so
        // login is not pushed twice.
        if (UserManager.getInstance().getUser() == null) {
            if (!PageStack.isTopPageOfType(LoginPage.class)) {
                LoginPage next = new LoginPage(true);
                this.goNextPage(next, false);
            }
        } else {
            ApiClient.getInstance().addFriend(String.valueOf(BaseInfo.gameId), UserManager.getInstance().getToken(), userModel.userId, new ResponseCallback() {
                public void onResponse(ServerResponse response) {
                    if (response.isSuccess()) {
                        // A successful request moves the state to pending (2), which disables the
                        // add button and relabels the action text.
                        setFriendState(2);

                        Toast.makeText(NavigablePage.getCurrentActivity(), NavigablePage.getCurrentActivity().getResources().getString(AppResources.StringIds.friend_request_sent), Toast.LENGTH_SHORT).show();
                    } else {
                        String msg = response.getMessage();

                        KTLog.e("YpUserProfilePage", "robin all friend request, errorCode = " + response.getErrorCode());

                        switch (response.getErrorCode()) {
                            case 10101:
                                int showTransReject = AppResources.StringIds.error_request_rejected;
                                msg = NavigablePage.getCurrentActivity().getString(showTransReject);
                                break;

                            default:
                                msg = ErrorMessages.getResponseMessage(response);
                                break;
                        }

                        if (msg != null) {
                            Toast.makeText(NavigablePage.getCurrentActivity(), msg, Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            });
        }
    }

    @SuppressLint("StringFormatMatches")
    private void confirmRemoveFriend() {
        Activity activity = NavigablePage.getCurrentActivity();
        // The confirmation title is formatted with the viewed user's nickname.
        String title = activity.getString(AppResources.StringIds.friend_remove_confirm, userModel.nickname);
        AlertDialogs.showAlert(activity, title, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The removal request is sent only from the dialog's confirm listener. Success
                // resets the state to 0, which shows the add button again.
                ApiClient.getInstance().removeFriend(String.valueOf(BaseInfo.gameId), UserManager.getInstance().getToken(), userModel.userId, new ResponseCallback() {
                    public void onResponse(ServerResponse response) {
                        if (response.isSuccess()) {
                            setFriendState(0);
                            Toast.makeText(NavigablePage.getCurrentActivity(), NavigablePage.getCurrentActivity().getResources().getString(AppResources.StringIds.friend_removed), Toast.LENGTH_SHORT).show();
                        } else {
                            String msg = response.getMessage();

                            KTLog.e("YpUserProfilePage", "robin all friend request, errorCode = " + response.getErrorCode());

                            switch (response.getErrorCode()) {
                                case 10101:
                                    int showTransReject = AppResources.StringIds.error_request_rejected;
                                    msg = NavigablePage.getCurrentActivity().getString(showTransReject);
                                    break;

                                default:
                                    msg = ErrorMessages.getResponseMessage(response);
                                    break;
                            }

                            if (msg != null) {
                                Toast.makeText(NavigablePage.getCurrentActivity(), msg, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                });
            }
        }, true);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // Opens the user's topic list. Its callback rebuilds this page's views, so changes made
        // there show when the callback runs.
        if (id == AppResources.ViewIds.profile_topic_container) {
            String eventName;
            if (isSelf) {
                eventName = "elmetia_community_profile_click_topic";
            } else {
                eventName = "elmetia_community_profile_click_topic";
            }
            Analytics.logEvent(getCurrentActivity(), eventName, null);
            UserTopicPage next = new UserTopicPage(userModel, isSelf, new Callback() {
                @Override
                public void onCallback() {
                    bindViews(getContentView());
                }
            });
            goNextPage(next);
            // Leaving the own profile for the topic list or the liked list clears the shared
            // hasUser flag.
            if (isSelf) {
                hasUser = false;
            }
        } else if (id == AppResources.ViewIds.profile_bottom_bar) {
        } else if (id == AppResources.ViewIds.profile_praise_container) {
            String eventName;
            if (isSelf) {
                eventName = "elmetia_community_profile_click_like";
            } else {
                eventName = "elmetia_community_profile_click_like";
            }
            Analytics.logEvent(getCurrentActivity(), eventName, null);
            UserLikedListPage next = new UserLikedListPage(userModel);
            goNextPage(next);
            if (isSelf) {
                hasUser = false;
            }
        } else if (id == AppResources.ViewIds.profile_add_friend) {
            addFriend();
        } else if (id == AppResources.ViewIds.profile_accept) {
            confirmRemoveFriend();
        } else if (id == AppResources.ViewIds.profile_settings) {
            ProfilePage next = new ProfilePage(true);
            goNextPage(next);
        } else if (id == AppResources.ViewIds.profile_action_text) {
            // The action text's meaning follows friendState: 0 sends a request, 1 asks to remove
            // the friend, and 2 does nothing while the request is pending.
            if (friendState == 0) {
                addFriend();
            } else if (friendState == 1) {
                confirmRemoveFriend();
            } else if (friendState == 2) {
            }
        }
    }

    @Override
    protected Hashtable<String, Object> getMgConfig() {
        // Returns a config naming this page "profile" for analytics only when
        // BaseInfo.isModuleEnabled(3) is true. Otherwise it returns null.
        if (BaseInfo.isModuleEnabled(3)) {
            Hashtable<String, Object> config = new Hashtable<String, Object>();
            config.put("analytics", "profile");
            return config;
        }
        return null;
    }
}
