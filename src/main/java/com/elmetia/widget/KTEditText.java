package com.elmetia.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.elmetia.core.BuildInfo;
import com.elmetia.core.ShownState;
import com.elmetia.open.ElmeTia;

public class KTEditText extends EditText {
	public KTEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Only in compat mode: Back pressed while ShownState is not shown dismisses ElmeTia and
		// consumes the key. Every other key passes through.
		if (BuildInfo.isCompatMode()) {
			setOnKeyListener(new OnKeyListener() {
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {

					if (keyCode == KeyEvent.KEYCODE_BACK && !ShownState.isShown()) {
						ElmeTia.dismiss();
						return true;
					}

					return false;
				}
			});
		}

	}
}
