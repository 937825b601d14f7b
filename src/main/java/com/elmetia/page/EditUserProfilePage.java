/*
 * Drives one profile-editing screen whose mode, fixed at construction, picks one of four forms:
 * change password, nickname, email binding or setting an account password. setupForMode first
 * hides every input through initViews, then the chosen setup method reveals only its own widgets
 * and wires the confirm button. On click, the inputs are checked locally by checkNickname,
 * checkPassword or checkEmail, which show a toast and return false on the first rule broken. Valid
 * input goes to ApiClient with an AuthCheckListener wrapping a ResponseCallback. That callback
 * hops to the UI thread, writes confirmed fields back onto the held user and closes the page, or
 * shows an error toast.
 */
package com.elmetia.page;

import android.app.Activity;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lanvotec.util.AnimationUtil;
import com.lanvotec.util.DateFormatUtils;
import com.lanvotec.util.KTLog;
import com.elmetia.api.ApiClient;
import com.elmetia.auth.AuthCheckListener;
import com.elmetia.core.ErrorMessages;
import com.elmetia.model.BaseInfo;
import com.elmetia.model.UserInfo;
import com.elmetia.network.ResponseCallback;
import com.elmetia.network.ServerResponse;
import com.elmetia.res.AppResources;
import com.elmetia.session.GeneralNotifier;
import com.elmetia.session.UserManager;
import com.elmetia.tools.Tools;

import java.util.Date;

public class EditUserProfilePage extends NavigablePage {

    /**
     * Every widget below is looked up once in initViews, so none may be used before setupForMode
     * has run.
     */
    private EditText           primaryInput;
    private EditText           secondaryInput;
    private TextView           actionText;
    private TextView           confirmButton;
    private View               secondaryRow;

    /**
     * User fetched from UserManager when the page is built; the success handlers write
     * server-confirmed fields onto this object.
     */
    private UserInfo           user;
    private int                mode;

    public EditUserProfilePage(int state) {
    	super(true);
        mode = state;
        user = UserManager.getInstance().getUser();
    }

    @Override
    protected int getLayoutId() {
        return AppResources.LayoutIds.edit_user_profile;
    }

    @Override
    protected void bindViews(View contentView) {
        
    }
    
    /**
     * Runs the mode dispatch, which builds the whole form; bindViews does no work, so the views
     * are found here instead.
     */
    @Override
    protected void onInitData() {
    	setupForMode();
    }
    
    @Override
    public void onDisplayChanged(boolean toShow) {
    	
    }

    /**
     * Finds all five widgets and hides every one, so each setup method starts from a blank form
     * and only shows what its mode needs.
     */
    public void initViews() {
        primaryInput = (EditText) getContentView().findViewById(AppResources.ViewIds.primary_input);
        secondaryInput = (EditText) getContentView().findViewById(AppResources.ViewIds.secondary_input);
        confirmButton = (TextView) getContentView().findViewById(AppResources.ViewIds.confirm_button);
        actionText = (TextView) getContentView().findViewById(AppResources.ViewIds.action_text);
        secondaryRow = getContentView().findViewById(AppResources.ViewIds.secondary_row);
        confirmButton.setVisibility(View.GONE);
        secondaryRow.setVisibility(View.GONE);
        actionText.setVisibility(View.GONE);
        primaryInput.setVisibility(View.GONE);
        secondaryInput.setVisibility(View.GONE);
    }
    
    /**
     * Shows one field prefilled with the current nickname; unlike the other modes it sets no
     * title.
     */
    public void setupNicknamePage() {
    	final Activity mActivity = getCurrentActivity();
        primaryInput.setVisibility(View.VISIBLE);
        actionText.setVisibility(View.VISIBLE);
        actionText.setText(AppResources.StringIds.nickname_description);
        String nickHintTemp = mActivity.getString(AppResources.StringIds.nickname_hint_format);
        // Fills the hint with the bounds 2 and 30, the same limits checkNickname enforces, so the
        // hint and the check agree.
        String nickHint = String.format(nickHintTemp, 2, 30);
        primaryInput.setHint(nickHint);
        primaryInput.setText(user.nickname);

        confirmButton.setVisibility(View.VISIBLE);
        confirmButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AnimationUtil.hideKeyboard(primaryInput);
                if (checkNickname(primaryInput.getText().toString()) == true) {
                    
                    // The request is built on the object returned by copy() rather than on the
                    // held user, whose nickname changes only after the server confirms.
                    UserInfo um = user.copy();
                    um.nickname = primaryInput.getText().toString();
                    
                    AuthCheckListener authCheckListener = new AuthCheckListener(EditUserProfilePage.this, new ResponseCallback() {

						@Override
						public void onResponse(final ServerResponse responseObject) {
							// Drops a response that arrives after the page was closed, so no toast
							// or close() runs on a finished page.
							if (isClosed()) {
		        				return;
		        			}
		        			// The response handling touches views and toasts, so it is posted to
		        			// the activity's UI thread.
		        			mActivity.runOnUiThread(new Runnable() {

								public void run() {
		        			        if (responseObject.isSuccess()) {
		        			            // Takes the nickname from the parsed server reply rather
		        			            // than from the input box, then calls notifyDefault before
		        			            // closing.
		        			            UserInfo user = (UserInfo) responseObject.parse();
		        			            EditUserProfilePage.this.user.nickname = user.nickname;
		        			            GeneralNotifier.getInstance().notifyDefault();
		        			            String message = mActivity.getString(AppResources.StringIds.modify_success);
		        			            Tools.showToast(mActivity, message);
		        			            close();
		        			        } else {
		        			            KTLog.e("YpEditUserProfilePage", "setValueAndEventNickName failed, errorCode = " + responseObject.getErrorCode());
		        			            String errorMessage = responseObject.getMessage();
		        	                    int errorCode = responseObject.getErrorCode();
		        	                    // account frozen; the message carries the unfreeze time in seconds
		        	                    if (errorCode == 150105) {
		        	                    	// An empty message falls back to the plain frozen
		        	                    	// text; otherwise the message is read as epoch
		        	                    	// seconds.
		        	                    	if (TextUtils.isEmpty(responseObject.getMessage())) {
		        	                    		errorMessage = mActivity.getString(AppResources.StringIds.account_frozen);
		        	                    	} else {
		        	                    		// Seconds are multiplied by 1000 to get the
		        	                    		// milliseconds Date expects, e.g. a message of "120"
		        	                    		// gives 120000 ms; a non-numeric message makes
		        	                    		// Long.parseLong throw NumberFormatException inside
		        	                    		// run().
		        	                    		Date date = new Date(Long.parseLong(responseObject.getMessage()) * 1000);
			        	                        errorMessage = String.format(mActivity.getString(AppResources.StringIds.account_frozen_until_format), DateFormatUtils.formatTime(mActivity, date));	
		        	                    	}
		        	                    } 
		        	                    // The toast shows whatever
		        	                    // ErrorMessages.getResponseMessage returns for the whole
		        	                    // response.
		        	                    errorMessage = ErrorMessages.getResponseMessage(responseObject);
		        	                    Tools.showToast(mActivity, errorMessage);
		        			        }
		        				}
		        			});
						}
                    }) {
                        
                        @Override
                        public void onAuthFailed() {
                            
                        }
                    };
                    // The game id is turned into a string by concatenation; the password and the
                    // fourth argument are null here because only the nickname changes.
                    ApiClient.getInstance().updateProfile(BaseInfo.gameId + "", um, null, null, authCheckListener);
                }
            }
        });
    }

    /**
     * Collects the old password in the first field and the new one in the second, both shown
     * together with the second row.
     */
    public void setupPasswordPage() {
    	final Activity mActivity = getCurrentActivity();
    	setTitle(mActivity.getString(AppResources.StringIds.change_password_title));
        primaryInput.setVisibility(View.VISIBLE);
        secondaryInput.setVisibility(View.VISIBLE);
        secondaryRow.setVisibility(View.VISIBLE);
        // Masks only the first field; the input type of the second field is left as set by the
        // layout.
        primaryInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        primaryInput.setHint(mActivity.getString(AppResources.StringIds.old_password_hint));
        secondaryInput.setHint(mActivity.getString(AppResources.StringIds.new_password_hint));
        
        confirmButton.setVisibility(View.VISIBLE);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // Hides the keyboard only when some view in the activity has focus.
                if (mActivity.getCurrentFocus() != null) {
                    AnimationUtil.hideKeyboard(primaryInput);
                }
                // The && stops at the first failing field, so at most one validation toast appears
                // per click: the old password is checked before the new one.
                if (checkPassword(primaryInput.getText().toString()) && checkPassword(secondaryInput.getText().toString()) == true) {
                    AuthCheckListener authCheckListener = new AuthCheckListener(EditUserProfilePage.this, new ResponseCallback() {
						
						@Override
						public void onResponse(final ServerResponse responseObject) {
							if (isClosed()) {
		        				return;
		        			}
		        			mActivity.runOnUiThread(new Runnable() {

								public void run() {
		        			        if (responseObject.isSuccess()) {
		        			            String message = mActivity.getString(AppResources.StringIds.modify_success);
		        			            Tools.showToast(mActivity, message);
		        			            close();
		        			        } else {
		        			            KTLog.e("YpEditUserProfilePage", "setValueAndEventPassword failed, errorCode = " + responseObject.getErrorCode());
		        			            String errorMessage = responseObject.getMessage();
		        	                    int errorCode = responseObject.getErrorCode();
		        	                    // Frozen-account handling works the same way as in the
		        	                    // nickname form.
		        	                    if (errorCode == 150105) {
		        	                    	if (TextUtils.isEmpty(responseObject.getMessage())) {
		        	                    		errorMessage = mActivity.getString(AppResources.StringIds.account_frozen);
		        	                    	} else {
		        	                    		Date date = new Date(Long.parseLong(responseObject.getMessage()) * 1000);
			        	                        errorMessage = String.format(mActivity.getString(AppResources.StringIds.account_frozen_until_format), DateFormatUtils.formatTime(mActivity, date));	
		        	                    	}
		        	                    } 
		        	                    // Code 150214 maps to the password_error string.
		        	                    if (errorCode == 150214) {
		        	                    	errorMessage = mActivity.getString(AppResources.StringIds.password_error);
		        	                    }
		        	                    errorMessage = ErrorMessages.getResponseMessage(responseObject);
		        	                    Tools.showToast(mActivity, errorMessage);
		        			        }
		        				}
		        			});
						}
					}) {
                        
                        @Override
                        public void onAuthFailed() {
                            
                        }
                    };
                    // Sends the old and new passwords with the held user's token; on success only
                    // a toast and close follow, and no user field is updated.
                    ApiClient.getInstance().changePassword(BaseInfo.gameId + "", primaryInput.getText().toString(), secondaryInput.getText().toString(), user.token, authCheckListener);
                }
            }
        });
    }
    
    /**
     * Binds an email; when passwordFlag is 0 the form also asks for a password, which is sent
     * along with the email.
     */
    public void setupEmailPage() {
    	final Activity mActivity = getCurrentActivity();
        setTitle(mActivity.getString(AppResources.StringIds.bindEmailAction));
        primaryInput.setVisibility(View.VISIBLE);
        actionText.setVisibility(View.VISIBLE);
        // A locked login type switches to the locked description text.
        if (!TextUtils.isEmpty(Tools.getLockLoginType())) {
            actionText.setText(AppResources.StringIds.email_description_locked);
        } else {
            actionText.setText(AppResources.StringIds.email_description);
        }
        primaryInput.setHint(mActivity.getString(AppResources.StringIds.email_hint));

        // With passwordFlag 0 the second row is revealed and a password is required on submit; any
        // other value hides it and sends null.
        if (user.passwordFlag == 0) {
            secondaryInput.setVisibility(View.VISIBLE);
            secondaryRow.setVisibility(View.VISIBLE);
            String passHint = mActivity.getString(AppResources.StringIds.email_password_hint);
            secondaryInput.setHint(passHint);
        }
        
        confirmButton.setVisibility(View.VISIBLE);
        confirmButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mActivity.getCurrentFocus() != null) {
                    AnimationUtil.hideKeyboard(primaryInput);
                }
                if (checkEmail(primaryInput.getText().toString()) == true) {
                    String password = null;
                    // A bad password aborts the click here after checkEmail has passed, so the
                    // request is never sent.
                    if (user.passwordFlag == 0) {
                        if (checkPassword(secondaryInput.getText().toString()) == true) {
                            password = secondaryInput.getText().toString();
                        }else {
                            return;
                        }
                    }
                    // Only the email is changed on the copy; the password travels as a separate
                    // argument to updateProfile.
                    UserInfo um = user.copy();
                    um.email = primaryInput.getText().toString();
                    
                    AuthCheckListener authCheckListener = new AuthCheckListener(EditUserProfilePage.this, new ResponseCallback() {
						
						@Override
						public void onResponse(final ServerResponse responseObject) {
							if (isClosed()) {
		        				return;
		        			}
		        			mActivity.runOnUiThread(new Runnable() {

								public void run() {
		        			        if (responseObject.isSuccess()) {
		        			            // Copies both email and passwordFlag from the server
		        			            // reply, so a later opening of this form sees whether a
		        			            // password now exists.
		        			            UserInfo user = (UserInfo) responseObject.parse();
		        			            EditUserProfilePage.this.user.email = user.email;
		        			            EditUserProfilePage.this.user.passwordFlag = user.passwordFlag;
		        			            GeneralNotifier.getInstance().notifyDefault();
		        			            String message = mActivity.getString(AppResources.StringIds.email_bind_success);
		        			            Tools.showToast(mActivity, message);
		        			            close();
		        			            
		        			        } else {
		        			            KTLog.e("YpEditUserProfilePage", "setValueAndEventEmail failed, errorCode = " + responseObject.getErrorCode());
		        			            String errorMessage = responseObject.getMessage();
		        	                    int errorCode = responseObject.getErrorCode();
		        	                    if (errorCode == 150105) {
		        	                    	if (TextUtils.isEmpty(responseObject.getMessage())) {
		        	                    		errorMessage = mActivity.getString(AppResources.StringIds.account_frozen);
		        	                    	} else {
		        	                    		Date date = new Date(Long.parseLong(responseObject.getMessage()) * 1000);
			        	                        errorMessage = String.format(mActivity.getString(AppResources.StringIds.account_frozen_until_format), DateFormatUtils.formatTime(mActivity, date));	
		        	                    	}
		        	                    }
		        	                    if (errorCode == 150214) {
		        	                    	errorMessage = mActivity.getString(AppResources.StringIds.password_error);
		        	                    }
		        	                    errorMessage = ErrorMessages.getResponseMessage(responseObject);
		        	                    Tools.showToast(mActivity, errorMessage);
		        			        }
		        				}
		        			});
						}
                    }) {
                        
                        @Override
                        public void onAuthFailed() {
                            
                        }
                    };
                    ApiClient.getInstance().updateProfile(BaseInfo.gameId + "", um, password, null, authCheckListener);
                }
            }
        });
    }
    
    /**
     * Sets a password on the account through updateProfile rather than changePassword, using a
     * single masked field.
     */
    public void setupAccountPasswordPage() {
    	final Activity mActivity = getCurrentActivity();
    	setTitle(mActivity.getString(AppResources.StringIds.set_password_title));
    	primaryInput.setVisibility(View.VISIBLE);
    	primaryInput.setHint(mActivity.getString(AppResources.StringIds.new_password_hint));
        primaryInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
    	
        confirmButton.setVisibility(View.VISIBLE);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                if (mActivity.getCurrentFocus() != null) {
                    AnimationUtil.hideKeyboard(primaryInput);
                }
                if (checkPassword(primaryInput.getText().toString()) == true) {
                    // The copy is sent unchanged; the new password is the only new data and is
                    // passed as the third argument.
                    UserInfo um = user.copy();
                    AuthCheckListener authCheckListener = new AuthCheckListener(EditUserProfilePage.this, new ResponseCallback() {
						
						@Override
						public void onResponse(final ServerResponse responseObject) {
							if (isClosed()) {
		        				return;
		        			}
		        			mActivity.runOnUiThread(new Runnable() {

								public void run() {
		        			        if (responseObject.isSuccess()) {
		        			            UserInfo user = (UserInfo) responseObject.parse();
		        			            // Only passwordFlag is taken from the reply, marking the
		        			            // account as having a password.
		        			            EditUserProfilePage.this.user.passwordFlag = user.passwordFlag;
		        			            GeneralNotifier.getInstance().notifyDefault();
		        			            String message = mActivity.getString(AppResources.StringIds.set_password_success);
		        			            Tools.showToast(mActivity, message);
		        			            close();
		        			        } else {
		        			            KTLog.e("YpEditUserProfilePage", "setValuePassword failed, errorCode = " + responseObject.getErrorCode());
		        			            String errorMessage = responseObject.getMessage();
		        	                    int errorCode = responseObject.getErrorCode();
		        	                    // Here the frozen and 150214 cases are exclusive through
		        	                    // else-if, and the message picked below can override them.
		        	                    if (errorCode == 150105) {
		        	                    	if (TextUtils.isEmpty(responseObject.getMessage())) {
		        	                    		errorMessage = mActivity.getString(AppResources.StringIds.account_frozen);
		        	                    	} else {
		        	                    		Date date = new Date(Long.parseLong(responseObject.getMessage()) * 1000);
			        	                        errorMessage = String.format(mActivity.getString(AppResources.StringIds.account_frozen_until_format), DateFormatUtils.formatTime(mActivity, date));	
		        	                    	}
		        	                    } else if (errorCode == 150214) {
		        	                    	errorMessage = mActivity.getString(AppResources.StringIds.password_error);
		        	                    }
		        	                    // Precedence: a non-empty text from ErrorMessages wins; if
		        	                    // it is empty, code 150214 gives password_error; otherwise
		        	                    // the earlier value stays, which is the server message or
		        	                    // the frozen text.
		        	                    String msg = ErrorMessages.getResponseMessage(responseObject);
		        	                    if (!TextUtils.isEmpty(msg)) {
		        	                    	errorMessage = msg;
		        	                    } else if (errorCode == 150214) {
		        	                    	errorMessage = mActivity.getString(AppResources.StringIds.password_error);
		        	                    }
		        	                    Tools.showToast(mActivity, errorMessage);
		        			        }
		        				}
		        			});
						}
                    }) {
                        
                        @Override
                        public void onAuthFailed() {
                            
                        }
                    };
                    ApiClient.getInstance().updateProfile(BaseInfo.gameId + "", um, primaryInput.getText().toString(), null, authCheckListener);
                }
            }
        });
    }

    // mode: 0 change password, 1 nickname, 2 email, 3 set account password
    private void setupForMode() {
        // initViews must run first because it looks up the widgets that every setup method uses; a
        // mode outside 0 to 3 leaves the form fully hidden.
        initViews();
        if (mode == 0) {
            setupPasswordPage();
        } else if (mode == 1) {
            setupNicknamePage();
        } else if (mode == 2) {
            setupEmailPage();
        } else if (mode == 3) {
        	setupAccountPasswordPage();
        }
    }
    
	/**
	 * Returns true only for non-empty text matching the pattern; empty or null input shows the
	 * email hint text as the toast instead of an error.
	 */
	private boolean checkEmail(String email) {
    	Activity mActivity = getCurrentActivity();
        String showText = null;
        if (email != null && email.length() >= 1) {
            // The pattern needs a local part of letters, digits, underscore, dot or hyphen, an @,
            // one or more labels each ending in a dot, then a final run of letters or digits; a
            // one-character final label fails.
            if (email.matches("^([a-zA-Z0-9_.-])+@(([a-zA-Z0-9-])+\\.)+([a-zA-Z0-9]{2,4})+$") == false) {
                showText = mActivity.getString(AppResources.StringIds.invalid_email);
                Tools.showToast(mActivity, showText);
                return false;
            }
        } else {
            showText = mActivity.getString(AppResources.StringIds.email_hint);
            Tools.showToast(mActivity, showText);
            return false;
        }

        return true;
    }

    /**
     * Returns false for null or empty input with nickname_empty, and for a length outside 2 to 30
     * as reported by Tools.safeLength.
     */
    private boolean checkNickname(String nickname) {
    	Activity mActivity = getCurrentActivity();
        String showText = null;
        if (nickname != null && nickname.length() >= 1) {
            // Bounds are inclusive: lengths of 2 and 30 pass, while 1 or 31 show
            // nickname_length_error.
            if (Tools.safeLength(nickname) > 30 || Tools.safeLength(nickname) < 2) {
                String temp = mActivity.getString(AppResources.StringIds.nickname_length_error);
                Tools.showToast(mActivity, temp);
                return false;
            }
            
        } else {
            showText = mActivity.getString(AppResources.StringIds.nickname_empty);
            Tools.showToast(mActivity, showText);
            return false;
        }

        return true;
    }

    /**
     * Checks run in order: empty, then length from Tools.safeLength between 6 and 18 inclusive,
     * then allowed characters; only the first failure is shown.
     */
    private boolean checkPassword(String password) {
    	Activity mActivity = getCurrentActivity();
        String showText = null;
        if (password != null && password.length() >= 1) {
            if (Tools.safeLength(password) > 18 || Tools.safeLength(password) < 6) {
                String temp = mActivity.getString(AppResources.StringIds.password_length_format);
                // The format gets the same 6 and 18 used in the test above, so the message states
                // the enforced range.
                showText = String.format(temp, 6, 18);
                Tools.showToast(mActivity, showText);
                return false;
            }
            // Only ASCII letters, digits and underscore are allowed; "abc-def" passes the length
            // test with 7 but fails here on the hyphen.
            if (password.matches("^[a-zA-Z0-9_]+$") == false) {
                showText = mActivity.getString(AppResources.StringIds.password_invalid_chars);
                Tools.showToast(mActivity, showText);
                return false;
            }
        } else {
            showText = mActivity.getString(AppResources.StringIds.password_empty);
            Tools.showToast(mActivity, showText);
            return false;
        }
        return true;
    }
    
    /**
     * Reads the current title bar info, replaces only its title and writes it back, so the other
     * title bar settings are kept.
     */
    private void setTitle(String title) {
    	NavigablePage.TitleBarInfo titleBarInfo = getTitleBarInfo();
    	titleBarInfo.title = title;
    	setTitleBarInfo(titleBarInfo);
    }

    
    @Override
    protected void onBeforeDestroy() {
        // Hides the soft keyboard tied to the first field before the base class tears the page
        // down.
        AnimationUtil.hideKeyboard(primaryInput);
        super.onBeforeDestroy();
    }

    /**
     * Reports the confirm button as the only clickable view id for this page.
     */
    @Override
    public int[] getClickableViewIds() {
        return new int[] { AppResources.ViewIds.confirm_button };
    }
}
