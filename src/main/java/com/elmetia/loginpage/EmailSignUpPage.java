/*
 * Lets the user submit an email address. checkEmail first validates it locally and shows a toast
 * when it fails. Only a valid address goes to ApiClient.bindEmail, sent with the game id as a
 * string, while a LoadingDialog is showing. The response callback is ignored if the page has been
 * destroyed. Otherwise it moves to the UI thread, dismisses the dialog and shows a success or
 * error toast, and success also calls showPageIn. The login link calls showPageIn directly, and
 * skin 1 restyles the input, buttons, terms text and logo.
 */
package com.elmetia.loginpage;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvotec.util.AnimationUtil;
import com.elmetia.api.ApiClient;
import com.elmetia.core.ErrorMessages;
import com.elmetia.login.LoginManager;
import com.elmetia.login.LoginSettings;
import com.elmetia.model.BaseInfo;
import com.elmetia.network.ResponseCallback;
import com.elmetia.network.ServerResponse;
import com.elmetia.res.AppResources;
import com.elmetia.page.NavigablePage;
import com.elmetia.ui.LoadingDialog;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EmailSignUpPage extends BaseRegisterController {

	private LoginSettings settings;

	/**
	 * useTitleBar goes to the base controller. onViewCreated also reads it to hide this page's own
	 * title divider when a title bar is in use.
	 */
	public EmailSignUpPage(Context context, LoginSettings settings, boolean useTitleBar) {
		super(context, useTitleBar);
		this.settings = settings;
	}

	public void onClick(View v) {
		int viewId = v.getId();
		// The page must be created with an Activity context. The callback below needs it for
		// runOnUiThread and getString.
		final Activity activity = (Activity) getContext();
		if (viewId == AppResources.ViewIds.signup_submit_button) {
			// The keyboard is hidden before validation and the request, so the toast and loading
			// dialog are not covered.
			AnimationUtil.hideKeyboard(v);
			View rootView = getView();
			EditText emailEdit = (EditText) rootView.findViewById(AppResources.ViewIds.signup_email_input);
			final String email = emailEdit.getEditableText().toString();
			if (checkEmail(activity, email)) {
				final LoadingDialog dialog = new LoadingDialog();
				dialog.show();
				// Appending an empty string turns the numeric game id into the String argument the
				// request takes.
				ApiClient.getInstance().bindEmail(BaseInfo.gameId + "", email, new ResponseCallback() {

					@Override
					public void onResponse(final ServerResponse responseObject) {
						// The response can arrive after the page is gone. Returning here avoids
						// showing toasts or navigating from a destroyed page.
						if (isDestroyed()) {
							return;
						}
						// Dialog and Toast calls go through runOnUiThread, because the callback's
						// thread is not assumed to be the UI thread.
						activity.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								dialog.dismiss();
								if (responseObject.isSuccess()) {
									String message = activity.getString(AppResources.StringIds.email_request_success);
									Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
									EmailSignUpPage.this.showPageIn(activity);
								} else {
									String errorMessage = ErrorMessages.getResponseMessage(responseObject);
									Toast.makeText(activity, errorMessage, Toast.LENGTH_SHORT).show();
								}
							}
						});
					}
				});
			}
		} else if (viewId == AppResources.ViewIds.signup_login_link) {
			showPageIn(activity);
		}
	}

	@Override
	protected int[] getClickIds() {
		return new int[] { AppResources.ViewIds.signup_submit_button, AppResources.ViewIds.signup_login_link, };
	}

	@Override
	protected int getLayoutId() {
		return AppResources.LayoutIds.email_signup_page;
	}

	@Override
	protected void onViewCreated(Context context, View view) {
		super.onViewCreated(context, view);

		View lineView = view.findViewById(AppResources.ViewIds.signup_title_line);
		// The divider is shown only when no title bar is used, so the page never has two
		// separators under the title.
		lineView.setVisibility(useTitleBar ? View.GONE : View.VISIBLE);

		TextView termsTextView = (TextView) view.findViewById(AppResources.ViewIds.terms_text);
		termsTextView.setVisibility(View.VISIBLE);
		// The terms text is forced visible and given the sign-up terms string, whatever the
		// layout's default is.
		termsTextView.setText(AppResources.StringIds.signup_terms);
	}

	@Override
	protected void initTitle(Activity activity, View view) {
		TitleBarInfo info = getTitleBarInfo();
		// The only page in the manager gets no title bar info, and setTitleBarInfo ignores it.
		if (info == null) return;
		info.title = activity.getString(AppResources.StringIds.signup_title);
		setTitleBarInfo(info);
	}

	/**
	 * Returns true only for a non-empty address that matches the pattern below. An empty or null
	 * address gets the "required" toast and a malformed one the "invalid" toast, each returning
	 * false before any request is made.
	 */
	private boolean checkEmail(Context context, String email) {
		String showText = null;
		final Activity activity = NavigablePage.getCurrentActivity();
		if (email == null || email.length() < 1) {
			showText = activity.getString(AppResources.StringIds.email_required);
			Toast.makeText(NavigablePage.getCurrentActivity(), showText, Toast.LENGTH_SHORT).show();
			return false;
		}

		Pattern p = Pattern.compile("^([a-zA-Z0-9_.-])+@(([a-zA-Z0-9-])+\\.)+([a-zA-Z0-9]{2,4})+$");
		Matcher m = p.matcher(email);
		boolean isOK = m.matches();
		if (!isOK) {
			showText = activity.getString(AppResources.StringIds.invalid_email);
			Toast.makeText(NavigablePage.getCurrentActivity(), showText, Toast.LENGTH_SHORT).show();
			return false;
		}
		return true;
	}

	@Override
	protected int getStyle() {
		return settings.skin;
	}

	@Override
	protected void applySkin(Context context, View view, int style) {
		// Only skin 1 changes anything. Inputs, buttons, links and terms get different style codes
		// (0, 1, 3 and 2), and the logo is swapped for its black version.
		if (style == 1) {
			View emailInput = view.findViewById(AppResources.ViewIds.signup_email_input);
			LoginManager.applyTextSkin(context, emailInput, style, 0);

			View registerBtn = view.findViewById(AppResources.ViewIds.signup_submit_button);
			LoginManager.applyTextSkin(context, registerBtn, style, 1);

			View loginTextView = view.findViewById(AppResources.ViewIds.signup_login_link);
			LoginManager.applyTextSkin(context, loginTextView, style, 3);

			View termsTextView = view.findViewById(AppResources.ViewIds.terms_text);
			LoginManager.applyTextSkin(context, termsTextView, style, 2);

			ImageView ktlogo = (ImageView) view.findViewById(AppResources.ViewIds.kt_logo);
			ktlogo.setImageResource(AppResources.DrawableIds.kt_logo_black);

		}
	}
}
