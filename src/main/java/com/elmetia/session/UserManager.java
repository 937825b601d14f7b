/*
 * Keeps the single current user in memory and in persisted storage, and tells registered
 * UserListener objects when the login state changes. changeUser is the path for both login and
 * logout. It clears the outgoing user, persists the new one and starts or stops the status
 * pullers. On logout it also resets cached indicators before notifying listeners. logout wraps
 * changeUser with SNS sign-out before it and a CommunityManager notice after it.
 */
package com.elmetia.session;

import android.content.Context;

import com.lanvotec.plugin.sns.KTSNS;
import com.lanvotec.util.KTLog;
import com.lanvotec.util.Persistence;
import com.elmetia.core.CommunityManager;
import com.elmetia.core.FriendStatusPuller;
import com.elmetia.core.ElmeTiaManager;
import com.elmetia.core.UserStatusPuller;
import com.elmetia.model.BaseInfo;
import com.elmetia.model.UserInfo;
import com.elmetia.open.KTUser;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manage the User Info related.
 * 
 *
 */
public class UserManager extends ChangeNotifier{

	private static UserManager instance;
	private UserInfo user;
	private Context context;

	/**
	 * Restores the persisted user so a login survives a restart. This needs ElmeTiaManager to have
	 * its context before the first getInstance call.
	 */
	private UserManager() {
		context = ElmeTiaManager.getContext();
		user = loadUser(context);
	}

	/**
	 * Created lazily on the first call, without locking; the constructor reads the stored user at
	 * that point.
	 */
	public static UserManager getInstance() {
		if (instance == null) {
			instance = new UserManager();
		}
		return instance;
	}

	/**
	 * Replaces and persists the user without clearing the old one, starting pullers or notifying
	 * listeners.
	 */
	public void setUser(UserInfo user) {
		this.user = user;
		saveUser(context, user);
	}

	public interface UserListener {

		/**
		 * Called when the login state changes.
		 */
		public boolean onLoginChanged(boolean hasLogin);
	}

	/**
	 * The new user must be a different object from the current one, because the current one is
	 * cleared first. Clearing also empties the SNS table that any copy of it shares.
	 */
	public synchronized void changeUser(UserInfo user) {
		// Kept before the clear below: the cached friend-request count is stored per user id.
		String oldUserId = this.user != null ? this.user.userId : null;
		if (this.user != null) {
			this.user.clear();
		}
		this.user = user;
		saveUser(context, user);
		if (user != null) {
			if (BaseInfo.syncEnabled) {
				UserStatusPuller.getInstance().start();
				FriendStatusPuller.getInstance().start();
			}
		} else { // logout
			UserStatusPuller.getInstance().stop();
			FriendStatusPuller.getInstance().stop();
			NewsNotifier.getInstance().setHasNew(false);
			// The key ends in the old user id: for user 42 it ends in count42. With no previous
			// user it ends in "null".
			Persistence.saveString(ElmeTiaManager.getContext(), "rms_community_datacache_type",
					"rms_community_datacache_name_friendship_request_count" + oldUserId, "0");
			SettingManager.getInstance().setSendToSnsSelectedType(null);
			
			// Clears the shared change flags, then broadcasts them so indicators drop.
			UserStatusPuller.getInstance().getChangeFlags().setTopicChanged(false);
			UserStatusPuller.getInstance().getChangeFlags().setImageChanged(false);
			UserStatusPuller.getInstance().getChangeFlags().setLikeChanged(false);
			StatusNotifier.getInstance().notifyStatusChanged(UserStatusPuller.getInstance().getChangeFlags());
		}
		// Sent on both paths: listeners receive true after a login and false after a logout.
		notifyLoginChanged(user != null);
	}


	public UserInfo getUser() {
		return user;
	}

	public void addListener(UserListener l) {
		registerObserver(l);
	}

	public void removeListener(UserListener l) {
		unregisterObserver(l);
	}

	private void notifyLoginChanged(boolean hasLogin) {
		ChangeEvent e = new ChangeEvent();
		e.hasChange = hasLogin;
		super.notifyChangesForAll(e);
	}

	/**
	 * Never returns null: no user, or a user with no token, gives "".
	 */
	public String getToken() {
		if (getUser() == null) {
			return "";
		}
		String token = getUser().token;
		return token == null ? "" : token;
	}
	
	/**
	 * SNS sessions end first, then local state, and then CommunityManager is told with a null
	 * user.
	 */
	public void logout() {
		KTSNS.logoutAll(ElmeTiaManager.getContext());
		changeUser(null);
		CommunityManager.getInstance().notifyLoginStatus((KTUser)null);
	}

	/**
	 * A null user is stored as "", which loadUser reads back as no user.
	 */
	public void saveUser(Context context, UserInfo user) {
		if (user != null) {
			Persistence.saveString(context, "rms_community_type_user", "rms_community_name_user_info",
					user.toJson().toString());
		} else {
			Persistence.saveString(context, "rms_community_type_user", "rms_community_name_user_info", "");
		}
	}
	
	/**
	 * Returns null when nothing is stored, the value is empty or the JSON fails to parse; a parse
	 * failure is logged.
	 */
	private UserInfo loadUser(Context context) {
		String userJson = Persistence.loadString(context, "rms_community_type_user",
				"rms_community_name_user_info", null);
		if (userJson != null && userJson.length() > 0) {
			try {
				JSONObject json = new JSONObject(userJson);
				UserInfo user = UserInfo.fromJson(json);
				return user;
			} catch (JSONException e) {
				KTLog.e("YpUserManage", "loadUserInfo failed", e);
			}
		}

		return null;
	}

	@Override
	protected Class getObservedClass() {
		return UserListener.class;
	}

	@Override
	protected void notifyObserver(ChangeEvent e, Object observer) {
		// The listener's boolean result is ignored.
		UserListener l = (UserListener) observer;
		l.onLoginChanged(e.hasChange);
	}
}
