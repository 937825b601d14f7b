/*
 * The constructor does all setup in a fixed order: window feature and key handling, the content
 * view, the WebView clients and settings, and last, clearing cookies and loading the start page.
 * Two web callbacks watch for the callback URL, onPageStarted before Honeycomb and
 * shouldOverrideUrlLoading on every version, and a match in either reports success. The back key
 * and the back button both report failure, each with its own error code.
 */
package com.lanvotec.plugin.sns.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ScrollView;

import com.lanvotec.plugin.KTPluginError;
import com.lanvotec.plugin.KTPluginExecutor;
import com.elmetia.res.AppResources;
import com.lanvotec.util.KTLog;

/**
 * Loads url in a WebView and reports the outcome to callback: success with the parsed Uri once
 * navigation reaches a URL starting with callbackurl, failure when the user backs out. Each
 * outcome path ends in close(), which detaches the WebView clients and dismisses the dialog.
 */
public class ElmeTiaSnsAuthDialog extends BaseDialog implements android.view.View.OnClickListener{

	private WebView webView;
	private KTPluginExecutor.Callback callback;
	
	public ElmeTiaSnsAuthDialog(final Activity activity, String url, final String callbackurl, final KTPluginExecutor.Callback callback) {
		super(activity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		// Requested before setContentView, as Android requires for window features.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		AppResources.init(getContext());
		this.callback = callback;
		OnKeyListener keylistener = new OnKeyListener() {
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				// A repeat count of 0 skips the auto-repeated events sent while the key is held.
				// Returning true consumes the key, so the dialog's default back handling does not
				// also run.
				if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
					KTPluginExecutor.dispatchExecutionFailure(callback, new KTPluginError(11007, "", "", "", activity));
					ElmeTiaSnsAuthDialog.this.close();
					return true;
				} else
					return false;
			}  
		};
		this.setOnKeyListener(keylistener);
		getWindow().setBackgroundDrawableResource(AppResources.DrawableIds.dialogBackground);
		setContentView(AppResources.LayoutIds.authDialog);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN); 
        ImageView back = (ImageView)findViewById(AppResources.ViewIds.backButton);
        back.setVisibility(View.VISIBLE);
        back.setOnClickListener(this);
		if (webView == null) {
        	WebChromeClient chromeClient = new WebChromeClient(){

    			@Override
    			public void onCloseWindow(WebView window) {
    				super.onCloseWindow(window);
    			}
    			
        	};
    		webView = (WebView)findViewById(AppResources.ViewIds.webView);
        	
        	webView.setWebChromeClient(chromeClient);

        	WebViewClient webClient = new WebViewClient() {
        		
        		public void onPageFinished(WebView view, String url) {
        			super.onPageFinished(view, url);
        			KTLog.v("web", "finish url: " + url + " callbackurl: " + callbackurl);
        		};

				@Override
				public void onReceivedHttpAuthRequest(WebView view,
						HttpAuthHandler handler, String host, String realm) {
				}

				@Override
				public void onReceivedSslError(WebView view, SslErrorHandler handler,
						SslError error) {
					// Cancelling the handler stops the load of any page whose certificate check
					// fails.
					handler.cancel();
				}

				@Override
				public void onReceivedError(WebView view, int errorCode,
						String description, String failingUrl) {
					super.onReceivedError(view, errorCode, description, failingUrl);
				}
				
				@Override
				public void onPageStarted(WebView view, String url, Bitmap favicon) {
					super.onPageStarted(view, url, favicon);
					KTLog.v("web", "started url: " + url + " callbackurl: " + callbackurl);
					// Before Honeycomb the callback URL is checked as each page starts, and the
					// other pages (the sign-in page first) load on. From Honeycomb on, only
					// shouldOverrideUrlLoading handles it.
					if (Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.HONEYCOMB) {
						if (url.startsWith(callbackurl)) {
							Uri uri = Uri.parse(url);
							KTPluginExecutor.dispatchExecutionSuccess(callback, uri);
							ElmeTiaSnsAuthDialog.this.close();
							// Halts the callback page's load, since returning from onPageStarted
							// does not stop it by itself.
							view.stopLoading();
						}
					}
				}

				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					super.shouldOverrideUrlLoading(view, url);
					boolean handled = false;
					KTLog.v("override url web", "url: " + url + " callbackurl: " + callbackurl);
					// This is a prefix match: callbackurl followed by a query such as "?code=abc"
					// matches, and the parsed Uri passes that query on to the callback.
					if(url.startsWith(callbackurl)){
						Uri uri = Uri.parse(url);
						KTPluginExecutor.dispatchExecutionSuccess(callback, uri);
						ElmeTiaSnsAuthDialog.this.close();
						// view is the parameter, so it is still usable after close() has cleared
						// the field.
						view.stopLoading();
						handled = true;
					}
					// Returning true keeps the WebView from loading the callback URL; false lets
					// any other URL load as usual.
					return handled;
				}

			};
        	webView.setWebViewClient(webClient);
        	webView.requestFocus();
        	webView.setVerticalScrollBarEnabled(false);
        	webView.setHorizontalScrollBarEnabled(false);
 
        	WebSettings settings = webView.getSettings();
        	settings.setSaveFormData(true);
        	settings.setJavaScriptEnabled(true);
        	settings.setSupportZoom(false);
        	settings.setJavaScriptCanOpenWindowsAutomatically(true);
        	
        	settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        	settings.setSavePassword(false);
        }
		
		// Clears every cookie in the app's WebView store before the first load, so the sign-in
		// page opens without an earlier session.
		CookieManager.getInstance().removeAllCookie();
        webView.loadUrl(url);
        
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
		ViewGroup.LayoutParams lp = webView.getLayoutParams();
		// Grows the height by the screen height plus 300 pixels. For example, a 1920-pixel-tall
		// screen and a starting height of 0 give 2220, so the page is laid out taller than the
		// screen.
		lp.height += dm.heightPixels + 300;
		webView.setLayoutParams(lp);
		
		ScrollView mScrollView = (ScrollView) findViewById(AppResources.ViewIds.scrollView);
        // Requests that the ScrollView's parents not intercept touch events.
        mScrollView.requestDisallowInterceptTouchEvent(true);
        webView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning false leaves every touch to the WebView's own handling.
				return false;
			}
		});
	}

	/**
	 * Single teardown path for every outcome.
	 * Clearing the clients stops further page callbacks from reaching a dialog that has already
	 * reported.
	 */
	private void close() {
		// The activity reference is dropped so the closed dialog no longer holds it.
		this.activity = null;
		if(webView != null){
			webView.setWebChromeClient(null);
        	webView.setWebViewClient(null);
        	webView = null;
		}
		dismiss();
	}


	@Override
	public void onClick(View v) {
		// Same teardown as the back key, but with a different error code, and with the dialog
		// rather than the activity passed to KTPluginError.
		if(v.getId() == AppResources.ViewIds.backButton){
			KTPluginExecutor.dispatchExecutionFailure(callback, new KTPluginError(11005, "", "", "", this));
			this.close();
		}
	}

}
