/*
 * Hosts a MainPane inside a borderless dialog that neither Back nor an outside touch can close. It
 * forwards the dialog's lifecycle (create, start, stop, Back) to the pane and serves as the pane's
 * PaneHost and page factory. Instances are built through create(), which sets the pane and the
 * target tab before the dialog is shown, since onCreate, onStart and createPage all use the pane.
 */
package com.elmetia.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.lanvotec.util.KTLog;
import com.lanvotec.util.SysUtils;
import com.elmetia.core.ElmeTiaManager;
import com.elmetia.core.MainPane;
import com.elmetia.core.PaneHost;
import com.elmetia.page.NavigablePage;
import com.elmetia.tab.TabManager;

@SuppressLint("NewApi")
public class KTPaneDialog extends Dialog implements PaneHost,
		TabManager.PageFactory {

	private int selectedTab;
	private MainPane pane;
	private View paneView;

	public KTPaneDialog(Context context) {
		super(context);
		Window w = getWindow();
		w.requestFeature(Window.FEATURE_NO_TITLE);
		w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		setCanceledOnTouchOutside(false);
		setCancelable(false);
		// Registers this dialog as the current host from inside the constructor, before create()
		// has assigned the pane.
		MainPane.setCurrentHost(this);
	}

	@Override
	@SuppressLint("NewApi")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Activity activity = getActivity();
		SysUtils.currentScreenOrientation(activity);
		pane.onCreate(savedInstanceState, this);
	}

	/**
	 * Only create() assigns pane and selectedTab; a dialog built with the constructor alone has a
	 * null pane when it is shown.
	 */
	public static KTPaneDialog create(Context context, MainPane pane,
			int selectedTab) {
		KTPaneDialog dlg = new KTPaneDialog(context);
		dlg.selectedTab = selectedTab;
		dlg.pane = pane;
		return dlg;
	}

	@Override
	public void onStart() {
		super.onStart();
		pane.onPaneShow(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		pane.onPaneHide(this);
	}

	@Override
	public void onBackPressed() {
		// Being non-cancelable, the super call does not close the dialog; the pane decides what
		// Back does.
		super.onBackPressed();
		KTLog.v("KTPaneFragment", "onBackPressed");
		pane.onPaneBackPressed(this);
	}

	@Override
	public NavigablePage createPage(int index) {
		return pane.createPage(index);
	}

	/**
	 * A view can have only one parent, so it is detached from any earlier container first, because
	 * setContentView would throw otherwise. The view is kept so closePane can reuse it.
	 */
	@Override
	public void setKTPane(View paneView) {
		this.paneView = paneView;
		if (paneView.getParent() != null)
			((ViewGroup) paneView.getParent()).removeView(paneView);
		setContentView(paneView);
	}

	@Override
	public void finishPane() {
		dismiss();
	}

	@Override
	public int getTargetTab() {
		return selectedTab;
	}

	@Override
	public MainPane getMainPane() {
		return pane;
	}

	@Override
	public Activity getActivity() {
		// The manager's context must be an Activity, or the cast throws ClassCastException.
		Context ctx = ElmeTiaManager.getContext();
		return (Activity) ctx;
	}

	@Override
	public void closePane() {
		// Reinstalls the stored pane view as the dialog's content.
		setKTPane(paneView);
	}
}
