/*
 * Lets a user sign in with email and password or through a social-network plugin, choosing one of
 * three layouts from the general state and a locked login type. getLayoutId and bindViews make the
 * same three-way choice in the same order, so the ids bindViews looks up belong to the inflated
 * layout. The constructor registers the page with UserManager; onLoginChanged closes it once a
 * login is reported, and onDisplayed applies any change already waiting for it. Clicks arrive in
 * onClick for the ids from getClickableViewIds, and email submission passes checkInput before
 * SnsLoginHelper.loginWithEmail is called. loginMode decides whether the title or the cancel
 * button shows and what the back key does.
 */
package com.elmetia.page;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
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
import android.widget.Toast;

import com.lanvotec.plugin.KTPlugin;
import com.lanvotec.plugin.sns.KTSNS;
import com.elmetia.core.CommunityManager;
import com.elmetia.core.ErrorMessages;
import com.elmetia.core.MainPane;
import com.elmetia.core.SdkConfig;
import com.elmetia.ui.LoginPrompt;
import com.elmetia.ui.SnsLoginHelper;
import com.elmetia.session.AccountResultListener;
import com.elmetia.session.ChangeEvent;
import com.elmetia.session.GeneralNotifier;
import com.elmetia.session.RegisterListener;
import com.elmetia.session.UserManager;
import com.elmetia.model.LoginRequest;
import com.elmetia.res.R;
import com.elmetia.tools.Tools;
import com.elmetia.widget.TouchFeedbackListener;

import java.util.ArrayList;

public class LoginPage extends NavigablePage implements UserManager.UserListener {

    /**
     * True shows the title, hides cancel and sends back to MainPane.onBackKey; false shows cancel
     * and back closes the page.
     */
    private boolean loginMode;
    /**
     * Counts email-login failures with error code 150202 and is set to 0 only when the login
     * prompt is shown, not when the email changes.
     */
    private int loginFailCount = 0;
    /**
     * Email of the last 150202 failure whose email differed from the one stored before it; null
     * until the first such failure.
     */
    private String lastFailedEmail = null;

    public LoginPage(boolean isLoginPage) {
        super(false);
        loginMode = isLoginPage;
        // From here on UserManager can report login changes to this page through onLoginChanged.
        UserManager.getInstance().addListener(this);
    }

    @Override
    protected int getLayoutId() {
        // The "state_game" check comes first, so it wins even when a lock login type is also set.
        if ("state_game".equals(CommunityManager.getGeneralState())) {
            return R.layout.kt_login_relogin;
        } else if (!TextUtils.isEmpty(Tools.getLockLoginType())) {
            return R.layout.kt_login_single_sns;
        } else {
            return R.layout.kt_login;
        }
    }

    @SuppressLint("NewApi")
    @Override
    protected void bindViews(View parentView) {
        Activity activity = getCurrentActivity();
        // Same test order as getLayoutId, so each branch only looks up views from the layout it
        // inflated.
        if ("state_game".equals(CommunityManager.getGeneralState())) {
            View reloginButton = parentView.findViewById(R.id.kt_relogin_button);
            TextView tip = (TextView) parentView.findViewById(R.id.kt_relogin_tip);
            LoginRequest info = CommunityManager.getInstance().getGameLoginInfo();
            // Way 2 shows the relogin button and way 3 hides it with a different tip; any other
            // way, or no stored info, leaves the layout as inflated.
            switch (info != null ? info.way : -1) {
            case 2:
                reloginButton.setVisibility(View.VISIBLE);
                tip.setText(R.string.kt_relogin);
                break;
            case 3:
                tip.setText(R.string.kt_relogin_yp_account);
                reloginButton.setVisibility(View.GONE);
                break;
            default:
            break;
            }
        } else if (!TextUtils.isEmpty(Tools.getLockLoginType())) {
            ImageView loginImage = (ImageView) parentView.findViewById(R.id.kt_login_sns_icon);
            TextView loginButton = (TextView) parentView.findViewById(R.id.kt_login_sns_button);
            loginButton.setOnTouchListener(new TouchFeedbackListener());
            Drawable drawable = KTSNS.localizedIcon(activity, Tools.getLockLoginType(), "size_login", null);
            String channelName = KTSNS.localizedName(activity, Tools.getLockLoginType(), null);
            loginImage.setImageDrawable(drawable);

            // The format string takes the channel name, giving the button text for the single
            // locked plugin.
            String fromSNS = NavigablePage.getCurrentActivity().getString(R.string.kt_login_from_sns);
            fromSNS = String.format(fromSNS, channelName);
            loginButton.setText(fromSNS);

        } else {
            // Landscape means rotation of 90 or 270 degrees and allows 4 grid columns; otherwise
            // at most 3.
            int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
            boolean isLandscape = rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270;
            int maxItemsPerLine = isLandscape ? 4 : 3;

            // Language code 0 selects the "China" plugin set for the "authorize" action; any other
            // code selects "International".
            boolean useChinaSNS = SdkConfig.getLanguageCode() == 0;
            ArrayList<KTPlugin> plugins = KTSNS.pluginsWithActionSupported(activity, "authorize", useChinaSNS ? "China"
                    : "International", true);

            if (plugins != null && plugins.isEmpty() == false) {
                GridView gv = (GridView) parentView.findViewById(R.id.kt_login_sns_grid);
                gv.setSelector(new ColorDrawable(Color.TRANSPARENT));

                // Columns never exceed the plugin count, e.g. 2 plugins in portrait give 2 columns
                // rather than 3.
                int itemsPerLine = Math.min(plugins.size(), maxItemsPerLine);
                gv.setNumColumns(itemsPerLine);

                Resources res = activity.getResources();
                int itemWidth = res.getDimensionPixelSize(R.dimen.kt_login_sns_item_size);
                // Horizontal gap is half the item width in landscape and two thirds in portrait;
                // vertical gap is a sixth or a quarter, and it also pads the grid's parent above
                // and below.
                int spacing = isLandscape ? itemWidth / 2 : itemWidth * 2 / 3;
                int vSpacing = isLandscape ? itemWidth / 6 : itemWidth / 4;
                gv.setVerticalSpacing(vSpacing);
                ViewGroup parent = (ViewGroup) gv.getParent();
                parent.setPadding(0, vSpacing, 0, vSpacing);
                // With a 90 px item in portrait and 5 plugins: 3 columns, spacing 60, width
                // (60+90)*3-60 = 390. With a single column the width is 60+90 = 150, so the lone
                // item gets a spacing's worth of extra room.
                int gridWidth = itemsPerLine > 1 ? (spacing + itemWidth) * itemsPerLine - spacing : spacing + itemWidth;
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(gridWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
                params.gravity = Gravity.CENTER;
                gv.setLayoutParams(params);
                gv.setAdapter(new SnsAdapter(activity, plugins));
            } else {
                // No plugins for this region hides the whole social panel.
                parentView.findViewById(R.id.kt_login_sns_panel).setVisibility(View.GONE);
            }

            View title = parentView.findViewById(R.id.kt_login_title);
            title.setVisibility(loginMode ? View.VISIBLE : View.GONE);
        }

        // Not every layout contains cancel or the email field, so both lookups are null-checked.
        View cancel = parentView.findViewById(R.id.kt_login_cancel);
        if (cancel != null) {
            cancel.setVisibility(loginMode ? View.GONE : View.VISIBLE);
        }
        EditText emailEdit = (EditText) parentView.findViewById(R.id.kt_login_email);
        if (emailEdit != null) {
            // Prefills the email field with the username CommunityManager keeps from the last
            // logout, if it is non-empty.
            String userName = CommunityManager.getInstance().getLogoutUsername();
            if (!TextUtils.isEmpty(userName)) {
                emailEdit.setText(userName);
            }
        }
    }

    @Override
    public void onDisplayed() {
        super.onDisplayed();
        // If UserManager holds a change for this listener, it is applied as though onLoginChanged
        // had been called, so a page shown after a login closes at once.
        ChangeEvent changes = UserManager.getInstance().getChangesFor(this);
        if (changes != null) {
            onLoginChanged(changes.hasChange);
        }
    }

    /**
     * One grid cell per plugin; tapping a cell's icon starts loginWithSns with that plugin's name.
     * Every item id is 0.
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
        public long getItemId(int arg0) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The name is read per bind and captured for the click listener, which is set again on
            // each bind, so a recycled convertView always logs in with the plugin now at its
            // position.
            final String snsType = plugins.get(position).getName(context);
            View v = convertView;
            if (v == null) {
                // The context is cast to Activity for its inflater; bindViews builds the adapter
                // with the current Activity.
                v = ((Activity) context).getLayoutInflater().inflate(R.layout.kt_login_sns_item, null);
            }
            ImageView iv = (ImageView) v.findViewById(R.id.kt_sns_item_icon);
            Drawable drawable = KTSNS.localizedIcon(context, snsType, "medium", null);
            iv.setImageDrawable(drawable);
            iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loginWithSns(snsType);
                }
            });

            return v;
        }

    }

    /**
     * Shared by the grid cells and the locked single-plugin button. Success toasts, notifies
     * GeneralNotifier, fetches base info and reports the login with snsType; failure shows one
     * toast, with codes 150204 and 10101 mapped to their own strings and all others passed to
     * ErrorMessages.
     */
    private void loginWithSns(final String snsType) {
        final Activity context = getCurrentActivity();
        if (context.getCurrentFocus() != null) {
        }
        SnsLoginHelper.loginWithSns(this, context, snsType, new AccountResultListener() {
            @Override
            public void onResult(boolean isSuccess, int errorCode, String errorDescription) {
                if (isSuccess) {
                    String message = context.getString(R.string.kt_gui_login_success);
                    Tools.showToast(context, message);

                    GeneralNotifier.getInstance().notifyDefault();
                    CommunityManager.fetchBaseInfo(context);
                    CommunityManager.getInstance().onUserLogin(UserManager.getInstance().getUser(), snsType);
                } else {
                    String errorMessage = null;
                    if (errorCode == 150204) {
                        errorMessage = context.getString(R.string.kt_gui_login_error_account_changed);

                    } else if (errorCode == 10101) {
                        errorMessage = context.getString(R.string.kt_gui_settings_user_cancel_auth_error);
                    } else {
                        errorMessage = ErrorMessages.getErrorMessage(errorCode, errorDescription);
                    }
                    Tools.showToast(context, errorMessage);
                }
            }
        }, null);
    }

    /**
     * Returns false after a toast at the first failing rule: the email must be non-empty, the
     * password non-empty, and Tools.safeLength of the password must lie in 6..18, so 5 fails and
     * 18 passes.
     */
    private boolean checkInput(String email, String password) {
        final Activity mActivity = getCurrentActivity();
        String showText = null;
        if (email == null || email.length() < 1) {
            showText = mActivity.getString(R.string.kt_gui_register_empty_email_error);
            Tools.showToast(mActivity, showText);
            return false;
        } 

        if (password == null || password.length() < 1) {
            showText = mActivity.getString(R.string.kt_gui_register_empty_email_error);
            Tools.showToast(mActivity, showText);
            return false;
        } else {
            // The length bounds 6 and 18 are also formatted into the error message.
            if(Tools.safeLength(password)>18||Tools.safeLength(password)<6){
                String temp = mActivity.getString(R.string.kt_gui_register_password_length_error_msg);
                showText = String.format(temp, 6, 18);
                Tools.showToast(mActivity, showText);
                return false;
            }
        }
        return true;
    }

    @Override
    protected void onBeforeDestroy() {
        super.onBeforeDestroy();
    }

    @Override
    public boolean onLoginChanged(boolean isLogin) {
        // Only a login closes the page; a logout leaves it open, and the method returns false in
        // both cases.
        if (isLogin) {
            close();
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        if (loginMode) {
            MainPane.onBackKey();
        } else {
            close();
        }
    }

    @Override
    public int[] getClickableViewIds() {
        // The ids span all three layouts; any single layout contains only some of them.
        return new int[] { R.id.kt_login_sns_button, R.id.kt_login_cancel, R.id.kt_login_register, R.id.kt_login_submit,
                R.id.kt_login_account, R.id.kt_relogin_button };
    }

    @Override
    protected void onInitData() {
    }


    @Override
    public void onClick(View v) {
        final int id = v.getId();
        if (id == R.id.kt_login_sns_button) {
            loginWithSns(Tools.getLockLoginType());
        } else if (id == R.id.kt_login_cancel) {
            close();
        } else if (id == R.id.kt_login_register) {
            // The register page reports back here, and a successful registration also closes this
            // login page.
            RegisterPage page = new RegisterPage(true, new RegisterListener() {
                @Override
                public void onResult(boolean isSuccess, int errorCode, Object obj) {
                    if (isSuccess) {
                        close();


                    }
                }
            });
            goNextPage(page);
        } else if (id == R.id.kt_login_submit) {

            final Activity context = getCurrentActivity();
            View rootView = getContentView();
            EditText emailEdit = (EditText) rootView.findViewById(R.id.kt_login_email);
            // Kept final so the callback can compare it with lastFailedEmail.
            final String email = emailEdit.getEditableText().toString();
            EditText passEdit = (EditText) rootView.findViewById(R.id.kt_login_password);
            String password = passEdit.getEditableText().toString();
            boolean checkResult = checkInput(email, password);
            if (checkResult) {
                // Loading shows only once the input passes; the callback stops it first on every
                // outcome.
                showLoading();
                SnsLoginHelper.loginWithEmail(this, context, email, password, new AccountResultListener() {

                    @Override
                    public void onResult(boolean isSuccess, int errorCode, String errorDescription) {
                        LoginPage.this.hideLoading();
                        if (isSuccess) {
                            String text = context.getString(R.string.kt_gui_login_success);
                            Tools.showToast(context, text);

                            CommunityManager.fetchBaseInfo(context);
                            // Reports the login to CommunityManager with the current user and the
                            // string "emal" as its type.
                            CommunityManager.getInstance().onUserLogin(UserManager.getInstance().getUser(), "emal");
                        } else {
                            String text = null;
                            // Code 10101 gets the cancelled-authorisation string; any other code
                            // goes through ErrorMessages.
                            if (errorCode == 10101) {
                                text = context.getString(R.string.kt_gui_settings_user_cancel_auth_error);
                            } else {
                                text = ErrorMessages.getErrorMessage(errorCode, errorDescription);  
                            }
                            
                            // repeated failures with the same email bring up the login prompt
                            if(errorCode == 150202){                                 
                                // Trace for one email A: first failure gives count 1 and stores A
                                // with a toast; second gives count 2 and shows the prompt,
                                // resetting to 0. Switching to B after one A failure gives count
                                // 2, stores B with a toast, and the next B failure makes 3, so the
                                // prompt appears.
                                ++loginFailCount;
                                 if(email.equals(lastFailedEmail)){
                                     if(loginFailCount>=2){
                                         LoginPrompt.showLoginPrompt(context, LoginPage.this,null);
                                         loginFailCount = 0;                                 
                                     } else {
                                         Tools.showToast(context, text);
                                     }
                                 } else {
                                     lastFailedEmail = email;
                                   Tools.showToast(context, text);  
                                 }                                  
                            } else{
                            Tools.showToast(context, text);
                            }
                        }
                    }
                });

            }
        } else if (id == R.id.kt_login_account) {
            // Opens the email bind page in place of this one in the navigation stack.
            EmailBindPage page = new EmailBindPage(true);
            goNextPage(page);
        } else if (id == R.id.kt_relogin_button) {
            final Activity context = getCurrentActivity();
            LoginRequest info = CommunityManager.getInstance().getGameLoginInfo();
            if (info != null) {
                // Way 0 logs in again with the stored email credentials, way 1 binds the stored
                // social account, way 2 binds the stored channel account, and any other way does
                // nothing. bindViews makes this button visible only for way 2.
                switch (info.way) {
                case 0:
                    SnsLoginHelper.loginWithEmailDirect(context, info.userName, info.password, new AccountResultListener() {

                        @Override
                        public void onResult(boolean isSuccess, int errorCode, String errorDescription) {

                        }
                    });
                    break;
                case 1:
                    CommunityManager.getInstance().bindSnsAccount(info.snsType, info.snsuid);
                    break;
                case 2:
                    CommunityManager.getInstance().bindChannelAccount(info.channelId, info.channelUserId);
                    break;
                default:
                    break;
                }
            } else {
                // Without stored game login info there is nothing to log in with, so only a short
                // toast is shown.
                Toast.makeText(context, context.getString(R.string.kt_no_relatived_account_info_to_login), Toast.LENGTH_SHORT).show();
            }
        }
    }

}
