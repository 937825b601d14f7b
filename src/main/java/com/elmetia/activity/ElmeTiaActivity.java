/*
 * Hosts the SDK's MainPane in an Activity. Each lifecycle callback, back press, configuration
 * change and activity result is forwarded to the pane. The activity also serves as the PaneHost
 * and page factory that MainPane calls back into.
 */
package com.elmetia.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;

import com.elmetia.core.MainPane;
import com.elmetia.core.PaneHost;
import com.elmetia.page.NavigablePage;
import com.elmetia.tab.TabManager;

@SuppressLint("NewApi")
public class ElmeTiaActivity extends Activity implements PaneHost,
		TabManager.PageFactory {

	private MainPane mainPane;
	private int currentTab;

	public ElmeTiaActivity() {
		super();
		// The host is registered before MainPane is built, so it is already set while the pane is
		// being constructed.
		MainPane.setCurrentHost(this);
		mainPane = new MainPane();
	}

	@Override
	public void onStart() {
		super.onStart();
		mainPane.onPaneShow(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mainPane.onCreate(savedInstanceState, this);
	}

	@Override
	public void onResume() {
		super.onResume();
		mainPane.onPaneResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		mainPane.onPanePause(this);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		mainPane.onConfigurationChanged(newConfig, this);
	}

	@Override
	public void onBackPressed() {
		// super is not called, so back only finishes the activity if the pane calls finishPane.
		mainPane.onPaneBackPressed(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// MainPane's stop hook runs from onDestroy, not from onStop.
		mainPane.onPaneStop(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		mainPane.onActivityResult(requestCode, resultCode, data, this);
	}

	@Override
	public void closePane() {
	}

	@Override
	public Activity getActivity() {
		return this;
	}

	@Override
	public void finishPane() {
		finish();
	}

	@Override
	public int getTargetTab() {
		return currentTab;
	}

	public void setKTPane(View contentView) {
		setContentView(contentView);
	}

	@Override
	public NavigablePage createPage(int requestCode) {
		return mainPane.createPage(requestCode);
	}

	public MainPane getMainPane() {
		return mainPane;
	}
}
