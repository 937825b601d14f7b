/*
 * Wraps a platform Dialog around an inflated layout and gives it a small builder-style API. The
 * constructor inflates the layout, looks up the title, message, content and two button views by
 * fixed ids, and hides them all. Callers then reveal only the parts they fill, through setMessage
 * and the button setters, and call show(). Button taps come back through onClick, which lets an
 * optional ClickInterceptor veto the tap, then runs the matching DialogInterface listener and
 * dismisses. show() and dismiss() bracket the dialog with DialogListener callbacks.
 */
package com.elmetia.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.elmetia.res.AppResources;

public class CustomDialog implements View.OnClickListener {

	/**
	 * Callbacks fired from show() before the window appears, and from dismiss() after the inner
	 * dialog has been dismissed.
	 */
	public interface DialogListener {
		public void onDialogShow(CustomDialog dlg);

		public void onDialogDismiss(CustomDialog dlg);
	}

	/**
	 * Returning false from intercept cancels the tap: the button's listener is not called and the
	 * dialog stays open. The index is 0 for the positive button and 1 for the negative one.
	 */
	public interface ClickInterceptor {
		public boolean intercept(int buttonIndex);
	}

	private Dialog dialog;
	private Context context;
	private View dialogView;
	private View titleView;
	private TextView titleText;
	private TextView messageText;
	private ViewGroup contentContainer;
	private View positiveButton;
	private DialogInterface.OnClickListener positiveListener;
	private View negativeButton;
	private DialogInterface.OnClickListener negativeListener;
	private int layoutMode;
	private DialogListener listener;
	private ClickInterceptor interceptor;
	/**
	 * Chooses how show() sizes the window width; 0 is the default.
	 */
	private int widthMode = 0;

	public CustomDialog(Context context, int layoutId) {
		initViews(context, layoutId);
		resetViews();
	}

	private void initViews(Context context, int layoutId) {
		this.context = context;
		dialog = new Dialog(this.context);
		// The title feature must be requested before setContentView below, because the platform
		// rejects feature requests once content is set.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		Window window = dialog.getWindow();
		window.setBackgroundDrawable(new ColorDrawable(
				android.R.color.transparent));

		LayoutInflater inflater = LayoutInflater.from(this.context);

		dialogView = inflater.inflate(layoutId, null);
		dialog.setContentView(dialogView);

		// Any of these lookups returns null when the layout lacks that id. resetViews checks each
		// one, but setMessage and the button setters do not, so the layout must contain every view
		// those calls use.
		titleView = dialogView.findViewById(AppResources.ViewIds.titleBar);
		titleText = (TextView) dialogView.findViewById(AppResources.ViewIds.title);
		messageText = (TextView) dialogView
				.findViewById(AppResources.ViewIds.message);
		contentContainer = (ViewGroup) dialogView
				.findViewById(AppResources.ViewIds.content);

		positiveButton = dialogView.findViewById(AppResources.ViewIds.positiveButton);
		if (positiveButton != null) {
			positiveButton.setOnClickListener(this);
			positiveButton.setOnTouchListener(new TouchFeedbackListener());
		}

		negativeButton = dialogView.findViewById(AppResources.ViewIds.negativeButton);
		if (negativeButton != null) {
			negativeButton.setOnClickListener(this);
			negativeButton.setOnTouchListener(new TouchFeedbackListener());
		}
	}

	/**
	 * Starts every optional part hidden and clears both listeners, so only the parts a caller
	 * fills in become visible.
	 */
	private void resetViews() {
		if (titleView != null) {
			titleView.setVisibility(View.GONE);
		}
		if (titleText != null) {
			titleText.setVisibility(View.GONE);
			titleText.setText(null);
		}
		if (messageText != null) {
			messageText.setVisibility(View.GONE);
			messageText.setText(null);
		}
		if (contentContainer != null) {
			contentContainer.setVisibility(View.GONE);
		}
		if (positiveButton != null) {
			positiveButton.setVisibility(View.GONE);
		}
		if (negativeButton != null) {
			negativeButton.setVisibility(View.GONE);
		}
		positiveListener = null;
		negativeListener = null;
	}

	public void setMessage(String message) {
		// A null message leaves the message view hidden.
		if (message != null) {
			messageText.setVisibility(View.VISIBLE);
			messageText.setText(message);
		}
	}

	public void setPositiveButton(String title, DialogInterface.OnClickListener l) {
		positiveButton.setVisibility(View.VISIBLE);
		if (positiveButton instanceof TextView) {
			TextView textView = (TextView) positiveButton;
			textView.setText(title);
		}
		positiveListener = l;
	}

	public void setNegativeButton(String title, DialogInterface.OnClickListener l) {
		negativeButton.setVisibility(View.VISIBLE);
		if (negativeButton instanceof TextView) {
			TextView textView = (TextView) negativeButton;
			textView.setText(title);
		}
		negativeListener = l;
	}

	public void show() {
		if (listener != null) {
			listener.onDialogShow(this);
		}
		// Modes 0 and 1 resize the window from the display metrics; any other mode keeps the width
		// set by the layout.
		switch (layoutMode) {
		case 0:
		case 1:
			Window window = dialog.getWindow();
			WindowManager.LayoutParams params = window.getAttributes();
			window.getWindowManager().getDefaultDisplay();
			DisplayMetrics dm = context.getResources().getDisplayMetrics();
			int w = dm.widthPixels;
			int h = dm.heightPixels;
			switch (widthMode) {
			// Width mode 0 uses the shorter screen side minus 28 px, so the dialog keeps the same
			// width in both orientations: on a 1080x1920 display the minimum is 1080 and the width
			// becomes 1052. Mode 1 uses the full width minus 20 px, which gives 1060 on that
			// display in portrait. Other modes leave params.width unchanged.
			case 0:
				int l = Math.min(w, h);
				params.width = l - 28;
				break;
			case 1:
				params.width = w - 20;
				break;
			}
			window.setAttributes(params);
			break;
		}
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	public void dismiss() {
		dialog.dismiss();
		if (listener != null) {
			listener.onDialogDismiss(this);
		}
	}

	@Override
	public void onClick(View view) {
		// The listener runs before dismiss(), so it sees the dialog still showing, and
		// onDialogDismiss fires after it.
		if (view == positiveButton) {
			if (interceptor != null) {
				if (!interceptor.intercept(0)) {
					return;
				}
			}
			if (positiveListener != null) {
				positiveListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
			}
			dismiss();
		} else if (view == negativeButton) {
			if (interceptor != null) {
				if (!interceptor.intercept(1)) {
					return;
				}
			}
			if (negativeListener != null) {
				negativeListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
			}
			dismiss();
		}
	}
}
