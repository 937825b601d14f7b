/*
 * Static entry point of the SDK, set up in two phases. init stores the app key and the hashed
 * secret, sets the shared context and starts the network hub; a worker thread then loads
 * resources, syncs cached preferences, loads plugins and checks their integration, sets region,
 * language and analytics region, and registers the activity-changed observer. BaseInfo.syncEnabled
 * is the gate between the phases: onActivityPaused, onActivityResumed and show only log or toast
 * until the worker sets it. setContext is where the shared context changes, and it posts the
 * notification that observer uses to re-show the community UI.
 */
package com.elmetia.core;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.StrictMode;
import android.text.TextUtils;

import com.lanvotec.config.ConfigLoader;
import com.lanvotec.core.KTAnalytics;
import com.lanvotec.notification.Notification;
import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.plugin.KTPlugin;
import com.lanvotec.plugin.KTPluginError;
import com.lanvotec.plugin.PluginCenter;
import com.lanvotec.util.KTLog;
import com.lanvotec.util.Md5Util;
import com.lanvotec.util.Persistence;
import com.lanvotec.util.SysUtils;
import com.elmetia.analytics.Analytics;
import com.elmetia.debug.DebugConfig;
import com.elmetia.model.BaseInfo;
import com.elmetia.network.ComponentHub;
import com.elmetia.open.ElmeTia;
import com.elmetia.open.LanvotecAdapter;
import com.elmetia.open.LanvotecFeatureManager;
import com.elmetia.res.AppResources;
import com.elmetia.session.TopicManager;
import com.elmetia.session.UserManager;
import com.elmetia.tools.Tools;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

public class ElmeTiaManager {

	private static String appKey;
	private static String appSecret;
	private static Context appContext;
	/**
	 * Maps a plugin name to its integration errors; null until checkIntegration has run, and
	 * replaced wholesale on each run.
	 */
	private static Hashtable<String, ArrayList<KTPluginError>> integrationErrors;
	/**
	 * Set by reportGameOpen only once an analytics key was found, so calls with checkFirst keep
	 * retrying until then.
	 */
	private static boolean firstLaunchDone;
	/**
	 * When true, the activity-changed observer does not re-show the UI even if a show was in
	 * progress.
	 */
	private static boolean ignoreActivityChanged;

	@TargetApi(9)
	public final static void init(final Context context, String appKey, String secret) {
        //检查是否为Debug模式(测试环境)，是的话开启StrictMode
        if (android.os.Build.VERSION.SDK_INT > 8 && SdkConfig.isTestMode(context)) {
            // StrictMode needs API 9, hence the SDK_INT > 8 check; both policies only log
            // violations.
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
                    .detectAll()
                    .penaltyLog()
                    .build());
            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
                    .detectAll()
                    .penaltyLog()
                    .build());
        }
        //如果已经初始化过，只更新Context并执行onResume
        if (BaseInfo.syncEnabled) {
            // A repeat init after setup only swaps the context (posting the activity-changed
            // notification if it differs) and runs the resume path, which may still be throttled.
            setContext(context);
            onActivityResumed(context);
            return;
        }
        // On the first init the context is set before the worker registers the activity-changed
        // observer, so that observer does not see this post.
        setContext(context);
        //set appKey, secret
		ElmeTiaManager.appKey = appKey;
		// The secret is kept only as its MD5 digest; an empty or null secret leaves appSecret as
		// it was (null if never set).
		if (!TextUtils.isEmpty(secret)) {
			ElmeTiaManager.appSecret = Md5Util.md5(secret);
		}
		// The hub comes first, so a game's calls made at once can reach ApiClient. All other setup
		// runs on a worker thread. syncEnabled is set last, so pause and resume calls
		// return early until it completes.
		ComponentHub.init(context);
		// init returns before this thread ends, so a second init in that window still sees
		// syncEnabled false and starts another setup thread.
		new Thread() {
			@Override
			public void run() {
				// A null context skips all setup, so syncEnabled stays false and the gated calls
				// keep returning early.
				if (context != null) {
					DebugConfig.init(context);
					KTLog.v("LanvotecContext",
							"context.changed:" + context);
					// 初始化KT资源
					AppResources.init(context);
					syncPreferences(context);
					ConfigLoader.load(context);
					//获取预设的pluginClasses
					String[] pluginClasses = context.getResources().getStringArray(
							AppResources.ArrayIds.pluginClasses);
					// Plugin classes from resources come first, then the built-in names from
					// pluginClassNames; duplicates are not filtered.
					ArrayList<String> classes = new ArrayList<String>();
					if (pluginClasses != null) {
						for (String s : pluginClasses) {
							classes.add(s);
						}
					}
					//将默认的plugin class list加入
					for (String s : pluginClassNames) {
						classes.add(s);
					}
					PluginCenter.setPluginClasses(classes);
					//初始所有的插件
					PluginCenter.initialize(context);
					// Runs after initialize so its lookups by name see the loaded plugins.
					checkIntegration(context);
					LanvotecFeatureManager.fromConfig(context);
					// info stays -1 for any region other than 0, 1 or 2, and then no build-type
					// line is logged.
					int info = -1;

                    //获取当前Build中sdk版本号
                    KTLog.i("ElmeTiaSDKInfo", context.getString(AppResources.StringIds.sdkVersionLabel) + BuildInfo.getVersionName());
                    //获取当前App的KT Key
                    KTLog.i("ElmeTiaSDKInfo", context.getString(AppResources.StringIds.appKeyLabel) + appKey);

                    // loadRegion must run before getRegion here; the analytics switch below reads
                    // the same stored region again.
                    SdkConfig.loadRegion(context);
                    int reg = SdkConfig.getRegion();
                    switch (reg) {
                        case 0:
                            info = AppResources.StringIds.buildTypeGlobalInfo;
                            break;
                        case 1:
                            info = AppResources.StringIds.buildTypeChinaInfo;
                            break;
                        case 2:
                            info = AppResources.StringIds.buildTypeOverseasInfo;
                            break;
                    }
                    if (info != -1) {
                        KTLog.i("ElmeTiaSDKInfo", context.getString(info));
                    }

                    String channelID = null;
                    // note the channelID can be null
                    channelID = SysUtils.getChannelID(context, "ELMETIA_CHANNELID");
                    // With no channel value found, GP is used, and that is also what
                    // CommunityManager receives.
                    if(channelID == null) {
                        channelID = "GP";
                    }
                    KTLog.i("ElmeTiaSDKInfo", context.getString(AppResources.StringIds.channelIdLabel) + channelID);
                    
                    
                    //取本地缓存语言值，默认为系统语言
                    String language = Persistence.loadValue(context, "rms_community_type_ktinit_info", "rms_community_type_ktinit_info_language");
                    // The language is saved on the first run, so later launches keep that value
                    // even if the system locale changes, until the stored value is removed.
                    if (language == null) {
                        language = Locale.getDefault().toString();
                        Persistence.saveString(context, "rms_community_type_ktinit_info", "rms_community_type_ktinit_info_language", language);
                    }
                    ApiConfig.setRegionForLanguage(language);

                    LanvotecAdapter.getIsPlatformUnity();
                    int buildType = SdkConfig.getRegion();
                    // Analytics region: build types 1, 3 and 4 map to 0, type 2 maps to 1, type 0
                    // picks by default locale, and any other value leaves the analytics region
                    // unset here.
                    if (buildType == 3
                            || buildType == 1
                            || buildType == 4) {
                        KTAnalytics.setRegion(0);
                    } else if (buildType == 2) {
                        KTAnalytics.setRegion(1);
                    } else if (buildType == 0) {
                        Locale systemLocale = Locale.getDefault();
                        // Compared by reference, so region 0 applies only when the default is the
                        // Locale.CHINA object itself; an equal but distinct Locale takes the else
                        // branch.
                        if (systemLocale == Locale.CHINA) {
                            // 设为国内
                            KTAnalytics.setRegion(0);
                        } else {
                            // 设为国外
                            KTAnalytics.setRegion(1);
                        }
                    }

                    if (DebugConfig.isEnabled()) {
                        KTAnalytics.setDebugLogEnabled(context, true);
                    }

                    CommunityManager.setChannel(channelID);

                    //Activity生命周期处理
                    NotificationCenter.addObserver(new Observer() {
                        @Override
                        public void update(Observable observable, Object data) {
                            Notification info = (Notification) data;
                            if ("com.elmetia.notification.activity.changed".equals(info.name)) {
                                KTLog.v("KTCore", "Activity Changed:will re-show KT,isLastShowing->" + CommunityManager.loading + " iSIgnoreActivityChanged->" + ignoreActivityChanged);
                                if (!ignoreActivityChanged && CommunityManager.loading) {
                                    KTLog.v("KTCore", "Activity Changed:re-show");
                                    // loading is cleared before show, so a later context change
                                    // does not re-show again unless loading is set anew.
                                    CommunityManager.loading = false;
                                    ElmeTia.show();
                                }
                            }
                        }
                    }, "com.elmetia.notification.activity.changed");

                    Bundle bundle = new Bundle();
                    bundle.putInt("event", 0);
                    // syncEnabled must be set before this onActivityResumed call, which would
                    // otherwise return early; the call runs on this worker thread.
                    BaseInfo.syncEnabled = true;
                    ElmeTiaManager.onActivityResumed(context);
				}
			}
		}.start();
	}

    //构建类型、服务类型、SDK版本或测试模式变化时清空本地缓存
    private static void syncPreferences(Context context) {
        // Compares four stored markers with the current build type, language code, SDK version and
        // test mode, and any difference wipes Persistence before the new markers are written. A
        // stored version of null never matches equalsIgnoreCase, so the first launch always
        // clears. Example: stored sdk_version 1.2 and current 1.3, so clearAll runs, 1.3 is
        // stored, and the next launch compares equal.
        int buildType = SdkConfig.getRegion();
        int serverType = SdkConfig.getLanguageCode();
        String sdkVersion = BuildInfo.getVersionName();
        boolean apiIsTestMode = SdkConfig.isTestMode(context);

        SharedPreferences preferences = Persistence.getPreferences(context);
        String key1 = "build_type";
        String key2 = "service_type";
        String key3 = "sdk_version";
        String key4 = "api_is_testmode";

        int value1 = preferences.getInt(key1, -1);
        int value2 = preferences.getInt(key2, -1);
        String value3 = preferences.getString(key3, null);
        boolean value4 = preferences.getBoolean(key4, false);

        boolean shouldClearApiVersion = ((buildType != value1) || (serverType != value2) || (!sdkVersion.equalsIgnoreCase(value3)) || (apiIsTestMode != value4));

        if(shouldClearApiVersion) {
            Persistence.clearAll(context);
            SdkConfig.getLanguageCode();
        }

        // The markers are written after any clearAll so they survive it; commit writes
        // synchronously on this thread.
        SharedPreferences.Editor editor = Persistence.getEditor(context);
        editor.putInt(key1, buildType);
        editor.putInt(key2, serverType);
        editor.putString(key3, sdkVersion);
        editor.putBoolean(key4, apiIsTestMode);
        editor.commit();
    }

	public final static Context getContext() {
		return appContext;
	}

	public final static void setContext(Context ctx) {
		// The comparison is by reference. The same context only logs; a different one, including
		// null, posts the activity-changed notification after the field is updated, so observers
		// read the new context.
		boolean changed = (ctx != appContext);
		appContext = ctx;
		KTLog.v("LanvotecContext", "context.changed:" + ctx);
		if (changed) {
			Notification info = new Notification("com.elmetia.notification.activity.changed");
			NotificationCenter.post(info);
		}
	}

	public final static String getAppKey() {
		return appKey;
	}

	public final static String getAppSecret() {
		return appSecret;
	}


	/**
	 * Built-in plugin classes, appended after those listed in resources.
	 */
	private final static String pluginClassNames[] = new String[] {
			"com.lanvotec.plugin.analytics.um4kt.KTPluginUMAnalytics"
	};

	private static void checkIntegration(Context context) {
		// Logs missing required plugins as errors and missing recommended ones as warnings. It
		// then gathers each loaded plugin's own integration errors plus a locked-login error, and
		// logs the full report if any were found.
		Resources res = context.getResources();
		//检查必须集成的库
		String[] requiredPlugins = res.getStringArray(AppResources.ArrayIds.requiredPlugins);
		if (requiredPlugins != null && requiredPlugins.length > 0) {
			int len = requiredPlugins.length;
			// Each pair is a plugin name at i followed by the message logged at i+1, so the array
			// must have even length or the last read goes past its end.
			for (int i = 0; i < len; i += 2) { // reminder:: aName,
				// aDescription must
				// appear in pairs!
				KTPlugin plugin = PluginCenter.getPlugin(requiredPlugins[i]);
				if (plugin == null) {
					KTLog.e("Lanvotec Integration Issue",requiredPlugins[i+1]);
				}
			}
		}

		//检查建议集成的库
		String[] recommendedPlugins = res.getStringArray(AppResources.ArrayIds.recommendedPlugins);
		if (recommendedPlugins != null && recommendedPlugins.length > 0) {
			int len = recommendedPlugins.length;
			for (int i = 0; i < len; i += 2) {
				KTPlugin plugin = PluginCenter
						.getPlugin(recommendedPlugins[i]);
				// Unlike the required list, a null description here suppresses the warning.
				if (plugin == null && recommendedPlugins[i + 1] != null) {
					KTLog.w("Lanvotec Integration Issue",recommendedPlugins[i + 1]);
				}
			}
		}

		//添加针对平台的集成库的加载错误
		HashMap<String,Object> params = new HashMap<String,Object>();
		// params is not reset between plugins. A plugin whose name appears in testKeys sets
		// testKeyStart to the index of its last occurrence, and a later plugin with no match still
		// receives the entries set earlier.
		String[] testKeys = res.getStringArray(AppResources.ArrayIds.pluginTestKeys);

		Collection<KTPlugin> plugins = PluginCenter.getAllPlugins(context);
		// Rebuilt on each run, so errors from a previous check are dropped.
		integrationErrors = new Hashtable<String, ArrayList<KTPluginError>>();
		for (KTPlugin plugin : plugins) {
			String name = plugin.getName(context);
			if(testKeys != null) {
				for(int i = 0, start = -1;i<testKeys.length;++i){
					if(testKeys[i].equals(name)){
						params.put("testKeys", testKeys);
						params.put("testKeyStart",i);
					}
				}
			}

			ArrayList<KTPluginError> errors = plugin.integrationError(context,params);
			// Only non-empty lists are stored, so an empty map means no issues.
			if (errors != null && !errors.isEmpty()) {
				integrationErrors.put(name, errors);
			}
		}

		//锁定的登录方式对应的插件未集成时，添加加载错误
		String lockedLoginChannel = SysUtils.getMetaData(context,"ELMETIA_LOCK_LOGINTYPE");
		if (!TextUtils.isEmpty(lockedLoginChannel)) {
			KTPlugin plugin = PluginCenter.getPlugin(lockedLoginChannel);
			// If the locked login channel names no loaded plugin, error 10002 is appended to any
			// errors already recorded under that name.
			if (plugin == null) {
				KTPluginError err = new KTPluginError(
						10002,
						context.getString(AppResources.StringIds.lockedLoginErrorDescription),
						String.format(context
								.getString(AppResources.StringIds.lockedLoginFailureReason),
								lockedLoginChannel), String.format(
												context.getString(AppResources.StringIds.lockedLoginRecoverySuggestion),
														lockedLoginChannel),
														context);
				ArrayList<KTPluginError> errors = integrationErrors.get(lockedLoginChannel);
				if(errors == null) {
					errors = new ArrayList<KTPluginError>();
				}
				errors.add(err);
				integrationErrors.put(lockedLoginChannel, errors);
			}
		}

		if (!integrationErrors.isEmpty()) {
			KTLog.e("Lanvotec Integration Issue", buildErrorReport(context));
		}
	}



	public final static Hashtable<String, ArrayList<KTPluginError>> getIntegrationErrors() {
		return integrationErrors;
	}

	//将检测到的错误整理为文本
	public final static String buildErrorReport(Context context) {
		// Returns null, not an empty string, when there is nothing to report.
		if (integrationErrors == null || integrationErrors.isEmpty()) {
			return null;
		}

		// Hashtable key order is unspecified, so plugin sections may appear in any order.
		Enumeration<String> keys = integrationErrors.keys();


		StringBuffer buf = new StringBuffer();
		while (keys.hasMoreElements()) {

			String key = keys.nextElement();
			KTPlugin plugin = PluginCenter.getPlugin(key);


			// Keys with no loaded plugin, such as a missing locked-login channel, are shown by the
			// key itself.
			String name = (plugin == null ? key : plugin.localizedName(context));
			String str = "----[" + name + context.getString(AppResources.StringIds.integrationIssueSuffix) + "]----";
			buf.append(str);
			buf.append("\n");

			ArrayList<KTPluginError> errors = integrationErrors.get(key);
			// Errors are numbered from 1 within each plugin section; a plugin with two errors
			// gives entries 1 and 2.
			int c = 1;
			for (KTPluginError err : errors) {
				String content = "<" + context.getString(AppResources.StringIds.errorLabel) + c
						+ "> " + err.description + "\n\n" + context.getString(AppResources.StringIds.failureReasonLabel) + "\n"
						+ err.failureReason + "\n\n" + context.getString(AppResources.StringIds.recoverySuggestionLabel)
						+ "\n" + err.recoverySuggestion;
				buf.append(content);
				++c;
			}
			buf.append("\n----------------\n\n");
		}
		return buf.toString();
	}

	public static final boolean isLoggedIn() {
		// True whenever UserManager holds a user; FriendStatusPuller uses this as its pull
		// condition.
		boolean loggedIn = (UserManager
				.getInstance().getUser() != null);
		return loggedIn;
	}

	public static final void onActivityPaused(Context context) {
		KTLog.w("ElmeTiaCallStack", "onPause");
		// Before setup completes nothing is posted or flushed.
		if (!BaseInfo.syncEnabled) {
			KTLog.w("ElmeTiaCallStack", "onPause, elmetia is not inited");
			return;
		}
		NotificationCenter
		.post(new Notification("elmetia.notification.core.activity.pause"));
		CommunityManager.onActivityStart(context);
		Analytics.pause(context);
		Analytics.flush(context);
	}

	public static void reportGameOpen(final Context context, boolean checkFirst) {
		// With checkFirst, later calls stop once a report has logged; onActivityResumed passes
		// false, so every accepted resume logs a game-open event.
		if (checkFirst && firstLaunchDone) {
			return;
		}
		// The key is read from prefs only when it is not already in memory; without it no event is
		// logged and firstLaunchDone stays false.
		if (TextUtils.isEmpty(BaseInfo.analyticsGameKey)) {
			BaseInfo.loadFromPrefs(context);
		}

		if (!TextUtils.isEmpty(BaseInfo.analyticsGameKey)) {
			Analytics.start(context);
			Analytics.logEvent(context, "elmetia_game_open",
					null);

			String key = "sdk_version_analytics_done";

			boolean sdkVersionAnalyticsDone = Persistence.getPreferences(
					context).getBoolean(key, false);
			// Guarded by a persisted flag, so the SDK-version event is logged once, not per
			// launch.
			if (!sdkVersionAnalyticsDone) {
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("version", BuildInfo.getVersionName());
				Analytics.logEvent(context, "elmetia_sdk_version", params);
				Persistence.saveBoolean(context, key, true);
			}

			firstLaunchDone = true;
		}
	}

	private static long lastResumeTime;

	public static final void onActivityResumed(Context context) {
        KTLog.w("ElmeTiaCallStack", "onResume");
        if (!BaseInfo.syncEnabled) {
            KTLog.w("ElmeTiaCallStack", "onResume, elmetia is not inited");
            return;
        }
        // Resumes within 3000 ms of the last accepted one are ignored. For example, with one
        // accepted at 10000, a call at 11500 returns and one at 13000 runs; lastResumeTime changes
        // only on accepted calls.
        if (System.currentTimeMillis() - lastResumeTime < 3000) {
            return;
        }
        lastResumeTime = System.currentTimeMillis();
        KTLog.w("ElmeTiaCallStack", "onResume.execute");

        reportGameOpen(context, false);
        TopicManager.getInstance().refresh();

        CommunityManager.onResume(context);
        // The context is swapped last and only when it differs, so setContext's notification fires
        // once per new context.
        if(context != null && ElmeTiaManager.getContext() != context) {
            ElmeTiaManager.setContext(context);
        }
	}

    public static final void show() {
        // The network check comes first, so with no network its toast shows even before setup
        // finishes; both checks need appContext to be set already.
        if (!SysUtils.isNetworkAvailable(appContext)) {
            Tools.showToast(appContext, appContext.getString(AppResources.StringIds.networkUnavailable));
            return;
        }
        if(!BaseInfo.syncEnabled) {
            Tools.showToast(appContext, "ElmeTia is not initialized, please wait");
            return;
        }
        CommunityManager.getInstance().dispatchIntent(2, 0);
    }

    public static final void update(){
        CommunityManager.getInstance().performUpdate();
    }

	public static final void setIgnoreActivityChanged(boolean ignore) {
		// Read by the activity-changed observer registered in init.
		ignoreActivityChanged = ignore;
	}

}
