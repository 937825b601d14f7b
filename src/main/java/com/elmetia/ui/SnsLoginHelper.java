/*
 * Runs every sign-in route of the community layer: SNS authorization, email login and
 * registration, device and channel login, and third-party binding. Each route records the login
 * type, calls ApiClient, moves back to the activity's UI thread and ends in handleLoginResponse.
 * That method stores the user, applies the send settings, broadcasts the login and reports to the
 * AccountResultListener. An SNS account with no nickname first has its SNS profile and avatar
 * pulled through loadSnsUserInfo and written to the server by updateSnsProfile. Navigation targets
 * either a NavigablePage or a BaseRegisterController, so most methods take the parent as Object
 * and branch on its type.
 */
package com.elmetia.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.widget.Toast;

import com.lanvotec.plugin.KTPluginError;
import com.lanvotec.plugin.KTPluginExecutor;
import com.lanvotec.plugin.sns.KTSNS;
import com.lanvotec.plugin.sns.KTSNSAccount;
import com.lanvotec.plugin.sns.KTSNSUser;
import com.lanvotec.util.KTLog;
import com.lanvotec.util.bitmap.BitmapCache;
import com.lanvotec.util.bitmap.BitmapLoadListener;
import com.lanvotec.util.bitmap.BitmapUtil;
import com.elmetia.api.ApiClient;
import com.elmetia.auth.SnsAuthCallback;
import com.elmetia.core.CommunityManager;
import com.elmetia.core.ElmeTiaManager;
import com.elmetia.login.LoginSettings;
import com.elmetia.loginpage.BaseRegisterController;
import com.elmetia.loginpage.SnsRegisterController;
import com.elmetia.model.BaseInfo;
import com.elmetia.model.UserInfo;
import com.elmetia.network.ResponseCallback;
import com.elmetia.network.ServerResponse;
import com.elmetia.page.LoginPage;
import com.elmetia.page.NavigablePage;
import com.elmetia.page.SnsRegisterPage;
import com.elmetia.res.AppResources;
import com.elmetia.session.AccountResultListener;
import com.elmetia.session.RegisterListener;
import com.elmetia.session.SettingManager;
import com.elmetia.session.UserManager;
import com.elmetia.tools.Tools;
import com.elmetia.tools.WifiImageLoader;
import com.elmetia.open.KTUser;

import java.util.LinkedHashMap;

public class SnsLoginHelper {
	/**
	 * Returns true only when a user is stored. With no user it opens the login page and returns
	 * false, and a null page returns false without navigating.
	 */
	public static boolean ensureLoggedIn(NavigablePage parentPage) {
		if (parentPage == null) {
			return false;
		}
		UserInfo userInfo = UserManager.getInstance().getUser();
		if (userInfo == null) {
			openLoginPage(parentPage);
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Picks the login screen that fits the caller's navigation: a NavigablePage gets the
	 * page-based LoginPage, and a BaseRegisterController gets the one for its controller stack.
	 * Any other object is ignored.
	 */
	public static void openLoginPage(Object parentPage) {
		if (parentPage instanceof NavigablePage) {
			// 跳转新的loginpage
			LoginPage page = new LoginPage(false);
			((NavigablePage) parentPage).goNextPage(page);
		} else if (parentPage instanceof BaseRegisterController) {
			Context context = ElmeTiaManager.getContext();
			com.elmetia.loginpage.LoginPage loginPage = new com.elmetia.loginpage.LoginPage(ElmeTiaManager.getContext(), null);
			((BaseRegisterController) parentPage).pushPage(context, loginPage);
		}
	}

	/**
	 * Authorizes with the SNS, then asks the server to sign in with the SNS uid. A server success
	 * logs the user in. A server failure opens a registration screen filled with the SNS profile,
	 * or with a bare user holding only the uid and type if fetching the profile fails.
	 */
	public static void loginWithSns(final Object parentPage, final Activity activity, final String ypSnsType, final AccountResultListener listener,
			final LoginSettings settings) {
		// 登录记录
		CommunityManager.getInstance().saveLoginType("type_sns");

		authorizeSns(parentPage, activity, ypSnsType, new SnsAuthCallback() {

			@Override
			public void onAuthResult(final String snsUid, String snsAccessToken) {
				// A null access token counts as failed authorization and is reported with code -1.
				if (snsAccessToken != null) {
					ApiClient.getInstance().bindSns(BaseInfo.gameId + "", ypSnsType, snsUid, new ResponseCallback() {
						@Override
						public void onResponse(final ServerResponse responseObject) {
							// All handling is posted to the UI thread, because it opens pages and
							// reaches the listener.
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if (responseObject.isSuccess()) {
										handleLoginResponse(activity, responseObject, ypSnsType, snsUid, listener);
									} else {
										// Without both uid and type no registration screen can be
										// built, so the server's error goes to the listener
										// instead.
										if (snsUid != null && ypSnsType != null) {
											KTSNS.requestUserInfo(activity, ypSnsType, new KTPluginExecutor.Callback() {

												@Override
												public void onExecutionSuccess(final Object obj) {
													activity.runOnUiThread(new Runnable() {
														@Override
														public void run() {
															if (parentPage instanceof NavigablePage) {
																SnsRegisterPage page = new SnsRegisterPage((KTSNSUser) obj, listener);
																((NavigablePage) parentPage).goNextPage(page);
															} else if (parentPage instanceof BaseRegisterController) {
																// settings is dereferenced on the controller
																// branches, so callers that use a
																// BaseRegisterController must pass it non-null.
																SnsRegisterController controller = new SnsRegisterController(activity, (KTSNSUser) obj, listener,
																		settings, settings.dismissOnBack);
																((BaseRegisterController) parentPage).pushPage(activity, controller);
															}
														}
													});

												}

												@Override
												public void onExecutionFailure(KTPluginError obj) {
													KTLog.e("YpLoginDeal", "userSnsLogin.requestUserInfoForUser failed, errorCode = "
															+ responseObject.getErrorCode());
													activity.runOnUiThread(new Runnable() {
														@Override
														public void run() {
															// register with only the known SNS id and type
															KTSNSUser user = new KTSNSUser();
															user.setUserId(snsUid);
															user.setSnsType(ypSnsType);
															if (parentPage instanceof NavigablePage) {
																SnsRegisterPage page = new SnsRegisterPage(user, listener);
																((NavigablePage) parentPage).goNextPage(page);
															} else if (parentPage instanceof BaseRegisterController) {
																SnsRegisterController controller = new SnsRegisterController(activity, user, listener,
																		settings, settings.dismissOnBack);
																((BaseRegisterController) parentPage).pushPage(activity, controller);
															}
														}
													});
												}
											});
										} else {
											KTLog.d("YpLoginDeal", "sns login request failed");
											if (listener != null) {
												listener.onResult(false, responseObject.getErrorCode(), responseObject.getMessage());
											}
										}
									}
								}
							});
						}
					});
				} else {
					KTLog.d("YpLoginDeal", "sns login auth failed");
					if (listener != null) {
						listener.onResult(false, -1, "sns login auth failed");
					}
				}
			}
		});
	}

	/**
	 * Signs in with nickname and password; on success the nickname is saved as the last logged-out
	 * username. Both outcomes go through handleLoginResponse with no SNS type, so the nickname
	 * check there always passes and no profile update runs.
	 */
	public static void loginWithEmail(final Object parentPage, final Activity activity, final String nickname, String password,
			final AccountResultListener listener) {
		// 登录记录
		CommunityManager.getInstance().saveLoginType("type_email");

		ApiClient.getInstance().login(nickname, password, BaseInfo.gameId + "", new ResponseCallback() {
			@Override
			public void onResponse(final ServerResponse responseObject) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (responseObject.isSuccess()) {
							// 记录下当前登出的用户名
							CommunityManager.getInstance().saveLogoutUsername(nickname);
						} else if (responseObject.getErrorCode() == 150202) {
						}
						handleLoginResponse(activity, responseObject, null, null, listener);
					}
				});
			}
		});
	}

	/**
	 * Same flow as loginWithEmail, without a parent page.
	 */
	public static void loginWithEmailDirect(final Activity activity, final String nickname, String password,
			final AccountResultListener listener) {
		// 登录记录
		CommunityManager.getInstance().saveLoginType("type_email");

		ApiClient.getInstance().login(nickname, password, BaseInfo.gameId + "", new ResponseCallback() {
			@Override
			public void onResponse(final ServerResponse responseObject) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {

						if (responseObject.isSuccess()) {
							// 记录下当前登出的用户名
							CommunityManager.getInstance().saveLogoutUsername(nickname);
						}
						handleLoginResponse(activity, responseObject, null, null, listener);
					}
				});
			}
		});
	}

	/**
	 * Registration takes the same path as login, so a successful registration leaves the new user
	 * signed in.
	 */
	public static void registerWithEmail(final Activity activity, final String nickname, String password,
			final AccountResultListener listener) {
		// 登录记录
		CommunityManager.getInstance().saveLoginType("type_email");

		ApiClient.getInstance().register(BaseInfo.gameId + "", nickname, password, new ResponseCallback() {
			@Override
			public void onResponse(final ServerResponse responseObject) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (responseObject.isSuccess()) {
							// 记录下当前登出的用户名
							CommunityManager.getInstance().saveLogoutUsername(nickname);
						}
						handleLoginResponse(activity, responseObject, null, null, listener);
					}
				});
			}
		});
	}

	/**
	 * Binds a third-party account and signs in with it. On failure the listener gets the error
	 * from handleLoginResponse, and a toast also shows the server message.
	 */
	public static void bindSns(final Activity activity, final String snsType, final String snsUserId, final AccountResultListener listener) {
		// 登录记录
		CommunityManager.getInstance().saveLoginType("type_sns");

		ApiClient.getInstance().bindThirdPartyAccount(snsType, snsUserId, BaseInfo.gameId + "", new ResponseCallback() {

			@Override
			public void onResponse(final ServerResponse responseObject) {
				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						handleLoginResponse(activity, responseObject, snsType, snsUserId, listener);
						if (!responseObject.isSuccess()) {
							Tools.showToast(activity, responseObject.getMessage());
						}
					}
				});
			}
		});
	}

	/**
	 * Here and in loginWithChannel the listener is called only on success; a failure shows a toast
	 * and nothing else.
	 */
	public static void loginWithDevice(final Activity activity, final String keyChain, final AccountResultListener listener) {
		// 登录记录
		CommunityManager.getInstance().saveLoginType("type_email");

		ApiClient.getInstance().loginWithDevice(keyChain, BaseInfo.gameId + "", new ResponseCallback() {

			@Override
			public void onResponse(final ServerResponse responseObject) {
				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						if (responseObject.isSuccess()) {
							handleLoginResponse(activity, responseObject, null, null, listener);
						} else {
							Tools.showToast(activity, responseObject.getMessage());
						}
					}
				});
			}
		});
	}

	public static void loginWithChannel(final Activity activity, final String channelId, final String channelUserId, final AccountResultListener listener) {
		// 登录记录
		CommunityManager.getInstance().saveLoginType("type_email");

		ApiClient.getInstance().bindChannelAccount(channelId, channelUserId, BaseInfo.gameId + "", new ResponseCallback() {

			@Override
			public void onResponse(final ServerResponse responseObject) {
				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						if (responseObject.isSuccess()) {
							handleLoginResponse(activity, responseObject, null, null, listener);
						} else {
							Tools.showToast(activity, responseObject.getMessage());
						}
					}
				});
			}
		});
	}

	/**
	 * Completes any login reply. A failure forwards the server's code and message. A success
	 * parses the user. When the login is not SNS or the nickname is non-blank, it applies the SNS
	 * send settings, makes the user current, broadcasts the KTUser and reports success with code
	 * -1.
	 */
	public static void handleLoginResponse(final Activity activity, final ServerResponse responseObject, String ypSnsType, String snsId,
			final AccountResultListener listener) {
		if (responseObject.isSuccess()) {
			final UserInfo resultUserModel = (UserInfo) responseObject.parse();
			resultUserModel.setSnsType(ypSnsType);

			// E.g. an SNS login that returns the nickname "  " trims to length 0 and takes the
			// profile branch.
			String nickName = resultUserModel.nickname;
			// only an SNS login has a profile to fill a missing nickname from
			if (ypSnsType == null || (nickName != null && nickName.trim().length() != 0)) {
				KTLog.d("YpLoginDeal", "login success");
				SettingManager.getInstance().setAlwaysSendToSns(true);
				SettingManager.getInstance().setAlwaysSendMessage(true);
				SettingManager.getInstance().setSendToSnsSelectedType(ypSnsType);

				UserManager.getInstance().changeUser(resultUserModel);

				KTUser user = resultUserModel.toKtUser();
				CommunityManager.getInstance().notifyLoginStatus(user);

				if (listener != null) {
					listener.onResult(true, -1, responseObject.getMessage());
				}
			} else {
				// no nickname yet: fill the profile from the SNS account first
				updateSnsProfile(activity, resultUserModel, ypSnsType, snsId, new RegisterListener() {
					@Override
					public void onResult(boolean isSuccess, int errorCode, Object object) {
						// On success, updateSnsProfile has already made the updated user current,
						// so the broadcast reads it back from UserManager. On failure, the user
						// from the login reply is never stored.
						if (isSuccess) {
							SettingManager.getInstance().setAlwaysSendToSns(true);
							SettingManager.getInstance().setAlwaysSendMessage(true);
							SettingManager.getInstance().setSendToSnsSelectedType(ypSnsType);
							CommunityManager.getInstance().notifyLoginStatus(UserManager.getInstance().getUser().toKtUser());
						}
						if (listener != null) {
							// The code is -1 in both outcomes, and a failure gets a fixed message
							// rather than the server's.
							listener.onResult(isSuccess, -1, isSuccess ? responseObject.getMessage() : "unknow error");
						}
					}
				});
			}

		} else {
			KTLog.d("YpLoginDeal", "login request failed");
			if (listener != null) {
				listener.onResult(false, responseObject.getErrorCode(), responseObject.getMessage());
			}
		}
	}

	/**
	 * Shows the parent's loading indicator, runs the plugin's SNS authorization and hides the
	 * indicator in both outcomes. ElmeTiaManager's ignore-activity-changed flag is set for the
	 * authorization and cleared first thing in either callback.
	 */
	public static void authorizeSns(final Object parentPage, final Activity mActivity, final String ypSnsType, final SnsAuthCallback listener) {
		if (parentPage instanceof NavigablePage) {
			((NavigablePage) parentPage).showLoading();
		} else if (parentPage instanceof BaseRegisterController) {
			((BaseRegisterController) parentPage).showLoading();
		}

		ElmeTiaManager.setIgnoreActivityChanged(true);
		KTSNS.authorize(mActivity, ypSnsType, new KTPluginExecutor.Callback() {

			@Override
			public void onExecutionSuccess(final Object obj) {
				ElmeTiaManager.setIgnoreActivityChanged(false);
				KTLog.d("YpLoginDeal", "showSnsAuthPage Success");

				mActivity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						if (parentPage instanceof NavigablePage) {
							((NavigablePage) parentPage).hideLoading();
						} else if (parentPage instanceof BaseRegisterController) {
							((BaseRegisterController) parentPage).hideLoading();
						}

						KTSNSAccount response = (KTSNSAccount) obj;

						// With no SNS user id only a toast appears; the callback is never invoked,
						// so the caller's listener hears nothing.
						if (response.getUserId() == null) {
							String string = mActivity.getString(AppResources.StringIds.sns_auth_no_user);
							Tools.showToast(mActivity, string);
						} else {
							listener.onAuthResult(response.getUserId(), response.getAccessToken());
						}
					}
				});

			}

			@Override
			public void onExecutionFailure(final KTPluginError obj) {
				ElmeTiaManager.setIgnoreActivityChanged(false);
				KTLog.e("YpLoginDeal", "showSnsAuthPage failed, errorCode = " + obj);

				mActivity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						if (parentPage instanceof NavigablePage) {
							((NavigablePage) parentPage).hideLoading();
						} else if (parentPage instanceof BaseRegisterController) {
							((BaseRegisterController) parentPage).hideLoading();
						}
						String text = "";
						// Each plugin error code picks a toast. 11001 formats the message with the
						// SNS's localized name, 11008 shows the plugin's recoverySuggestion
						// instead of the loaded string, and unknown codes get the generic failure
						// text.
						switch (obj.code) {
						case 11001:
							text = mActivity.getString(AppResources.StringIds.sns_auth_error_format);
							Toast.makeText(mActivity, String.format(text, KTSNS.localizedName(mActivity, ypSnsType, null)), Toast.LENGTH_SHORT).show();
							break;
						case 11005:
							text = mActivity.getString(AppResources.StringIds.sns_auth_failed);
							Toast.makeText(mActivity, text, Toast.LENGTH_SHORT).show();
							break;
						case 11008:
							text = mActivity.getString(AppResources.StringIds.sns_auth_recovery);
							Toast.makeText(mActivity, obj.recoverySuggestion, Toast.LENGTH_SHORT).show();
							break;
						case 11009:
							text = mActivity.getString(AppResources.StringIds.sns_auth_error);
							Toast.makeText(mActivity, text, Toast.LENGTH_SHORT).show();
							break;
						default:
							text = mActivity.getString(AppResources.StringIds.sns_auth_failed);
							Toast.makeText(mActivity, text, Toast.LENGTH_SHORT).show();
							break;
						}
					}
				});

			}
		});
	}

	/**
	 * Fetches the SNS profile and avatar, then submits these fields, authorized by the login
	 * token: head_url as JPEG data when an avatar arrived, then gender, nickname, and the
	 * snsType-to-snsId pair. The LinkedHashMap keeps these parameters in insertion order. The
	 * listener gets the server's success flag, with code 0 and no object.
	 */
	public static void updateSnsProfile(final Activity activity, final UserInfo user, final String snsType, String snsId, final RegisterListener listener) {
		loadSnsUserInfo(activity, snsType, snsId, new SnsUserInfoCallback() {

			@Override
			public void onUserInfoReady(final KTSNSUser snsUser, Bitmap head) {
				// without the SNS profile the login ends as failed
				if (snsUser == null) {
					if (listener != null) {
						listener.onResult(false, 0, null);
					}
					return;
				}
				LinkedHashMap<String, Object> updateParams = new LinkedHashMap<String, Object>();
				if (head != null) {
					updateParams.put("head_url", BitmapUtil.bitmapToJpeg(head));
				}

				updateParams.put("gender", snsUser.getGender());
				updateParams.put("nickname", snsUser.getScreenName());
				updateParams.put(snsType, snsId);
				// A second loading dialog covers the update call and is dismissed on the UI thread
				// before the result is handled.
				final LoadingDialog dialog = new LoadingDialog();
				dialog.show();

				ApiClient.getInstance().submitUpdate(updateParams, user.token, new ResponseCallback() {
					public void onResponse(final ServerResponse responseObject) {
						activity.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								dialog.dismiss();
								if (responseObject.isSuccess()) {
									UserInfo newUserModel = (UserInfo) responseObject.parse();
									// The login token is copied onto the parsed model, and the SNS
									// type is set again, before it replaces the current user.
									newUserModel.token = user.token;
									newUserModel.setSnsType(snsType);
									UserManager.getInstance().changeUser(newUserModel);
									KTLog.d("YpLoginDeal", "login success");
								} else {
									KTLog.e("YpLoginDeal", "updateYopingUserFromSns failed, errorCode = " + responseObject.getErrorCode());
								}
								if (listener != null) {
									listener.onResult(responseObject.isSuccess(), 0, null);
								}
							}
						});
					}
				});
			}
		});
	}

	/**
	 * Shows a loading dialog, asks the plugin for the SNS user, then loads its avatar through a
	 * WifiImageLoader given its own BitmapCache. On success the dialog is dismissed and the loader
	 * shut down only in onLoaded, and onUserInfoReady receives the user with whatever bitmap came
	 * back. On plugin failure the callback gets null for both values without a null check, so
	 * listener must be non-null here.
	 */
	public static void loadSnsUserInfo(final Activity activity, String yoSnsType, String snsUid, final SnsUserInfoCallback listener) {
		final LoadingDialog dialog = new LoadingDialog();
		dialog.show();

		KTSNS.requestUserInfo(activity, yoSnsType, new KTPluginExecutor.Callback() {

			@Override
			public void onExecutionSuccess(Object obj) {
				final KTSNSUser snsUser = (KTSNSUser) obj;
				final WifiImageLoader bitmapLoader = new WifiImageLoader();
				BitmapCache cache = new BitmapCache(1, 1);

				bitmapLoader.setCache(cache);
				bitmapLoader.load(snsUser.getAvatarUrl(), new BitmapLoadListener() {
					@Override
					public void onStart() {
					}

					@Override
					public void onLoaded(Bitmap bitmap) {
						dialog.dismiss();
						bitmapLoader.shutdown();
						if (listener != null) {
							listener.onUserInfoReady(snsUser, bitmap);
						}
					}
				});
			}

			@Override
			public void onExecutionFailure(final KTPluginError obj) {
				KTLog.e("YpLoginDeal", "readySnsUserInfo failed, errorCode = " + obj);
				dialog.dismiss();
				listener.onUserInfoReady(null, null);
			}
		});

	}

	/**
	 * snsUser is null only when the plugin request failed, and head is then null too.
	 */
	static interface SnsUserInfoCallback {
		void onUserInfoReady(KTSNSUser snsUser, Bitmap head);
	}

}
