/*
 * Shows an add-friend text and image, both of which log the same analytics event and open
 * SnsFriendsPage. When its views are bound it fetches the friend-list total, and if that total is
 * zero or less or the call fails, it also fetches the friend-request total, writing each total as
 * a string into the current user's friends record. Both totals pass through the friendRequestCount
 * field, so after a request fetch it holds the request total. setupViews runs from onInitData,
 * which onResumed repeats, while the count fetch runs only from bindViews.
 */
package com.elmetia.page;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elmetia.analytics.Analytics;
import com.elmetia.api.ApiClient;
import com.elmetia.core.CommunityManager;
import com.elmetia.model.BaseInfo;
import com.elmetia.network.ResponseCallback;
import com.elmetia.network.ServerResponse;
import com.elmetia.res.AppResources;
import com.elmetia.response.parse.FriendRequestPagination;
import com.elmetia.response.parse.UserListPagination;
import com.elmetia.session.UserManager;
import com.elmetia.widget.TouchFeedbackListener;

import java.util.Hashtable;

/**
 * 暂无好友页面
 */
public class NoFriendsPage extends NavigablePage {

    /**
     * Holds the friend total after the first response, then the request total if the second call
     * runs.
     */
    private int friendRequestCount = 0;
    private TextView addTextView;
    private ImageView addImageView;

    public NoFriendsPage() {
        super(false);
    }

    @Override
    protected int getLayoutId() {
        return AppResources.LayoutIds.no_friends;
    }

    @Override
    protected void bindViews(View view) {
        // Counts are fetched once, when views are bound; resuming rebuilds the views but does not
        // refetch.
        fetchCounts();
    }

    @Override
    protected void onInitData() {
        setupViews();
    }

    private void fetchCounts() {
        // getReqFriends
        final Activity mActivity = NavigablePage.getCurrentActivity();

        int gameId = BaseInfo.gameId;
        ApiClient.getInstance().getChannelFriends(String.valueOf(gameId), UserManager.getInstance().getToken(), CommunityManager.channelId, "android", 0, new ResponseCallback() {

            @Override
            public void onResponse(ServerResponse response) {
                if (response.isSuccess()) {
                    final UserListPagination pagination = (UserListPagination) response.parse();
                    // The friend total is kept in friendRequestCount; a total of 0 or less
                    // triggers the request fetch below.
                    friendRequestCount = pagination.getTotal();
                    UserManager.getInstance().getUser().friends.setCount(friendRequestCount + "");
                    if (friendRequestCount <= 0) {
                        int preFriendRequestNum = 0;
                        int currentFriendRequestNum = 20;
                        int role = 0;
                        // The three values go to the server as the strings "0", "20" and "0".
                        ApiClient.getInstance().getFriendRequestList(BaseInfo.gameId + "", UserManager.getInstance().getToken(), String.valueOf(preFriendRequestNum), String.valueOf(currentFriendRequestNum), String.valueOf(role), new ResponseCallback() {
                            @Override
                            public void onResponse(final ServerResponse responseObject) {
                                // The request result is handled on the UI thread through
                                // runOnUiThread, unlike the friend-list result above.
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        FriendRequestPagination pagination = null;

                                        if (responseObject.isSuccess()) {
                                            pagination = (FriendRequestPagination) responseObject.parse();
                                            // Overwrites the friend total with the request total
                                            // before storing it as the user's request count.
                                            friendRequestCount = pagination.getTotal();
                                            UserManager.getInstance().getUser().friends.setFriendRequestCount(friendRequestCount + "");
                                            if (friendRequestCount > 0) {
                                            }


                                        }
                                    }
                                });
                            }
                        });
                    }
                } else {
                    // A failed friend-list call skips the friend-count update and still fetches
                    // requests with the same arguments.
                    int preFriendRequestNum = 0;
                    int currentFriendRequestNum = 20;
                    int role = 0;
                    ApiClient.getInstance().getFriendRequestList(BaseInfo.gameId + "", UserManager.getInstance().getToken(), String.valueOf(preFriendRequestNum), String.valueOf(currentFriendRequestNum), String.valueOf(role), new ResponseCallback() {
                        @Override
                        public void onResponse(final ServerResponse responseObject) {
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    FriendRequestPagination pagination = null;

                                    if (responseObject.isSuccess()) {
                                        pagination = (FriendRequestPagination) responseObject.parse();
                                        friendRequestCount = pagination.getTotal();
                                        UserManager.getInstance().getUser().friends.setFriendRequestCount(friendRequestCount + "");
                                        if (friendRequestCount > 0) {
                                        }

                                    }
                                }
                            });
                        }
                    });
                }
            }
        });

    }

    /**
     * 设置整个页面
     */
    private void setupViews() {
        // Order matters. findViews finds the two add views, and initListeners needs them
        // to attach listeners.
        findViews();
        initViews();
        initListeners();
        createTitleBar();
    }

    @Override
    public void onDisplayed() {
        super.onDisplayed();
    }


    @Override
    public void onDisplayChanged(boolean displayed) {
    }

    /**
     * This only looks up the two add views. It must run before initListeners.
     */
    public void findViews() {
        addTextView = (TextView) getContentView().findViewById(AppResources.ViewIds.add_text);
        addImageView = (ImageView) getContentView().findViewById(AppResources.ViewIds.add_image);
    }

    public void initViews() {
    }

    public void initListeners() {
        // Both add views do the same thing: log the add-friend event and open SnsFriendsPage.
        addTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.logEvent(NavigablePage.getCurrentActivity(), "elmetia_community_friend_click_add", null);
                SnsFriendsPage p = new SnsFriendsPage();
                goNextPage(p);
            }
        });
        addTextView.setOnTouchListener(new TouchFeedbackListener());

        addImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.logEvent(NavigablePage.getCurrentActivity(), "elmetia_community_friend_click_add", null);
                SnsFriendsPage p = new SnsFriendsPage();
                goNextPage(p);
            }
        });
        addImageView.setOnTouchListener(new TouchFeedbackListener());
    }

    public void createTitleBar() {
    }


    @Override
    protected void onBeforeDestroy() {
        super.onBeforeDestroy();
    }

    @Override
    protected void onResumed() {
        super.onResumed();
        // Every resume rebuilds views and listeners through onInitData.
        if (!isClosed()) {
            onInitData();
        }
    }


    @Override
    public int[] getClickableViewIds() {
        return null;
    }

    @Override
    protected Hashtable<String, Object> getMgConfig() {
        // The same config as MyFriendsPage: module 2 enabled gives analytics "friends", otherwise
        // null.
        boolean mgEnabled = BaseInfo.isModuleEnabled(2);
        if (mgEnabled) {
            Hashtable<String, Object> config = new Hashtable<String, Object>();
            config.put("analytics", "friends");
            return config;
        }
        return null;
    }
}
