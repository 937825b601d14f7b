/*
 * Polls, on an interval from BuildInfo, the number of friend requests received since the last
 * saved timestamp for the logged-in user, driven by DataPuller's handler loop. Each response first
 * schedules the next tick, then on the UI thread stores the server's new timestamp per user id.
 * When the count is positive it raises the change flag, stores the count on the user and marks
 * news. Two error codes clear the current user, which stops later ticks through shouldPull.
 */
package com.elmetia.core;

import android.app.Activity;

import com.lanvotec.util.KTLog;
import com.lanvotec.util.Persistence;
import com.elmetia.api.ApiClient;
import com.elmetia.model.BaseInfo;
import com.elmetia.model.UserInfo;
import com.elmetia.network.ResponseCallback;
import com.elmetia.network.ServerResponse;
import com.elmetia.response.parse.RequestCountPagination;
import com.elmetia.session.NewsNotifier;
import com.elmetia.session.UserManager;

/**
 * Polls the count of pending friend requests while a user is logged in.
 */
public class FriendStatusPuller extends DataPuller{

    private static FriendStatusPuller instance;

    /**
     * Holds one instance, created on the first getInstance call.
     */
    public static final FriendStatusPuller getInstance() {
        if(instance == null) {
            instance = new FriendStatusPuller();
        }
        return instance;
    }

    @Override
    protected String getLogTag() {
        return "Friend Status Puller";
    }

    @Override
    protected void fetch() {
        // The shared context must be an Activity, since results go through runOnUiThread; fetch
        // also needs a logged-in user, which shouldPull checks before each tick.
        final Activity mActivity = (Activity) ElmeTiaManager.getContext();
        //从缓存加载上次请求时间
        String timestamp = Persistence.loadString(mActivity, "rms_community_datacache_type",
                "rms_community_datacache_name_friendship_time" + UserManager.getInstance().getUser().userId, "0");
        // The timestamp key is per user id and defaults to 0 for a user with no saved time.
        ApiClient.getInstance().getFriendRequestCount(BaseInfo.gameId + "", UserManager.getInstance().getUser().token,
                timestamp, new ResponseCallback() {
                    @Override
                    public void onResponse(final ServerResponse responseObject) {
                        // Rescheduled before the result is examined, so failed requests keep the
                        // loop running.
                        scheduleNext();
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (responseObject.isSuccess()) {
                                    final RequestCountPagination pagination = (RequestCountPagination) responseObject.parse();
                                    if(pagination!=null) {
                                        //更新请求时间
                                        String userId = "";
                                        if(UserManager.getInstance().getUser() != null)
                                        {
                                            userId = UserManager.getInstance().getUser().userId;
                                        }
                                        // If the user signed out in the meantime, the time is
                                        // saved under the key with an empty user id.
                                        Persistence.saveString(mActivity, "rms_community_datacache_type",
                                                "rms_community_datacache_name_friendship_time" + userId, String.valueOf(pagination.getTimestamp()));
                                        int requestCount = pagination.getRequestCount();
                                        // A zero count, or an answer that lands after sign-out,
                                        // leaves the existing flags untouched.
                                        if(requestCount>0 && UserManager.getInstance().getUser() != null) {
                                            FriendStatusPuller.this.setHasChanges(true);
                                            //有好友添加请求
                                            UserManager.getInstance().getUser().friends.setFriendRequestCount(requestCount+"");
                                            NewsNotifier.getInstance().setHasNew(true);
                                        }
                                    }
                                } else {
                                    KTLog.e(FriendStatusPuller.this.getLogTag(), "sync failed, errorCode = " + responseObject.getErrorCode());
                                    // After the user is cleared, the next tick fails shouldPull
                                    // and fetches nothing.
                                    if (responseObject.getErrorCode() == 150104 ||responseObject.getErrorCode() == 150101) {
                                        UserManager.getInstance().changeUser((UserInfo)null);
                                    }
                                }
                            }
                        });
                    }
                });
    }

    @Override
    protected boolean shouldPull() {
        return ElmeTiaManager.isLoggedIn();
    }

    @Override
    protected long getIntervalMillis() {
        return BuildInfo.getInterval();
    }

    @Override
    protected int getRequestType() {
        // Key under which PullerManager keeps this puller's change flag.
        return 4;
    }
}
