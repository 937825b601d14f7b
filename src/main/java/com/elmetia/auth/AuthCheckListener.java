package com.elmetia.auth;

import android.widget.Toast;

import com.lanvotec.util.KTLog;
import com.elmetia.core.CommunityManager;
import com.elmetia.network.ResponseCallback;
import com.elmetia.network.ServerResponse;
import com.elmetia.ui.SnsLoginHelper;
import com.elmetia.model.UserInfo;
import com.elmetia.open.KTUser;
import com.elmetia.page.NavigablePage;
import com.elmetia.res.AppResources;
import com.elmetia.session.UserManager;

/**
 * Wraps a ResponseCallback. For three specific error codes it drops the current user and opens
 * login instead of forwarding the response.
 */
public class AuthCheckListener implements ResponseCallback {

    private Object page;
    private ResponseCallback listener;

    public AuthCheckListener(Object mPage, ResponseCallback listener) {
        this.listener = listener;
        this.page = mPage;
    }

    public void onResponse(ServerResponse responseObject) {
        if (!responseObject.isSuccess()) {
            KTLog.e("YpAuthCheckListener", "onKTNetRequestComplete failed, errorCode = " + responseObject.getErrorCode());
            // auth fail? relogin
            if (responseObject.getErrorCode() == 150104 || responseObject.getErrorCode() == 150102 || responseObject.getErrorCode() == 150101) {
                // For those three codes the wrapped listener is never called. The hook runs first,
                // then the user is cleared and the game told, a toast is shown, and the login page
                // opens.
                onAuthFailed();
                UserManager.getInstance().changeUser((UserInfo) null);
                CommunityManager.getInstance().notifyLoginStatus((KTUser) null);
                Toast.makeText(NavigablePage.getCurrentActivity(), NavigablePage.getCurrentActivity().getString(AppResources.StringIds.auth_failed), Toast.LENGTH_SHORT).show();
                SnsLoginHelper.openLoginPage(page);
                return;
            }
        }

        // Successes and failures with any other code reach the wrapped listener. A null listener
        // is allowed.
        if (listener != null) {
            listener.onResponse(responseObject);
        }
    }

    // Hook for subclasses, called when authentication has failed.
    public void onAuthFailed() {

    }

}
