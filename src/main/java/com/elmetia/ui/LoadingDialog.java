package com.elmetia.ui;

import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lanvotec.plugin.sns.ui.BaseDialog;
import com.lanvotec.util.AnimationUtil;
import com.elmetia.page.NavigablePage;
import com.elmetia.res.AppResources;

/**
 * A spinner shown while a request runs: either as a modal dialog over the current activity, or as
 * an overlay that covers one view group and takes its touches.
 */
public class LoadingDialog {

	private Dialog dialog;
	private View overlay;

	public void show() {
		dialog = BaseDialog.makeLoadingDialog(NavigablePage.getCurrentActivity());
		dialog.setCancelable(false);
		dialog.show();
	}

	public void show(ViewGroup parent) {
		overlay = LayoutInflater.from(parent.getContext()).inflate(AppResources.LayoutIds.loadingDialog, parent, false);
		overlay.setClickable(true);
		parent.addView(overlay, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		ImageView iv = (ImageView) overlay.findViewById(AppResources.ViewIds.loadingImage);
		iv.startAnimation(AnimationUtil.createAnimation(0));
	}

	/**
	 * May be called from any thread and more than once; the spinner goes away on the main thread.
	 */
	public void dismiss() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
				dialog = null;
				if (overlay != null && overlay.getParent() != null) {
					overlay.clearAnimation();
					((ViewGroup) overlay.getParent()).removeView(overlay);
				}
				overlay = null;
			}
		});
	}
}
