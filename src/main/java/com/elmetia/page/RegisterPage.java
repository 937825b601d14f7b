/*
 * Shows a register page where the user enters a nickname and password and can open the user
 * agreement from a link in the policy text. A register click reads both fields, runs local checks
 * that stop at the first failure with a toast, then passes the values to
 * SnsLoginHelper.registerWithEmail. A successful result refreshes base info, reports to the
 * optional listener and closes the page. The agreement link fetches the game status for
 * BaseInfo.gameId and opens its content in an AgreementPage.
 */
package com.elmetia.page;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.EditText;

import com.lanvotec.util.KTLog;
import com.elmetia.api.ApiClient;
import com.elmetia.core.CommunityManager;
import com.elmetia.core.ErrorMessages;
import com.elmetia.model.BaseInfo;
import com.elmetia.model.Notice;
import com.elmetia.network.ResponseCallback;
import com.elmetia.network.ServerResponse;
import com.elmetia.res.AppResources.LayoutIds;
import com.elmetia.res.AppResources.StringIds;
import com.elmetia.res.AppResources.ViewIds;
import com.elmetia.session.AccountResultListener;
import com.elmetia.session.RegisterListener;
import com.elmetia.tools.Tools;
import com.elmetia.ui.SnsLoginHelper;
import com.elmetia.widget.KTLinkableTextView;

/**
 * Register container
 */
public class RegisterPage extends NavigablePage {

    /**
     * Optional caller callback; it may be null and is set to null in releaseResources, so each use
     * checks for null first.
     */
    private RegisterListener listener;
    /**
     * Filled by readInput just before validation; holds the last values read from the fields.
     */
    private String nickname;
    private String password;

    public RegisterPage(boolean isSubPage, RegisterListener listener) {
        super(isSubPage);
        this.listener = listener;
    }

    @Override
    protected int getLayoutId() {
        return LayoutIds.register_page;
    }

    @Override
    protected void bindViews(View page) {
        // Captured as final so the link listener can open the agreement with it later.
        final Activity activity = NavigablePage.getCurrentActivity();
        // protocol
        KTLinkableTextView tvAgreement = (KTLinkableTextView) page.findViewById(ViewIds.policy_text);
        String pretext = activity.getString(StringIds.policy_full_text);
        final String clause = activity.getString(StringIds.policy_clause);
        tvAgreement.setLinkText(clause);
        tvAgreement.setOnLinkClickListener(new KTLinkableTextView.OnLinkClickListener() {
            @Override
            public void onLinkClick(View widget, String url) {
                // Only a link whose reported url equals the clause text opens the agreement.
                if (clause.equals(url)) {
                    loadUserAgreement(activity);
                }
            }
        });
        tvAgreement.setFullText(pretext);

        // input hints
        Activity mActivity = NavigablePage.getCurrentActivity();
        String nicknameHint = mActivity.getString(StringIds.nickname_hint);
        String passwordHint = mActivity.getString(StringIds.password_hint);

        EditText etNickname = (EditText) page.findViewById(ViewIds.nickname_edit);
        EditText etPassword = (EditText) page.findViewById(ViewIds.password_edit);
        etPassword.setHint(passwordHint);
        etNickname.setHint(nicknameHint);
    }

    @Override
    protected void onInitData() {
    }

    @Override
    protected void releaseResources() {
        super.releaseResources();
        listener = null;
    }

    /**
     * Reads both fields from the page's content view, so it can only run after that view exists.
     */
    private void readInput() {
        View page = getContentView();
        EditText etNickname = (EditText) page.findViewById(ViewIds.nickname_edit);
        EditText etPassword = (EditText) page.findViewById(ViewIds.password_edit);

        nickname = etNickname.getEditableText().toString();
        password = etPassword.getEditableText().toString();
    }

    /**
     * Checks run in a fixed order and the first failure shows one toast and returns false: empty
     * nickname, empty password, nickname length 2 to 30, password length 6 to 18 as measured by
     * Tools.safeLength, then allowed characters. For example "abc12" fails the length check before
     * its characters are checked.
     */
    private boolean validateInput(String nickname, String password) {
        Activity mActivity = NavigablePage.getCurrentActivity();
        String showText = null;
        if (nickname == null || nickname.length() < 1) {
            showText = mActivity.getString(StringIds.nickname_empty);
            Tools.showToast(mActivity, showText);
            return false;
        }

        if (password == null || password.length() < 1) {
            showText = mActivity.getString(StringIds.password_empty);
            Tools.showToast(mActivity, showText);
            return false;
        }

        if (Tools.safeLength(nickname) > 30 || Tools.safeLength(nickname) < 2) {
            String temp = mActivity.getString(StringIds.nickname_length_invalid);
            Tools.showToast(mActivity, temp);
            return false;
        }

        if (Tools.safeLength(password) > 18 || Tools.safeLength(password) < 6) {
            String temp = mActivity.getString(StringIds.password_length_format);
            // The toast text gets the same bounds, 6 and 18, as the check above.
            showText = String.format(temp, 6, 18);
            Tools.showToast(mActivity, showText);
            return false;
        }

        // The whole password may contain only ASCII letters, digits and underscore, so "pass
        // word1" fails because of the space.
        if (!password.matches("^[a-zA-Z0-9_]+$")) {
            showText = mActivity.getString(StringIds.password_invalid_chars);
            Tools.showToast(mActivity, showText);
            return false;
        }

        return true;
    }

    @Override
    protected void onPageViewReady(Activity activity, View page) {
        // title
        Activity mActivity = NavigablePage.getCurrentActivity();
        TitleBarInfo title = getTitleBarInfo();
        title.title = mActivity.getString(StringIds.register_title);
        setTitleBarInfo(title);
    }

    @Override
    protected void onBeforeDestroy() {
        super.onBeforeDestroy();
    }

    /**
     * The context is cast to Activity to reach runOnUiThread, so callers must pass an Activity.
     */
    private void loadUserAgreement(final Context context) {
        // Loading hides on the UI thread once a response is handled.
        showLoading();
        // User agreement
        ApiClient.getInstance().getGameStatus(BaseInfo.gameId + "", new ResponseCallback() {
            @Override
            public void onResponse(final ServerResponse responseObject) {
                // A response that arrives after the page is closed is dropped before any UI work.
                if (isClosed()) {
                    return;
                }
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideLoading();
                        if (responseObject.isSuccess()) {
                            // The parsed response is cast to Notice and its content becomes the
                            // agreement page body.
                            Notice pagination = (Notice) responseObject.parse();
                            AgreementPage page = new AgreementPage(StringIds.terms_title, pagination.getContent());
                            goNextPage(page);
                        } else {
                            // A failed request is only logged; the user sees the loading indicator
                            // hidden and stays on this page.
                            KTLog.e("YpRegisterPage", "setEvent.netUserAccountTerms failed, errorCode = " + responseObject.getErrorCode());
                        }
                    }
                });
            }
        });
    }

    @Override
    public int[] getClickableViewIds() {
        // Clicks on these two views reach onClick.
        return new int[]{ViewIds.secondary_action, ViewIds.register_button};
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        final Activity activity = getCurrentActivity();
        if (id == ViewIds.register_button) {
            // register with nickname and password
            readInput();
            boolean isValid = validateInput(nickname, password);
            if (!isValid) {
                return;
            }

            // Loading hides first in the callback, on both success and failure.
            showLoading();
            SnsLoginHelper.registerWithEmail(activity, nickname, password, new AccountResultListener() {
                @Override
                public void onResult(final boolean result, int errorCode, String errorDescription) {
                    hideLoading();
                    // On success: show a toast, refresh base info, report (true, 0, null) to the
                    // listener if one is set, then close the page (which clears the listener).
                    if (result) {
                        String message = activity.getString(StringIds.register_success);
                        Tools.showToast(activity, message);
                        CommunityManager.fetchBaseInfo(activity);
                        if (listener != null) {
                            listener.onResult(true, 0, null);
                        }
                        close();
                    } else {
                        String message = null;
                        // this error code gets the same message as the local password check
                        if (errorCode == 150204) {
                            message = activity.getString(StringIds.password_invalid_chars);
                        } else {
                            // Any other code gets its text from ErrorMessages, using the server
                            // description as input.
                            message = ErrorMessages.getErrorMessage(errorCode, errorDescription);
                        }
                        Tools.showToast(activity, message);
                    }
                }
            });
        } else if (id == ViewIds.secondary_action) {
            // The secondary action closes the page without calling the listener.
            close();
        }
    }
}
