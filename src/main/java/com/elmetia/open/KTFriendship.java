package com.elmetia.open;

import com.lanvotec.error.KTError;
import com.elmetia.core.CommunityManager;

import java.util.ArrayList;

/**
 * KTFriendship is the Lanvotec Open API class to send friend requests and retrieve the list of friends.
 */
public class KTFriendship {
    private static final String TAG = "KTFriendship";

    /**
     * Listener for the result of sendFriendRequests(int, ArrayList, OnAddFriendsListener).
     */
    public interface OnAddFriendsListener {
        /**
         * Callback with the result of the friend requests.
         *
         * @param isSuccess {@code true} success
         * @param sentFanCount number of requests sent <br />
         * @param error ErrorCodes and Error Messages.
         */
        public void onAddFriendResult(boolean isSuccess, int sentFanCount, KTError error);
    }

    /**
     * Open the UI for friend requests.
     */
    public static void showFriendRequestsView(){
        CommunityManager.getInstance().dispatchIntent(1, 0);
    }

    /**
     * Sends friend requests to the given users.
     *
     * @param targetUserIdCount number of target user ids
     * @param targetUserIdsArray list of target user ids
     * @param listener receives the result<br>
     */
    public static void sendFriendRequests(int targetUserIdCount, ArrayList<String> targetUserIdsArray, OnAddFriendsListener listener) {
        // The method returns nothing; the number of requests sent and any error arrive only
        // through the listener.
        CommunityManager.getInstance().addFriends(targetUserIdsArray, listener);
    }

    /**
     * Listener for the result of {@link KTFriendship#friendList(OnGetFriendsListener)}.
     *
     * @see KTUser
     */
    public interface OnGetFriendsListener {

        /**
         * Callback with the result of the request, the friend list, and the total number of friends.
         *
         * @param isSuccess {@code true} success <br>
         *                  {@code false} failure
         * @param users KTUser objects
         * @param totalCount friend amount
         * @param error ErrorCodes and Error Messages.
         * @see KTUser
         */
        public void onGetFriendsResult(boolean isSuccess, ArrayList<KTUser> users, int totalCount, KTError error);
    }

    /**
     * Fetch the friend list.
     *
     * @param listener Returns the friends and the total friend amount through {@link OnGetFriendsListener}<br>
     */
    public static void friendList(OnGetFriendsListener listener) {
        // The friends and the total count are delivered only through the listener, since this
        // method returns nothing.
        CommunityManager.getInstance().getFriends(listener);
    }
}
