/*
 * Shows a closable page whose title comes from a string resource id and whose body text is a plain
 * string, both given at construction along with the shared LoginSettings. onViewCreated fills both
 * text views. The one registered click, the close button, and a restart of the page both call
 * showPageOut. The skin number comes from settings.skin.
 */
package com.elmetia.loginpage;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.elmetia.login.LoginManager;
import com.elmetia.login.LoginSettings;
import com.elmetia.res.AppResources;

public class AgreementPage extends BaseRegisterController {

	private int titleId;
	/**
	 * Body text. It is cleared in onDestroy so the page no longer holds the string once it is torn
	 * down.
	 */
	private String content;
	private LoginSettings settings;

	public AgreementPage(Context context, int titleId, String content, LoginSettings settings) {
		super(context);
		this.titleId = titleId;
		this.content = content;
		this.settings = settings;
	}

	public void onClick(View v) {
		int viewId = v.getId();
		if (viewId == AppResources.ViewIds.agreement_close_button) {
			showPageOut(getContext());
		}
	}

	@Override
	protected int[] getClickIds() {
		// Lists the ids that onClick handles. Here that is only the close button.
		return new int[] { AppResources.ViewIds.agreement_close_button, };
	}

	@Override
	protected int getLayoutId() {
		return AppResources.LayoutIds.agreement_page;
	}

	@Override
	protected void onViewCreated(Context context, View view) {
		super.onViewCreated(context, view);
		TextView tv = (TextView) view.findViewById(AppResources.ViewIds.agreement_content_text);
		tv.setText(content);
		((TextView) view.findViewById(AppResources.ViewIds.agreement_title_text)).setText(titleId);
	}

	@Override
	protected void onDestroy(Context context) {
		super.onDestroy(context);
		// Runs after the base teardown. The view was filled in onViewCreated, so nothing reads
		// content after this point.
		content = null;
	}

	@Override
	public void onRestart(Context context) {
		// Restarting this page closes it rather than showing it again.
		showPageOut(context);
	}

	@Override
	protected int getStyle() {
		return settings.skin;
	}

	@Override
	protected void applySkin(Context context, View view, int style) {
		// Only skin 1 restyles views. Any other value keeps the layout's own look.
		if (style == 1) {
			View emailInput = view.findViewById(AppResources.ViewIds.login_email_input);
			LoginManager.applyTextSkin(context, emailInput, style, 0);
			View passwordInput = view.findViewById(AppResources.ViewIds.login_password_input);
			LoginManager.applyTextSkin(context, passwordInput, style, 0);
			View loginBtn = view.findViewById(AppResources.ViewIds.login_button);
			LoginManager.applyTextSkin(context, loginBtn, style, 1);
			View registerTextView = view.findViewById(AppResources.ViewIds.login_register_button);
			LoginManager.applyTextSkin(context, registerTextView, style, 3);
		}
	}
}
