/*
 * Shown after third-party authorization so the user can choose a nickname for the new account. The
 * nickname input is filled from the third-party profile or given a hint. On register, the nickname
 * is checked for length and allowed characters and then sent with the third-party user id and type
 * to ApiClient.bindSnsAccount. On success the login type is saved, SnsLoginHelper takes the
 * response and the caller's listener, and a per-user flag and base info are stored. The
 * third-party avatar is then downloaded and sent in a profile update, and the page closes without
 * waiting for that chain.
 */
package com.elmetia.page;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.EditText;

import com.lanvotec.plugin.sns.KTSNSUser;
import com.lanvotec.util.KTLog;
import com.lanvotec.util.Persistence;
import com.lanvotec.util.bitmap.BitmapUtil;
import com.lanvotec.util.bitmap.BitmapLoadListener;
import com.elmetia.api.ApiClient;
import com.elmetia.auth.AuthCheckListener;
import com.elmetia.core.CommunityManager;
import com.elmetia.core.ErrorMessages;
import com.elmetia.model.BaseInfo;
import com.elmetia.model.UserInfo;
import com.elmetia.network.ResponseCallback;
import com.elmetia.network.ServerResponse;
import com.elmetia.res.AppResources;
import com.elmetia.session.AccountResultListener;
import com.elmetia.session.GeneralNotifier;
import com.elmetia.session.UserManager;
import com.elmetia.tools.Tools;
import com.elmetia.tools.WifiImageLoader;
import com.elmetia.ui.SnsLoginHelper;

/**
 * 在第三方平台授权之后显示的页面，用于设置用户的昵称
 */
public class SnsRegisterPage extends NavigablePage {
    /**
     * The third-party user this page registers. Its nickname prefills the input, and its id, type,
     * city, gender and avatar URL feed the requests.
     */
    private KTSNSUser snsUser;
    /**
     * Passed to SnsLoginHelper.handleLoginResponse once the account is bound.
     */
    private AccountResultListener listener;

    public SnsRegisterPage(KTSNSUser user, AccountResultListener listener) {
        super(false);
        this.listener = listener;
        snsUser = user;
    }

    @Override
    protected void bindViews(View rootView) {
        EditText nicknameEdit = (EditText) rootView.findViewById(AppResources.ViewIds.nicknameInput);
        Activity mActivity = NavigablePage.getCurrentActivity();
        // A null or empty third-party nickname leaves the field blank and sets a hint instead. The
        // hint is formatted with 2 and 30, the same bounds isValidNickname enforces.
        if (snsUser.getNickname() != null && !"".equals(snsUser.getNickname())) {
            nicknameEdit.setText(snsUser.getNickname());
        } else {
            String nickHintTemp = mActivity.getString(AppResources.StringIds.nicknameHint);
            String nickHint = String.format(nickHintTemp, 2, 30);
            nicknameEdit.setHint(nickHint);
        }

    }

    @Override
    protected int getLayoutId() {
        return AppResources.LayoutIds.snsRegisterPage;
    }

    @Override
    protected void onInitData() {
    }

    @Override public void onDisplayChanged(boolean isDisplay) { }

    @Override
    protected void releaseResources() {
        super.releaseResources();
        // Both fields are set to null. The avatar callbacks later in onClick use only final locals
        // captured earlier, not these fields.
        snsUser = null;
        listener = null;
    }

    /**
     * Returns true only for a nickname that passes three checks in order: not empty, length from 2
     * to 30 as measured by Tools.safeLength, and allowed characters only. Each failure shows its
     * own toast and stops there, so at most one message appears.
     */
    private boolean isValidNickname(String nickname) {

        Activity mActivity = NavigablePage.getCurrentActivity();
        String showText = null;
        if (nickname == null || nickname.length() < 1) {
            showText = mActivity.getString(AppResources.StringIds.nicknameRequired);
            Tools.showToast(mActivity, showText);
            return false;
        } else {
            if (Tools.safeLength(nickname) > 30
                    || Tools.safeLength(nickname) < 2) {
                String temp = mActivity.getString(AppResources.StringIds.nicknameLengthError);
                Tools.showToast(mActivity, temp);
                return false;
            } else {
                // 只允许数字、英文字母和 CJK 汉字
                for (int i = 0; i < nickname.length(); i++) {
                    // The index moves by one char, but codePointAt reads a full code point. A
                    // character above U+FFFF falls outside every range and fails at its first
                    // index, so the later index in the middle of the pair is never reached.
                    int n = nickname.codePointAt(i);
                    if ((n < 48 || n > 57) && (n < 65 || n > 90) && (n < 97 || n > 122) && (n < 0x3400 || n > 0x4DB5)
                            && (n < 0x4E00 || n > 0x9FBB)) {
                        showText = mActivity.getString(AppResources.StringIds.invalidNicknameChars);
                        Tools.showToast(mActivity, showText);
                        return false;
                    }
                }
                return true;
            }
        }
    }

    @Override
    public int[] getClickableViewIds() {
        return new int[] { AppResources.ViewIds.registerButton };
    }

    @Override
    public void onClick(View v) {

        int id = v.getId();
        if (id == AppResources.ViewIds.registerButton) {
            final Activity activity = getCurrentActivity();

            View rootView = getContentView();
            EditText nicknameEdit = (EditText) rootView.findViewById(AppResources.ViewIds.nicknameInput);
            // The text is read when the button is tapped and validated before any request is made.
            String nickName = nicknameEdit.getText().toString();
            if (isValidNickname(nickName)) {
                KTLog.d("Register", "id=" + BaseInfo.gameId + " nickName=" + nickName + " userId="
                        + snsUser.getUserId() + " snstype=" + snsUser.getSnsType());

                ApiClient.getInstance().bindSnsAccount(BaseInfo.gameId + "", nickName, snsUser.getUserId(),
                        snsUser.getSnsType(), new ResponseCallback() {
                            @Override
                            public void onResponse(final ServerResponse responseObject) {
                                // A reply that arrives after the page closed is dropped before the
                                // activity or any view is used.
                                if (SnsRegisterPage.this.isClosed()) {
                                    return;
                                }
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (responseObject.isSuccess()) {
                                            // The login type is saved before the response is
                                            // parsed and passed on, so the stored type is set even
                                            // though the avatar step below runs later.
                                            CommunityManager.getInstance().saveLoginType("type_sns");
                                            final UserInfo userModel = (UserInfo) responseObject.parse();
                                            // City and gender from the third-party profile are
                                            // copied onto the parsed user, and that user is the
                                            // one the later updateProfile sends.
                                            userModel.city = snsUser.getCity();
                                            userModel.gender = snsUser.getGender();

                                            final WifiImageLoader bitLoader = new WifiImageLoader();
                                            final String url = snsUser.getAvatarUrl();

                                            // 登录成功后更新用户信息
                                            SnsLoginHelper.handleLoginResponse(getCurrentActivity(), responseObject,
                                                    snsUser.getSnsType(), snsUser.getUserId(), listener);
                                            // Stores "1" under a key that ends in the new userId,
                                            // so the flag belongs to this user only.
                                            Persistence.saveString(getCurrentActivity(),
                                                    "rms_community_datacache_type",
                                                    "rms_community_datacache_name_change_isfrist_login" + userModel.userId,
                                                    "1");

                                            CommunityManager.fetchBaseInfo(activity);

                                            // The avatar is requested by URL. A failed download
                                            // does nothing, so no profile update is sent in that
                                            // case.
                                            bitLoader.load(url, new BitmapLoadListener() {

                                                @Override
                                                public void onFailed() {

                                                }

                                                @Override
                                                public void onLoaded(Bitmap bitmap) {
                                                    byte[] byt = null;
                                                    // If the callback gets a null bitmap, byt stays
                                                    // null, and the update still sends city and gender
                                                    // without an image.
                                                    if(bitmap!=null){
                                                        byt = BitmapUtil.bitmapToJpeg(bitmap, 100);
                                                    }
                                                    AuthCheckListener authCheckListener = new AuthCheckListener(
                                                            SnsRegisterPage.this, new ResponseCallback() {

                                                                @Override
                                                                public void onResponse(
                                                                        final ServerResponse responseObject) {
                                                                    // This callback runs after close() has been called
                                                                    // and does not check isClosed. It only changes the
                                                                    // shared user in UserManager and GeneralNotifier,
                                                                    // not this page's views.
                                                                    activity.runOnUiThread(new Runnable() {
                                                                        @Override
                                                                        public void run() {
                                                                            if (responseObject.isSuccess()) {
                                                                                UserInfo userModelChange = (UserInfo) responseObject
                                                                                        .parse();
                                                                                UserInfo loginUser = UserManager
                                                                                        .getInstance().getUser();
                                                                                // Only headUrl, city and gender are copied from the
                                                                                // reply, and only when both the reply user and the
                                                                                // logged-in user exist. Otherwise nothing changes
                                                                                // and no notification is sent.
                                                                                if (userModelChange != null
                                                                                        && loginUser != null) {
                                                                                    loginUser.headUrl = userModelChange.headUrl;
                                                                                    loginUser.city = userModelChange.city;
                                                                                    loginUser.gender = userModelChange.gender;
                                                                                    UserManager.getInstance().setUser(
                                                                                            loginUser);
                                                                                    GeneralNotifier.getInstance()
                                                                                            .notifyDefault();
                                                                                }
                                                                            } else {
                                                                                KTLog.e("YpSNSRegisterPage",
                                                                                        "setValueAndEventNickName.netUserAccountModifyprofile failed, errorCode = "
                                                                                                + responseObject
                                                                                                        .getErrorCode());
                                                                            }
                                                                        }
                                                                    });
                                                                }

                                                            }) {
                                                        @Override
                                                        public void onAuthFailed() {

                                                        }

                                                    };
                                                    ApiClient.getInstance().updateProfile(BaseInfo.gameId + "",
                                                            userModel, null, byt, authCheckListener);

                                                }
                                            });

                                            // The page closes right after the avatar download is
                                            // requested, without waiting for it or for the profile
                                            // update.
                                            close();
                                        } else {
                                            KTLog.e("YpSNSRegisterPage", "setValueAndEventNickName.netUserRegisterBySNS failed, errorCode = "
                                                            + responseObject.getErrorCode());
                                            // On failure the page stays open and shows the
                                            // server's error text, so the user can change the
                                            // nickname and try again.
                                            String errorMessage = ErrorMessages.getResponseMessage(responseObject);
                                            Tools.showToast(activity, errorMessage);
                                        }
                                    }
                                });
                            }
                        });
            }
        }
    }
}
