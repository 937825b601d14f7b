/*
 * Sign-in entry page. It picks one of three layouts from the general state and a locked login
 * type. It then builds either one locked SNS button or a grid of SNS icons sized to the screen
 * orientation, and prefills the email field from CommunityManager's logout username. Clicks start
 * SNS login, start email login after local credential checks, or push the register, email and
 * agreement pages. On success both login paths show a toast, refresh base info, record the login
 * with CommunityManager and call finishLogin. failCount and lastEmail persist across email
 * attempts, so repeated 150202 failures can bring up a LoginPrompt instead of a toast.
 */
package com.elmetia.loginpage;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvotec.plugin.KTPlugin;
import com.lanvotec.plugin.sns.KTSNS;
import com.elmetia.core.CommunityManager;
import com.elmetia.core.ErrorMessages;
import com.elmetia.core.SdkConfig;
import com.elmetia.login.LoginManager;
import com.elmetia.login.LoginSettings;
import com.elmetia.res.AppResources;
import com.elmetia.page.NavigablePage;
import com.elmetia.session.AccountResultListener;
import com.elmetia.session.GeneralNotifier;
import com.elmetia.session.RegisterListener;
import com.elmetia.session.UserManager;
import com.elmetia.ui.LoadingDialog;
import com.elmetia.ui.LoginPrompt;
import com.elmetia.ui.SnsLoginHelper;
import com.elmetia.tools.Tools;
import com.elmetia.widget.TouchFeedbackListener;

import java.util.ArrayList;

/**
 * 
 * 登录入口控制器
 */
@SuppressLint("NewApi")
public class LoginPage extends BaseRegisterController {

	private LoginSettings settings;
	/**
	 * Counts email login failures with status 150202. It goes back to 0 only after LoginPrompt is
	 * shown, not when the address changes.
	 */
	private int failCount = 0;
	/**
	 * Address from the latest 150202 failure that differed from the one before. It is null until
	 * the first such failure.
	 */
	private String lastEmail;

	public LoginPage(Context context, LoginSettings settings) {
		super(context);
		this.settings = settings;
	}

	@Override
	protected int getLayoutId() {
		int layoutId = 0;

		// Checks run in order, so the game state takes priority over a locked login type. A page
		// in "state_game" uses the game layout even when a lock type is set.
		if ("state_game".equals(CommunityManager.getGeneralState())) {
			layoutId = AppResources.LayoutIds.login_page_game;
		} else if (!TextUtils.isEmpty(Tools.getLockLoginType())) {
			layoutId = AppResources.LayoutIds.login_page_locked_sns;
		} else {
			layoutId = AppResources.LayoutIds.login_page;
		}
		return layoutId;
	}

	@Override
	protected void onViewCreated(Context context, View view) {
		super.onViewCreated(context, view);

		// When back does not dismiss the login, the close button is hidden. The null check allows
		// layouts that have no close button.
		if (!settings.dismissOnBack) {
			View closeButton = view.findViewById(AppResources.ViewIds.close_button);
			if (closeButton != null) {
				closeButton.setVisibility(View.GONE);
			}
		}

		final Activity activity = (Activity) context;
		// These two conditions mirror getLayoutId, so the game layout gets none of the SNS setup.
		// The locked and standard layouts each get their own branch.
		if (!"state_game".equals(CommunityManager.getGeneralState())) {
			if (!TextUtils.isEmpty(Tools.getLockLoginType())) {
				ImageView snsIcon = (ImageView) view.findViewById(AppResources.ViewIds.sns_login_icon);
				TextView label = (TextView) view.findViewById(AppResources.ViewIds.sns_login_button);
				label.setOnTouchListener(new TouchFeedbackListener());
				// The locked SNS type supplies both the icon and the name. The name is put into
				// the localized format string with String.format to make the button label.
				Drawable drawable = KTSNS.localizedIcon(activity, Tools.getLockLoginType(), "size_login", null);
				String snsName = KTSNS.localizedName(activity, Tools.getLockLoginType(), null);
				snsIcon.setImageDrawable(drawable);
				String text = NavigablePage.getCurrentActivity().getString(AppResources.StringIds.login_with_sns_format);
				text = String.format(text, snsName);
				label.setText(text);
			} else {
				View termsView = view.findViewById(AppResources.ViewIds.login_info_button);
				termsView.setVisibility(View.VISIBLE);

				// Rotation 90 or 270 counts as landscape. Landscape allows 4 grid columns instead
				// of 3 and uses tighter spacing.
				int orientation = activity.getWindowManager().getDefaultDisplay().getRotation();
				boolean isLandscape = orientation == Surface.ROTATION_90 || orientation == Surface.ROTATION_270;

				int maxNum = 3;
				if (isLandscape) {
					maxNum = 4;
				}

				// Language code 0 requests the "China" plugin set, and any other code the
				// "International" set, both for the "authorize" action.
				boolean supportChina = SdkConfig.getLanguageCode() == 0;

				ArrayList<KTPlugin> plugins = KTSNS.pluginsWithActionSupported(activity, "authorize",
						supportChina ? "China" : "International", true);

				// With no plugins, the whole SNS area is hidden instead of showing an empty grid.
				if (plugins == null || plugins.isEmpty()) {
					view.findViewById(AppResources.ViewIds.sns_login_area).setVisibility(View.GONE);
				} else {
					GridView gridView = (GridView) view.findViewById(AppResources.ViewIds.sns_grid);
					// A fully transparent color drawable removes the grid's default selection
					// highlight.
					gridView.setSelector(new ColorDrawable(0));
					// Columns equal the plugin count capped at maxNum. For example, 5 plugins in
					// portrait give 3 columns, and the rest wrap to a second row.
					int size = Math.min(plugins.size(), maxNum);
					gridView.setNumColumns(size);
					int imageWidth = activity.getResources().getDimensionPixelSize(AppResources.DimenIds.sns_icon_size);
					// Spacing scales with the icon size. With a 60 px icon, portrait gives 40 px
					// horizontal and 15 px vertical spacing, and landscape gives 30 px and 10 px.
					int horizontalSpacing = isLandscape ? imageWidth / 2 : imageWidth * 2 / 3;
					int verticalSpacing = isLandscape ? imageWidth / 6 : imageWidth / 4;
					gridView.setVerticalSpacing(verticalSpacing);

					ViewGroup parent = (ViewGroup) gridView.getParent();
					// The vertical spacing is reused as top and bottom padding on the grid's
					// parent, so the rows sit evenly inside the SNS area.
					parent.setPadding(0, verticalSpacing, 0, verticalSpacing);
					int gridWidth;
					if (size > 1) {
						// The grid is made just wide enough for its icons, with spacing only
						// between them. With a 60 px icon in portrait, 3 columns take (40+60)*3-40
						// = 260 px, while a single column takes 40+60 = 100 px.
						gridWidth = (horizontalSpacing + imageWidth) * size - horizontalSpacing;
					} else {
						gridWidth = horizontalSpacing + imageWidth;
					}
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(gridWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
					params.gravity = Gravity.CENTER;
					gridView.setLayoutParams(params);
					gridView.setAdapter(new SnsAdapter(activity, plugins));
				}
			}
		}

		EditText emailEditText = (EditText) view.findViewById(AppResources.ViewIds.login_email_input);

		// Only layouts with an email field are prefilled. An empty logout username leaves the
		// field as it is.
		if (emailEditText != null) {
			String logoutEmail = CommunityManager.getInstance().getLogoutUsername();
			if (!TextUtils.isEmpty(logoutEmail)) {
				emailEditText.setText(logoutEmail);
			}
		}

	}

	/**
	 * Logs in through the given SNS channel.
	 */
	private void loginWithSns(Context context, final String snsType) {
		final Activity mActivity = (Activity) context;

		// The helper receives this page and the settings along with the listener. All user
		// feedback for the result happens in onResult below.
		SnsLoginHelper.loginWithSns(this, mActivity, snsType, new AccountResultListener() {
			@Override
			public void onResult(boolean success, int status, String errorDescription) {
				if (success) {
					String message = mActivity.getString(AppResources.StringIds.login_success);
					Tools.showToast(mActivity, message);
					// On success the SNS path also fires the general notifier, which the email
					// path does not. It then passes snsType as the login channel.
					GeneralNotifier.getInstance().notifyDefault();
					CommunityManager.fetchBaseInfo(mActivity);
					CommunityManager.getInstance().onUserLogin(UserManager.getInstance().getUser(), snsType);
					finishLogin(mActivity);
				} else {
					String message = null;
					// Two status codes get their own strings. Any other status is turned into text
					// by ErrorMessages from the status and description.
					if (status == 150204) {
						message = mActivity.getString(AppResources.StringIds.sns_login_failed);
					} else if (status == 10101) {
						message = mActivity.getString(AppResources.StringIds.login_request_failed);
					} else {
						message = ErrorMessages.getErrorMessage(status, errorDescription);
					}
					Tools.showToast(mActivity, message);
				}
			}
		}, settings);
	}

	/**
	 * Checks run in order: empty email, empty password, then a password length between 6 and 18
	 * inclusive as measured by Tools.safeLength. The first failing check shows its toast and
	 * returns false. For example, a password with safeLength 20 gets the length message formatted
	 * with 6 and 18.
	 */
	private boolean checkCredentials(Context context, String email, String password) {
		final Activity mActivity = (Activity) context;
		String showText = null;
		if (email == null || email.length() < 1) {
			showText = mActivity.getString(AppResources.StringIds.credentials_required);
			Tools.showToast(mActivity, showText);
			return false;
		}

		if (password == null || password.length() < 1) {
			showText = mActivity.getString(AppResources.StringIds.credentials_required);
			Tools.showToast(mActivity, showText);
			return false;

		}

		if (!(Tools.safeLength(password) <= 18 && Tools.safeLength(password) >= 6)) {
			String temp = mActivity.getString(AppResources.StringIds.password_length_format);
			showText = String.format(temp, 6, 18);
			Tools.showToast(mActivity, showText);

			return false;
		}
		return true;
	}

	/**
	 * Grid adapter for SNS plugins. Each cell shows the plugin's medium localized icon, and
	 * tapping it calls the enclosing page's loginWithSns with that plugin's name.
	 */
	class SnsAdapter extends BaseAdapter {
		ArrayList<KTPlugin> plugins;
		Context context;

		public SnsAdapter(Context context, ArrayList<KTPlugin> plugins) {
			this.context = context;
			this.plugins = plugins;
		}

		@Override
		public int getCount() {
			return plugins == null ? 0 : plugins.size();
		}

		@Override
		public Object getItem(int position) {
			return plugins == null ? null : plugins.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The plugin name doubles as the SNS type, both for the icon lookup and for the login
			// call.
			final String snsType = plugins.get(position).getName(context);

			View view = convertView;
			// Reuses convertView when the grid recycles a cell. The icon and click listener are
			// set again every time, so a recycled cell never keeps the previous plugin's type.
			if (view == null) {
				view = ((Activity) context).getLayoutInflater().inflate(AppResources.LayoutIds.sns_grid_item, null);
			}
			ImageView iv = (ImageView) view.findViewById(AppResources.ViewIds.sns_item_icon);
			Drawable icon = KTSNS.localizedIcon(context, snsType, "medium", null);
			iv.setImageDrawable(icon);
			iv.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					loginWithSns(context, snsType);
				}
			});
			return view;
		}
	}

	public void onClick(View v) {
		final Activity context = (Activity) getContext();
		int viewId = v.getId();
		if (viewId == AppResources.ViewIds.sns_login_button) {
			// The locked SNS button logs in with the locked type directly, with no grid.
			loginWithSns(context, Tools.getLockLoginType());
		} else if (viewId == AppResources.ViewIds.login_register_button) {
			// The register page reports back through RegisterListener. Only success finishes the
			// login, and a failure leaves this page in place.
			AccountRegisterController controller = new AccountRegisterController(context, settings, new RegisterListener() {

				@Override
				public void onResult(boolean success, int errorResponse, Object data) {
					if (success) {
						finishLogin(context);
					}
				}
			}, settings.dismissOnBack);
			pushPage(context, controller);
		} else if (viewId == AppResources.ViewIds.login_button) // login
		{
			View rootView = getView();
			EditText emailEditText = (EditText) rootView.findViewById(AppResources.ViewIds.login_email_input);
			final String email = emailEditText.getEditableText().toString();

			EditText passwordEditText = (EditText) rootView.findViewById(AppResources.ViewIds.login_password_input);
			final String password = passwordEditText.getEditableText().toString();
			// Nothing is sent unless checkCredentials passes. Its toasts cover every rejected
			// case.
			if (checkCredentials(context, email, password)) {
				final LoadingDialog dialog = new LoadingDialog();
				dialog.show();
				SnsLoginHelper.loginWithEmail(this, context, email, password, new AccountResultListener() {

					@Override
					public void onResult(boolean success, int status, String errorDescription) {
						// The dialog is dismissed before either outcome is handled, so it never
						// stays up after a response.
						dialog.dismiss();
						if (success) {
							String message = context.getString(AppResources.StringIds.login_success);
							Tools.showToast(context, message);
							CommunityManager.fetchBaseInfo(context);

							CommunityManager
									.getInstance()
									.onUserLogin(UserManager.getInstance().getUser(), "emal");
							finishLogin(context);
						} else {
							String message = null;
							if (status == 10101) {
								message = context.getString(AppResources.StringIds.login_request_failed);
							} else {
								message = ErrorMessages.getErrorMessage(status, errorDescription);
							}
							// For example, two 150202 failures in a row with address A work like
							// this. The first sets lastEmail to A and toasts, and the second sees
							// the same address with failCount 2, so it shows the prompt and
							// resets. Because the counter is not reset when the address changes, a
							// later failure with a new address toasts, and the next failure with
							// that address prompts.
							if (status == 150202) {
								failCount++;
								if (email.equals(lastEmail)) {
									if (failCount >= 2) {
										LoginPrompt.showLoginPrompt(context, LoginPage.this, settings);
										failCount = 0;
									} else {
										Tools.showToast(context, message);
									}
								} else {
									lastEmail = email;
									Tools.showToast(context, message);
								}

							} else {
								Tools.showToast(context, message);
							}

						}
					}
				});
			}
		} else if (viewId == AppResources.ViewIds.forget_password_button) {
			// settings.dismissOnBack is passed as the page's useTitleBar flag.
			EmailSignUpPage controller = new EmailSignUpPage(context, settings, settings.dismissOnBack);
			pushPage(context, controller);
		} else if (viewId == AppResources.ViewIds.login_info_button) {
			// The agreement page gets its title as a resource id and its body already resolved to
			// a string.
			AgreementPage controller = new AgreementPage(context, AppResources.StringIds.agreement_title, context.getString(AppResources.StringIds.agreement_text), settings);
			pushPageBack(context, controller);
		}
	}

	@Override
	protected int[] getClickIds() {
		return new int[] { AppResources.ViewIds.sns_login_button, AppResources.ViewIds.sns_login_container, AppResources.ViewIds.login_register_button, AppResources.ViewIds.login_button,
				AppResources.ViewIds.forget_password_button, AppResources.ViewIds.login_info_button };
	}

	/**
	 * Runs only after a successful SNS, email or register result. It closes the hosting dialog if
	 * one is set, then reports success to the settings listener.
	 */
	private void finishLogin(Context context) {
		if (settings.dialog != null) {
			settings.dialog.close(context);
		}
		if (settings.listener != null) {
			// Every caller has just logged in, so UserManager holds the signed-in user that is
			// converted with toKtUser.
			settings.listener.onLoginResult(true, UserManager.getInstance().getUser().toKtUser(), null);
		}
	}

	/**
	 * Restarting leaves the login page as it is, unlike AgreementPage, which closes itself.
	 */
	@Override
	public void onRestart(Context context) {
	}

	@Override
	protected int getStyle() {
		return settings.skin;
	}

	@Override
	protected void applySkin(Context context, View view, int style) {
		// With skin 1, the email form views and their icons are restyled only when no login type
		// is locked. The logo is switched in every skin-1 layout.
		if (style == 1) {
			if (TextUtils.isEmpty(Tools.getLockLoginType())) {
				View emailInput = view.findViewById(AppResources.ViewIds.login_email_input);
				LoginManager.applyTextSkin(context, emailInput, style, 0);
				View passwordInput = view.findViewById(AppResources.ViewIds.login_password_input);
				LoginManager.applyTextSkin(context, passwordInput, style, 0);
				View loginBtn = view.findViewById(AppResources.ViewIds.login_button);
				LoginManager.applyTextSkin(context, loginBtn, style, 1);
				View registerTextView = view.findViewById(AppResources.ViewIds.login_register_text);
				LoginManager.applyTextSkin(context, registerTextView, style, 3);

				ImageView info = (ImageView) view.findViewById(AppResources.ViewIds.login_info_button);
				info.setImageResource(AppResources.DrawableIds.info_icon_black);
				ImageView forgetPassword = (ImageView) view.findViewById(AppResources.ViewIds.forget_password_button);
				forgetPassword.setImageResource(AppResources.DrawableIds.forget_password_icon_black);
				ImageView linkArrow = (ImageView) view.findViewById(AppResources.ViewIds.link_arrow);
				linkArrow.setImageResource(AppResources.DrawableIds.link_arrow_black);
			}
			ImageView ktlogo = (ImageView) view.findViewById(AppResources.ViewIds.kt_logo);
			ktlogo.setImageResource(AppResources.DrawableIds.kt_logo_black);
		}
	}
}
