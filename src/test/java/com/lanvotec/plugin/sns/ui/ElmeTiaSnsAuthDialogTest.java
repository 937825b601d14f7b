package com.lanvotec.plugin.sns.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.Build;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.elmetia.res.AppResources.ViewIds;
import com.lanvotec.plugin.KTPluginError;
import com.lanvotec.plugin.KTPluginExecutor;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** Job 67: the web sign-in dialog an SNS plugin opens for its authorization page. */
@RunWith(RobolectricTestRunner.class)
public class ElmeTiaSnsAuthDialogTest {

    private static final String AUTHORIZE = "https://sns.example/oauth/authorize?client_id=7";
    private static final String CALLBACK = "game7://authorized";

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final List<Object> results = new ArrayList<Object>();
    private final KTPluginExecutor.Callback callback = new KTPluginExecutor.Callback() {
        @Override
        public void onExecutionSuccess(Object result) {
            results.add(result);
        }

        @Override
        public void onExecutionFailure(KTPluginError error) {
            results.add(error.code);
        }
    };

    private ElmeTiaSnsAuthDialog open() {
        ElmeTiaSnsAuthDialog dialog = new ElmeTiaSnsAuthDialog(activity, AUTHORIZE, CALLBACK, callback);
        dialog.show();
        return dialog;
    }

    @Test
    public void finishesWithTheCallbackUrlWhenTheSignInPageReachesIt() {
        ElmeTiaSnsAuthDialog dialog = open();
        WebView web = (WebView) dialog.findViewById(ViewIds.webView);
        assertEquals(AUTHORIZE, shadowOf(web).getLastLoadedUrl());
        WebViewClient client = shadowOf(web).getWebViewClient();

        assertFalse(client.shouldOverrideUrlLoading(web, "https://sns.example/oauth/login"));
        assertTrue(results.isEmpty());
        assertTrue(client.shouldOverrideUrlLoading(web, CALLBACK + "?code=abc&state=1"));
        assertEquals(1, results.size());
        assertEquals("abc", ((Uri) results.get(0)).getQueryParameter("code"));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void beforeHoneycombTheSignInPageLoadsUntilTheCallbackUrl() {
        String sdk = Build.VERSION.SDK;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK", "10");
        try {
            ElmeTiaSnsAuthDialog dialog = open();
            WebView web = (WebView) dialog.findViewById(ViewIds.webView);
            WebViewClient client = shadowOf(web).getWebViewClient();
            client.onPageStarted(web, AUTHORIZE, null);
            assertTrue(results.isEmpty());
            assertTrue(dialog.isShowing());
            client.onPageStarted(web, CALLBACK + "?code=abc", null);
            assertEquals("abc", ((Uri) results.get(0)).getQueryParameter("code"));
            assertFalse(dialog.isShowing());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK", sdk);
        }
    }

    @Test
    public void backKeyAndBackButtonReportCancel() {
        ElmeTiaSnsAuthDialog dialog = open();
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(dialog.isShowing());

        ElmeTiaSnsAuthDialog again = open();
        again.findViewById(ViewIds.backButton).performClick();
        assertFalse(again.isShowing());
        assertEquals(2, results.size());
        assertEquals(11007, results.get(0));
        assertEquals(11005, results.get(1));
    }
}
