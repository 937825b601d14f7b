package com.elmetia.open;

import com.lanvotec.error.KTError;
import com.elmetia.core.CommunityManager;
import com.elmetia.login.LoginManager;
import com.elmetia.model.UserInfo;
import com.elmetia.session.UserManager;

/**
 * KTAccountManager is the Lanvotec Open API class for account features
 * such as Lanvotec login, fetching a user profile, and observing login status changes.
 */
public class KTAccountManager {
    private static final String TAG = "KTAccountManager";

    /**
     * Listener for login/logout status changes.
     */
    public interface OnLoginStatusChangedListener {
        /**
         * Called when the login status changes.
         *
         * @param isLogin <b>true</b> if logged in, <b>false</b> if logged out
         * @param user the user concerned
         */
        public void onLoginStatusChanged(boolean isLogin, KTUser user);
    }

    /**
     * Sets the listener for login status changes.
     *
     * @param listener {@link OnLoginStatusChangedListener} or <b>NULL</b>
     * @see OnLoginStatusChangedListener
     */
    public static void setLoginStatusChangedListener(OnLoginStatusChangedListener listener) {
        CommunityManager.getInstance().setLoginStatusListener(listener);
    }

    /**
     * Listener for the result of a login.
     */
    public interface KTLoginListener {

        /**
         * Callback with the login result.
         *
         * @param isSuccess <b>true</b> if the login succeeded
         * @param user the logged in user
         * @param e ErrorCodes and Error Messages.
         */
        public void onLoginResult(boolean isSuccess, KTUser user, KTError e);
    }

    /**
     * Shows the login page.
     *
     * @param closeable whether the login page can be closed
     * @param listener {@link KTLoginListener} / Pass in <b>NULL</b>
     */
    public static void showLoginView(boolean closeable, KTLoginListener listener) {
        // closeable and the listener are forwarded unchanged. The middle argument is always 1.
        LoginManager.show(closeable, 1, listener);
    }

    /**
     * Listener for the result of {@link KTAccountManager#userProfile(String, OnGetUserInfoListener)}.
     *
     * @see KTUser
     */
    public interface OnGetUserInfoListener {
        /**
         * Callback with the user profile result.
         *
         * @param isSuccess <b>true</b> success<br />
         *                  <b>false</b> failure
         * @param userId Lanvotec platform User Id
         * @param user KTUser object
         * @param error ErrorCodes and Error Messages.
         * @see KTUser
         */
        public void onGetUserInfoResult(boolean isSuccess, String userId, KTUser user, KTError error);
    }

    /**
     * Fetches the profile of a user.
     *
     * @param userId the user whose profile is fetched
     * @param listener Pass in {@link OnGetUserInfoListener} or <b>NULL</b>
     */
    public static void userProfile(String userId, OnGetUserInfoListener listener) {
        CommunityManager.getInstance().getUserInfo(userId, listener);
    }

    /**
     * Check login status.
     *
     * @return
     *         <b>true:</b> user is currently logged in <br>
     *         <b>false:</b> user is not logged in
     */
    public static boolean isLoggedIn() {
        // Logged in means exactly that the user manager holds a non-null user.
        return UserManager.getInstance().getUser() != null;
    }

    /**
     * Get the currently logged in Lanvotec user.
     *
     * @return <br>
     *         {@link KTUser} object with user id, nickname, gender, header url, city, login type and SNS user id <br>
     *         <b>null: </b> user is not currently logged in
     */
    public static KTUser currentAccount() {
        // A new KTUser is built on every call from the current UserInfo. Returns null when no user
        // is logged in.
        UserInfo u = UserManager.getInstance().getUser();
        if (u == null)
            return null;

        KTUser account = new KTUser();
        account.setCity(u.city);
        account.setGender(u.gender);
        account.setHeaderUrl(u.headUrl);
        account.setNickname(u.nickname);
        account.setUserId(u.userId);
        // The login type comes from CommunityManager, not from the UserInfo.
        account.setLoginType(CommunityManager.getInstance().getLoginType());
        // Only the first SNS type's uid is used. This assumes getSnsTypes() has at least one entry
        // whenever snsCount is positive. With a count of 0, the SNS user id is left unset.
        if(u.snsCount >0){
            account.setSnsUserId(u.getSnsUid(u.getSnsTypes().get(0)));
        }

        return account;
    }
}
