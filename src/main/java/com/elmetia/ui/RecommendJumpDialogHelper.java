/*
 * Shows a prompt offering to open the suggested-friends page; the cancel button does nothing of
 * its own.
 */
package com.elmetia.ui;

import android.content.Context;
import android.content.DialogInterface;

import com.lanvotec.util.Persistence;
import com.elmetia.page.NavigablePage;
import com.elmetia.page.SuggestedFriendsPage;
import com.elmetia.session.UserManager;
import com.elmetia.widget.CustomDialog;

public class RecommendJumpDialogHelper {

	public static void showRecommendDialog(Context context, final NavigablePage parentPage, int layoutId, String msg, int cancelId, int okId) {
		CustomDialog builder = new CustomDialog(context, layoutId);
		builder.setMessage(msg);
		builder.setNegativeButton(context.getString(cancelId), new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});

		builder.setPositiveButton(context.getString(okId), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Stores "1" under a key that ends in the current user id, so the flag is kept per
				// user. A user must be logged in here, because getUser() is dereferenced.
				Persistence.saveString(NavigablePage.getCurrentActivity(), "rms_community_datacache_type", "rms_community_datacache_name_sns_recommend_jump"
						+ UserManager.getInstance().getUser().userId, "1");
				parentPage.goNextPage(new SuggestedFriendsPage());
			}
		});

		builder.show();
	}

}
