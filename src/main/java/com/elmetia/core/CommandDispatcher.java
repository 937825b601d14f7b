/*
 * Runs commands that arrive as Bundles. Each bundle first triggers an app-config fetch, and only
 * when that succeeds is BaseInfo refreshed and the bundle posted to a main-looper Handler. The
 * handler reads the bundle's "event" int and calls the matching CommunityManager or SnsLoginHelper
 * method. A failed fetch logs its error code and drops the command, so no command runs without
 * fresh config. One lazily created instance owns the handler, and reset() discards it so the next
 * getInstance builds a new one.
 */
package com.elmetia.core;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.lanvotec.error.KTError;
import com.lanvotec.util.KTLog;
import com.elmetia.ui.SnsLoginHelper;
import com.elmetia.session.AccountResultListener;
import com.elmetia.session.UserManager;
import com.elmetia.model.BaseInfo;
import com.elmetia.model.UserInfo;
import com.elmetia.network.ResponseCallback;
import com.elmetia.network.ServerResponse;
import com.elmetia.page.NavigablePage;
import com.elmetia.res.AppResources.StringIds;

import org.json.JSONObject;

public class CommandDispatcher {

	private static CommandDispatcher instance;

	/**
	 * Returns the same instance until reset() clears the reference.
	 */
	public static CommandDispatcher getInstance() {
		if (instance == null) {
			instance = new CommandDispatcher();
		}
		return instance;
	}

	private CommandDispatcher() {
	}


	public void handleBundle(Bundle bundle) {
			readSdkConfig(bundle);
	}

	private int baseWidth;
	private int baseHeight;
	private int displayWidth;
	private int displayHeight;

	public void setBaseSize(int width, int height) {
		this.baseWidth = width;
		this.baseHeight = height;
	}

	public void setDisplaySize(int width, int height) {
		this.displayWidth = width;
		this.displayHeight = height;
	}

	/**
	 * Bound to the main looper, so every command below runs on the UI thread whatever thread the
	 * fetch callback used.
	 */
	private Handler handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {

		@Override
		public boolean handleMessage(Message arg) {
			Bundle bundle = arg.getData();
			// A bundle without "event" yields 0, which matches no case and is ignored like any
			// other unknown event.
			final int event = bundle.getInt("event");
			switch (event) {
			case 100:
				CommunityManager.getInstance().tryInitialize();
				break;
			case 101:
				CommunityManager.getInstance().showLeaderboard(bundle.getString("leaderboardId"), null);
				break;
			case 102:
				// Picks the page to open: 0 opens page 3 and 2 opens page 0. 1 opens page 1 when
				// no user is signed in and page 2 otherwise, and other values open nothing.
				final int intent = bundle.getInt("intent");
				if (0 == intent) {
					CommunityManager.getInstance().open(3, null);
				} else if (1 == intent) {
					UserInfo user = UserManager.getInstance().getUser();
					if (user == null) {
						CommunityManager.getInstance().open(1, null);
					} else {
						CommunityManager.getInstance().open(2, null);
					}
				} else if (2 == intent) {
					CommunityManager.getInstance().open(0, null);
				}
				break;

			case 103:
				// Signs in with the bundle's credentials. On success the same bundle is saved as
				// game login info under type 0; events 104 and 106 use 1 and 2. Failures are
				// ignored.
				SnsLoginHelper.loginWithEmail(null, NavigablePage.getCurrentActivity(), bundle.getString("userName"), bundle.getString("password"), new AccountResultListener() {
					
					@Override
					public void onResult(boolean success, int errorCode, String message) {
						if (success) {
							CommunityManager.getInstance().saveGameLoginInfo(0, bundle);
						}
					}
				});
				break;				
			case 104:
				SnsLoginHelper.bindSns(NavigablePage.getCurrentActivity(), bundle.getString("snsType"), bundle.getString("snsuid"), new AccountResultListener() {
					
					@Override
					public void onResult(boolean success, int errorCode, String message) {
						if (success) {
							CommunityManager.getInstance().saveGameLoginInfo(1, bundle);
						}
					}
				});
				break;					
			case 105:
				// The result of a device login is ignored and nothing is saved.
				SnsLoginHelper.loginWithDevice(NavigablePage.getCurrentActivity(), bundle.getString("device"), new AccountResultListener () {

					@Override
					public void onResult(boolean success, int errorCode,  String message) {
						
					}
					
				});
				break;
			case 106:
				SnsLoginHelper.loginWithChannel(NavigablePage.getCurrentActivity(), bundle.getString("channelId"), bundle.getString("channelUserId"), new AccountResultListener() {
					
					@Override
					public void onResult(boolean success, int errorCode, String message) {
						if (success) {
							CommunityManager.getInstance().saveGameLoginInfo(2, bundle);
						}
					}
				});
				break;
			case 109:
				CommunityManager.getInstance().signIn(bundle.getString("userName"), bundle.getString("password"));
				break;
			case 110:
				CommunityManager.getInstance().signUp(bundle.getString("userName"), bundle.getString("password"));
				break;
			case 111:
				CommunityManager.getInstance().requestUserInfo(bundle.getString("userId"));
				break;
			case 112:
				CommunityManager.getInstance().resetPassword(bundle.getString("email"));
				break;
			case 113:
				// The target ids arrive as one string with a separate count and are passed on
				// unparsed.
				CommunityManager.getInstance().requestAddFriends(bundle.getString("targetUserIdsString"), bundle.getInt("count"));
				break;
			case 114:
				CommunityManager.getInstance().requestFriends();
				break;				
			case 200:
				// startIndex and count are forwarded as strings, not parsed here.
				CommunityManager.getInstance().requestFriendsLeaderboard(bundle.getString("leaderboardId"), bundle.getString("startIndex"), bundle.getString("count"));
				break;
			case 201:
				CommunityManager.getInstance().requestGameLeaderboard(bundle.getString("leaderboardId"), bundle.getString("startIndex"), bundle.getString("count"));
				break;
			case 202:
				// The score must be a decimal string; a missing or non-numeric value makes
				// Long.parseLong throw on the main thread.
				CommunityManager.getInstance().sendScore(bundle.getString("leaderboardId"), Long.parseLong(bundle.getString("score")));
				break;					
			default:
				break;
			}
			// Returning false lets the message fall through to the Handler's own handleMessage.
			return false;
		}
	});

	private void readSdkConfig(final Bundle bundle) {
		KTLog.v("YpCommunity", "updateBaseInfo from readSdkConfigParams" );

		// The fetch is asynchronous and the command waits on it, so a slow fetch delays the
		// command and a failed one cancels it.
		CommunityManager.fetchAppConfig(ElmeTiaManager.getContext(), new ResponseCallback() {
				
			@Override
			public void onResponse(final ServerResponse responseObject) {
					
                if (responseObject.isSuccess()) {
                	JSONObject jsonObject = responseObject.getJson();
					BaseInfo.parseBaseInfo(jsonObject.toString());
					Message message = new Message();
					// The caller's bundle is attached as it is, and the login listeners above
					// later reuse it when saving login info.
					message.setData(bundle);
					 handler.sendMessage(message);
                } else {
                	KTLog.e("YpCommunity", "readSdkConfigParams failed, errorCode = " + responseObject.getErrorCode());
                	if (responseObject.getErrorCode() == 10101) {
                		
                	 }  
                  	if(responseObject.getErrorCode()==150103){
                   		// On code 150103, logs an error built from the invalid-key description,
                   		// reason and suggestion strings; the command is still dropped.
                   		KTLog.e("LanvotecDisappear", new KTError(ElmeTiaManager.getContext().getString(StringIds.invalidKeyDescription), ElmeTiaManager.getContext().getString(StringIds.invalidKeyReason), ElmeTiaManager.getContext().getString(StringIds.invalidKeySuggestion)).toString());	
                	}
                }	
		}});
	}
	void reset(){
		// Only clears the shared reference; a fetch already in flight still posts to the old
		// instance's handler.
		instance=null;
	}
}
