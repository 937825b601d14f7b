/*
 * Shows the logged-in user's profile: nickname, gender, whether a password and email are set, the
 * avatar, and the always-send-message setting. It also starts edits to those values. The
 * constructor registers the page with GeneralNotifier and UserManager, and onBeforeDestroy
 * unregisters it. onDisplayed replays any pending change from either one, and onChanged rebinds
 * every view through bindProfile. Gender and avatar edits go through ApiClient.updateProfile
 * wrapped in an AuthCheckListener, and the reply is moved to the UI thread. On success the shared
 * user in UserManager is updated and GeneralNotifier is told. Taps on the password, email and
 * logout rows lead to other pages, to a dialog or to logout.
 */
package com.elmetia.page;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvotec.util.DateFormatUtils;
import com.lanvotec.util.KTLog;
import com.lanvotec.util.bitmap.BitmapUtil;
import com.lanvotec.util.bitmap.BitmapLoadListener;
import com.elmetia.activity.BitmapCallback;
import com.elmetia.activity.GetPhotoActivity;
import com.elmetia.activity.PhotoResultHolder;
import com.elmetia.api.ApiClient;
import com.elmetia.auth.AuthCheckListener;
import com.elmetia.core.CommunityManager;
import com.elmetia.core.ErrorMessages;
import com.elmetia.core.MainPane;
import com.elmetia.model.BaseInfo;
import com.elmetia.model.Notice;
import com.elmetia.model.UserInfo;
import com.elmetia.network.ResponseCallback;
import com.elmetia.network.ServerResponse;
import com.elmetia.res.AppResources;
import com.elmetia.session.ChangeEvent;
import com.elmetia.session.GeneralNotifier;
import com.elmetia.session.ImageCacheManager;
import com.elmetia.session.SettingManager;
import com.elmetia.session.UserManager;
import com.elmetia.tools.AdapterIconLoader;
import com.elmetia.tools.GenderMenu;
import com.elmetia.tools.Tools;
import com.elmetia.ui.LogoutDialogHelper;
import com.elmetia.ui.SnsLoginHelper;
import com.elmetia.widget.TouchFeedbackListener;

import java.util.Date;
import java.util.HashMap;

/**
 * 对当前登录玩家基本信息（头像、性别）进行修改
 */
public class ProfilePage extends NavigablePage
        implements CompoundButton.OnCheckedChangeListener, GeneralNotifier.ChangeListener, UserManager.UserListener {

    /**
     * Loaded from UserManager in initialize and set to null in releaseResources. Every has-checks,
     * bindProfile and the gender comparisons read it.
     */
    private UserInfo userModel;
    /**
     * The first root view passed to bindProfile. It is kept so that onChanged, which gets no view,
     * can rebind the same layout.
     */
    private View rootView;

    public ProfilePage(boolean isSubPage) {
        super(isSubPage);
        // The page is registered at construction, before any view exists. This is why onChanged
        // depends on rootView having been stored by the first bindProfile.
        GeneralNotifier.getInstance().addListener(this);
        UserManager.getInstance().addListener(this);
    }

    @Override
    protected void initialize() {
        userModel = UserManager.getInstance().getUser();
    }

    @Override
    public void onDisplayChanged(boolean isDisplay) {
    }

    @Override
    protected int getLayoutId() {
        return AppResources.LayoutIds.profilePage;
    }

    @Override
    protected void bindViews(View rootView) {
        // A page that closed before its views were bound does not fill them.
        if (isClosed()) {
            return;
        }
        bindProfile(rootView, true, null);
    }

    /**
     * Fills every profile view from userModel and can be called again at any time. isFirstLoad is
     * true only from bindViews: it sets the default avatar and starts loading a 60x60 thumbnail of
     * headUrl. Later calls from onChanged leave the avatar alone unless changes holds an "avatar"
     * Bitmap, which is set directly with no new download. Listeners are set again on each call,
     * each replacing the one before.
     */
    private void bindProfile(View rootView, boolean isFirstLoad, HashMap<String, Object> changes) {
        if (this.rootView == null) {
            this.rootView = rootView;
        }

        View logoutView = rootView.findViewById(AppResources.ViewIds.logoutButton);
        // In the game state the logout button is hidden. No branch here makes it visible again, so
        // it stays hidden for later rebinds.
        if ("state_game".equals(CommunityManager.getGeneralState())) {
            logoutView.setVisibility(View.GONE);
        }

        Activity mActivity = NavigablePage.getCurrentActivity();
        TextView tv = (TextView) rootView.findViewById(AppResources.ViewIds.nicknameText);
        tv.setText(userModel.nickname);

        TextView genderTextView = (TextView) rootView.findViewById(AppResources.ViewIds.genderText);
        // Gender 1 shows the male text and 2 the female text. Any other value, including 0 as sent
        // by updateGender(0), shows "not set".
        if (userModel.gender == 1) {
            genderTextView.setText(mActivity.getString(AppResources.StringIds.genderMale));
        } else if (userModel.gender == 2) {
            genderTextView.setText(mActivity.getString(AppResources.StringIds.genderFemale));
        } else {
            genderTextView.setText(mActivity.getString(AppResources.StringIds.notSet));
        }

        // The gender and privacy rows get this page as their click listener directly, so their
        // taps reach onClick even though their ids are not in getClickableViewIds.
        rootView.findViewById(AppResources.ViewIds.genderItem).setOnClickListener(this);

        View privacyView = rootView.findViewById(AppResources.ViewIds.privacyItem);
        privacyView.setOnClickListener(this);
        privacyView.setOnTouchListener(new TouchFeedbackListener());

        tv = (TextView) rootView.findViewById(AppResources.ViewIds.passwordStatusText);
        boolean hasPassword = hasPassword();
        if (hasPassword) {
            tv.setText(mActivity.getResources().getString(AppResources.StringIds.passwordSet));
        } else {
            tv.setText(mActivity.getResources().getString(AppResources.StringIds.notSet));
        }

        tv = (TextView) rootView.findViewById(AppResources.ViewIds.emailStatusText);
        final LinearLayout emailFlagView = (LinearLayout) rootView.findViewById(AppResources.ViewIds.emailFlag);
        // With an email bound, the address is shown, the flag is hidden and the action label is
        // the email title. Without one, the flag shows and the status reads "not bound".
        if (hasEmail()) {
            tv.setText(userModel.email);
            emailFlagView.setVisibility(View.GONE);
            tv = (TextView) rootView.findViewById(AppResources.ViewIds.emailActionText);
            tv.setText(mActivity.getResources().getString(AppResources.StringIds.emailTitle));
        } else {
            emailFlagView.setVisibility(View.VISIBLE);
            tv.setText(mActivity.getResources().getString(AppResources.StringIds.emailNotBound));
            tv = (TextView) rootView.findViewById(AppResources.ViewIds.emailActionText);
            // Without an email, the action label depends on whether a login type is locked.
            if (!TextUtils.isEmpty(Tools.getLockLoginType())) {
                tv.setText(mActivity.getResources().getString(AppResources.StringIds.emailTitle));
            } else {
                tv.setText(mActivity.getResources().getString(AppResources.StringIds.bindEmailAction));
            }
        }

        final ImageView headImageView = (ImageView) rootView.findViewById(AppResources.ViewIds.avatarImage);
        if (isFirstLoad) {
            headImageView.setImageResource(AppResources.DrawableIds.defaultAvatar);
            if (!TextUtils.isEmpty(userModel.headUrl)) {
                ImageCacheManager.getThumbnailCache().load(
                        AdapterIconLoader.thumbnailUrl(userModel.headUrl, 60, 60), new BitmapLoadListener() {
                            public void onFailed() {
                            }

                            public void onLoaded(Bitmap bitmap) {
                                if (bitmap != null) {
                                    // The thumbnail may arrive after the page has closed, so it is
                                    // only applied while the page is still open. A failed load
                                    // keeps the default avatar.
                                    if (!isClosed()) {
                                        headImageView.setImageBitmap(bitmap);
                                    }
                                }
                            }
                        });
            }
        } else if (changes != null) {
            Bitmap img = (Bitmap) changes.get("avatar");
            if (img != null) {
                headImageView.setImageBitmap(img);
            }
        }

        CheckBox cbx = (CheckBox) rootView.findViewById(AppResources.ViewIds.alwaysSendMessageCheckbox);
        // The listener is attached before setChecked. If the stored value differs from the current
        // box state, onCheckedChanged fires and writes that same value back to SettingManager,
        // which changes nothing.
        cbx.setOnCheckedChangeListener(this);
        cbx.setChecked(SettingManager.getInstance().isAlwaysSendMessage());

        final View headImageitem = rootView.findViewById(AppResources.ViewIds.avatarItem);
        final View passLayout = rootView.findViewById(AppResources.ViewIds.passwordItem);
        final View setEmail = rootView.findViewById(AppResources.ViewIds.emailItem);

        headImageitem.setOnTouchListener(new TouchFeedbackListener());
        passLayout.setOnTouchListener(new TouchFeedbackListener());
        setEmail.setOnTouchListener(new TouchFeedbackListener());

    }

    @Override
    protected void onInitData() {
    }

    @Override
    public void onDisplayed() {
        super.onDisplayed();
        // Changes that came in while the page was hidden are read here. A login change goes first,
        // so a logout can hide the content before a pending profile change rebinds it.
        ChangeEvent event = UserManager.getInstance().getChangesFor(this);
        if (event != null) {
            onLoginChanged(event.hasChange);
        }

        event = GeneralNotifier.getInstance().getChangesFor(this);
        if (event != null) {
            onChanged(event);
        }
    }

    @Override
    protected void releaseResources() {
        super.releaseResources();
        // userModel is dropped here, so any bindProfile or has-check that runs after release would
        // have no user to read.
        userModel = null;
    }

    @Override
    protected void onPageViewReady(Activity activity, View rootView) {
        Activity mActivity = NavigablePage.getCurrentActivity();

        // The title is set on the bar info taken from the base page and then written back, so the
        // other title-bar fields keep their values.
        TitleBarInfo info = getTitleBarInfo();
        info.title = mActivity.getString(AppResources.StringIds.profileTitle);
        setTitleBarInfo(info);
    }

    private boolean hasEmail() {
        return !TextUtils.isEmpty(userModel.email);
    }

    private boolean hasPassword() {
        // A password counts as set only when passwordFlag is positive, so zero and negative values
        // both mean none.
        return userModel.passwordFlag > 0;
    }

    @Override
    protected void onBeforeDestroy() {
        super.onBeforeDestroy();
        // The static flag on UserProfilePage is set before this page stops listening.
        UserProfilePage.hasUser = true;
        try {
            // Unregistering is wrapped so that a failure is logged and does not stop the page from
            // being destroyed.
            GeneralNotifier.getInstance().removeListener(this);
            UserManager.getInstance().removeListener(this);
        } catch (Exception e) {
            KTLog.e("YpSettingsPage", "onPageClosed failed", e);
        }
    }

    @SuppressWarnings("unchecked")
    public boolean onChanged(ChangeEvent changes) {
        HashMap<String, Object> changeMaps = null;
        if (changes != null) {
            changeMaps = (HashMap<String, Object>) changes.data;
        }
        bindProfile(rootView, false, changeMaps);
        return false;
    }

    @Override
    public boolean onLoginChanged(boolean isLogin) {
        boolean processed = false;
        // Only a logout is handled here: the content view is hidden and true is returned. A login
        // returns false and the views are left as they are.
        if (!isLogin) {
            getContentView().setVisibility(View.GONE);
            processed = true;
        }
        return processed;
    }

    @Override
    public int[] getClickableViewIds() {
        // nicknameItem, profileItem and genderText are listed here, but onClick has no branch for
        // them, so taps on them do nothing on this page.
        return new int[] { AppResources.ViewIds.nicknameItem, AppResources.ViewIds.profileItem, AppResources.ViewIds.avatarItem, AppResources.ViewIds.passwordItem, AppResources.ViewIds.emailItem,
                AppResources.ViewIds.logoutButton, AppResources.ViewIds.genderText };
    }

    /**
     * Loading shows here and hides in the UI callback or in onAuthFailed. The request uses um
     * with headUrl cleared. userModel.gender changes only once the server reports success.
     */
    private void updateGender(final int gender) {
        final Activity activity = this.getCurrentActivity();
        showLoading();
        // The copy is changed instead of userModel itself, so the shown gender stays the same
        // until the server accepts the new one.
        UserInfo um = userModel.copy();
        um.headUrl = null;
        um.gender = gender;
        AuthCheckListener authCheckListener = new AuthCheckListener(this, new ResponseCallback() {
            @Override
            public void onResponse(final ServerResponse responseObject) {
                if (ProfilePage.this.isClosed()) {
                    return;
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideLoading();
                        if (responseObject.isSuccess()) {
                            // The new gender is written both to this page's model and to the
                            // shared user in UserManager. notifyDefault then tells listeners that
                            // the shared user changed.
                            userModel.gender = gender;
                            UserInfo loginUser = UserManager.getInstance().getUser();
                            loginUser.gender = gender;
                            UserManager.getInstance().setUser(loginUser);
                            GeneralNotifier.getInstance().notifyDefault();
                            String str = activity.getString(AppResources.StringIds.profileUpdated);
                            Tools.showToast(activity, str);
                        } else {
                            KTLog.e("YpSettingsPage", "setEvent.netUserAccountModifyprofile failed, errorCode = "
                                    + responseObject.getErrorCode());
                            String errorMessage = null;
                            int errorCode = responseObject.getErrorCode();
                            // Codes 150104 and 150101 clear the logged-in user with
                            // changeUser(null), and errorMessage stays null for the toast. Code
                            // 150105 reads the message as a time, and any other code uses
                            // ErrorMessages.
                            if ((errorCode != 150104)
                                    && (errorCode != 150101)) {
                                if (errorCode == 150105) {
                                    // 消息为以秒计的时间戳
                                    if ("0".equals(responseObject.getMessage())) {
                                        errorMessage = activity.getString(AppResources.StringIds.modifyNotAllowed);
                                    } else {
                                        // Seconds are turned into milliseconds. For example, a
                                        // message of "90" becomes 90000 ms, a Date 90 seconds
                                        // after the epoch, which is then shown in the available-at
                                        // text.
                                        Date date = new Date(Long.parseLong(responseObject.getMessage()) * 1000);
                                        errorMessage = String.format(activity.getString(AppResources.StringIds.modifyAvailableAt),
                                                DateFormatUtils.formatTime(activity, date));
                                    }
                                } else {
                                    errorMessage = ErrorMessages.getResponseMessage(responseObject);
                                }
                            } else {
                                UserManager.getInstance().changeUser(null);
                            }
                            Tools.showToast(activity, errorMessage);
                        }
                    }
                });
            }
        }) {
            @Override
            public void onAuthFailed() {
                // A failed auth check never reaches onResponse, so the loading shown by
                // updateGender is hidden here instead.
                ProfilePage.this.hideLoading();
            }
        };
        // No image bytes are sent, so only the profile fields in um go to the server.
        ApiClient.getInstance().updateProfile(BaseInfo.gameId + "", um, null, null, authCheckListener);
    }


    @Override
    public void onClick(View v) {
        // Taps are sent on by view id. Rows not listed, and the email row when an email is already
        // bound, do nothing.
        final int id = v.getId();
        final Activity activity = this.getCurrentActivity();
        if (id == AppResources.ViewIds.avatarItem) {
            Intent intent = new Intent();
            intent.setClass(activity, GetPhotoActivity.class);
            intent.putExtra("need_crop", true);
            // The callback is stored in a static holder before the activity starts, so
            // GetPhotoActivity can return the cropped bitmap there. Each avatar tap replaces any
            // earlier callback.
            PhotoResultHolder.callback = new BitmapCallback() {
                @Override
                public void onLoaded(final Bitmap bitmap, String path) {
                    // A null bitmap, such as from a cancelled pick, sends no request.
                    if (bitmap != null) {
                        // The copy keeps headUrl, unlike updateGender, and the new picture goes
                        // along as JPEG bytes.
                        UserInfo um = userModel.copy();
                        // This path shows no loading, so onAuthFailed has nothing to stop.
                        AuthCheckListener authCheckListener = new AuthCheckListener(ProfilePage.this, new ResponseCallback() {

                            @Override
                            public void onResponse(final ServerResponse responseObject) {
                                if (ProfilePage.this.isClosed()) {
                                    return;
                                }
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (responseObject.isSuccess()) {
                                            // Only headUrl is taken from the parsed reply into the
                                            // shared user. The picked bitmap goes out in an
                                            // "avatar" change event, so bindProfile can show it
                                            // without downloading it again.
                                            UserInfo user = (UserInfo) responseObject.parse();
                                            UserInfo loginUser = UserManager.getInstance().getUser();
                                            loginUser.headUrl = user.headUrl;
                                            UserManager.getInstance().setUser(loginUser);
                                            ChangeEvent event = new ChangeEvent();
                                            HashMap<String, Object> changes = new HashMap<String, Object>();
                                            changes.put("avatar", bitmap);
                                            event.data = changes;
                                            GeneralNotifier.getInstance().notifyChanges(event);
                                            String str = activity.getString(AppResources.StringIds.profileUpdated);
                                            Tools.showToast(activity, str);
                                        } else {
                                            KTLog.e("YpSettingsPage",
                                                    "setEvent.netUserAccountModifyprofile failed, errorCode = "
                                                            + responseObject.getErrorCode());
                                            String errorMessage = null;
                                            int errorCode = responseObject.getErrorCode();
                                            // Unlike the gender path, codes 150104 and 150101 do
                                            // not clear the user here. They leave errorMessage
                                            // null unless ErrorMessages gives text.
                                            if ((errorCode != 150104)
                                                    && (errorCode != 150101)) {
                                                if (errorCode == 150105) {
                                                    // 消息为以秒计的时间戳
                                                    if ("0".equals(responseObject.getMessage())) {
                                                        errorMessage = activity
                                                                .getString(AppResources.StringIds.modifyNotAllowed);
                                                    } else {
                                                        // The message is read as seconds, as in
                                                        // updateGender. For example, "90" gives 90000 ms.
                                                        Date date = new Date(Long.parseLong(responseObject
                                                                .getMessage()) * 1000);
                                                        errorMessage = String.format(
                                                                activity.getString(AppResources.StringIds.modifyAvailableAt),
                                                                DateFormatUtils.formatTime(activity, date));
                                                    }
                                                } else {
                                                    errorMessage = activity
                                                            .getString(AppResources.StringIds.avatarUpdateFailed);
                                                }
                                            }

                                            // Any non-empty text from ErrorMessages replaces the
                                            // message built above. The 150105 time text or the
                                            // avatar-failed text therefore shows only when that
                                            // lookup comes back empty.
                                            String msg = ErrorMessages.getResponseMessage(responseObject);
                                            if (!TextUtils.isEmpty(msg)) {
                                                errorMessage = msg;
                                            }
                                            Tools.showToast(activity, errorMessage);
                                        }
                                    }
                                });
                            }
                        }) {
                            @Override
                            public void onAuthFailed() {
                            }

                        };
                        ApiClient.getInstance().updateProfile(BaseInfo.gameId + "", um, null,
                                BitmapUtil.bitmapToJpeg(bitmap), authCheckListener);
                    }
                }
            };
            activity.startActivity(intent);
        } else if (id == AppResources.ViewIds.passwordItem) {
            // The next page is built with 0 when a password exists and with 3 when none does.
            boolean hasPassword = this.hasPassword();
            if (hasPassword) {
                EditUserProfilePage updatePassword = new EditUserProfilePage(0);
                this.goNextPage(updatePassword);
            } else {
                EditUserProfilePage createPassword = new EditUserProfilePage(3);
                this.goNextPage(createPassword);
            }
        } else if (id == AppResources.ViewIds.emailItem) {
            boolean hasEmail = this.hasEmail();
            // Only an account without an email opens the bind page, which is built with 2. A bound
            // email makes this row inert.
            if (!hasEmail) {
                EditUserProfilePage bindPage = new EditUserProfilePage(2);
                this.goNextPage(bindPage);
            }

        } else if (id == AppResources.ViewIds.logoutButton) {
            boolean hasEmail = this.hasEmail();
            // Without an email, logging out goes through a dialog whose second action is to bind
            // an email. With an email, the page logs out at once and closes.
            if (!hasEmail) {
                LogoutDialogHelper.showLogoutDialog(activity, this, AppResources.LayoutIds.logoutDialog,
                        AppResources.StringIds.logoutDialogMessage, AppResources.StringIds.logoutDialogConfirm,
                        AppResources.StringIds.bindEmailAction);
            } else {
                UserManager.getInstance().logout();
                this.close();
            }
        } else if (id == AppResources.ViewIds.genderItem) {
            this.showGenderMenu();
        } else if (id == AppResources.ViewIds.privacyItem) {
            this.openPrivacyPolicy(activity);
        }
    }

    /**
     * Shows loading and asks for the game detail. On success it opens an AgreementPage with the
     * Notice content. The context is cast to Activity to reach the UI thread, so callers must pass
     * an Activity.
     */
    private void openPrivacyPolicy(Context context) {
        showLoading();
        ApiClient.getInstance().getGameDetail(BaseInfo.gameId + "", new ResponseCallback() {
            @Override
            public void onResponse(final ServerResponse responseObject) {
                // If the page closed first, the reply is dropped and hideLoading is not called.
                if (isClosed()) {
                    return;
                }
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideLoading();
                        if (responseObject.isSuccess()) {
                            Notice pagination = (Notice) responseObject.parse();
                            AgreementPage page = new AgreementPage(AppResources.StringIds.privacy_title, pagination.getContent());
                            // The privacy page is opened with the content of the parsed Notice. A
                            // failure is only logged after loading hides.
                            goNextPage(page);
                        } else {
                            KTLog.e("YpSettingsPage", "setEvent.netUserAccountPrivacypolicy failed, errorCode = "
                                    + responseObject.getErrorCode());
                        }
                    }
                });
            }
        });
    }

    private void showGenderMenu() {
        // The gender menu opens only if SnsLoginHelper reports a logged-in user.
        boolean result = SnsLoginHelper.ensureLoggedIn(this);
        if (result) {
            Activity activity = getCurrentActivity();
            GenderMenu.showGenderMenu(activity, MainPane.getPaneLayout().findViewById(AppResources.ViewIds.paneContent), this,
                    false, true, new GenderMenu.ItemSelectListener() {

                        @Override
                        public void onItemSelected(int id, String title) {
                            // Picking male or female sends a request only when it differs from the
                            // current gender. Any other item always sends 0, even when the gender
                            // is already 0.
                            if (id == 1) {
                                if (userModel.gender != 1) {
                                    updateGender(1);
                                }
                            } else if (id == 2) {
                                if (userModel.gender != 2) {
                                    updateGender(2);
                                }
                            } else {
                                updateGender(0);
                            }
                        }
                    });
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Only the always-send-message checkbox is handled, and its new state is saved as the
        // setting.
        int id = buttonView.getId();
        if (id == AppResources.ViewIds.alwaysSendMessageCheckbox) {
            SettingManager.getInstance().setAlwaysSendMessageFlag(isChecked);
        }
    }
}
