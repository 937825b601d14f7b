/*
 * Lets the user bind an email address to the account. When submit is tapped, the keyboard is
 * hidden and the typed address is checked locally; only a valid address is sent to
 * ApiClient.bindEmail with the game id, and a loading indicator is shown meanwhile. The server
 * reply arrives on a callback and is moved to the UI thread, where loading is hidden and a toast
 * is shown. On success the page closes, and on failure it stays open so the user can retry.
 */
package com.elmetia.page;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvotec.util.AnimationUtil;
import com.elmetia.api.ApiClient;
import com.elmetia.core.ErrorMessages;
import com.elmetia.model.BaseInfo;
import com.elmetia.network.ResponseCallback;
import com.elmetia.network.ServerResponse;
import com.elmetia.res.AppResources;
import com.elmetia.widget.TouchFeedbackListener;

/**
 * 绑定Email Page
 */
public class EmailBindPage extends NavigablePage {

    public EmailBindPage(boolean isSubPage) {
        super(isSubPage);
    }

    /**
     * No ids go through the shared click routing, because bindViews gives the submit button its
     * own listener.
     */
    @Override
    public int[] getClickableViewIds() {
        return null;
    }

    @Override
    protected int getLayoutId() {
        return AppResources.LayoutIds.bindEmailPage;
    }

    @Override
    protected void onPageViewReady(Activity activity, View rootView) {
        // The title is set on the bar info taken from the base page and then written back, so the
        // other title-bar fields keep their values.
        TitleBarInfo info = getTitleBarInfo();
        info.title = activity.getString(AppResources.StringIds.bindEmailTitle);
        this.setTitleBarInfo(info);
    }

    @Override
    protected void bindViews(final View rootView) {
        TextView desc = (TextView) rootView.findViewById(AppResources.ViewIds.descriptionText);
        desc.setVisibility(View.VISIBLE);
        desc.setText(AppResources.StringIds.bindEmailDescription);

        TextView submit = (TextView) rootView.findViewById(AppResources.ViewIds.submitButton);
        submit.setOnTouchListener(new TouchFeedbackListener());
        submit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AnimationUtil.hideKeyboard(v);
                // The input is looked up and read when the button is tapped, so it holds whatever
                // the user typed last.
                EditText emailView = (EditText) rootView.findViewById(AppResources.ViewIds.emailInput);
                String email = emailView.getEditableText().toString();
                if (isValidEmail(email)) {
                    showLoading();
                    // The game id is sent as a decimal string. Loading shows only after
                    // validation passes, so invalid input never reaches the server.
                    ApiClient.getInstance().bindEmail(BaseInfo.gameId + "", email, new ResponseCallback() {
                        @Override
                        public void onResponse(final ServerResponse responseObject) {
                            // If the page closed while the request was running, the reply is
                            // dropped before any view or the activity is used, and hideLoading is
                            // not called.
                            if (EmailBindPage.this.isClosed()) {
                                return;
                            }
                            getCurrentActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    hideLoading();
                                    // On success a toast is shown and the page closes. Otherwise
                                    // ErrorMessages turns the response into text and the page
                                    // stays open.
                                    if (responseObject.isSuccess()) {
                                        String str = getCurrentActivity().getString(AppResources.StringIds.bindEmailSuccess);
                                        Toast.makeText(getCurrentActivity(), str, Toast.LENGTH_SHORT).show();
                                        close();
                                    } else {
                                        String errorMsg = ErrorMessages.getResponseMessage(responseObject);
                                        Toast.makeText(getCurrentActivity(), errorMsg, Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                        }
                    });
                }
            }
        });
    }


    @Override
    protected void onInitData() {

    }

    @Override
    public void onDisplayChanged(boolean isDisplay) {
    }

    /**
     * Returns true only for a non-empty address that matches the pattern, and shows its own toast
     * on each failure. An empty or null address gets the "required" text, and a non-matching one
     * gets the "invalid" text, so onClick never shows a message of its own.
     */
    private boolean isValidEmail(String email) {
        Activity activity = NavigablePage.getCurrentActivity();
        String showText = null;
        if (email == null || email.length() < 1) {
            showText = activity.getString(AppResources.StringIds.emailRequired);
            showToast(showText);
            return false;
        } else {
            boolean isValid = email.matches("^([a-zA-Z0-9_.-])+@(([a-zA-Z0-9-])+\\.)+([a-zA-Z0-9]{2,4})+$");
            if (!isValid) {
                showText = activity.getString(AppResources.StringIds.invalidEmail);
                showToast(showText);
                return false;
            } else {
                return true;
            }
        }
    }

    @Override
    protected void onBeforeDestroy() {
        super.onBeforeDestroy();
    }

    /**
     * A null text is ignored, so nothing is shown.
     */
    private void showToast(String text) {
        if (text != null) {
            Activity activity = NavigablePage.getCurrentActivity();
            Toast.makeText(activity, text, Toast.LENGTH_SHORT)
                    .show();
        }
    }

}
