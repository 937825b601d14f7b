/*
 * Drives the example game end to end inside one Robolectric test. It starts the stub server,
 * registers the game's key, and writes the server's base URL into the app's manifest metadata
 * before the activity is built, so the SDK finds it at start-up. A second user registered through
 * ApiClient posts a topic, so the feed has content. The game's buttons are then pressed in order
 * and the community panel is opened. Its visible texts are printed and a PNG of it is written.
 * Every wait goes through waitUntil, which pumps the main looper so posted callbacks and SDK work
 * actually run.
 */
package com.elmetia.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.elmetia.api.ApiClient;
import com.elmetia.model.BaseInfo;
import com.elmetia.model.UserInfo;
import com.elmetia.network.ResponseCallback;
import com.elmetia.network.ServerResponse;
import com.elmetia.open.ElmeTia;
import com.elmetia.res.AppResources;
import com.elmetia.stubs.StubServer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Runs the example game under Robolectric (the host here) against the community server
 * replacement on 127.0.0.1: the game starts the SDK, its buttons are pressed, and what the panel
 * shows is printed and saved as target/example-panel.png. Started by the README's command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExampleMain {

    @Test
    public void run() throws Exception {
        // The server has to exist first: its base URL goes into the metadata, and the app must be
        // registered before the activity starts the SDK.
        StubServer server = new StubServer(0).start();
        // The returned id is later passed as the game id when registering Ada and posting her
        // topic.
        final long gameId = server.registerApp(ExampleGameActivity.APP_KEY, ExampleGameActivity.APP_SECRET, "Example Game");
        // What a game's manifest says: where the community server is.
        Application app = RuntimeEnvironment.getApplication();
        // The metadata is written into the package info Robolectric holds, so it has to be set
        // before buildActivity. Otherwise the SDK starts without a base URL.
        ApplicationInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo;
        if (info.metaData == null) {
            info.metaData = new Bundle();
        }
        info.metaData.putString("ELMETIA_BASE_URL", server.getBaseUrl());

        // setup() runs create, start and resume, so onCreate starts the SDK and onResume forwards
        // to it.
        ActivityController<ExampleGameActivity> game = Robolectric.buildActivity(ExampleGameActivity.class).setup();
        // waitUntil returns quietly on timeout, after 10 s, so the run goes on even if the SDK
        // never became ready.
        waitUntil(() -> BaseInfo.syncEnabled && BaseInfo.isReady());
        System.out.println("[example] SDK started, server " + server.getBaseUrl());

        // Another player of the game has posted a topic, so the feed has something to show.
        final UserInfo ada = (UserInfo) call(cb -> ApiClient.getInstance().register(String.valueOf(gameId), "Ada", "secret", cb)).parse();
        // The game id is narrowed from long to int for postTopic.
        call(cb -> ApiClient.getInstance().postTopic("Who has beaten level 3?", 1, null, (int) gameId, ada.token, cb));

        for (String name : new String[] {"Report score", "Leaderboard", "Friends"}) {
            press(game.get().getWindow().getDecorView(), name);
            // The condition is always false, so this only idles the main looper for 1.5 s, giving
            // each button's listener time to print.
            waitUntil(() -> false, 1500);
        }
        press(game.get().getWindow().getDecorView(), "Community");
        // Waits until the panel reports itself shown, then idles another 1.5 s so its content can
        // load before it is read.
        waitUntil(ElmeTia::isShowing);
        waitUntil(() -> false, 1500);

        // The panel is taken to be the most recently shown dialog.
        Dialog panel = ShadowDialog.getLatestDialog();
        View root = panel.getWindow().getDecorView();
        List<String> texts = new ArrayList<String>();
        collectTexts(root, texts);
        System.out.println("[example] the panel shows:");
        for (String text : texts) {
            System.out.println("  " + text);
        }
        File png = new File("target/example-panel.png");
        // Creates target/ if needed; an existing directory is left as it is.
        png.getParentFile().mkdirs();
        save(root, png);
        System.out.println("[example] saved " + png.getAbsolutePath());
        // Teardown runs in reverse: close the panel, take the activity through pause, stop and
        // destroy, then stop the server.
        ElmeTia.dismiss();
        game.pause().stop().destroy();
        server.stop();
    }

    /**
     * The one-element array lets the lambda store the answer. Waiting pumps the main looper, where
     * BaseApi posts the callback. If no answer arrives within 10 s, null is returned.
     */
    private static ServerResponse call(java.util.function.Consumer<ResponseCallback> request) throws InterruptedException {
        final ServerResponse[] answer = new ServerResponse[1];
        request.accept(response -> answer[0] = response);
        waitUntil(() -> answer[0] != null);
        return answer[0];
    }

    private static void press(View root, String text) {
        ArrayList<View> found = new ArrayList<View>();
        // FIND_VIEWS_WITH_TEXT matches views whose text contains the given text, ignoring case, so
        // the first Button among them is the one pressed.
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) {
            if (view instanceof Button) {
                System.out.println("[example] press \"" + text + "\"");
                view.performClick();
                return;
            }
        }
        // No button matched, so the run stops here instead of waiting for a result that will never
        // come.
        throw new IllegalStateException("no button " + text);
    }

    private static void collectTexts(View view, List<String> texts) {
        // Both INVISIBLE and GONE views are skipped, together with their whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // A tab icon has no text, so it is listed by the resource entry name its drawable was
        // created from, taken from the Robolectric shadow.
        if (view.getId() == AppResources.ViewIds.tab_indicator_icon && ((ImageView) view).getDrawable() != null) {
            int icon = shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
            texts.add("[tab] " + view.getResources().getResourceEntryName(icon));
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                // Text is trimmed and newlines are flattened, so each view gives one output line;
                // blank texts are dropped.
                texts.add(text.toString().trim().replace('\n', ' '));
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }

    private static void save(View view, File file) throws Exception {
        // A view that was never laid out is measured at exactly 720×1280 and laid out there, so
        // the bitmap gets a non-zero size.
        if (view.getWidth() == 0 || view.getHeight() == 0) {
            view.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        FileOutputStream out = new FileOutputStream(file);
        // PNG is lossless, so the quality value of 100 has no effect on the output.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }

    private static void waitUntil(java.util.function.BooleanSupplier condition) throws InterruptedException {
        waitUntil(condition, 10000);
    }

    /** Idles the main looper until the condition holds or the time is up. */
    private static void waitUntil(java.util.function.BooleanSupplier condition, long millis) throws InterruptedException {
        // Checks the condition, then pumps the looper and sleeps 10 ms until the deadline. A
        // condition that already holds returns at once without idling.
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
    }
}
