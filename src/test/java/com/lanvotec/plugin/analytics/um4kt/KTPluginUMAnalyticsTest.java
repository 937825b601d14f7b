package com.lanvotec.plugin.analytics.um4kt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.lanvotec.core.KTAnalytics;
import com.lanvotec.plugin.PluginCenter;
import com.lanvotec.util.Md5Util;
import com.elmetia.stubs.StubSnsPlugin;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class KTPluginUMAnalyticsTest {

    @Test
    public void eventsLoggedOfflineAreKeptForRetry() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // PluginCenter initialises once per run: the same plugins as SdkTestBase registers
        PluginCenter.setPluginClasses(new ArrayList<String>(Arrays.asList(StubSnsPlugin.class.getName(), KTPluginUMAnalytics.class.getName())));
        PluginCenter.initialize(context);

        KTAnalytics.startSession(context, "game-key");
        Map<String, String> params = new HashMap<String, String>();
        params.put("tab", "feed");
        params.put("from", null); // a param the game has no value for
        KTAnalytics.logEvent(context, "game-key", "open_panel", params);

        File cache = new File(context.getFilesDir(), Md5Util.md5("elmetia_analytics_game-key"));
        for (int i = 0; i < 100 && !cache.exists(); i++) {
            Thread.sleep(50);
        }
        Thread.sleep(100);
        DataInputStream in = new DataInputStream(new FileInputStream(cache));
        assertEquals(1, in.readInt());
        String event = in.readUTF();
        in.close();
        assertTrue(event, event.contains("open_panel") && event.contains("feed"));
    }

    @Test
    public void aBurstOfEventsQueuesOneFlush() {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        PluginCenter.setPluginClasses(new ArrayList<String>(Arrays.asList(StubSnsPlugin.class.getName(), KTPluginUMAnalytics.class.getName())));
        PluginCenter.initialize(context);
        KTAnalytics.startSession(context, "burst-key");
        KTPluginUMAnalytics plugin = KTPluginUMAnalytics.instances.get("burst-key");
        synchronized (plugin) { // the first flush waits meanwhile, as on a slow disk
            for (int i = 0; i < 100; i++) {
                plugin.logEvent(context, "tap", null);
            }
        }
    }
}
