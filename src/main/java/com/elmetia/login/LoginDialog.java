/*
 * Untitled, transparent, non-cancelable dialog that hosts the pages of a PaneManager. Back presses
 * go to the pane manager's resumeTop instead of dismissing. Closing destroys the pane manager and
 * clears LoginManager.currentDialog, so a later showDialog call can open a new dialog.
 */
package com.elmetia.login;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Window;

import com.elmetia.widget.PaneManager;

public class LoginDialog extends Dialog implements LoginCloseable {
	private PaneManager widgetManager;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setOnDismissListener(new OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface arg0) {
				// Clears the static on every dismiss path, not just close(), so a dismissed dialog
				// never blocks the next showDialog call.
				LoginManager.currentDialog = null;
			}
		});
	}
	
	public LoginDialog(Context context, PaneManager wm) {
		super(context);
		Window w = this.getWindow();
		// Android requires requestFeature before any content is set, so this must stay in the
		// constructor, ahead of the setContentView done by LoginManager.
		w.requestFeature(Window.FEATURE_NO_TITLE);
		w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		this.setCancelable(false);
		widgetManager = wm;
	}
	
	@Override
	public void onBackPressed() {
		widgetManager.resumeTop(getContext());
	}
	
	

	@Override
	public void close(Context context) {
		LoginManager.currentDialog = null;
		if (widgetManager != null) {
			widgetManager.destroy(context);
		}
		this.dismiss();
	}
	
	
}
