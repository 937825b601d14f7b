/*
 * Sends one social-network invite post naming every pending account. Callers add accounts to the
 * live list from getPendingModels, then call share. The accounts are joined into "@nick" mentions,
 * removed from the list and formatted into the invite template with the app name, the signed-in
 * user's nickname and the download URL. The image goes as a URL, a cached file path or a bitmap,
 * depending on what the network plugin accepts. Result callbacks return to the UI thread, where
 * success resets the page and failures show a toast chosen by error code.
 */
package com.elmetia.core;

import android.app.Activity;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.widget.Toast;

import com.lanvotec.imagecache.ImageCache;
import com.lanvotec.plugin.KTPluginError;
import com.lanvotec.plugin.KTPluginExecutor;
import com.lanvotec.plugin.sns.KTSNS;
import com.lanvotec.util.SysUtils;
import com.lanvotec.util.bitmap.BitmapLoadListener;
import com.elmetia.session.ImageCacheManager;
import com.elmetia.session.UserManager;
import com.elmetia.model.BaseInfo;
import com.elmetia.model.SnsAccount;
import com.elmetia.page.NavigablePage;
import com.elmetia.page.SnsFriendPage;
import com.elmetia.res.AppResources.StringIds;
import com.elmetia.tools.AdapterIconLoader;

import java.util.ArrayList;
import java.util.HashMap;

public class SnsSharer {
	
	private static SnsSharer instance;
	private SnsFriendPage page;
	private ArrayList<SnsAccount> pendingModels = new ArrayList<SnsAccount>();
	/**
	 * Static and set true by every getInstance call; it picks the invite wording for the success
	 * and cancel toasts.
	 */
	private static boolean showResultToast = false;
	
	private SnsSharer(SnsFriendPage page) {
		this.page = page;
	}
	
	/**
	 * Creates the single instance on first use; later calls reuse it with the new page.
	 */
	public static SnsSharer getInstance(SnsFriendPage page) {
		if (instance == null) {
			instance = new SnsSharer(page);
		}
		// The page the invite was sent from is the one reset after it.
		instance.page = page;
		showResultToast = true;
		return instance;
	}
	
	public void share() {
		sendPendingShare();
	}
	
	private void sendPendingShare() {
		// Nothing is posted when no accounts are pending.
		if (pendingModels.size() == 0) {
			return;
		}
		
		String snsType = "";
		String users = "";
		final Activity mActivity = NavigablePage.getCurrentActivity();
		int len = pendingModels.size();
		ArrayList<SnsAccount> removeModelList = new ArrayList<SnsAccount>();
		for (int i = 0; i < len; i++) {
			SnsAccount mModel = pendingModels.get(i);
			// The post goes to one network only, the type of the last account in the list.
			// Nicknames Ann and Bo give "@Ann@Bo ".
			snsType = mModel.getSnsUser().getSnsType();
			users += "@" + mModel.getSnsUser().getNickname();
			removeModelList.add(mModel);
		}
		// Removing through the collected copy takes every account that was just named out of the
		// pending list, matching with equals.
		for (SnsAccount mModel : removeModelList) {
			pendingModels.remove(mModel);
		} 
		removeModelList.clear();
		removeModelList = null;		
		// The trailing space separates the mentions from the rest of the template text.
		users += " ";
		
		String smsTemplate = mActivity.getString(StringIds.snsInviteTemplate);
		// Requires a signed-in user; a null from getUser() throws here before anything is posted.
		String shareString = String.format(smsTemplate, users, BaseInfo.appName, UserManager.getInstance().getUser().nickname, BaseInfo.appDownloadUrl);
		final String title = BaseInfo.appName;
		final String downloadUrl = BaseInfo.appDownloadUrl;
		final String appIconUrl = BaseInfo.appIconUrl;
		final String snsTypeStr = snsType;
		final String shareStringStr = shareString;
		final KTPluginExecutor.Callback callback = new KTPluginExecutor.Callback() {
			
			@Override
			public void onExecutionSuccess(Object ret) {
				mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						page.resetInvite();
						HashMap<String, String> m = new HashMap<String, String>();
						m.put("invite", "snsfriend_list");
						if (showResultToast) {
							String tips = mActivity.getString(StringIds.inviteSentTip);
							Toast.makeText(mActivity, tips, Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
			
			@Override
			public void onExecutionFailure(final KTPluginError obj) {
				mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Each plugin error code maps to its own toast. 11008 shows the plugin's
						// recovery suggestion, and unlisted codes get the generic invite-failed
						// message.
						switch (obj.code) {
						case 11001:
							String snsInstallTipStr = mActivity.getString(StringIds.snsNotInstalledTip);
							Toast.makeText(mActivity, String.format(snsInstallTipStr, KTSNS.localizedName(mActivity, snsTypeStr, null)), Toast.LENGTH_SHORT).show();
							break;
						case 11008:
							String tips = mActivity.getString(StringIds.snsUnknownErrorTip);
							Toast.makeText(mActivity, obj.recoverySuggestion, Toast.LENGTH_SHORT).show();
							break;
						case 11005:
							String cancelStr = "";
							if (showResultToast) {
								cancelStr = mActivity.getString(StringIds.inviteCanceledTip);
							} else {
								cancelStr = mActivity.getString(StringIds.operationCanceledTip);
							}
							Toast.makeText(mActivity, cancelStr, Toast.LENGTH_SHORT).show();
							break;
						case 11009:
							String apiErrorStr = mActivity.getString(StringIds.apiNotSupportedTip);
							Toast.makeText(mActivity, apiErrorStr, Toast.LENGTH_SHORT).show();
							break;
						default:
							String mTips = "";
							mTips = mActivity.getString(StringIds.inviteFailedTip);
							Toast.makeText(mActivity, mTips, Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
		};
		// Without an icon URL, the bundled app icon is posted as a bitmap.
		if (!TextUtils.isEmpty(appIconUrl)) {
			final String type = (String) KTSNS.getProperty(mActivity, snsType, "image.path.type");
			// The plugin's image.path.type property decides the image form: "url" passes the icon
			// URL directly, "path" passes a cached file, and anything else passes a bitmap.
			if ("url".equals(type)) {
				KTSNS.postStatus(mActivity, snsType, appIconUrl, title, shareString, appIconUrl, downloadUrl, callback);
			} else {
				// Loads a 60 by 60 thumbnail first, so the cached file or bitmap exists before
				// posting.
				ImageCacheManager.getThumbnailCache().load(AdapterIconLoader.thumbnailUrl(appIconUrl, 60, 60), new BitmapLoadListener() {
					@Override
					public void onLoaded(final Bitmap bitmap) {
						if ("path".equals(type)) {
				        	String filePath = ImageCache.getCachedImagePath(AdapterIconLoader.thumbnailUrl(appIconUrl,60,60));
				        	KTSNS.postStatus(mActivity, snsTypeStr, null, title, shareStringStr, filePath, downloadUrl, callback);
						} else {
							Bitmap picture = bitmap;
							if (picture == null) {
								// Falls back to the app icon when the thumbnail didn't load.
								picture = SysUtils.loadAppIcon(mActivity);
							}
							KTSNS.postStatus(mActivity, snsTypeStr, null, title, shareStringStr, picture, downloadUrl, callback);
						}
					}
					
					@Override
					public void onFailed() {
						// Posts as for an icon that loaded as null, so the invite is still sent.
						onLoaded(null);
					}
				});
			}
		} else {
			KTSNS.postStatus(mActivity, snsType, null, title, shareString, SysUtils.loadAppIcon(mActivity), downloadUrl, callback);
		}	 	
	}
	
	public ArrayList<SnsAccount> getPendingModels() {
		// Returns the live list, not a copy, so additions queue accounts for the next share.
		return pendingModels;
	}
}
