/*
 * Register page for a user who signed in through a social account. It prefills the nickname from
 * KTSNSUser, checks it, and binds the social account under that nickname through
 * ApiClient.bindSnsAccount. On success it saves the login type, passes the response and the
 * AccountResultListener to SnsLoginHelper.handleLoginResponse, stores a first-login flag for the
 * user and refreshes base info. It then starts loading the social avatar, whose result is sent
 * with city and gender through updateProfile, and leaves the page. When updateProfile succeeds,
 * the returned head URL, city and gender are copied into the UserManager user and GeneralNotifier
 * is notified. Server callbacks move to the UI thread, and the bind callback stops if the page was
 * destroyed. onRestart does nothing, so a restart does not leave this page.
 */
package com.elmetia.loginpage;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.lanvotec.plugin.sns.KTSNSUser;
import com.lanvotec.util.KTLog;
import com.lanvotec.util.bitmap.BitmapLoadListener;
import com.lanvotec.util.bitmap.BitmapUtil;
import com.elmetia.api.ApiClient;
import com.elmetia.auth.AuthCheckListener;
import com.elmetia.core.CommunityManager;
import com.elmetia.core.ErrorMessages;
import com.elmetia.login.LoginManager;
import com.elmetia.login.LoginSettings;
import com.elmetia.model.BaseInfo;
import com.elmetia.model.UserInfo;
import com.elmetia.network.ResponseCallback;
import com.elmetia.network.ServerResponse;
import com.elmetia.page.NavigablePage;
import com.elmetia.session.AccountResultListener;
import com.elmetia.session.GeneralNotifier;
import com.elmetia.session.UserManager;
import com.elmetia.tools.Tools;
import com.elmetia.tools.WifiImageLoader;
import com.elmetia.ui.SnsLoginHelper;
import com.lanvotec.util.Persistence;
import com.elmetia.res.AppResources.DrawableIds;
import com.elmetia.res.AppResources.LayoutIds;
import com.elmetia.res.AppResources.StringIds;
import com.elmetia.res.AppResources.ViewIds;

public class SnsRegisterController extends BaseRegisterController {
	
	/**
	 * Supplies the nickname, user id, social type, city, gender and avatar URL. It is dereferenced
	 * without checks, so it must not be null.
	 */
	private KTSNSUser snsUser;
	
	private AccountResultListener listener;
	LoginSettings settings;
	
	public SnsRegisterController(Context context, KTSNSUser user, AccountResultListener listener, LoginSettings settings, boolean useTitleBar){
		super(context, useTitleBar);
		this.snsUser = user;
		this.listener = listener;
		this.settings = settings;
	}

	@Override
	protected int getLayoutId() {
		return LayoutIds.snsRegister;
	}

	@Override
	protected int[] getClickIds() {
		return new int[]{ViewIds.snsRegisterButton};
	}

	@Override
	protected void onViewCreated(Context context, View parentView) {
		super.onViewCreated(context, parentView);

		View v1 = parentView.findViewById(ViewIds.snsTitleBarSpace);
		// The spacer must exist in the layout; it is shown only when a title bar is used.
		v1.setVisibility(useTitleBar ? View.VISIBLE : View.GONE);
		
		EditText nicknameEdit = (EditText)parentView.findViewById(ViewIds.snsNicknameEdit);
		
		Activity mActivity = NavigablePage.getCurrentActivity();
		// A non-empty social nickname is prefilled. Otherwise the hint is formatted with 2 and 30,
		// the same bounds that validateNickname checks.
		if(snsUser.getNickname() != null && !"".equals(snsUser.getNickname())){
			nicknameEdit.setText(snsUser.getNickname());
		}
		else{
			String nickHintTemp = mActivity.getString(StringIds.nicknameHint);
			String nickHint = String.format(nickHintTemp, 2, 30);
			nicknameEdit.setHint(nickHint);
		}
		
	}
	
	/**
	 * Checks for an empty nickname, then for a Tools.safeLength outside 2–30, then for each
	 * character. The first failure shows a toast and returns false.
	 */
	private boolean validateNickname(String nickname){
		
		Activity mActivity = NavigablePage.getCurrentActivity();
		String showText = null;
		
		if(nickname == null || nickname.length() < 1){
			showText = mActivity.getString(StringIds.nicknameEmpty);
			Tools.showToast(mActivity, showText);
			return false;
		}
		
		if(Tools.safeLength(nickname) > 30 || Tools.safeLength(nickname) < 2){
			String temp = mActivity.getString(StringIds.nicknameLengthError);
			
			Tools.showToast(mActivity, temp);
			return false;
		}
		
		
		
		int len = nickname.length();
		for(int i=0; i<len; i++){
			// Each code point is checked against the allowed ranges. For example, a space (0x20)
			// is below 0x30, '_' (0x5F) falls in the gap between 'Z' and 'a', and 'é' (0xE9) lies
			// between 0x7A and 0x3400, so all three are rejected. A character outside the Basic
			// Multilingual Plane has a code point above 0x9FBB at its first index, so it fails at
			// once.
			int b = nickname.codePointAt(i);
			
			/**
			 * Allowed characters:
			 * number: 0-9.
			 * English: A-Z, a-z.
			 * CJK ideographs: U+3400-U+4DB5 and U+4E00-U+9FBB.
			 */
			if( b < 0x0030
				|| (b > 0x0039 && b < 0x0041)
				|| (b > 0x005A && b < 0x0061)
				|| (b > 0x007A && b < 0x3400)
				|| (b > 0x4DB5 && b < 0x4E00)
				|| b > 0x9FBB){
				
				showText = mActivity.getString(StringIds.nicknameInvalidChars);
				Tools.showToast(mActivity, showText);
				return false;
			}
		}
		
		return true;
	}
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		
		if(id == ViewIds.snsRegisterButton){
			final Activity activity = (Activity)getContext();
			EditText nicknameEdit = (EditText)getView().findViewById(ViewIds.snsNicknameEdit);
			String nickName = nicknameEdit.getText().toString();
			
			if(validateNickname(nickName)){
				KTLog.d("Register", "id=" + BaseInfo.gameId + " nickName=" + nickName + " userId=" + snsUser.getUserId() + " snstype=" + snsUser.getSnsType());
				// The game id is sent as a decimal string.
				ApiClient.getInstance().bindSnsAccount(BaseInfo.gameId + "", nickName, snsUser.getUserId(), 
						snsUser.getSnsType(), new ResponseCallback() {
							public void onResponse(ServerResponse responseObject) {
								
								if(isDestroyed()){
									return;
								}
								
								final ServerResponse response = responseObject;
								activity.runOnUiThread(new Runnable() {
									public void run() {
										
										if(response.isSuccess()){
											
											// The login type is saved before the response is
											// parsed.
											CommunityManager.getInstance().saveLoginType("type_sns");
											
											final UserInfo userModel = (UserInfo)response.parse();
											// The social city and gender are copied onto the
											// parsed user, so the later updateProfile call sends
											// them.
											userModel.city = snsUser.getCity();
											userModel.gender = snsUser.getGender();	
											
											WifiImageLoader bitLoader = new WifiImageLoader();
											final String url = snsUser.getAvatarUrl();
											
											// The result listener is passed on here; this
											// controller never calls it directly.
											SnsLoginHelper.handleLoginResponse(NavigablePage.getCurrentActivity(), response, snsUser.getSnsType(), snsUser.getUserId(), listener);
											
											// The key ends with the user id, so the flag is stored
											// separately for each user.
											Persistence.saveString(NavigablePage.getCurrentActivity(), "rms_community_datacache_type", 
													"rms_community_datacache_name_change_isfrist_login" + userModel.userId, "1");
											
											CommunityManager.fetchBaseInfo(activity);
											
											// Loading starts before switchPage below. The profile
											// update therefore runs from this callback, apart from
											// the page's own exit.
											bitLoader.load(url,
													new BitmapLoadListener() {
														@Override
														public void onStart() {
														}

														@Override
														public void onLoaded(
																Bitmap bitmap) {
															// If no bitmap arrives the image bytes stay null,
															// and updateProfile is still called, so city and
															// gender are sent anyway.
															byte[] byt = null;
															if(bitmap != null)
															{
																// The bitmap is compressed to JPEG at quality 60.
																byt = BitmapUtil.bitmapToJpeg(bitmap, 60);
															}
															
															// The callback is wrapped in an AuthCheckListener
															// tied to this controller. Its onAuthFailed is
															// empty, so nothing happens on an auth failure.
															AuthCheckListener authCheckListener = new AuthCheckListener(SnsRegisterController.this, new ResponseCallback() {
																@Override
																public void onResponse(final ServerResponse responseObject) {
																	activity.runOnUiThread(new Runnable() {
																		public void run() {
																			
																			if(responseObject.isSuccess()){
																				UserInfo userModelChange = (UserInfo)responseObject.parse();
																				UserInfo loginUser = UserManager.getInstance().getUser();
																		    	// The in-memory user is updated only when both the
																		    	// parsed reply and the current user exist; listeners
																		    	// are then notified through GeneralNotifier.
																		    	if(userModelChange != null && loginUser != null)
																		    	{
																		    		loginUser.headUrl = userModelChange.headUrl;//用新的返回的头像URL保存到内存中
																		    		loginUser.city = userModelChange.city;
																		    		loginUser.gender = userModelChange.gender;
																		    		UserManager.getInstance().setUser(loginUser);
																		    		GeneralNotifier.getInstance().notifyDefault();
																		    	}
																			}
																			else{
																				KTLog.e("KTSNSRegisterController", "setValueAndEventNickName.netUserAccountModifyprofile failed, errorCode = " + responseObject.getErrorCode());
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
											
											// Null animations mean that this page is popped, or
											// removed if it is not on top.
											switchPage(activity, null, null);
										}
										else{
											KTLog.e("KTSNSRegisterController", "setValueAndEventNickName.netUserRegisterBySNS failed, errorCode = " + response.getErrorCode());
											// On failure the page stays open, so the user can
											// change the nickname and retry.
											String errorMessage = ErrorMessages.getResponseMessage(response);
											Tools.showToast(activity, errorMessage);
										}
									}
								});
							}
						});
			}
			
		}
	}
	@Override
	protected int getStyle() {
		// The skin from settings reaches applySkin through the base class's onViewCreated.
		return settings.skin;
	}
	@Override
	protected void applySkin(Context context, View view, int skin) {
		// Only skin 1 restyles the page: the nickname field, the register button and the terms
		// text each get their own style index, and the logo is replaced.
		if(skin == 1){
			View email = view.findViewById(ViewIds.snsNicknameEdit);
			LoginManager.applyTextSkin(context, email, skin, 0);
			View register = view.findViewById(ViewIds.snsRegisterButton);
			LoginManager.applyTextSkin(context, register, skin, 1);
			ImageView ktlogo = (ImageView)view.findViewById(ViewIds.logo);
			ktlogo.setImageResource(DrawableIds.glassLogo);
			// When Tools.getLockLoginType returns a non-empty value, the logo is centred
			// horizontally. Its existing params are reused, or wrap-content params are created if
			// it has none. The cast requires the logo's parent to supply FrameLayout params.
			if(!TextUtils.isEmpty(Tools.getLockLoginType())){
				FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)ktlogo.getLayoutParams();
				if(params == null){
					params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
				}
				params.gravity = Gravity.CENTER_HORIZONTAL;
				ktlogo.setLayoutParams(params);
			}
			View terms = view.findViewById(ViewIds.snsTermsText);
			LoginManager.applyTextSkin(context, terms, skin, 2);
		}
	}
	/**
	 * Overrides the base behaviour, which would leave the page through showPageIn, so this page
	 * stays shown when restarted.
	 */
	@Override
	public void onRestart(Context context) {

	}
}
