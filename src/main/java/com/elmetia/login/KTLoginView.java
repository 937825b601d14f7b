/*
 * Fixes the top padding of the login layout once, on the first layout pass, because the heights it
 * uses are only known after measuring. It reads the measured heights of the game logo and close
 * button and sets top padding on the background and content views. Horizontal and bottom padding
 * are kept as they are.
 */
package com.elmetia.login;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.elmetia.res.AppResources;

public class KTLoginView extends FrameLayout {

	private boolean laidOut;
	
	public KTLoginView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		
		// Example: logo 120 and close button 40 give background padding 120/2-40 = 20, floored at
		// 0. Because the button height is above zero, content padding becomes 120/3 = 40 instead
		// of 20*2/3 = 13. The laidOut flag stops later layouts from repeating this.
		if (!laidOut) {
			View closeButton = findViewById(AppResources.ViewIds.closeButton);
			View gamelogoView = findViewById(AppResources.ViewIds.gameLogo);
			View bgView = findViewById(AppResources.ViewIds.background);
			int logoHeight = gamelogoView.getMeasuredHeight();
			int closeBtnHeight = closeButton.getMeasuredHeight();
			int containerPadding = logoHeight / 2;
			boolean closeInPortrait = true;
			if (closeInPortrait) {
				containerPadding -= closeBtnHeight;
				if (containerPadding < 0) containerPadding = 0;
			}
			bgView.setPadding(bgView.getPaddingLeft(), containerPadding, bgView.getPaddingRight(),
					bgView.getPaddingBottom());
			int contentPadding = (containerPadding * 2 / 3);
			// adjust content padding if close button exists
			if (closeBtnHeight > 0 && closeInPortrait) {
				contentPadding = logoHeight / 3;
			}
			View contentView = findViewById(AppResources.ViewIds.content);
			contentView.setPadding(contentView.getPaddingLeft(), contentPadding, contentView.getPaddingRight(),
					contentView.getPaddingBottom());
			laidOut = true;
		}
	}

}
