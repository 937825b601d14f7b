/*
 * Builds the email registration page, which reads a nickname and password from two edit fields,
 * checks them locally, then calls SnsLoginHelper.registerWithEmail while a loading dialog is
 * shown. On success it shows a toast, refreshes base info through CommunityManager, leaves the
 * page with switchPage and reports true to the RegisterListener. On failure it shows a toast
 * chosen from the error code, and the listener is not called. onViewCreated sets up the terms text
 * so that tapping its link text fetches the terms from the server and pushes an AgreementPage. The
 * login and back buttons leave the page with showPageIn.
 */
package com.elmetia.loginpage;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.lanvotec.util.AnimationUtil;
import com.lanvotec.util.KTLog;
import com.elmetia.api.ApiClient;
import com.elmetia.core.CommunityManager;
import com.elmetia.core.ErrorMessages;
import com.elmetia.login.LoginManager;
import com.elmetia.login.LoginSettings;
import com.elmetia.model.BaseInfo;
import com.elmetia.model.Notice;
import com.elmetia.network.ResponseCallback;
import com.elmetia.network.ServerResponse;
import com.elmetia.page.NavigablePage;
import com.elmetia.session.AccountResultListener;
import com.elmetia.session.RegisterListener;
import com.elmetia.tools.Tools;
import com.elmetia.ui.LoadingDialog;
import com.elmetia.ui.SnsLoginHelper;
import com.elmetia.widget.KTLinkableTextView;
import com.elmetia.res.AppResources.DrawableIds;
import com.elmetia.res.AppResources.LayoutIds;
import com.elmetia.res.AppResources.StringIds;
import com.elmetia.res.AppResources.ViewIds;

public class AccountRegisterController extends BaseRegisterController {
	private RegisterListener listener;
	/**
	 * Holds the text read by readInputs when the register button is clicked; it is not refreshed
	 * at any other time.
	 */
	private String nickname;
	private String password;
	private LoginSettings settings;
	/**
	 * The password length bounds are used both in the check and to format its error message, so
	 * the message always states the bounds actually checked.
	 */
	private final int MIN_PASSWORD_LENGTH = 6;
	private final int MAX_PASSWORD_LENGTH = 18;
	
	public AccountRegisterController(Context context,LoginSettings settings,RegisterListener listener, boolean useTitleBar){
		super(context, useTitleBar);
		this.listener = listener;
		this.settings = settings;
	}
	@Override
	public void onClick(View v) {
		int id = v.getId();
		// The context is cast to Activity on every click, so this controller must be built with an
		// Activity context.
		final Activity activity = (Activity)getContext();
		
		if(id == ViewIds.registerButton){
			// readInputs must run before validateInput, so that validation sees the current field
			// text and not the text from an earlier click.
			readInputs();
			
			if(validateInput(nickname, password)){
				// do register here.
				final LoadingDialog dialog = new LoadingDialog();
				dialog.show();
				
				SnsLoginHelper.registerWithEmail(activity, nickname, password, new AccountResultListener(){

					@Override
					public void onResult(boolean isSuccess, int errorCode,
							String errorDescription) {
						// The dialog is dismissed first, so it closes on both success and failure.
						dialog.dismiss();
						if(isSuccess){
							String message = activity.getString(StringIds.registerSuccess);
							Tools.showToast(activity, message);
							CommunityManager.fetchBaseInfo(activity);
							// switchPage is given null animations: it pops this page if it is on
							// top of the stack, otherwise it removes it.
							switchPage(activity, null, null);
							if(listener != null){
								listener.onResult(true, 0, null);
							}
						}
						else {
							String errorMessage = null;
							// The server error 150204 gets the same invalid-password text as the
							// local check. Any other code goes through ErrorMessages with the
							// server's description.
							if(errorCode == 150204){
								errorMessage = activity.getString(StringIds.invalidPassword);
							}
							else{
								errorMessage = ErrorMessages.getErrorMessage(errorCode, errorDescription);
							}
							
							Tools.showToast(activity, errorMessage);
						}
					}
				});
			}
		}
		else if(id == ViewIds.loginButton || id == ViewIds.backToLogin){
			showPageIn(activity);
		}
	}

	@Override
	protected int[] getClickIds() {
		// The base class attaches this controller as click listener, plus touch feedback, to each
		// of these ids; an id missing from the layout is skipped.
		return new int[]{ViewIds.loginButton, ViewIds.registerButton, ViewIds.backToLogin};
	}

	@Override
	protected int getLayoutId() {
		return LayoutIds.accountRegister;
	}

	@Override
	protected void onViewCreated(Context context, View parentView) {
		super.onViewCreated(context, parentView);
		
		final Activity activity = (Activity)context;
		
		View back2Login = parentView.findViewById(ViewIds.backToLogin);
		// The in-layout back link is hidden when a title bar is used and shown when none is.
		if(back2Login != null) back2Login.setVisibility(useTitleBar ? View.GONE : View.VISIBLE);
		
		KTLinkableTextView policyView = (KTLinkableTextView)parentView.findViewById(ViewIds.termsText);
		String full = activity.getString(StringIds.termsFull);
		final String clause = activity.getString(StringIds.termsLink);
		// The link text is set before the full text, and the callback compares the clicked string
		// with clause, so only that span opens the terms.
		policyView.setLinkText(clause);
		policyView.setOnLinkClickListener(new KTLinkableTextView.OnLinkClickListener() {
			public void onLinkClick(View textView, String clickedString) {
				if(clause.equals(clickedString)){
					// show terms
					showTerms(activity);
				}
			}
		});
		policyView.setFullText(full);
		
		// Hints are read through NavigablePage.getCurrentActivity rather than through the context
		// passed in.
		Activity mActivity = NavigablePage.getCurrentActivity();
		String nickHint = mActivity.getString(StringIds.nicknameHint);
		String passHint = mActivity.getString(StringIds.passwordHint);
		
		EditText nicknameEdit = (EditText)parentView.findViewById(ViewIds.nicknameEdit);
		EditText passwordEdit = (EditText)parentView.findViewById(ViewIds.passwordEdit);
		passwordEdit.setHint(passHint);
		nicknameEdit.setHint(nickHint);
	}

	private void readInputs(){
		
		View parentView = getView();
		EditText nicknameEdit = (EditText)parentView.findViewById(ViewIds.nicknameEdit);
		EditText passwordEdit = (EditText)parentView.findViewById(ViewIds.passwordEdit);
		
		// An empty field gives "", which validateInput rejects with the empty-field toast.
		nickname = nicknameEdit.getEditableText().toString();
		password = passwordEdit.getEditableText().toString();
	}
	
	/**
	 * Runs the checks in order and stops at the first failure, which shows one toast and returns
	 * false. For example, nickname "a" passes the empty check but fails the 2–30 length check.
	 * Password "abc12" fails the 6–18 length check, and "abc-123" passes the length check but
	 * fails the character pattern because of the '-'. Lengths are measured by Tools.safeLength.
	 */
	private boolean validateInput(String nickname, String password){
		
		Activity mActivity = NavigablePage.getCurrentActivity();
		String showText = null;
		
		if(nickname == null || nickname.length() < 1){
			showText = mActivity.getString(StringIds.nameEmpty);
			Tools.showToast(mActivity, showText);
			return false;
		}
		
		if(password == null || password.length() < 1){
			showText = mActivity.getString(StringIds.passwordEmpty);
			Tools.showToast(mActivity, showText);
			return false;
		}
		
		if(Tools.safeLength(nickname) > 30 || Tools.safeLength(nickname) < 2){
			String temp = mActivity.getString(StringIds.nicknameLengthError);
			
			Tools.showToast(mActivity, temp);
			return false;
		}
		
		if(Tools.safeLength(password) > MAX_PASSWORD_LENGTH || Tools.safeLength(password) < MIN_PASSWORD_LENGTH){
			String temp = mActivity.getString(StringIds.passwordLengthFormat);
			// The format string receives the two bounds, for example 6 and 18.
			showText = String.format(temp, MIN_PASSWORD_LENGTH, MAX_PASSWORD_LENGTH);
			
			Tools.showToast(mActivity, showText);
			return false;
		}
		// Only ASCII letters, digits and underscore are accepted. This check runs after the length
		// check, so an over-long password reports length first.
		if(!password.matches("^[a-zA-Z0-9_]+$")){
			showText = mActivity.getString(StringIds.invalidPassword);
			Tools.showToast(mActivity, showText);
			return false;
		}
		
		return true;
	}
	
	/**
	 * Shows a loading dialog, then requests the game status for BaseInfo.gameId. On success the
	 * parsed Notice's content becomes the body of an AgreementPage pushed onto the manager; on
	 * failure the error code is only logged.
	 */
	private void showTerms(final Context context){
		
		final LoadingDialog dialog = new LoadingDialog();
		dialog.show();
		ApiClient.getInstance().getGameStatus(BaseInfo.gameId + "", 
				new ResponseCallback() {
					public void onResponse(ServerResponse responseObject) {
						// If the page was destroyed before the response arrived, nothing is
						// touched.
						if(isDestroyed()){
							return;
						}
					
						final ServerResponse response = responseObject;
						((Activity)context).runOnUiThread(new Runnable() {
							public void run() {
								dialog.dismiss();
								
								if(response.isSuccess()){
									Notice pagination = (Notice)response.parse();
									
									AgreementPage controller = new AgreementPage(context, StringIds.terms_title, pagination.getContent(), settings);
									// Uses the same animation pair as pushPageBack.
									getManager().push(context, controller, AnimationUtil.createAnimation(14), AnimationUtil.createAnimation(16));
								}
								else{
									KTLog.e("KTRegisterController", "setEvent.netUserAccountTerms failed, errorCode = " + response.getErrorCode());
								}
							}
						});
						
					}
				});
	
	}
	
	@Override
	protected void initTitle(Activity context, View rootView) {
	     Activity mActivity = NavigablePage.getCurrentActivity();
	     TitleBarInfo titleBarInfo = getTitleBarInfo();
	     // The only page in the manager gets no title bar info, and setTitleBarInfo ignores it.
	     if(titleBarInfo == null) return;
	     // Reached only when initTitleBar has stored default info, that is when the manager holds
	     // more than one page.
	     titleBarInfo.title = mActivity.getString(StringIds.registerTitle);
	     setTitleBarInfo(titleBarInfo);
	}

	@Override
	protected int getStyle() {
		// The skin from settings reaches applySkin through the base class's onViewCreated.
		return settings.skin;
	}

	@Override
	protected void applySkin(Context context, View view, int skin) {
		
		// Only skin 1 changes anything. Each view gets its own style index in applyTextSkin, and
		// the logo is replaced.
		if(skin == 1){
			View email = view.findViewById(ViewIds.nicknameEdit);
			LoginManager.applyTextSkin(context, email, skin, 0);
			View password = view.findViewById(ViewIds.passwordEdit);
			LoginManager.applyTextSkin(context, password, skin, 0);
			View register = view.findViewById(ViewIds.registerButton);
			LoginManager.applyTextSkin(context, register, skin, 1);
			View login = view.findViewById(ViewIds.loginButton);
			LoginManager.applyTextSkin(context, login, skin, 3);
			View terms = view.findViewById(ViewIds.termsText);
			LoginManager.applyTextSkin(context, terms, skin, 2);
			ImageView ktlogo = (ImageView)view.findViewById(ViewIds.logo);
			ktlogo.setImageResource(DrawableIds.glassLogo);
		}
	}
}
