/*
 * Hosts a MainPane only so that the pane can handle the results of the image pick and crop. The
 * activity builds the pane with the crop and path-only options read from its intent, then starts
 * the pick. Every result is forwarded to the pane, which finishes the activity through finishPane.
 * The pane-display methods of PaneHost do nothing here.
 */
package com.elmetia.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.elmetia.core.MainPane;
import com.elmetia.core.PaneHost;

/**
 * Picks an image (request 3021), crops it when "need_crop" is set (request 3022), and hands it to
 * PhotoResultHolder.callback; with "path_only" only the path is handed on. The results are handled
 * by MainPane.onActivityResult, which finishes this activity.
 */
public class GetPhotoActivity extends Activity implements PaneHost {

	private MainPane mainPane;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mainPane = new MainPane();
		// Both extras default to false, so a bare intent picks an image without cropping and hands
		// on more than the path.
		mainPane.setPickOptions(getIntent().getBooleanExtra("need_crop", false),
				getIntent().getBooleanExtra("path_only", false));
		// After a re-creation the pick is already running.
		if (savedInstanceState == null) {
			Intent intent = new Intent(Intent.ACTION_PICK);
			intent.setType("image/*");
			try {
				startActivityForResult(intent, 3021);
			} catch (ActivityNotFoundException e) {
				// With no app able to pick, the waiting callback is cleared and the activity
				// closes, so no stale callback stays in the holder.
				PhotoResultHolder.callback = null;
				finish();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Both request codes, 3021 and 3022, go to the pane, which decides what to do next.
		mainPane.onActivityResult(requestCode, resultCode, data, this);
	}

	@Override
	public Activity getActivity() {
		return this;
	}

	@Override
	public void setKTPane(View contentView) {
	}

	@Override
	public void finishPane() {
		finish();
	}

	@Override
	public int getTargetTab() {
		// Always tab 0; this host has no tabs to target.
		return 0;
	}

	@Override
	public MainPane getMainPane() {
		return mainPane;
	}

	@Override
	public void closePane() {
	}
}
