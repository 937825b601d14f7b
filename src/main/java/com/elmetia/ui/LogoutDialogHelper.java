/*
 * Shows a logout prompt on a CustomDialog built from the given layout and string ids. The button
 * labelled by cancelId logs the current user out and closes parentPage. The one labelled by okId
 * keeps the session and opens EditUserProfilePage(2) on top of it.
 */
package com.elmetia.ui;

import android.content.Context;
import android.content.DialogInterface;

import com.elmetia.page.EditUserProfilePage;
import com.elmetia.page.NavigablePage;
import com.elmetia.session.UserManager;
import com.elmetia.widget.CustomDialog;

public class LogoutDialogHelper {

	public static void showLogoutDialog(Context context, final NavigablePage parentPage, int layoutId, int msgId, int cancelId, int okId) {
		CustomDialog builder = new CustomDialog(context, layoutId);
		builder.setMessage(context.getString(msgId));
		builder.setNegativeButton(context.getString(cancelId), new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int whichButton) {
				UserManager.getInstance().logout();
				parentPage.close();
			}
		});

		builder.setPositiveButton(context.getString(okId), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				parentPage.goNextPage(new EditUserProfilePage(2));
			}
		});

		builder.show();
	}

}
