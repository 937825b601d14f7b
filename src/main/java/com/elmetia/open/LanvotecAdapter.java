/*
 * Exposes static entry points that a Unity or native C++ game calls to drive the ElmeTia SDK, the
 * account manager, friendship and leaderboard modules. Most methods either forward straight to a
 * module or register a module listener whose callback reports back to the game. Each callback
 * reads the shared sIsPlatformUnity flag when it fires: if the flag is set, it builds a JSON
 * message with a "what" code and sends it through UnitySendMessage; if not, it posts a call to one
 * of the native dispatch methods onto the GL thread. setOwnerActivity or getIsPlatformUnity must
 * run before the first callback fires, or events take the native route. Headless account calls are
 * packed into a Bundle and handed to CommandDispatcher.
 */
package com.elmetia.open;

import com.lanvotec.error.KTError;
import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

import com.lanvotec.util.KTLog;
import com.elmetia.core.CommandDispatcher;
import com.elmetia.core.CommunityManager;
import com.elmetia.core.ResponseEvent;
import com.elmetia.page.NavigablePage;
import com.elmetia.session.UserManager;
import com.elmetia.response.parse.RewardsPagination;
import com.elmetia.tools.Tools;

import java.lang.reflect.Method;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bridges ElmeTia SDK callbacks to one of two receivers. In Unity mode each event is turned into a
 * JSON string and passed to UnitySendMessage. Otherwise it is handed to a native dispatch method
 * on the GL thread. sIsPlatformUnity chooses the route each time a callback fires, not when the
 * listener is registered.
 */
public class LanvotecAdapter {
	
	private static final String TAG = "LanvotecAdapter";
	
	static {
        // Runs once, when the class is first initialized, so the native dispatch methods below are
        // bound before any callback can call them. If any of these libraries cannot be loaded,
        // System.loadLibrary throws UnsatisfiedLinkError and class initialization fails, so no
        // method here can be used.
        System.loadLibrary("ElmeTia");
        System.loadLibrary("KTAccountmanager");
        System.loadLibrary("KTFriendship");
        System.loadLibrary("KTLeaderboard");
    }
	
	/**
	 * Holds the Activity last passed to setOwnerActivity. It is written only there in this class.
	 */
	private static Activity sOwner = null;
	
	private static boolean sInitialized = false;
	
	/**
	 * Starts false, so every callback takes the native GL-thread route until setOwnerActivity or
	 * getIsPlatformUnity sets it. Whichever of those two runs last decides the value, and every
	 * listener reads it through isPlatformUnity at the moment its event fires.
	 */
	private static boolean sIsPlatformUnity = false;
	
	/* for C++ */
	public static native Object dispatchEvent2C4ElmeTia(int what, KTError error, Object responseObject );
	
	/**
	 * score is only meaningful for ReportScore. The friends and game leaderboard results pass 0.
	 * On success returnObj is the paginator, and on failure it is the leaderboard id string, so
	 * the receiver must check success before it uses returnObj.
	 */
	public static native Object dispatchEvent2C4KTLeaderboard(int what, boolean success, Object returnObj, long score, KTError error );
	
	/**
	 * For AddFriends, returnObj is the success count as a decimal String. For FriendList, it is
	 * the ArrayList of users on success and null on failure.
	 */
	public static native Object dispatchEvent2C4KTFriendship(int what, boolean success, Object returnObj, KTError error );
	
	/**
	 * returnObj is a KTUser on success. On a failed UserProfile it is the requested userId string,
	 * and on a failed LoginViewLogin it is null.
	 */
	public static native Object dispatchEvent2C4KTAccountmanager(int what, boolean success, Object returnObj, KTError error );
	
	/**
	 * These event codes are shared with both receivers: the Unity JSON "what" field and the native
	 * side. Each module has its own band: 0s ElmeTia, 100s account, 200s friendship, 300s
	 * leaderboard. Renumbering any of them breaks the receivers.
	 */
	private static final int DidAppear 							= 0;
	private static final int DidDisappear 						= 1;
	private static final int DidDispatchReward 					= 2;
	private static final int ShouldShowTip 						= 3;
	
	private static final int LoginStatusChanged 				= 100;
	private static final int UserProfile 						= 101;
	private static final int LoginViewLogin 					= 102;
	
	private static final int FriendList 						= 200;
	private static final int AddFriends 						= 201;
	
	private static final int ReqFriendsLeaderboard 				= 300;
	private static final int ReqGameLeaderboard 				= 301;
	private static final int ReportScore 						= 302;
	
	/**
	 * Only the Unity JSON messages use this code, for every failed request. The native route keeps
	 * the request's own code and signals failure with success=false and a non-null error.
	 */
	private static final int Error 								= 1000;
	
	/**
	 * Reads the static field UnityPlayer.currentActivity by reflection, so the class compiles and
	 * runs without Unity on the classpath. When the class or field is missing, the exception is
	 * swallowed and the method logs and returns null. setOwnerActivity treats that null as "not
	 * Unity".
	 */
	private static Object getUnityActivity() {
		try {
			Class<?> c = Class
					.forName("com.unity3d.player.UnityPlayer");
			if (c != null) {
				return c.getField("currentActivity").get(null);
			}
		} catch (Exception e) {
		}
		KTLog.e(TAG, "enter unityActivity, can not get the currentActivity from UnityPlayer");
		return null;
	}
	
	/**
	 * Calls UnityPlayer.UnitySendMessage(object, method, message) by reflection. Any reflection or
	 * invocation failure is caught and logged, so a missing Unity runtime never throws to the SDK
	 * callback that called this.
	 */
	private static void unitySendMessage(String callbackObj, String callbackMethod, String messageContent) {
		KTLog.d(TAG, "enter unitySendMessage, callbackObj = " + callbackObj);
		KTLog.d(TAG, "enter unitySendMessage, callbackMethod = " + callbackMethod);
		KTLog.d(TAG, "enter unitySendMessage, messageContent = " + messageContent);
		// TextUtils.isEmpty treats both null and "" as empty. A blank callback name or an empty
		// message is therefore dropped with a warning rather than passed to Unity.
		if (TextUtils.isEmpty(callbackObj) || TextUtils.isEmpty(callbackMethod) || TextUtils.isEmpty(messageContent)) {
			KTLog.w(TAG, "enter unitySendMessage, parameter is null");
			return;
		} 
		try {
			Class<?> c = Class
					.forName("com.unity3d.player.UnityPlayer");
			KTLog.d(TAG, "enter unitySendMessage, c = " + c);
			if (c != null) {
				Method m = c.getMethod("UnitySendMessage", String.class, String.class, String.class);
				KTLog.d(TAG, "enter unitySendMessage, m = " + m);
				// UnitySendMessage is static, so Method.invoke ignores the receiver argument.
				// Passing the Class object here has no effect on the call.
				m.invoke(c, callbackObj, callbackMethod, messageContent);
			} else {
				KTLog.e(TAG, "enter unitySendMessage, c == null");
			}
		} catch (Exception e) {
			e.printStackTrace();
			KTLog.e(TAG, "enter unitySendMessage, can not sendMessage to Unity");
		}
	}
	
	/**
	 * Marks the platform as Unity only when owner is the very same object as
	 * UnityPlayer.currentActivity; the check uses reference equality, not class equality. A plain
	 * Android app without UnityPlayer gets null back from getUnityActivity, so the flag becomes
	 * false. This call overwrites any value getIsPlatformUnity set earlier.
	 */
	public static void setOwnerActivity(Activity owner) {
		KTLog.d(TAG, "enter setOwnerActivity, owner = " + owner);
		sOwner = owner;
		Object unityActivity = getUnityActivity();
		KTLog.d(TAG, "enter setOwnerActivity, unityActivity = " + unityActivity);
		// Example: inside a Unity build, passing the Unity player activity gives true. Passing a
		// different Activity of the same app gives false, and events then go to the native route.
		sIsPlatformUnity = unityActivity != null && owner == unityActivity ;
		KTLog.d(TAG, "enter setOwnerActivity, sIsPlatformUnity = " + sIsPlatformUnity);
	}
	
	/**
	 * Despite its name, this returns nothing. It sets sIsPlatformUnity to true as soon as the
	 * UnityPlayer class can be loaded, without comparing any Activity. Called after
	 * setOwnerActivity, it can switch the flag from false to true.
	 */
	public static void getIsPlatformUnity() {
		try {
			Class<?> c = Class
					.forName("com.unity3d.player.UnityPlayer");
			// Class.forName either returns a class or throws. A missing class lands in the catch,
			// which sets the flag to false.
			sIsPlatformUnity = c != null;
		} catch (Exception e) {
			sIsPlatformUnity = false;
		}
		KTLog.w(TAG, "enter getIsPlatformUnity, sIsPlatformUnity is " + sIsPlatformUnity);
	}
	
	private static boolean isPlatformUnity() {
		KTLog.d(TAG, "enter isPlatformUnity, sIsPlatformUnity = " + sIsPlatformUnity);
		return sIsPlatformUnity;
	}
	
	/**
	 * Registers a rewards listener with ElmeTia. callbackObj and callbackMethod are captured by
	 * the anonymous listener, which is why they are final. Each later registration passes a new
	 * listener to ElmeTia.
	 */
	public static void setOnDispatchRewardsListener(final String callbackObj, final String callbackMethod) {
		KTLog.d(TAG, "enter setOnDispatchRewardsListener");
		ElmeTia.setOnDispatchRewardsListener(new ElmeTia.OnDispatchRewardsListener() {
			
			@Override
			public void onDispatchRewards(ArrayList<KTRewardItem> ktrewardItems) {
				if (isPlatformUnity()) {
					KTLog.d(TAG, "enter onDispatchRewards, Unity Platform, callbackObj = " + callbackObj + "; callbackMethod = " + callbackMethod);
					// Only null is checked here; an empty name is caught later by
					// unitySendMessage, which drops the message.
					if (callbackObj != null && callbackMethod != null) {
						JSONObject json = new JSONObject();
						try {
							json.put("what", DidDispatchReward);
							JSONArray paramsArray = new JSONArray();
							JSONObject paramsJson = null;
							// Each reward becomes one object in "params". Two items give
							// {"what":2,"params":[{"typeId":…,"name":…,"value":…},{…}]}. An empty
							// list gives "params":[].
							for (KTRewardItem item : ktrewardItems) {
								paramsJson = new JSONObject();
								paramsJson.put("typeId", item.getTypeId());
								paramsJson.put("name", item.getName());
								paramsJson.put("value", item.getValue());
								paramsArray.put(paramsJson);
							}
							json.put("params", paramsArray);
						} catch (JSONException e) {
							KTLog.e(TAG, "onDispatchRewards failed", e);
						}
						unitySendMessage(callbackObj, callbackMethod, json.toString());
					} else {
						KTLog.w(TAG, "enter onDispatchRewards, callback is null");
					}
				} else {
					KTLog.d(TAG, "enter onDispatchRewards, C++ Platform");
					// The native side receives the rewards wrapped in a RewardsPagination rather
					// than the raw list. The local is final because the Runnable below captures
					// it.
					final RewardsPagination lanvotecRewardItemPagination = new RewardsPagination();
					lanvotecRewardItemPagination.setRewards(ktrewardItems);
					// The native dispatch runs later on the GL thread of the current page's
					// Activity, not on the thread that delivered the SDK callback. Every C++
					// branch in this class uses the same hand-off.
					Tools.runOnGLThread(NavigablePage.getCurrentActivity(), new Runnable() {
						
						@Override
						public void run() {
							dispatchEvent2C4ElmeTia(DidDispatchReward, null, lanvotecRewardItemPagination);
						}
					});
				}
			}
		});
	}
	
	/**
	 * Registers an ElmeTia appear listener that reports DidAppear. The Unity message is built by
	 * ResponseEvent.toJson rather than by hand. The native call carries neither an error nor a
	 * payload.
	 */
	public static void setOnAppearListener(final String callbackObj, final String callbackMethod) {
		KTLog.d(TAG, "enter setOnAppearListener");
		ElmeTia.setOnAppearListener(new ElmeTia.OnAppearListener() {
			
			@Override
			public void onAppear() {
				if (isPlatformUnity()) {
					KTLog.d(TAG, "enter onAppear, Unity Platform, callbackObj = " + callbackObj + "; callbackMethod = " + callbackMethod);
					if (callbackObj != null && callbackMethod != null) {
						// Only eventType is set, so the message carries just the event code.
						ResponseEvent msg = new ResponseEvent();
						msg.eventType = DidAppear;
						unitySendMessage(callbackObj, callbackMethod, msg.toJson());
					}else {
						KTLog.w(TAG, "enter onAppear, callback is null");
					}
				} else {
					KTLog.d(TAG, "enter onAppear, C++ Platform");
					Tools.runOnGLThread(NavigablePage.getCurrentActivity(), new Runnable() {
						
						@Override
						public void run() {
							dispatchEvent2C4ElmeTia(DidAppear, null, null);
						}
					});
				}
			}
		});
	}
	
	/**
	 * Mirrors setOnAppearListener, reporting DidDisappear with no payload to either receiver.
	 */
	public static void setOnDisappearListener(final String callbackObj, final String callbackMethod) {
		KTLog.d(TAG, "enter setOnDisappearListener");
		ElmeTia.setOnDisappearListener(new ElmeTia.OnDisappearListener() {
			
			@Override
			public void onDisappear() {
				if (isPlatformUnity()) {
					KTLog.d(TAG, "enter onDisappear, Unity Platform, callbackObj = " + callbackObj + "; callbackMethod = " + callbackMethod);
					if (callbackObj != null && callbackMethod != null) {
						ResponseEvent msg = new ResponseEvent();
						msg.eventType = DidDisappear;
						unitySendMessage(callbackObj, callbackMethod, msg.toJson());
					}else {
						KTLog.w(TAG, "enter onDisappear, callback is null");
					}
				} else {
					KTLog.d(TAG, "enter onDisappear, C++ Platform");
					Tools.runOnGLThread(NavigablePage.getCurrentActivity(), new Runnable() {
						
						@Override
						public void run() {
							dispatchEvent2C4ElmeTia(DidDisappear, null, null);
						}
					});
				}
			}
		});
	}
	
	/**
	 * Reports whether ElmeTia has new activity, using the ShouldShowTip code. Unity receives
	 * {"what":3,"params":{"hasNewActivity":true|false}}. The native side receives a
	 * LanvotecShouldShowTip object carrying the same flag.
	 */
	public static void setOnActivityStatusChangedListener(final String callbackObj, final String callbackMethod) {
		KTLog.d(TAG, "enter setOnActivityStatusChangedListener");
		ElmeTia.setOnActivityStatusChangedListener(new ElmeTia.OnActivityStatusChangedListener() {
			
			@Override
			public void onActivityChanged(final boolean hasActivity) {
				// Built before the platform branch, but only the native Runnable reads it.
				final LanvotecShouldShowTip lanvotecShouldShowTip = new LanvotecShouldShowTip();
				lanvotecShouldShowTip.setHasNewActivity(hasActivity);
				if (isPlatformUnity()) {
					KTLog.d(TAG, "enter onActivityChanged, Unity Platform, callbackObj = " + callbackObj + "; callbackMethod = " + callbackMethod);
					if (callbackObj != null && callbackMethod != null) {
						KTLog.d(TAG, "onActivityChanged dispatch isHasNew=" + hasActivity);
						JSONObject json = new JSONObject();
						try {
							json.put("what", ShouldShowTip);
							JSONObject paramsJson = new JSONObject();
							paramsJson.put("hasNewActivity", hasActivity);
							json.put("params", paramsJson);
						} catch (JSONException e) {
							KTLog.e(TAG, "onDispatchRewards failed", e);
						}
						unitySendMessage(callbackObj, callbackMethod, json.toString());
					}else {
						KTLog.w(TAG, "enter onActivityChanged, callback is null");
					}
				} else {
					KTLog.d(TAG, "enter onActivityChanged, C++ Platform");
					Tools.runOnGLThread(NavigablePage.getCurrentActivity(), new Runnable() {
						
						@Override
						public void run() {
							dispatchEvent2C4ElmeTia(ShouldShowTip, null, lanvotecShouldShowTip);
						}
					});
				}
			}
		});
	}
	
	/**
	 * Shows the ElmeTia view. This and the following short methods are plain forwards to ElmeTia,
	 * apart from the debug log line.
	 */
	public static final void showLanvotecView() {
		KTLog.d(TAG, "enter showLanvotecView");
		ElmeTia.show();
	}
	
	public static final void dismiss() {
		KTLog.d(TAG, "enter dismiss");
		ElmeTia.dismiss();
	}
	

	public static final boolean isEnabled() {
		KTLog.d(TAG, "enter isEnabled");
		return ElmeTia.isEnabled();
	}
	

	/**
	 * Returns whatever ElmeTia reports, with no caching here.
	 */
	public static final boolean isShowing() {
		KTLog.d(TAG, "enter isShowing");
		return ElmeTia.isShowing();
	}
	
	/**
	 * The degree value is logged and passed on unchanged; no range check is applied here.
	 */
	public static final void setScreenshotRotation(float degree) {
		KTLog.d(TAG, "enter setScreenshotRotation, degree = " + degree);
		ElmeTia.setScreenshotRotation(degree);
	}
	
	/**
	 * Forwards without logging, unlike most of the other forwards.
	 */
	public static final void captureScreenshotAndShare() {
		ElmeTia.captureScreenshotAndShare();
	}
	
	/**
	 * Forwards to ElmeTia.update with no arguments and no logging.
	 */
	public static final void update() {
		ElmeTia.update();
	}
	
	public static final void setNotificationEnabled(boolean isEnabled) {
		KTLog.d(TAG, "enter setNotificationEnabled, isEnabled = " + isEnabled);
		ElmeTia.setNotificationEnabled(isEnabled);
	}
	
	/**
	 * The channel goes to CommunityManager, not to ElmeTia.
	 */
	public static final void setChannelId(String channelId) {
		KTLog.d(TAG, "enter setChannelId, channelId = " + channelId);
		CommunityManager.setChannel(channelId);
	}
	
	public static void setOnRegisterWithUserNameListener(final String callbackObj, final String callbackMethod) {
	}
	
	public static void setOnLoginWithUserNameListener(final String callbackObj, final String callbackMethod) {
	}
	
	public static void setOnResetPasswordListener(final String callbackObj, final String callbackMethod) {
	}
	
	/**
	 * Sends account command 110 with the userName and password strings. No listener is taken here;
	 * results reach the game only through listeners registered elsewhere.
	 */
	public static final void registerWithUserName(String userName, String password) {
		dispatchCommand(110, "userName", userName, "password", password);
	}
	
	/**
	 * Same shape as registerWithUserName but with command 109.
	 */
	public static final void loginWithUserName(String userName, String password) {
		dispatchCommand(109, "userName", userName, "password", password);
	}
	

	/**
	 * Differs from loginWithUserName only by a lower-case 'n'. Java method names are
	 * case-sensitive, so both exist and send different commands (103 here, 109 there).
	 */
	public static final void loginWithUsername(String userName, String password) {
		KTLog.d(TAG, "enter loginWithUsername  userName=" + userName);
		dispatchCommand(103, "userName", userName, "password", password);
	}
	
	/**
	 * Command 104 with the keys "snsType" and "snsuid". The log labels the two values channelId
	 * and channelUserId, but the bundle keys are snsType and snsuid.
	 */
	public static final void loginWithSNS(String snsType, String snsuid) {
		KTLog.d(TAG, "enter loginWithSNS  channelId=" + snsType + ",channelUserId=" + snsuid);
		dispatchCommand(104, "snsType", snsType, "snsuid", snsuid);
	}
	
	/**
	 * Command 105 carries a single key/value pair, so the bundle holds only "event" and "device".
	 */
	public static final void loginWithDeviceId(String device) {
		KTLog.d(TAG, "enter loginWithDeviceId  device=" + device);
		dispatchCommand(105, "device", device);
	}
	
	public static final void loginWithChannel(String channelId, String channelUserId) {
		KTLog.d(TAG, "enter loginWithChannel  channelId=" + channelId + ",channelUserId=" + channelUserId);
		dispatchCommand(106, "channelId", channelId, "channelUserId", channelUserId);
	}
	

	/**
	 * Command 112 with the single key "email".
	 */
	public static final void resetPassword(String email) {
		dispatchCommand(112, "email", email);
	}
	

	/**
	 * Unlike the login calls, logout goes straight to UserManager and does not build a command
	 * bundle.
	 */
	public static final void logout() {
		KTLog.d(TAG, "enter logout");
		UserManager.getInstance().logout();
	}
	
	/**
	 * The headless account calls go through the CommandDispatcher, which loads the app config
	 * first; the game hears of the login through setLoginStatusChangedListener.
	 */
	private static void dispatchCommand(int event, String... keysAndValues) {
		Bundle msg = new Bundle();
		msg.putInt("event", event);
		// Reads keysAndValues as key, value, key, value… Example: ("userName","a","password","b")
		// has length 4, so i = 0 and 2 store two strings. With an odd length such as 3, i = 2
		// fails 2+1 < 3, so the trailing key is ignored. A null value is stored as a null string.
		for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
			msg.putString(keysAndValues[i], keysAndValues[i + 1]);
		}
		CommandDispatcher.getInstance().handleBundle(msg);
	}
	
	/**
	 * Requests one page of the friends leaderboard. The result goes to Unity as
	 * ReqFriendsLeaderboard JSON, or to the native side with the paginator on success and the
	 * leaderboard id plus error on failure. startIndex and count are passed to KTLeaderboard
	 * unchanged.
	 */
	public static final void friendsLeaderboard(String leaderboardId, 
			int startIndex, int count,
			final String callbackObj, final String callbackMethod) {
		KTLog.d(TAG, "enter friendsLeaderboard, leaderboardId = " + leaderboardId + "; startIndex = " + startIndex + "; count = " + count);
		KTLeaderboard.friendsLeaderboard(leaderboardId, startIndex, count, new KTLeaderboard.OnGetFriendsLeaderboardListener() {
			
			@Override
			public void onGetFriendsLeaderboardResult(final boolean success, final String leaderboardId,
					final KTLeaderboardPaginator leaderboard, final KTError error) {
				// success alone picks the branch. The failure branch reads error.code and
				// error.description, so it depends on the module supplying a non-null error
				// whenever success is false.
				if (success) {
					if (isPlatformUnity()) {
						KTLog.d(TAG, "enter onLeaderboardReqSuccess, Unity Platform, callbackObj = " + callbackObj + "; callbackMethod = " + callbackMethod);
						if (callbackObj != null && callbackMethod != null) {
							KTLog.d(TAG, "onLeaderboardReqSuccess dispatch paginator");
							JSONObject json = new JSONObject();
							try {
								json.put("what", ReqFriendsLeaderboard);
								JSONObject paramsJson = new JSONObject();
								// The page metadata (total, cursors, item count) is copied from
								// the paginator. The friends variant has no myRank field;
								// gameLeaderboard adds one.
								paramsJson.put("total", leaderboard.getTotal());
								paramsJson.put("nextCursor", leaderboard.getNextCursor());
								paramsJson.put("previousCursor", leaderboard.getPreviousCursor());
								paramsJson.put("itemCount", leaderboard.getItemCount());
								JSONArray paramsArray = new JSONArray();
								JSONObject paramsSubJson = null;
								for (KTUser item : leaderboard.getUsers()) {
									paramsSubJson = new JSONObject();
									paramsSubJson.put("userId", item.getUserId());
									paramsSubJson.put("headerUrl", item.getHeaderUrl());
									paramsSubJson.put("nickname", item.getNickname());
									paramsSubJson.put("gender", item.getGender());
									paramsSubJson.put("city", item.getCity());
									paramsSubJson.put("score", item.getScore());
									paramsSubJson.put("rank", item.getRank());
									paramsSubJson.put("snsUserId", item.getSnsUserId());
									paramsSubJson.put("loginType", item.getLoginType());
									paramsArray.put(paramsSubJson);
								}
								paramsJson.put("items", paramsArray);
								paramsJson.put("leaderboardName", leaderboard.getLeaderboardName());
								paramsJson.put("leaderboardIcon", leaderboard.getLeaderboardIcon());
								paramsJson.put("leaderboardId", leaderboard.getLeaderboardId());
								
								json.put("params", paramsJson);
								JSONObject requestInfoJson = new JSONObject();
								// This leaderboardId is the callback's parameter, which shadows
								// the method's own argument. requestInfo therefore echoes the id
								// the module reports back, not necessarily the string the caller
								// passed.
								requestInfoJson.put("leaderboardId", leaderboardId);
								json.put("requestInfo", requestInfoJson);
							} catch (JSONException e) {
								KTLog.e(TAG, "onLeaderboardReqSuccess failed", e);
							}
							unitySendMessage(callbackObj, callbackMethod, json.toString());
						} else {
							KTLog.w(TAG, "enter onLeaderboardReqSuccess, callback is null");
						}
					} else {
						KTLog.d(TAG, "enter onLeaderboardReqSuccess, C++ Platform");
						Tools.runOnGLThread(NavigablePage.getCurrentActivity(), new Runnable() {
							
							@Override
							public void run() {
								// score is 0 because this event carries no score; the paginator
								// object itself is the payload.
								dispatchEvent2C4KTLeaderboard(ReqFriendsLeaderboard, success, leaderboard, 0, null);
							}
						});
					}
				} else {
					if (isPlatformUnity()) {
						KTLog.d(TAG, "enter onLeaderboardReqFailure, Unity Platform, callbackObj = " + callbackObj + "; callbackMethod = " + callbackMethod);
						if (callbackObj != null && callbackMethod != null) {
							KTLog.d(TAG, "onLeaderboardReqFailure dispatch paginator");
							JSONObject json = new JSONObject();
							try {
								// Failures report code 1000 with the error's code and description.
								// requestInfo still tells Unity which leaderboard failed, so it
								// can match the reply to its request.
								json.put("what", Error);
								JSONObject paramsJson = new JSONObject();
								paramsJson.put("code", error.code);
								paramsJson.put("description", error.description);
								json.put("params", paramsJson);
								JSONObject requestInfoJson = new JSONObject();
								requestInfoJson.put("leaderboardId", leaderboardId);
								json.put("requestInfo", requestInfoJson);
							} catch (JSONException e) {
								KTLog.e(TAG, "onDispatchRewards failed", e);
							}
							unitySendMessage(callbackObj, callbackMethod, json.toString());
						} else {
							KTLog.w(TAG, "enter onLeaderboardReqFailure, callback is null");
						}
					} else {
						KTLog.d(TAG, "enter onLeaderboardReqFailure, C++ Platform");
						Tools.runOnGLThread(NavigablePage.getCurrentActivity(), new Runnable() {
							
							@Override
							public void run() {
								// On failure the returnObj slot carries the leaderboard id string
								// instead of a paginator.
								dispatchEvent2C4KTLeaderboard(ReqFriendsLeaderboard, success, leaderboardId, 0, error);
							}
						});
					}
				}
			}
		});
	}
	
	/**
	 * Same flow and JSON layout as friendsLeaderboard, but uses ReqGameLeaderboard and adds
	 * "myRank" to params.
	 */
	public static final void gameLeaderboard(String leaderboardId, int startIndex, int count,
			final String callbackObj, final String callbackMethod) {
		KTLog.d(TAG, "enter gameLeaderboard, leaderboardId = " + leaderboardId + "; startIndex = " + startIndex + "; count = " + count);
		KTLeaderboard.gameLeaderboard(leaderboardId, startIndex, count, new KTLeaderboard.OnGetGameLeaderboardListener() {
			
			@Override
			public void onGetGameLeaderboardResult(final boolean success, final String leaderboardId,
					final KTLeaderboardPaginator leaderboard, final KTError error) {
				if (success) {
					if (isPlatformUnity()) {
						KTLog.d(TAG, "enter OnLeaderboardReq, Unity Platform, callbackObj = " + callbackObj + "; callbackMethod = " + callbackMethod);
						if (callbackObj != null && callbackMethod != null) {
							KTLog.d(TAG, "OnLeaderboardReq dispatch paginator");
							JSONObject json = new JSONObject();
							try {
								json.put("what", ReqGameLeaderboard);
								JSONObject paramsJson = new JSONObject();
								paramsJson.put("total", leaderboard.getTotal());
								// myRank sits only in the game leaderboard message; Unity code
								// that reads both leaderboard replies must allow for its absence
								// in the friends one.
								paramsJson.put("myRank", leaderboard.getMyRank());
								paramsJson.put("nextCursor", leaderboard.getNextCursor());
								paramsJson.put("previousCursor", leaderboard.getPreviousCursor());
								paramsJson.put("itemCount", leaderboard.getItemCount());
								JSONArray paramsArray = new JSONArray();
								JSONObject paramsSubJson = null;
								for (KTUser item : leaderboard.getUsers()) {
									paramsSubJson = new JSONObject();
									paramsSubJson.put("userId", item.getUserId());
									paramsSubJson.put("headerUrl", item.getHeaderUrl());
									paramsSubJson.put("nickname", item.getNickname());
									paramsSubJson.put("gender", item.getGender());
									paramsSubJson.put("city", item.getCity());
									paramsSubJson.put("score", item.getScore());
									paramsSubJson.put("rank", item.getRank());
									paramsSubJson.put("snsUserId", item.getSnsUserId());
									paramsSubJson.put("loginType", item.getLoginType());
									paramsArray.put(paramsSubJson);
								}
								paramsJson.put("items", paramsArray);
								paramsJson.put("leaderboardName", leaderboard.getLeaderboardName());
								paramsJson.put("leaderboardIcon", leaderboard.getLeaderboardIcon());
								paramsJson.put("leaderboardId", leaderboard.getLeaderboardId());
								
								json.put("params", paramsJson);
								JSONObject requestInfoJson = new JSONObject();
								requestInfoJson.put("leaderboardId", leaderboardId);
								json.put("requestInfo", requestInfoJson);
							} catch (JSONException e) {
								KTLog.e(TAG, "onLeaderboardReqSuccess failed", e);
							}
							unitySendMessage(callbackObj, callbackMethod, json.toString());
						} else {
							KTLog.w(TAG, "enter OnLeaderboardReq, callback is null");
						}
					} else {
						KTLog.d(TAG, "enter OnLeaderboardReq, C++ Platform");
						Tools.runOnGLThread(NavigablePage.getCurrentActivity(), new Runnable() {
							
							@Override
							public void run() {
								dispatchEvent2C4KTLeaderboard(ReqGameLeaderboard, success, leaderboard, 0, null);
							}
						});
					}
				} else {
					if (isPlatformUnity()) {
						KTLog.d(TAG, "enter OnLeaderboardReq, Unity Platform, callbackObj = " + callbackObj + "; callbackMethod = " + callbackMethod);
						if (callbackObj != null && callbackMethod != null) {
							JSONObject json = new JSONObject();
							try {
								json.put("what", Error);
								JSONObject paramsJson = new JSONObject();
								paramsJson.put("code", error.code);
								paramsJson.put("description", error.description);
								json.put("params", paramsJson);
								JSONObject requestInfoJson = new JSONObject();
								requestInfoJson.put("leaderboardId", leaderboardId);
								json.put("requestInfo", requestInfoJson);
							} catch (JSONException e) {
								KTLog.e(TAG, "onDispatchRewards failed", e);
							}
							KTLog.d(TAG, "OnLeaderboardReq dispatch paginator");
							unitySendMessage(callbackObj, callbackMethod, json.toString());
						} else {
							KTLog.w(TAG, "enter OnLeaderboardReq, callback is null");
						}
					} else {
						KTLog.d(TAG, "enter OnLeaderboardReq, C++ Platform");
						Tools.runOnGLThread(NavigablePage.getCurrentActivity(), new Runnable() {
							
							@Override
							public void run() {
								// Mirrors the friends failure path: the id string replaces the
								// paginator and score is 0.
								dispatchEvent2C4KTLeaderboard(ReqGameLeaderboard, success, leaderboardId, 0, error);
							}
						});
					}
					
				}
			}

		});
	}
	
	/**
	 * Reports a score. The callback's score and leaderboardId shadow this method's arguments, so
	 * replies echo the values the module returns.
	 */
	public static final void reportScore(final long score, final String leaderboardId, final String callbackObj, final String callbackMethod) {
		KTLog.d(TAG, "enter reportScore, score = " + score + "; leaderboardId = " + leaderboardId);
		KTLeaderboard.reportScore(score, leaderboardId, new KTLeaderboard.OnReportScoreListener() {
			@Override
			public void onReportScoreResult(final boolean success, final String leaderboardId, final long score, final KTError error) {
				if (success) {
					if (isPlatformUnity()) {
						KTLog.d(TAG, "enter reportScore, Unity Platform, callbackObj = " + callbackObj + "; callbackMethod = " + callbackMethod);
						if (callbackObj != null && callbackMethod != null) {
							KTLog.d(TAG, "reportScore dispatch paginator");
							JSONObject json = new JSONObject();
							try {
								// A successful report has no "params" object, only "requestInfo"
								// holding the leaderboard id and score. Example:
								// {"what":302,"requestInfo":{"leaderboardId":…,"score":1200}}.
								json.put("what", ReportScore);
								JSONObject requestInfoJson = new JSONObject();
								requestInfoJson.put("leaderboardId", leaderboardId);
								requestInfoJson.put("score", score);
								json.put("requestInfo", requestInfoJson);
							} catch (JSONException e) {
								KTLog.e(TAG, "onLeaderboardReqSuccess failed", e);
							}
							unitySendMessage(callbackObj, callbackMethod, json.toString());
						} else {
							KTLog.w(TAG, "enter reportScore, callback is null");
						}
					} else {
						KTLog.d(TAG, "enter reportScore, C++ Platform");
						Tools.runOnGLThread(NavigablePage.getCurrentActivity(), new Runnable() {
							
							@Override
							public void run() {
								// This is the one leaderboard event where the score slot is
								// filled; on success error is null.
								dispatchEvent2C4KTLeaderboard(ReportScore, success, leaderboardId, score, null);
							}
						});
					}
				} else {
					if (isPlatformUnity()) {
						KTLog.d(TAG, "enter reportScore, Unity Platform, callbackObj = " + callbackObj + "; callbackMethod = " + callbackMethod);
						if (callbackObj != null && callbackMethod != null) {
							KTLog.d(TAG, "reportScore dispatch paginator");
							JSONObject json = new JSONObject();
							try {
								json.put("what", Error);
								JSONObject paramsJson = new JSONObject();
								paramsJson.put("code", error.code);
								paramsJson.put("description", error.description);
								json.put("params", paramsJson);
								JSONObject requestInfoJson = new JSONObject();
								requestInfoJson.put("leaderboardId", leaderboardId);
								requestInfoJson.put("score", score);
								json.put("requestInfo", requestInfoJson);
							} catch (JSONException e) {
								KTLog.e(TAG, "onDispatchRewards failed", e);
							}
							unitySendMessage(callbackObj, callbackMethod, json.toString());
						} else {
							KTLog.w(TAG, "enter reportScore, callback is null");
						}
					} else {
						KTLog.d(TAG, "enter reportScore, C++ Platform");
						Tools.runOnGLThread(NavigablePage.getCurrentActivity(), new Runnable() {
							
							@Override
							public void run() {
								dispatchEvent2C4KTLeaderboard(ReportScore, success, leaderboardId, score, error);
							}
						});
					}
				}
			}

		});
	}
	

	public static final void showLeaderboard(String leaderboardId) {
		KTLog.d(TAG, "enter showLeaderboard, leaderboardId = " + leaderboardId);
		KTLeaderboard.showLeaderboard(leaderboardId);
	}
	

	public static void showFriendRequestsView() {
		KTLog.d(TAG, "enter showFriendRequestsView");
		KTFriendship.showFriendRequestsView();
	}
	
	/**
	 * Sends friend requests to the given user ids and reports AddFriends with the number that
	 * succeeded. Unity gets {"what":201,"params":{"count":n}}; failures use code 1000.
	 */
	public static void sendFriendRequests(final ArrayList<String> targetUserIdsArray, final int targetUserIdCount,
			final String callbackObj, final String callbackMethod) {
		KTLog.d(TAG, "enter sendFriendRequests");
		// The module takes the count before the list, the reverse of this method's parameter
		// order. Both values are passed on as given, without checking the count against the list
		// size.
		KTFriendship.sendFriendRequests(targetUserIdCount, targetUserIdsArray, new KTFriendship.OnAddFriendsListener() {
			
			@Override
			public void onAddFriendResult(final boolean success, final int successUserIdsCount, final KTError error) {
				if (success) {
					if (isPlatformUnity()) {
						KTLog.d(TAG, "enter sendFriendRequests, Unity Platform, callbackObj = " + callbackObj + "; callbackMethod = " + callbackMethod);
						if (callbackObj != null && callbackMethod != null) {
							KTLog.d(TAG, "sendFriendRequests dispatch paginator");
							JSONObject json = new JSONObject();
							try {
								json.put("what", AddFriends);
								JSONObject paramsJson = new JSONObject();
								paramsJson.put("count", successUserIdsCount);
								json.put("params", paramsJson);
							} catch (JSONException e) {
								KTLog.e(TAG, "onDispatchRewards failed", e);
							}
							unitySendMessage(callbackObj, callbackMethod, json.toString());
						} else {
							KTLog.w(TAG, "enter sendFriendRequests, callback is null");
						}
					} else {
						KTLog.d(TAG, "enter sendFriendRequests, C++ Platform");
						Tools.runOnGLThread(NavigablePage.getCurrentActivity(), new Runnable() {
							
							@Override
							public void run() {
								// The success count is turned into a String before crossing to
								// native code. Example: 3 becomes "3".
								dispatchEvent2C4KTFriendship(AddFriends, success, successUserIdsCount + "", null);
							}
						});
					}
				} else {
					if (isPlatformUnity()) {
						KTLog.d(TAG, "enter sendFriendRequests, Unity Platform, callbackObj = " + callbackObj + "; callbackMethod = " + callbackMethod);
						if (callbackObj != null && callbackMethod != null) {
							KTLog.d(TAG, "sendFriendRequests dispatch paginator");
							JSONObject json = new JSONObject();
							try {
								json.put("what", Error);
								JSONObject paramsJson = new JSONObject();
								paramsJson.put("code", error.code);
								paramsJson.put("description", error.description);
								json.put("params", paramsJson);
							} catch (JSONException e) {
								KTLog.e(TAG, "onDispatchRewards failed", e);
							}
							unitySendMessage(callbackObj, callbackMethod, json.toString());
						} else {
							KTLog.w(TAG, "enter sendFriendRequests, callback is null");
						}
					} else {
						KTLog.d(TAG, "enter sendFriendRequests, C++ Platform");
						Tools.runOnGLThread(NavigablePage.getCurrentActivity(), new Runnable() {
							
							@Override
							public void run() {
								// On failure the count slot is the string "0", and the error
								// object carries the reason.
								dispatchEvent2C4KTFriendship(AddFriends, success, 0 + "", error);
							}
						});
					}
				}
			}
		});
	}
	
	/**
	 * Fetches the friend list. On success Unity receives the users as a JSON array directly under
	 * "params", not wrapped in an object as the leaderboard replies are.
	 */
	public static void friendList(final String callbackObj, final String callbackMethod) {
		KTLog.d(TAG, "enter friendList");
		KTFriendship.friendList(new KTFriendship.OnGetFriendsListener() {
			
			@Override
			public void onGetFriendsResult(final boolean success, final ArrayList<KTUser> users,
					final int userArrayCount, final KTError error) {
				if (success) {
					if (isPlatformUnity()) {
						KTLog.d(TAG, "enter friendList, Unity Platform, callbackObj = " + callbackObj + "; callbackMethod = " + callbackMethod);
						if (callbackObj != null && callbackMethod != null) {
							KTLog.d(TAG, "friendList dispatch paginator");
							JSONObject json = new JSONObject();
							try {
								json.put("what", FriendList);
								JSONArray paramsArray = new JSONArray();
								JSONObject paramsSubJson = null;
								for (KTUser item : users) {
									paramsSubJson = new JSONObject();
									paramsSubJson.put("userId", item.getUserId());
									paramsSubJson.put("headerUrl", item.getHeaderUrl());
									paramsSubJson.put("nickname", item.getNickname());
									paramsSubJson.put("gender", item.getGender());
									paramsSubJson.put("city", item.getCity());
									paramsSubJson.put("score", item.getScore());
									paramsSubJson.put("rank", item.getRank());
									paramsSubJson.put("snsUserId", item.getSnsUserId());
									paramsSubJson.put("loginType", item.getLoginType());
									paramsArray.put(paramsSubJson);
								}
								// Each user gets the same nine fields that the leaderboard items
								// use. An empty friend list gives "params":[].
								json.put("params", paramsArray);
							} catch (JSONException e) {
								KTLog.e(TAG, "onLeaderboardReqSuccess failed", e);
							}
							unitySendMessage(callbackObj, callbackMethod, json.toString());
						} else {
							KTLog.w(TAG, "enter friendList, callback is null");
						}
					} else {
						KTLog.d(TAG, "enter friendList, C++ Platform");
						Tools.runOnGLThread(NavigablePage.getCurrentActivity(), new Runnable() {
							
							@Override
							public void run() {
								// The native side receives the ArrayList of users itself on
								// success, and null in its place on failure.
								dispatchEvent2C4KTFriendship(FriendList, success, users, null);
							}
						});
					}
				}else {
					if (isPlatformUnity()) {
						KTLog.d(TAG, "enter friendList, Unity Platform, callbackObj = " + callbackObj + "; callbackMethod = " + callbackMethod);
						if (callbackObj != null && callbackMethod != null) {
							KTLog.d(TAG, "friendList dispatch paginator");
							JSONObject json = new JSONObject();
							try {
								json.put("what", Error);
								JSONObject paramsJson = new JSONObject();
								paramsJson.put("code", error.code);
								paramsJson.put("description", error.description);
								json.put("params", paramsJson);
							} catch (JSONException e) {
								KTLog.e(TAG, "onDispatchRewards failed", e);
							}
							unitySendMessage(callbackObj, callbackMethod, json.toString());
						} else {
							KTLog.w(TAG, "enter friendList, callback is null");
						}
					} else {
						KTLog.d(TAG, "enter friendList, C++ Platform");
						Tools.runOnGLThread(NavigablePage.getCurrentActivity(), new Runnable() {
							
							@Override
							public void run() {
								dispatchEvent2C4KTFriendship(FriendList, success, null, error);
							}
						});
					}
				}
				
			}
		});
		
	}
	
	/**
	 * Registers the account listener that reports LoginStatusChanged; unlike the other setters, it
	 * logs nothing on entry.
	 */
	public static void setLoginStatusChangedListener(final String callbackObj, final String callbackMethod) {
		KTAccountManager.setLoginStatusChangedListener(new KTAccountManager.OnLoginStatusChangedListener() {
			
			@Override
			public void onLoginStatusChanged(final boolean islogin, final KTUser user) {
				if (isPlatformUnity()) {
					KTLog.d(TAG, "enter setLoginStatusChangedListerer, Unity Platform, callbackObj = " + callbackObj + "; callbackMethod = " + callbackMethod);
					if (callbackObj != null && callbackMethod != null) {
						KTLog.d(TAG, "setLoginStatusChangedListerer dispatch paginator");
						JSONObject json = new JSONObject();
						try {
							json.put("what", LoginStatusChanged);
							JSONObject paramsJson = new JSONObject();
							// isLogin is always present. The user details are added under the key
							// "userId" only when logged in.
							paramsJson.put("isLogin", islogin);
							if (islogin) {
								JSONObject paramsSubJson = new JSONObject();
								paramsSubJson.put("userId", user.getUserId());
								paramsSubJson.put("headerUrl", user.getHeaderUrl());
								paramsSubJson.put("nickname", user.getNickname());
								paramsSubJson.put("gender", user.getGender());
								paramsSubJson.put("city", user.getCity());
								paramsSubJson.put("score", user.getScore());
								paramsSubJson.put("rank", user.getRank());
								paramsSubJson.put("snsUserId", user.getSnsUserId());
								paramsSubJson.put("loginType", user.getLoginType());
								paramsJson.put("userId", paramsSubJson);
							} else {
								// org.json removes a key when put is given a null value, so a
								// logged-out message carries only "isLogin" and has no "userId"
								// key at all.
								paramsJson.put("userId", null);
							}
							json.put("params", paramsJson);
						} catch (JSONException e) {
							KTLog.e(TAG, "onLeaderboardReqSuccess failed", e);
						}
						unitySendMessage(callbackObj, callbackMethod, json.toString());
					} else {
						KTLog.w(TAG, "enter setLoginStatusChangedListerer, callback is null");
					}
					
				} else {
					KTLog.d(TAG, "enter setLoginStatusChangedListerer, C++ Platform");
					Tools.runOnGLThread(NavigablePage.getCurrentActivity(), new Runnable() {
						
						@Override
						public void run() {
							dispatchEvent2C4KTAccountmanager(LoginStatusChanged, true, user, null);
						}
					});
				}
				
			}
		});
	}

	/**
	 * Shows the account login view, passing closeable through, and reports the outcome as
	 * LoginViewLogin. The success JSON puts the user's fields directly under "params".
	 */
	public static void showLoginView(final boolean closeable, final String callbackObj, final String callbackMethod) {
		KTLog.d(TAG, "enter showLoginView, closeable = "+closeable);
		KTAccountManager.showLoginView(closeable, new KTAccountManager.KTLoginListener() {
			@Override
			public void onLoginResult(final boolean success, final KTUser user, final KTError error) {
				if (success) {
					if (isPlatformUnity()) {
						KTLog.d(TAG, "enter showLoginView, Unity Platform, callbackObj = " + callbackObj + "; callbackMethod = " + callbackMethod);
						if (callbackObj != null && callbackMethod != null) {
							KTLog.d(TAG, "showLoginView dispatch paginator");
							JSONObject json = new JSONObject();
							try {
								json.put("what", LoginViewLogin);
								JSONObject paramsSubJson = new JSONObject();
								paramsSubJson.put("userId", user.getUserId());
								paramsSubJson.put("headerUrl", user.getHeaderUrl());
								paramsSubJson.put("nickname", user.getNickname());
								paramsSubJson.put("gender", user.getGender());
								paramsSubJson.put("city", user.getCity());
								paramsSubJson.put("score", user.getScore());
								paramsSubJson.put("rank", user.getRank());
								paramsSubJson.put("snsUserId", user.getSnsUserId());
								paramsSubJson.put("loginType", user.getLoginType());
								// Here params is the flat user object, while userProfile uses the
								// same layout and setLoginStatusChangedListener nests the user one
								// level deeper.
								json.put("params", paramsSubJson);
								JSONObject requestInfoJson = new JSONObject();
								// requestInfo repeats the logged-in user's id from the returned
								// KTUser, since no id was passed in.
								requestInfoJson.put("userId", user.getUserId());
								json.put("requestInfo", requestInfoJson);
							} catch (JSONException e) {
								KTLog.e(TAG, "showLoginView failed", e);
							}
							unitySendMessage(callbackObj, callbackMethod, json.toString());
						} else {
							KTLog.w(TAG, "enter showLoginView, callback is null");
						}
					}else {
						KTLog.d(TAG, "enter showLoginView, C++ Platform");
						Tools.runOnGLThread(NavigablePage.getCurrentActivity(), new Runnable() {
							
							@Override
							public void run() {
								// The native side gets the KTUser on success; the failure branch
								// below passes null with the error.
								dispatchEvent2C4KTAccountmanager(LoginViewLogin, success, user, null);
							}
						});
					}
				}else {
					if (isPlatformUnity()) {
						KTLog.d(TAG, "enter showLoginView, Unity Platform, callbackObj = " + callbackObj + "; callbackMethod = " + callbackMethod);
						if (callbackObj != null && callbackMethod != null) {
							KTLog.d(TAG, "showLoginView dispatch paginator");
							JSONObject json = new JSONObject();
							try {
								json.put("what", Error);
								JSONObject paramsJson = new JSONObject();
								paramsJson.put("code", error.code);
								paramsJson.put("description", error.description);
								json.put("params", paramsJson);
							} catch (JSONException e) {
								KTLog.e(TAG, "onLoginFailed failed", e);
							}
							unitySendMessage(callbackObj, callbackMethod, json.toString());
						} else {
							KTLog.w(TAG, "enter LoginViewLogin, callback is null");
						}
					}else {
						KTLog.d(TAG, "enter LoginViewLogin, C++ Platform");
						Tools.runOnGLThread(NavigablePage.getCurrentActivity(), new Runnable() {
							
							@Override
							public void run() {
								dispatchEvent2C4KTAccountmanager(LoginViewLogin, success, null, error);
							}
						});
					}
				}
			}

		});
	}

	/**
	 * Looks up one user's profile and reports UserProfile. The callback's userId shadows the
	 * argument, and it is that value which is echoed in requestInfo and passed to native code on
	 * failure.
	 */
	public static void userProfile(final String userId, final String callbackObj, final String callbackMethod) {
		KTLog.d(TAG, "enter userProfile, userId = "+userId);
		KTAccountManager.userProfile(userId, new KTAccountManager.OnGetUserInfoListener() {

			@Override
			public void onGetUserInfoResult(final boolean success, final String userId, final KTUser user, final KTError error) {
				if (success) {
					if (isPlatformUnity()) {
						KTLog.d(TAG, "enter userProfile, Unity Platform, callbackObj = " + callbackObj + "; callbackMethod = " + callbackMethod);
						if (callbackObj != null && callbackMethod != null) {
							KTLog.d(TAG, "userProfile dispatch paginator");
							JSONObject json = new JSONObject();
							try {
								json.put("what", UserProfile);
								// This paramsJson is created but never attached; the user object
								// itself is stored as "params".
								JSONObject paramsJson = new JSONObject();
								JSONObject paramsSubJson = new JSONObject();
								paramsSubJson.put("userId", user.getUserId());
								paramsSubJson.put("headerUrl", user.getHeaderUrl());
								paramsSubJson.put("nickname", user.getNickname());
								paramsSubJson.put("gender", user.getGender());
								paramsSubJson.put("city", user.getCity());
								paramsSubJson.put("score", user.getScore());
								paramsSubJson.put("rank", user.getRank());
								paramsSubJson.put("snsUserId", user.getSnsUserId());
								paramsSubJson.put("loginType", user.getLoginType());
								json.put("params", paramsSubJson);
								JSONObject requestInfoJson = new JSONObject();
								requestInfoJson.put("userId", userId);
								json.put("requestInfo", requestInfoJson);
							} catch (JSONException e) {
								KTLog.e(TAG, "onLeaderboardReqSuccess failed", e);
							}
							unitySendMessage(callbackObj, callbackMethod, json.toString());
						} else {
							KTLog.w(TAG, "enter userProfile, callback is null");
						}
					}else {
						KTLog.d(TAG, "enter userProfile, C++ Platform");
						Tools.runOnGLThread(NavigablePage.getCurrentActivity(), new Runnable() {
							
							@Override
							public void run() {
								dispatchEvent2C4KTAccountmanager(UserProfile, success, user, null);
							}
						});
					}
				}else {
					if (isPlatformUnity()) {
						KTLog.d(TAG, "enter userProfile, Unity Platform, callbackObj = " + callbackObj + "; callbackMethod = " + callbackMethod);
						if (callbackObj != null && callbackMethod != null) {
							KTLog.d(TAG, "userProfile dispatch paginator");
							JSONObject json = new JSONObject();
							try {
								json.put("what", Error);
								JSONObject paramsJson = new JSONObject();
								paramsJson.put("code", error.code);
								paramsJson.put("description", error.description);
								json.put("params", paramsJson);
								JSONObject requestInfoJson = new JSONObject();
								requestInfoJson.put("userId", userId);
								json.put("requestInfo", requestInfoJson);
							} catch (JSONException e) {
								KTLog.e(TAG, "onDispatchRewards failed", e);
							}
							unitySendMessage(callbackObj, callbackMethod, json.toString());
						} else {
							KTLog.w(TAG, "enter userProfile, callback is null");
						}
					}else {
						KTLog.d(TAG, "enter userProfile, C++ Platform");
						Tools.runOnGLThread(NavigablePage.getCurrentActivity(), new Runnable() {
							
							@Override
							public void run() {
								// On failure the returnObj slot carries the userId string instead
								// of a KTUser.
								dispatchEvent2C4KTAccountmanager(UserProfile, success, userId, error);
							}
						});
					}
				}
			}
		});
	}
	
	/**
	 * Forwards to KTAccountManager each time, with no cached state kept in this class.
	 */
	public static boolean isLoggedIn() {
		KTLog.d(TAG, "enter isLoggedIn");
		return KTAccountManager.isLoggedIn();
	}
	
	/**
	 * Returns the account manager's KTUser object as given; this class neither copies nor wraps
	 * it.
	 */
	public static KTUser currentAccount() {
		KTLog.d(TAG, "enter currentAccount");
		return KTAccountManager.currentAccount();
	}

}
