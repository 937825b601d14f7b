/*
 * Shows a dialog asking the user to log in. Cancel only closes it. Confirm starts an email flow
 * chosen by the runtime type of parentPage: a NavigablePage advances to an EmailBindPage, and a
 * BaseRegisterController pushes an EmailSignUpPage built with the given settings. Any other type
 * does nothing.
 */
package com.elmetia.ui;

import android.content.Context;
import android.content.DialogInterface;

import com.elmetia.login.LoginSettings;
import com.elmetia.loginpage.BaseRegisterController;
import com.elmetia.loginpage.EmailSignUpPage;
import com.elmetia.page.EmailBindPage;
import com.elmetia.page.NavigablePage;
import com.elmetia.res.AppResources;
import com.elmetia.widget.CustomDialog;

public class LoginPrompt {
	
	public static void showLoginPrompt(final Context context, final Object parentPage, final LoginSettings settings ){
		
		CustomDialog b = new CustomDialog(context, AppResources.LayoutIds.alertDialog);
		
		b.setMessage(context.getString(AppResources.StringIds.loginPromptMessage));
		
		b.setNegativeButton(context.getString(AppResources.StringIds.loginPromptCancel), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		
		b.setPositiveButton(context.getString(AppResources.StringIds.loginPromptConfirm), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {	
				// parentPage is an Object so both page kinds can call this; an unmatched type or
				// null falls through with no action.
				if (parentPage instanceof NavigablePage){
					((NavigablePage)parentPage).goNextPage(new EmailBindPage(true));
				}else if (parentPage instanceof BaseRegisterController){
					EmailSignUpPage signUpPage = new EmailSignUpPage(context, settings, false);
					((BaseRegisterController)parentPage).pushPage(context, signUpPage);
				}
			}
		});
		b.show();
	}
}
