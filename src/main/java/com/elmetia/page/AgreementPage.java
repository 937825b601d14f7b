package com.elmetia.page;

import android.view.View;
import android.widget.TextView;

import com.elmetia.res.AppResources.LayoutIds;
import com.elmetia.res.AppResources.ViewIds;

/**
 * Sub page that shows a text from the server, such as the terms of use or the privacy policy.
 * The back arrow and the close button both close it.
 */
public class AgreementPage extends NavigablePage {

	private int titleId;
	private String content;

	public AgreementPage(int titleId, String content) {
		super(true);
		this.titleId = titleId;
		this.content = content;
	}

	@Override
	protected int getLayoutId() {
		return LayoutIds.agreement_page;
	}

	@Override
	protected void bindViews(View contentView) {
		TextView tv = (TextView) contentView.findViewById(ViewIds.agreement_content_text);
		tv.setText(content);
		((TextView) contentView.findViewById(ViewIds.agreement_title_text)).setText(titleId);
	}

	@Override
	protected void onInitData() {
	}

	@Override
	public int[] getClickableViewIds() {
		return new int[] { ViewIds.agreement_close_button };
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == ViewIds.agreement_close_button) {
			close();
		}
	}
}
