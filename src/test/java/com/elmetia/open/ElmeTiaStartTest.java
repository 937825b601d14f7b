/*
 * Tests of the SDK's start and its lifecycle against the test server, Robolectric's dialog shadows
 * and the main looper. The SDK is already started before each test: the first test calls nothing
 * and only checks what the start left behind. Other tests reset static state through reflection to
 * replay a first start, drive onResume and onPause while counting server calls per API name, open
 * and close the panel dialog, switch its tabs, and check the listeners and flags the game reads.
 * idle and idleFor run the looper, which lets posted work and timers fire.
 */
package com.elmetia.open;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import com.elmetia.api.ApiClient;
import com.elmetia.core.BuildInfo;
import com.elmetia.core.NotificationPuller;
import com.elmetia.model.BaseInfo;
import com.elmetia.network.ComponentHub;
import com.elmetia.page.HomePage;
import com.elmetia.res.AppResources;
import com.elmetia.stubs.StubSnsPlugin;
import com.elmetia.tab.TabManager;
import com.elmetia.testing.SdkTestBase;
import com.elmetia.widget.KTPaneDialog;
import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.plugin.PluginCenter;
import com.lanvotec.util.KTLog;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 1-4 and 7: the start, resume/pause, the panel and what the game asks of it. */
public class ElmeTiaStartTest extends SdkTestBase {

    @Test
    public void startWithAppKeyInitialisesTheSdk() {
        // No start call here: these values must already hold when the test begins.
        assertTrue(BaseInfo.syncEnabled);
        assertNotNull(PluginCenter.getPlugin(StubSnsPlugin.NAME));
        // Both the SNS plugin and the "um4kt" plugin must be registered with PluginCenter by the
        // start.
        assertNotNull(PluginCenter.getPlugin("um4kt"));
        // A nonzero id shows the layout ids were resolved at start.
        assertTrue(AppResources.LayoutIds.main_pane != 0);
        assertEquals(gameId, BaseInfo.gameId);
        assertTrue(ElmeTia.isEnabled());
    }

    @Test
    public void aDebuggableGameKeepsTheLogForExport() {
        // Saved so the finally block can put the global log flag back for later tests.
        boolean was = KTLog.isLogOn();
        KTLog.setLogOn(true); // as DebugConfig sets it for a debuggable game
        try {
            KTLog.w("start", "kept for export");
            // With logging on, a warning is kept in the text that getText returns.
            assertTrue(KTLog.getText().contains("kept for export"));
        } finally {
            KTLog.setLogOn(was);
        }
    }

    @Test
    public void callsMadeRightAfterTheStartWaitForItInsteadOfFailing() {
        // a game's first start: no hub, no client and no config yet
        ReflectionHelpers.setStaticField(ComponentHub.class, "instance", null);
        ApiClient.getInstance().reset();
        ReflectionHelpers.setStaticField(BaseInfo.class, "loaded", false);
        ReflectionHelpers.setStaticField(BaseInfo.class, "lastRefreshTime", 0L);
        BaseInfo.syncEnabled = false;

        ElmeTia.startWithAppKey(activity, APP_KEY, APP_SECRET);
        // The config is fetched asynchronously, so right after the start the SDK is not enabled
        // yet.
        assertFalse(ElmeTia.isEnabled());
        AtomicReference<KTLeaderboardPaginator> board = new AtomicReference<KTLeaderboardPaginator>();
        // Made while the SDK is still disabled. The callback must still arrive once the SDK is
        // ready, rather than the call being dropped.
        KTLeaderboard.gameLeaderboard("first", 0, 10, (ok, id, page, e) -> board.set(page));
        waitFor("the deferred leaderboard", () -> board.get() != null);
        waitFor("SDK ready", () -> BaseInfo.syncEnabled && ElmeTia.isEnabled());
    }

    @Test
    public void resumeFetchesConfigAndSubmitsDeviceAndPullersRunUntilPause() throws Exception {
        // 3100 ms leaves a 100 ms margin over the 3 s window, so this resume counts.
        Thread.sleep(3100); // resumes closer than 3 s apart are ignored
        // Per-API counts taken before the resume. Each wait below looks for the count to grow past
        // them.
        int configs = server.calls("CHECK_VERSION");
        int devices = server.calls("SUBMIT_DEVICE_INFO");
        int polls = server.calls("MESSAGE_HISTORY");
        ElmeTia.onResume(activity);
        // The resume must fetch the config, send the device info and leave the notification puller
        // running.
        waitFor("config and device", () -> server.calls("CHECK_VERSION") > configs
                && server.calls("SUBMIT_DEVICE_INFO") > devices && !NotificationPuller.getInstance().stopped);
        assertTrue(ElmeTia.isEnabled());
        // Each poll advances the looper by one puller interval, which gives the puller a turn to
        // ask the server for history.
        waitFor("pullers polling", () -> {
            idleFor(BuildInfo.getInterval());
            return server.calls("MESSAGE_HISTORY") > polls;
        });

        // Index 0 counts resume notices and index 1 pause notices.
        final int[] heard = new int[2]; // resume and pause notices
        NotificationCenter.addObserver((o, n) -> heard[0]++, "elmetia.notification.core.activity.resume");
        NotificationCenter.addObserver((o, n) -> heard[1]++, "elmetia.notification.core.activity.pause");
        ElmeTia.onPause(activity);
        assertTrue(NotificationPuller.getInstance().stopped);
        // The observers were added after the resume, so only the pause notice is heard.
        assertEquals(0, heard[0]);
        assertEquals(1, heard[1]);
        // The sleeps let a request already in flight reach the server before the count is taken.
        // Two more intervals must then add no MESSAGE_HISTORY call, because the puller stopped.
        Thread.sleep(200);
        int paused = server.calls("MESSAGE_HISTORY");
        idleFor(2 * BuildInfo.getInterval());
        Thread.sleep(200);
        idle();
        assertEquals(paused, server.calls("MESSAGE_HISTORY"));
    }

    @Test
    public void showOpensPanelOnFeedTabAndTabsSwitchUntilDismissed() {
        ElmeTia.show();
        waitFor("panel shown", () -> ElmeTia.isShowing() && ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof KTPaneDialog);
        assertTrue(dialog.isShowing());
        // The panel opens on tab 0, whose page is a HomePage.
        assertEquals(0, TabManager.getInstance().getCurrentIndex());
        assertTrue(TabManager.getInstance().getCurrentPage().getPage() instanceof HomePage);

        // Each tab click takes effect once the looper idles. Ending on 0 checks that switching
        // back to the first tab also works.
        for (int i : new int[] {1, 2, 3, 0}) {
            TabManager.getInstance().getPageAt(i).getTabView().performClick();
            idle();
            assertEquals(i, TabManager.getInstance().getCurrentIndex());
        }

        ElmeTia.dismiss();
        idle();
        assertFalse(ElmeTia.isShowing());
        assertFalse(dialog.isShowing());

        ElmeTia.show();
        // Opening the panel again builds a new dialog instance, not the dismissed one.
        waitFor("panel shown again", () -> ShadowDialog.getLatestDialog() != dialog);
        Dialog again = ShadowDialog.getLatestDialog();
        // The close button must end the panel just as dismiss does.
        again.findViewById(AppResources.ViewIds.close_button).performClick();
        idle();
        assertFalse(ElmeTia.isShowing());
        assertFalse(again.isShowing());
    }

    @Test
    public void listenersAndFlagsReportTheState() {
        final int[] appeared = new int[1];
        final int[] disappeared = new int[1];
        // Counters let the test check each listener fires exactly once per show and dismiss.
        ElmeTia.setOnAppearListener(() -> appeared[0]++);
        ElmeTia.setOnDisappearListener(() -> disappeared[0]++);

        assertTrue(ElmeTia.isEnabled());
        assertFalse(ElmeTia.isShowing());
        ElmeTia.show();
        waitFor("panel shown", ElmeTia::isShowing);
        assertEquals(1, appeared[0]);
        assertEquals(0, disappeared[0]);
        ElmeTia.dismiss();
        idle();
        assertEquals(1, disappeared[0]);
        assertFalse(ElmeTia.isShowing());

        // The puller's stopped flag follows setNotificationEnabled at once, with no wait.
        ElmeTia.setNotificationEnabled(false);
        assertTrue(NotificationPuller.getInstance().stopped);
        ElmeTia.setNotificationEnabled(true);
        assertFalse(NotificationPuller.getInstance().stopped);
    }
}
