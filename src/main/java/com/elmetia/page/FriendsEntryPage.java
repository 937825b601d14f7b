/*
 * Entry page for the friends area. Each time it is displayed it routes a signed-in user to one of
 * several friend pages, and it also starts a background count fetch. Its own content is an access
 * button that opens LoginPage. On display, fetchCounts sends its requests, and then a per-user
 * first-login flag, a lock login type and the user's social network support choose between
 * SuggestedFriendsPage, SnsFriendPage and NoFriendsPage. When the flag is not set, the user's
 * friend and request counts choose between MyFriendsPage and NoFriendsPage. With no user signed
 * in, no page is opened.
 */
package com.elmetia.page;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.lanvotec.plugin.KTPlugin;
import com.lanvotec.plugin.sns.KTSNS;
import com.lanvotec.plugin.sns.KTSNSAccount;
import com.lanvotec.util.Persistence;
import com.elmetia.api.ApiClient;
import com.elmetia.core.CommunityManager;
import com.elmetia.core.ElmeTiaManager;
import com.elmetia.core.SdkConfig;
import com.elmetia.model.BaseInfo;
import com.elmetia.model.UserInfo;
import com.elmetia.network.ResponseCallback;
import com.elmetia.network.ServerResponse;
import com.elmetia.res.AppResources.LayoutIds;
import com.elmetia.res.AppResources.ViewIds;
import com.elmetia.response.parse.FriendRequestPagination;
import com.elmetia.response.parse.UserListPagination;
import com.elmetia.session.UserManager;
import com.elmetia.tools.Tools;
import com.elmetia.widget.TouchFeedbackListener;

import java.util.ArrayList;
import java.util.Hashtable;

public class FriendsEntryPage extends NavigablePage {

    private View accessButton;

    /**
     * Total from getChannelFriends. It is overwritten by the friend request total when that total is
     * zero or less, or when the join fails.
     */
    private int alsoPlayingCount = 0;

    public FriendsEntryPage() {
        super(false);
    }

    @Override
    protected int getLayoutId() {
        return LayoutIds.friendsEntry;
    }

    @Override
    protected void bindViews(View parentView) {
        if (UserManager.getInstance().getUser() != null) {

        }
    }

    @Override
    protected void onInitData() {
        initContent();
    }

    /**
     * Calls getChannelFriends first. If that fails or reports a total of zero or less, it falls back to
     * the first friend request page (page 0, size 20, since 0). The results only update
     * alsoPlayingCount.
     */
    private void fetchCounts() {
        final Activity mActivity = NavigablePage.getCurrentActivity();
        // Sends the game id, token, channel id, "android" and 0. The outer response is handled on
        // the callback's thread, while both nested fallback responses are posted to the UI thread.
        ApiClient.getInstance().getChannelFriends(String.valueOf(BaseInfo.gameId),
                UserManager.getInstance().getToken(), CommunityManager.channelId,
                "android", 0, new ResponseCallback() {
                    @Override
                    public void onResponse(
                            final ServerResponse responseObject4AlsoPlaying) {
                        if (isClosed()) {
                            return;
                        }
                        if (responseObject4AlsoPlaying.isSuccess()) {
                            UserListPagination pagination = (UserListPagination) responseObject4AlsoPlaying.parse();
                            alsoPlayingCount = pagination.getTotal();
                            // A total of zero or less triggers a second request for the first
                            // friend request page, and its total replaces the count.
                            if (alsoPlayingCount <= 0) {
                                ApiClient.getInstance().getFriendRequestList(BaseInfo.gameId + "", UserManager.getInstance().getToken(),
                                        String.valueOf(0), String.valueOf(20), String.valueOf(0),
                                        new ResponseCallback() {
                                            @Override
                                            public void onResponse(final ServerResponse responseObject) {
                                                if (isClosed()) {
                                                    return;
                                                }
                                                mActivity.runOnUiThread(new Runnable() {
                                                    public void run() {
                                                        FriendRequestPagination pagination = null;
                                                        if (responseObject.isSuccess()) {
                                                            pagination = (FriendRequestPagination) responseObject.parse();
                                                            alsoPlayingCount = pagination.getTotal();
                                                            if (alsoPlayingCount > 0) {

                                                            }
                                                        }
                                                    }
                                                });
                                            }
                                        });
                            }
                        } else {
                            // When the first call fails, the same friend request fallback runs as
                            // for a zero total.
                            ApiClient.getInstance().getFriendRequestList(BaseInfo.gameId + "", UserManager.getInstance().getToken(),
                                    String.valueOf(0), String.valueOf(20), String.valueOf(0),
                                    new ResponseCallback() {
                                        @Override
                                        public void onResponse(final ServerResponse responseObject) {
                                            if (isClosed()) {
                                                return;
                                            }
                                            mActivity.runOnUiThread(new Runnable() {
                                                public void run() {
                                                    FriendRequestPagination pagination = null;
                                                    if (responseObject.isSuccess()) {
                                                        pagination = (FriendRequestPagination) responseObject.parse();
                                                        alsoPlayingCount = pagination.getTotal();
                                                        if (alsoPlayingCount > 0) {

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

    @Override
    public void onDisplayChanged(boolean isDisplay) {

    }

    @Override
    protected void releaseResources() {
        super.releaseResources();
    }


    /**
     * Must run before initListeners, which sets a click listener on accessButton; initContent
     * keeps that order.
     */
    public void initViews() {
        accessButton = getContentView().findViewById(ViewIds.accessButton);
        // The touch listener gives touch feedback and is set next to the click listener that
        // initListeners adds.
        accessButton.setOnTouchListener(new TouchFeedbackListener());
    }

    public void initData() {
    }

    public void initListeners() {
        accessButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens LoginPage with false as its flag.
                LoginPage page = new LoginPage(false);
                goNextPage(page);
            }
        });

    }

    private void initContent() {
        initViews();
        initData();
        initListeners();
    }

    @Override
    protected void onBeforeDestroy() {
        super.onBeforeDestroy();
    }

    @Override
    public void onDisplayed() {
        super.onDisplayed();
        // Runs on every display, so coming back to this page routes the user again.
        showFriendsPage();
    }

    private void showFriendsPage() {

        Activity activity = NavigablePage.getCurrentActivity();
        // Starts before the user check, so the requests go out even when no user is signed in. The
        // routing below does not wait for their results.
        fetchCounts();
        if (UserManager.getInstance().getUser() != null) {
            // The flag is stored per user id and defaults to "0"; only "1" takes the first-login
            // branch. SuggestedFriendsPage writes "0" under the same key after it sends requests
            // successfully.
            String isFriest = Persistence.loadString(NavigablePage.getCurrentActivity(),
                    "rms_community_datacache_type", "rms_community_datacache_name_change_isfrist_login" + UserManager.getInstance().getUser().userId,"0");

            if ("1".equals(isFriest)) {
                // A non-empty lock login type skips the social network checks and opens
                // SuggestedFriendsPage.
                if (!TextUtils.isEmpty(Tools.getLockLoginType())) {
                    goNextPage(new SuggestedFriendsPage());
                } else {
                    // A null account for the user's network type means NoFriendsPage.
                    KTSNSAccount account = KTSNS.account(activity, UserManager.getInstance().getUser().getSnsType());
                    if (account != null) {
                        // Language code 0 selects the "China" plugin set and any other code
                        // selects "International", the same rule SnsFriendsPage.loadPlugins uses.
                        boolean useChinaSNS = SdkConfig.getLanguageCode() == 0;
                        Context context = ElmeTiaManager.getContext();
                        ArrayList<KTPlugin> plugins = KTSNS.pluginsWithActionSupported(context, "requestFriends", useChinaSNS ? "China" : "International");
                        boolean isSupportRequestFriends = false;
                        // The user's network counts as supported only if some plugin's name equals
                        // the user's network type.
                        for (int i = 0; i < plugins.size(); i++) {
                            if (UserManager.getInstance().getUser().getSnsType().equals(plugins.get(i).getName(context))) {

                                isSupportRequestFriends = true;
                                break;
                            }
                        }
                        if (isSupportRequestFriends) {

                            String snsName = KTSNS.localizedName(ElmeTiaManager.getContext(),
                                    UserManager.getInstance().getUser().getSnsType(), null);
                            // A per-user flag defaulting to "0": "0" opens SnsFriendPage with the
                            // account looked up again, true and the localized network name, while
                            // any other value opens SuggestedFriendsPage.
                            String isJump = Persistence.loadString(NavigablePage.getCurrentActivity(),
                                    "rms_community_datacache_type", "rms_community_datacache_name_sns_recommend_jump" + UserManager.getInstance().getUser().userId,"0");
                            if("0".equals(isJump)) {
                                SnsFriendPage snsFriendPage = new SnsFriendPage(KTSNS.account(activity,
                                        UserManager.getInstance().getUser().getSnsType()), true, snsName);
                                goNextPage(snsFriendPage);
                            }else{
                                goNextPage(new SuggestedFriendsPage());
                            }
                        } else {
                            goNextPage(new NoFriendsPage());
                        }
                    } else {
                        goNextPage(new NoFriendsPage());
                    }
                }

            } else {
                // Each count string is checked for null and empty before Integer.parseInt. A
                // friend count above zero, or else a request count above zero, opens
                // MyFriendsPage; for example, a count of "0" with a request count of "3" still
                // opens MyFriendsPage, and "0" with "" opens NoFriendsPage.
                UserInfo curUser = UserManager.getInstance().getUser();
                if (curUser.friends.getCount()!= null && !curUser.friends.getCount().equals("") && Integer.parseInt(curUser.friends.getCount()) > 0) {
                    goNextPage(new MyFriendsPage());
                } else if (curUser.friends.getFriendRequestCount()!= null && !curUser.friends.getFriendRequestCount().equals("") && Integer.parseInt(curUser.friends.getFriendRequestCount()) > 0) {
                    goNextPage(new MyFriendsPage());
                } else {
                    goNextPage(new NoFriendsPage());
                }


            }
            if (UserManager.getInstance().getUser() == null) {

            }
            if (UserManager.getInstance().getUser() != null) {

            }
        }
    }

    @Override
    public int[] getClickableViewIds() {
        return null;
    }

    @Override
    protected Hashtable<String, Object> getMgConfig() {
        // When module 2 is enabled, returns a table mapping "analytics" to "friends"; otherwise
        // returns null.
        boolean mgEnabled = BaseInfo.isModuleEnabled(2);
        if (mgEnabled) {
            Hashtable<String, Object> config = new Hashtable<String, Object>();
            config.put("analytics", "friends");
            return config;
        }
        return null;
    }
}
