package com.elmetia.testing;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.os.Looper;

import com.elmetia.api.ApiClient;
import com.elmetia.core.CommunityManager;
import com.elmetia.model.BaseInfo;
import com.elmetia.model.UserInfo;
import com.elmetia.network.ResponseCallback;
import com.elmetia.network.ServerResponse;
import com.elmetia.open.ElmeTia;
import com.elmetia.session.UserManager;
import com.elmetia.stubs.StubServer;
import com.elmetia.stubs.StubSnsPlugin;
import com.lanvotec.plugin.PluginCenter;
import com.lanvotec.plugin.analytics.um4kt.KTPluginUMAnalytics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the SDK as a game does, against the community server stand-in: one StubServer on
 * 127.0.0.1 for the whole run (the SDK keeps its state in statics, so its game stays the same),
 * ELMETIA_BASE_URL pointed at it, the analytics and SNS stand-in plugins registered, a game
 * Activity built and ElmeTia.startWithAppKey called; each test begins with the SDK ready.
 * PluginCenter initialises once per run, so a test that initialises it itself registers the
 * same two plugins.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {

    protected static final String APP_KEY = "test-app-key";
    protected static final String APP_SECRET = "test-app-secret";

    protected static StubServer server;
    protected static long gameId;

    /** The game's activity, resumed. */
    protected Activity activity;

    @Before
    public void startSdk() throws Exception {
        if (server == null) {
            server = new StubServer(0).start();
            gameId = server.registerApp(APP_KEY, APP_SECRET, "Test Game");
        }
        Application app = RuntimeEnvironment.getApplication();
        ApplicationInfo info = shadowOf(app.getPackageManager())
                .getInternalMutablePackageInfo(app.getPackageName()).applicationInfo;
        if (info.metaData == null) {
            info.metaData = new Bundle();
        }
        info.metaData.putString("ELMETIA_BASE_URL", server.getBaseUrl());
        PluginCenter.setPluginClasses(new ArrayList<String>(Arrays.asList(
                StubSnsPlugin.class.getName(), KTPluginUMAnalytics.class.getName())));
        PluginCenter.initialize(app);

        activity = Robolectric.buildActivity(Activity.class).setup().get();
        ElmeTia.startWithAppKey(activity, APP_KEY, APP_SECRET);
        waitFor("SDK ready", () -> BaseInfo.syncEnabled && BaseInfo.isReady());
    }

    /** Leaves no panel open, nobody signed in and no game login kept for the next test. */
    @After
    public void closePanel() {
        if (ElmeTia.isShowing()) {
            ElmeTia.dismiss();
            idle();
        }
        if (UserManager.getInstance().getUser() != null) {
            UserManager.getInstance().changeUser(null);
        }
        CommunityManager.generalState = "state_general"; // as before any login of the game's own
    }

    /** Sends one request through the SDK's ApiClient and waits for the server's answer. */
    protected static ServerResponse call(Consumer<ResponseCallback> request) {
        AtomicReference<ServerResponse> answer = new AtomicReference<ServerResponse>();
        request.accept(answer::set);
        waitFor("server answer", () -> answer.get() != null);
        return answer.get();
    }

    /** Registers a new account on the server (ApiClient.register); nobody is signed in by it. */
    protected static UserInfo register(String name) {
        String unique = name + System.nanoTime();
        return (UserInfo) call(cb -> ApiClient.getInstance().register(String.valueOf(gameId), unique, "secret", cb)).parse();
    }

    /** Registers a new account and signs it in as the login pages do (UserManager.changeUser). */
    protected static UserInfo signIn(String name) {
        UserInfo user = register(name);
        UserManager.getInstance().changeUser(user);
        return user;
    }

    /** Runs what is due on the main looper now. */
    protected static void idle() {
        ShadowLooper.idleMainLooper();
    }

    /** Runs the main looper's tasks due within the next millis (postDelayed). */
    protected static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
    }

    /**
     * Idles the main looper until condition holds (background threads and the server answer in
     * between); fails after 10 s.
     */
    protected static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for: " + what);
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
