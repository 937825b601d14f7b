/*
 * Tests of services the panel offers around the game: the screenshot taken on opening and its
 * rotation, sharing that screenshot in a new topic, panel events passed to the analytics plugin
 * under a key from the app config, and the integration warning. Tests drive the looper and the
 * Robolectric shadows of the activity, the popup window, connectivity and the package manager.
 * Global settings each test changes (the rotation, the analytics key, the login-type metadata) are
 * put back in finally blocks, so later tests see the default state again.
 */
package com.elmetia.open;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elmetia.core.CommunityManager;
import com.elmetia.core.ElmeTiaManager;
import com.elmetia.model.BaseInfo;
import com.elmetia.page.IntegrationWarningPage;
import com.elmetia.page.PageStack;
import com.elmetia.page.PublishTopicPage;
import com.elmetia.res.AppResources.ViewIds;
import com.elmetia.testing.SdkTestBase;
import com.lanvotec.util.Md5Util;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Method;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 6, 66 and 68: the screenshot taken for sharing, analytics from the panel, the integration warning. */
public class PanelServicesTest extends SdkTestBase {

    @Test
    public void openingThePanelTakesAScreenshotAtTheGamesUpdateTurnedAsSet() {
        // The file the panel writes its screenshot to in the app's files folder.
        File shot = new File(activity.getFilesDir(), "ElmeTia_screenshot.jpg");
        View decor = activity.getWindow().getDecorView();
        // A quarter turn: the assertions below expect width and height to be swapped.
        ElmeTia.setScreenshotRotation(450); // 90 degrees
        try {
            ElmeTia.show();
            waitFor("panel shown", ElmeTia::isShowing);
            // no GL view in this game: the capture waits for the game's next update()
            assertFalse(shot.exists());
            // The frame call that makes the SDK capture and save the screenshot it asked for.
            ElmeTia.update();
            assertTrue(shot.exists());
            Bitmap saved = BitmapFactory.decodeFile(shot.getPath());
            // After the quarter turn, the saved image's width equals the window's height and its
            // height equals the window's width.
            assertEquals(decor.getHeight(), saved.getWidth());
            assertEquals(decor.getWidth(), saved.getHeight());
        } finally {
            // Put back to 0 so later screenshots are not rotated.
            ElmeTia.setScreenshotRotation(0);
        }
    }

    @Test
    public void captureScreenshotAndShareOpensANewTopicWithTheGamesScreenshot() {
        signIn("sharer");
        // Opens the panel with a share pending; the screenshot is saved on the update call below.
        LanvotecAdapter.captureScreenshotAndShare();
        waitFor("panel shown", ElmeTia::isShowing);
        ElmeTia.update(); // the game's frame call: the SDK saves the screenshot it asked for on opening
        // the category menu opens by itself once the topics tab is attached
        waitFor("category menu", () -> {
            idleFor(500);
            return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null;
        });
        ListView categories = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView().findViewById(ViewIds.listView);
        // Picking the first category puts a PublishTopicPage on top of the page stack.
        categories.performItemClick(null, 0, 0);
        idle();
        PublishTopicPage publish = (PublishTopicPage) PageStack.getTopPage();
        ImageView image = (ImageView) publish.getContentView().findViewById(ViewIds.game_image);
        // The screenshot is attached asynchronously, so the test waits until the image view holds
        // a bitmap.
        waitFor("screenshot attached", () -> image != null && image.getDrawable() instanceof BitmapDrawable);

        ((EditText) publish.getContentView().findViewById(ViewIds.topic_content_edit)).setText("look at this");
        int posts = server.calls("POST_TOPIC");
        // The title's right button posts the topic. The page closes once the post is done, and the
        // count grows by exactly one.
        publish.getContentView().findViewById(ViewIds.titleRightButton).performClick();
        waitFor("topic posted", publish::isClosed);
        assertEquals(posts + 1, server.calls("POST_TOPIC"));
    }

    @Test
    public void panelEventsReachTheAnalyticsPluginUnderTheGamesKey() throws Exception {
        ElmeTia.show();
        waitFor("panel shown", ElmeTia::isShowing);
        // the collector can't be reached here: the plugin keeps what it gets for a later retry
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // The server hands this analytics key to the app config for APP_KEY, and fetchAppConfig
        // copies it into BaseInfo.
        server.setAnalyticsKey(APP_KEY, "panel-stats");
        try {
            CommunityManager.fetchAppConfig(activity, null);
            waitFor("analytics key from the app config", () -> "panel-stats".equals(BaseInfo.analyticsGameKey));

            // Switching to tab 1 records the topic-tab event that the file is checked for.
            com.elmetia.tab.TabManager.getInstance().getPageAt(1).getTabView().performClick();
            // The plugin's file is named by the MD5 of "elmetia_analytics_" followed by the key.
            File kept = new File(activity.getFilesDir(), Md5Util.md5("elmetia_analytics_panel-stats"));
            waitFor("event kept by the plugin", () -> kept.length() > 0);
            DataInputStream in = new DataInputStream(new FileInputStream(kept));
            // The file holds an event count as an int, then each event as a UTF string; here the
            // count is 1.
            assertEquals(1, in.readInt());
            String event = in.readUTF();
            in.close();
            assertTrue(event, event.contains("elmetia_community_switchingtab_topic"));
        } finally {
            // The key is cleared and the config fetched again, so later tests run with no
            // analytics key.
            server.setAnalyticsKey(APP_KEY, "");
            CommunityManager.fetchAppConfig(activity, null);
            waitFor("no analytics key", () -> BaseInfo.analyticsGameKey.isEmpty());
        }
    }

    @Test
    public void integrationWarningButtonOpensTheErrorReport() throws Exception {
        // a login type locked to a plugin the game lacks is an integration error, found at start
        Method check = ElmeTiaManager.class.getDeclaredMethod("checkIntegration", Context.class);
        check.setAccessible(true);
        // Locking the login type to "absentsns", a plugin that is not registered, makes the check
        // flag an integration error.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
                .applicationInfo.metaData.putString("ELMETIA_LOCK_LOGINTYPE", "absentsns");
        check.invoke(null, activity);
        try {
            ElmeTia.show();
            waitFor("panel shown", ElmeTia::isShowing);
            View button = ShadowDialog.getLatestDialog().findViewById(ViewIds.integration_warning_button);
            assertEquals(View.VISIBLE, button.getVisibility());
            button.performClick();
            idle();
            assertTrue(PageStack.getTopPage() instanceof IntegrationWarningPage);
            String shown = ((TextView) PageStack.getTopPage().getContentView()
                    .findViewById(ViewIds.agreement_content_text)).getText().toString();
            // The page shows exactly the text buildErrorReport produces, including the section for
            // absentsns.
            assertEquals(ElmeTiaManager.buildErrorReport(activity), shown);
            assertTrue(shown, shown.contains("[absentsns integration issue]"));
            assertEquals("Integration warning", ((TextView) PageStack.getTopPage().getContentView()
                    .findViewById(ViewIds.agreement_title_text)).getText().toString());
            // A second click while the page is open must leave the same page on top rather than
            // push another.
            com.elmetia.page.NavigablePage page = PageStack.getTopPage();
            button.performClick();
            idle();
            assertTrue(PageStack.getTopPage() == page);
        } finally {
            // Removing the metadata and running the check again clears the warning for later
            // tests.
            shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
                    .applicationInfo.metaData.remove("ELMETIA_LOCK_LOGINTYPE");
            check.invoke(null, activity);
        }
    }
}
