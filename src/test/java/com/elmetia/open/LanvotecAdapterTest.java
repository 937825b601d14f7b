/*
 * Tests of how LanvotecAdapter reports to the game. The route depends on
 * UnityPlayer.currentActivity: when it is set, events arrive as UnitySendMessage JSON lines; when
 * it is null, they go to the dispatchEvent2C4* receivers. Both routes print to System.out. A tee
 * installed before every test copies all printed bytes into a buffer while still echoing them, and
 * waitPrinted polls that buffer for an expected line. After each test the stream, the listeners,
 * the route and the channel are reset. The channel test checks that setChannelId reaches the
 * server's request parameters.
 */
package com.elmetia.open;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elmetia.core.CommunityManager;
import com.elmetia.model.UserInfo;
import com.elmetia.session.UserManager;
import com.elmetia.testing.SdkTestBase;
import com.elmetia.ui.SnsLoginHelper;
import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Jobs 5 and 8: the game's listeners and calls through LanvotecAdapter, delivered to the Unity
 * stand-in (UnitySendMessage) or to the C stand-in receivers (dispatchEvent2C4*), both printing
 * on System.out; and the channel id.
 */
public class LanvotecAdapterTest extends SdkTestBase {

    /**
     * Everything printed during the test. Writes can come from threads other than the test's, so
     * every access holds this object's lock.
     */
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private PrintStream console;

    @Before
    public void capturePrinted() {
        // Kept so that restore can put back the real stream.
        console = System.out;
        final PrintStream original = console;
        // Autoflush is on, so printed text reaches the buffer without an explicit flush.
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                synchronized (printed) {
                    printed.write(b);
                }
                // Echoed so the usual console output still appears while the test runs.
                original.write(b);
            }
        }, true));
    }

    @After
    public void restore() {
        System.setOut(console);
        ElmeTia.setOnAppearListener(null);
        ElmeTia.setOnDisappearListener(null);
        KTAccountManager.setLoginStatusChangedListener(null);
        // Clearing it keeps a later test from taking the Unity route by accident.
        UnityPlayer.currentActivity = null;
        LanvotecAdapter.getIsPlatformUnity(); // the route as the start chose it
        // The channel test sets "HW"; this puts back "GP" for other tests.
        CommunityManager.setChannel("GP");
    }

    /**
     * Reads the buffer under the same lock that write takes, so a half-written line is never
     * matched against a stale copy.
     */
    private void waitPrinted(String text) {
        waitFor("printed: " + text, () -> {
            synchronized (printed) {
                return printed.toString().contains(text);
            }
        });
    }

    @Test
    public void unityGameGetsEachEventAsJsonMessage() {
        // With currentActivity set, the adapter answers through UnitySendMessage with the object
        // and method names given.
        UnityPlayer.currentActivity = activity;
        LanvotecAdapter.setOwnerActivity(activity);
        // Appear and disappear share Game.OnPanel; they are told apart by what 0 and what 1.
        LanvotecAdapter.setOnAppearListener("Game", "OnPanel");
        LanvotecAdapter.setOnDisappearListener("Game", "OnPanel");
        LanvotecAdapter.setLoginStatusChangedListener("Game", "OnLogin");

        LanvotecAdapter.showLanvotecView();
        waitPrinted("UnitySendMessage Game.OnPanel {\"what\":0");
        LanvotecAdapter.dismiss();
        waitPrinted("UnitySendMessage Game.OnPanel {\"what\":1");

        // Reported while no one is signed in, so the answer carries what 1000. The same report
        // after sign-in answers what 302.
        LanvotecAdapter.reportScore(42, "unity", "Game", "OnScore");
        waitPrinted("UnitySendMessage Game.OnScore {\"what\":1000");

        // Registering signs Ann in, which the login listener reports as what 100 with isLogin
        // true.
        SnsLoginHelper.registerWithEmail(activity, "Ann" + System.nanoTime(), "secret", (ok, code, msg) -> { });
        waitPrinted("UnitySendMessage Game.OnLogin {\"what\":100,\"params\":{\"isLogin\":true");
        UserInfo ann = UserManager.getInstance().getUser();

        LanvotecAdapter.reportScore(42, "unity", "Game", "OnScore");
        waitPrinted("UnitySendMessage Game.OnScore {\"what\":302,\"requestInfo\":{\"leaderboardId\":\"unity\",\"score\":42}}");
        LanvotecAdapter.gameLeaderboard("unity", 0, 10, "Game", "OnBoard");
        // Only Ann has scored on "unity", so the board holds one entry and she ranks first.
        waitPrinted("UnitySendMessage Game.OnBoard {\"what\":301,\"params\":{\"total\":1,\"myRank\":1");
        LanvotecAdapter.friendsLeaderboard("unity", 0, 10, "Game", "OnFriends");
        waitPrinted("UnitySendMessage Game.OnFriends {\"what\":300,\"params\":{\"total\":1");
        LanvotecAdapter.friendList("Game", "OnFriendList");
        waitPrinted("UnitySendMessage Game.OnFriendList {\"what\":200,\"params\":[]}");
        LanvotecAdapter.userProfile(ann.userId, "Game", "OnProfile");
        waitPrinted("UnitySendMessage Game.OnProfile {\"what\":101");
    }

    @Test
    public void nativeGameGetsEachEventThroughItsReceivers() {
        // A null currentActivity sends every answer to the dispatchEvent2C4* receivers.
        UnityPlayer.currentActivity = null;
        LanvotecAdapter.setOwnerActivity(activity);
        LanvotecAdapter.setOnAppearListener("Game", "OnPanel");

        LanvotecAdapter.showLanvotecView();
        waitPrinted("dispatchEvent2C4ElmeTia what=0 error=null responseObject=null");
        LanvotecAdapter.dismiss();

        UserInfo ann = signIn("Ann");
        // The object and method names are null because the receiver route does not use them.
        LanvotecAdapter.reportScore(7, "native", null, null);
        waitPrinted("dispatchEvent2C4KTLeaderboard what=302 success=true returnObj=native score=7 error=null");
        LanvotecAdapter.gameLeaderboard("native", 0, 10, null, null);
        waitPrinted("dispatchEvent2C4KTLeaderboard what=301 success=true");
        LanvotecAdapter.friendList(null, null);
        waitPrinted("dispatchEvent2C4KTFriendship what=200 success=true returnObj=[]");
        LanvotecAdapter.userProfile(ann.userId, null, null);
        waitPrinted("dispatchEvent2C4KTAccountmanager what=101 success=true");
        // One friend request is sent, so returnObj is 1.
        java.util.ArrayList<String> ids = new java.util.ArrayList<String>();
        ids.add(register("Bob").userId);
        LanvotecAdapter.sendFriendRequests(ids, 1, null, null);
        waitPrinted("dispatchEvent2C4KTFriendship what=201 success=true returnObj=1");
    }

    @Test
    public void setChannelIdGoesOutWithEveryRequest() {
        // Set before signing in; the later JOIN_CHANNEL request must carry "HW" as channel_id
        // along with the user's token.
        LanvotecAdapter.setChannelId("HW");
        signIn("Ann");
        LanvotecAdapter.friendList(null, null);
        waitFor("friend list asked", () -> server.lastParams("JOIN_CHANNEL") != null
                && "HW".equals(server.lastParams("JOIN_CHANNEL").get("channel_id")));
        assertEquals("HW", CommunityManager.channelId);
        assertTrue(server.lastParams("JOIN_CHANNEL").containsKey("user_token"));
    }
}
