/*
 * Both methods build a CustomDialog from the alertDialog layout and show it immediately. One uses
 * the fixed ok/cancel strings; the other takes string resource ids for both buttons. The positive
 * button runs the caller's listener, which may be whatever the caller passes. The negative button
 * is added only when requested, and its listener does nothing itself.
 */
package com.elmetia.ui;

import android.content.Context;
import android.content.DialogInterface;

import com.elmetia.res.AppResources;
import com.elmetia.widget.CustomDialog;

/**
 * this class provides general logic for showing a alert dialog
 * 
 * 
 */
public class AlertDialogs {
	
	public static void showAlert(Context context, String msg, DialogInterface.OnClickListener listener,boolean isShowNegativeOption) {
		CustomDialog b = new CustomDialog(context, AppResources.LayoutIds.alertDialog);
		// A null or empty message is not set, so the layout's own message text stays.
		if(msg != null && msg.length() > 0){
			b.setMessage(msg);
		}
		
		b.setPositiveButton(context.getString(AppResources.StringIds.ok), listener);
		if (isShowNegativeOption){
		b.setNegativeButton(context.getString(AppResources.StringIds.cancel), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
			}
		});}
		b.show();
	}

	/**
	 * Same flow as above, but both button labels come from the given string resource ids;
	 * negativeButtonId is read only when isShowNegativeOption is true.
	 */
	public static void showAlert(Context context, String msg, int buttonStringId, int negativeButtonId, DialogInterface.OnClickListener listener,boolean isShowNegativeOption) {
		CustomDialog b = new CustomDialog(context, AppResources.LayoutIds.alertDialog);
		if(msg != null && msg.length() > 0){
			b.setMessage(msg);
		}
		b.setPositiveButton(context.getString(buttonStringId), listener);
		if (isShowNegativeOption){
			b.setNegativeButton(context.getString(negativeButtonId), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {

				}
			});
		}
		b.show();
	}
}
