package com.elmetia.open;

import android.os.Bundle;

import com.lanvotec.error.KTError;
import com.elmetia.core.CommandDispatcher;
import com.elmetia.core.CommunityManager;
import com.elmetia.model.BaseInfo;

/**
 * KTLeaderboard is the Open API class to fetch leaderboards and report scores.
 */
public class KTLeaderboard {
    private static final String TAG = "KTLeaderboar";

    /**
     * Fetch the leaderboard of the current user's friends.
     *
     * @param leaderboardId leaderboard ID
     * @param startIndex index of the first item to fetch
     * @param count item count to fetch
     * @param listener receives the result via {@link OnGetFriendsLeaderboardListener}
     */
    public static void friendsLeaderboard(String leaderboardId, int startIndex, int count, OnGetFriendsLeaderboardListener listener) {
        // startIndex and count are passed on unchanged, so any paging limits are applied by
        // CommunityManager.
        CommunityManager.getInstance().getFriendsLeaderboard(leaderboardId, startIndex, count, listener);
    }

    /**
     * Fetch the leaderboard of the game.
     *
     * @param leaderboardId leaderboard ID
     * @param startIndex index of the first item to fetch
     * @param count item count to fetch
     * @param listener receives the result via {@link OnGetGameLeaderboardListener}
     */
    public static void gameLeaderboard(String leaderboardId, int startIndex, int count, OnGetGameLeaderboardListener listener) {
        // startIndex and count are passed on unchanged, so any paging limits are applied by
        // CommunityManager.
        CommunityManager.getInstance().getGameLeaderboard(leaderboardId, startIndex, count, listener);
    }

    /**
     * Show the leaderboard dialog; a player who is not logged in is asked to log in first.
     *
     * @param leaderboardId leaderboard ID
     */
    public static void showLeaderboard(String leaderboardId) {
        // Before the SDK is ready the dialog waits for the app config, as the leaderboard data do.
        if (!BaseInfo.isReady()) {
            Bundle msg = new Bundle();
            msg.putInt("event", 101);
            msg.putString("leaderboardId", leaderboardId);
            CommandDispatcher.getInstance().handleBundle(msg);
        } else {
            CommunityManager.getInstance().showLeaderboard(leaderboardId, null);
        }
    }

    /**
     * Listener for the result of a score report.
     */
    public interface OnReportScoreListener {
        /**
         * Callback with the score report result.
         *
         * @param isSuccess <b>true</b> success <br>
         *                  <b>false</b> fail
         * @param leaderboardId leaderboard ID
         * @param score the reported score
         * @param error ErrorCodes and Error Messages.
         */
        public void onReportScoreResult(boolean isSuccess, String leaderboardId, long score, KTError error);
    }

    /**
     * Report a score to a leaderboard.
     *
     * @param score score
     * @param leaderboardId leaderboard ID
     * @param listener receives the result via {@link KTLeaderboard.OnReportScoreListener#onReportScoreResult(boolean, String, long, KTError)}
     */
    public static void reportScore(long score, String leaderboardId, OnReportScoreListener listener) {
        // The argument order flips here: this method takes the score first, while CommunityManager
        // takes the leaderboard id first. Keep the two straight when either signature changes.
        CommunityManager.getInstance().reportScore(leaderboardId, score, listener);
    }

    /**
     * Listener for the result of a friends leaderboard request.
     */
    public interface OnGetFriendsLeaderboardListener{

        /**
         * Callback with the friends leaderboard.
         *
         * @param isSuccess true success
         * @param leaderboardId leaderboard ID
         * @param paginator ranks and pagination
         * @param e ErrorCodes and Error Messages.
         * @see KTLeaderboardPaginator
         */
        public void onGetFriendsLeaderboardResult(boolean isSuccess, String leaderboardId,
                                                  KTLeaderboardPaginator paginator, KTError e);
    }

    /**
     * Listener for the result of a game leaderboard request.
     */
    public interface OnGetGameLeaderboardListener{
        /**
         * Callback with the game leaderboard.
         *
         * @param isSuccess true success
         * @param leaderboardId leaderboard ID
         * @param paginator ranks and pagination
         * @param e ErrorCodes and Error Messages.
         * @see KTLeaderboardPaginator
         */
        public void onGetGameLeaderboardResult(boolean isSuccess, String leaderboardId,
                                               KTLeaderboardPaginator paginator, KTError e);
    }
}
