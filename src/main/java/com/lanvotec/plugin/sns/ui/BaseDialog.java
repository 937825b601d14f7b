/*
 * Base for the plugin's dialogs: it keeps the owning Activity, blocks cancel on outside touch, and
 * sets dismissed once the dialog is dismissed. Its own dismiss listener is registered with the
 * superclass at construction. Any listener a caller sets is forwarded from it, so the flag is set
 * whichever listener is in place. One lazily built loading dialog is shared by the show and hide
 * calls.
 */
package com.lanvotec.plugin.sns.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.elmetia.res.AppResources;
import com.lanvotec.util.AnimationUtil;

public class BaseDialog extends Dialog {

	protected Activity activity;
	protected boolean dismissed;
	private Dialog loadingDialog;
	private OnDismissListener userDismissListener; 
	private OnDismissListener internalDismissListener;
	
	public BaseDialog(Activity activity) {
		super(activity);
		this.activity = activity;
		init();
	}

	public BaseDialog(Activity activity, int theme) {
		super(activity, theme);
		this.activity = activity;
		init();
	}

	private void init() {
		setCanceledOnTouchOutside(false);
		setupDismissListener();
	}
	
	@Override
	public void setOnDismissListener(OnDismissListener listener) {
		// Only stores the listener. The internal one registered in init stays with the superclass
		// and calls this one after setting dismissed; null just stops the forwarding.
		userDismissListener = listener;
	}
	
	private void setupDismissListener() {
		internalDismissListener = new OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				dismissed = true;
				if (userDismissListener != null) {
					userDismissListener.onDismiss(dialog);
				}
			}
		};
		
		super.setOnDismissListener(internalDismissListener);
	}
	
	public void showLoadingDialog(){
		getLoadingDialog().show();
	}

	public void hideLoadingDialog(){
		if(loadingDialog != null && loadingDialog.isShowing()){
			loadingDialog.dismiss();
		}
		// Dropping the reference makes the next show build a new loading dialog instead of reusing
		// a dismissed one.
		loadingDialog = null;
	}

	public Dialog getLoadingDialog(){
		if(loadingDialog == null){
			loadingDialog = makeLoadingDialog(activity);
		}
		return loadingDialog;
	}
	
	public static final Dialog makeLoadingDialog(Activity activity) {
		View v = LayoutInflater.from(activity).inflate(AppResources.LayoutIds.loadingDialog, null);
		Dialog dialog = new Dialog(activity);

		Window w = dialog.getWindow();
		// Must run before setContentView below, because Android rejects window features requested
		// after content is set.
		w.requestFeature(Window.FEATURE_NO_TITLE);
		WindowManager.LayoutParams wl = w.getAttributes();
		// almost no dimming behind the dialog
		wl.dimAmount = 0.0001f;
		w.setAttributes(wl);
		w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		dialog.setContentView(v);
		ImageView iv = (ImageView) v.findViewById(AppResources.ViewIds.loadingImage);
		Animation anim = AnimationUtil.createAnimation(0);
		iv.startAnimation(anim);
		return dialog;
	}

}
