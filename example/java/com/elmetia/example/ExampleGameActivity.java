/*
 * Builds a vertical column of buttons, one per public SDK call, and prints each listener's result
 * to standard output. onCreate wires the buttons, sets the column as the content view and starts
 * the SDK last. Resume and pause are forwarded so the SDK follows the activity's lifecycle.
 * Listeners only format what they receive; describe turns an error into text.
 */
package com.elmetia.example;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.elmetia.open.ElmeTia;
import com.elmetia.open.KTAccountManager;
import com.elmetia.open.KTFriendship;
import com.elmetia.open.KTLeaderboard;
import com.elmetia.open.KTLeaderboardPaginator;
import com.elmetia.open.KTUser;
import com.lanvotec.error.KTError;

import java.util.ArrayList;

/**
 * An example game: it does the host's part and no more. It starts the SDK with its key, passes on
 * resume and pause, and has one button per public call; the listeners print what they receive.
 */
public class ExampleGameActivity extends Activity {

    /**
     * ExampleMain registers the app with the stub server using these same two values, so they must
     * match what startWithAppKey sends.
     */
    public static final String APP_KEY = "demo-key";
    public static final String APP_SECRET = "demo-secret";
    /**
     * Shared by the report and fetch buttons, so the score reported to this board is the one the
     * fetch can show.
     */
    public static final String LEADERBOARD_ID = "1";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout buttons = new LinearLayout(this);
        buttons.setOrientation(LinearLayout.VERTICAL);
        addButton(buttons, "Community", new View.OnClickListener() {
            public void onClick(View v) {
                ElmeTia.show();
            }
        });
        addButton(buttons, "Log in", new View.OnClickListener() {
            public void onClick(View v) {
                KTAccountManager.showLoginView(true, new KTAccountManager.KTLoginListener() {
                    public void onLoginResult(boolean isSuccess, KTUser user, KTError e) {
                        // user is checked for null before getNickname, so a failed login prints
                        // "null" instead of throwing.
                        print("login: " + isSuccess + " " + (user == null ? null : user.getNickname()) + " " + describe(e));
                    }
                });
            }
        });
        addButton(buttons, "Report score", new View.OnClickListener() {
            public void onClick(View v) {
                // Reports a fixed score of 1200; the listener echoes back the board id and score
                // it was given.
                KTLeaderboard.reportScore(1200, LEADERBOARD_ID, new KTLeaderboard.OnReportScoreListener() {
                    public void onReportScoreResult(boolean isSuccess, String leaderboardId, long score, KTError error) {
                        print("reportScore: " + isSuccess + " board " + leaderboardId + " score " + score + " " + describe(error));
                    }
                });
            }
        });
        addButton(buttons, "Leaderboard", new View.OnClickListener() {
            public void onClick(View v) {
                // The board id, 1 and 10 are passed unchanged to gameLeaderboard.
                KTLeaderboard.gameLeaderboard(LEADERBOARD_ID, 1, 10, new KTLeaderboard.OnGetGameLeaderboardListener() {
                    public void onGetGameLeaderboardResult(boolean isSuccess, String leaderboardId, KTLeaderboardPaginator paginator, KTError e) {
                        // paginator is checked for null, so a failed fetch prints only the flag,
                        // the board and the error.
                        print("gameLeaderboard: " + isSuccess + " board " + leaderboardId + " " + (paginator == null ? "" : "total " + paginator.getTotal() + ", my rank " + paginator.getMyRank()) + " " + describe(e));
                    }
                });
            }
        });
        addButton(buttons, "Friends", new View.OnClickListener() {
            public void onClick(View v) {
                KTFriendship.friendList(new KTFriendship.OnGetFriendsListener() {
                    public void onGetFriendsResult(boolean isSuccess, ArrayList<KTUser> users, int totalCount, KTError error) {
                        print("friendList: " + isSuccess + " " + totalCount + " friends " + describe(error));
                    }
                });
            }
        });
        setContentView(buttons);
        // Started after setContentView, once every button exists; ExampleMain waits on BaseInfo
        // readiness after setup for this call to take effect.
        ElmeTia.startWithAppKey(this, APP_KEY, APP_SECRET);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ElmeTia.onResume(this);
    }

    @Override
    protected void onPause() {
        // The SDK is paused before super.onPause, the reverse of onResume, where super runs first.
        ElmeTia.onPause(this);
        super.onPause();
    }

    private void addButton(LinearLayout parent, String text, View.OnClickListener listener) {
        Button button = new Button(this);
        button.setText(text);
        button.setOnClickListener(listener);
        parent.addView(button);
    }

    /**
     * A null error gives an empty string, so a successful result prints only its values.
     */
    private static String describe(KTError error) {
        return error == null ? "" : "error " + error.code + " " + error.description;
    }

    static void print(String line) {
        // The "[game]" prefix keeps these lines apart from the runner's "[example]" lines in the
        // same output.
        System.out.println("[game] " + line);
    }
}
