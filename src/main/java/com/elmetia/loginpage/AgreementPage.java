package com.elmetia.loginpage;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.elmetia.login.LoginSettings;
import com.elmetia.res.AppResources;

/**
 * Shows the agreement text passed in, with a close button.
 */
public class AgreementPage extends BaseRegisterController {

	private int titleId;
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

	/**
	 * Drops the text reference once the page is destroyed.
	 */
	@Override
	protected void onDestroy(Context context) {
		super.onDestroy(context);
		content = null;
	}

	/**
	 * Coming back to this page closes it instead of showing it again.
	 */
	@Override
	public void onRestart(Context context) {
		showPageOut(context);
	}

	@Override
	protected int getStyle() {
		return settings.skin;
	}
}
