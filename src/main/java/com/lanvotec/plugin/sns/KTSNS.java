/*
 * Wraps KTPluginExecutor for SNS plugins, where each SNS type is a plugin name in PluginCenter.
 * Sign-in, profile, posting and logout run that plugin's action of the same name. Display data
 * such as names, icons and share targets comes from plugin properties instead, with fallbacks when
 * the plugin or property is missing. Every lookup checks first that PluginCenter is initialized,
 * so calls made before it is ready give empty or null results.
 */
package com.lanvotec.plugin.sns;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;

import com.lanvotec.plugin.KTPlugin;
import com.lanvotec.plugin.KTPluginExecutor;
import com.lanvotec.plugin.PluginCenter;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The SDK's door to the SNS plugins (category "sns"): an SNS type is the name of its plugin, and
 * each call runs that plugin's action of the same name through KTPluginExecutor.
 */
public class KTSNS {

	private static final String CATEGORY = "sns";

	/**
	 * The SNS plugins that offer the action and serve the region ("China" or "International"),
	 * highest priority first; a plugin without a "region" property serves both, and a null region
	 * asks for all. Never null.
	 */
	public static ArrayList<KTPlugin> pluginsWithActionSupported(Context context, String action, String region) {
		ArrayList<KTPlugin> result = new ArrayList<KTPlugin>();
		// Before PluginCenter is ready the list stays empty rather than null.
		ArrayList<KTPlugin> plugins = PluginCenter.isInitialized() ? PluginCenter.getPluginsByCategory(context, CATEGORY) : null;
		if (plugins != null) {
			for (KTPlugin plugin : plugins) {
				String pluginRegion = plugin.stringProperty(context, "region", null);
				// Region matching ignores case. A plugin with region "china" serves a request for
				// "China", and one with "International" is skipped for "China". A plugin with no
				// region is kept for any request.
				if (plugin.isActionSupported(action) && (pluginRegion == null || region == null || pluginRegion.equalsIgnoreCase(region))) {
					result.add(plugin);
				}
			}
		}
		return result;
	}

	/**
	 * The login pages ask with true; they get the same list.
	 */
	public static ArrayList<KTPlugin> pluginsWithActionSupported(Context context, String action, String region, boolean forLogin) {
		// forLogin does not change the result.
		return pluginsWithActionSupported(context, action, region);
	}

	/**
	 * The account signed in on that SNS, or null.
	 */
	public static KTSNSAccount account(Context context, String snsType) {
		// Runs without args or callback. A failure returns null, and so does any result that isn't
		// a KTSNSAccount.
		Object account = execute(context, snsType, "account", null, null);
		return account instanceof KTSNSAccount ? (KTSNSAccount) account : null;
	}

	/**
	 * The plugin's name for the SNS, or for one of its share targets; the SNS type when it has none.
	 */
	public static String localizedName(Context context, String snsType, String target) {
		KTPlugin plugin = plugin(snsType);
		String name = null;
		if (plugin != null) {
			// With a target, the name comes from the property "name." plus the target, so target
			// "t" reads "name.t". A missing property falls back to the SNS type below.
			name = target == null ? plugin.localizedName(context) : plugin.stringProperty(context, "name." + target, null);
		}
		return name != null ? name : snsType;
	}

	/**
	 * The plugin's icon of that size ("size_login", "medium") for the SNS or a share target, or null.
	 */
	public static Drawable localizedIcon(Context context, String snsType, String size, String target) {
		// Property key: size "medium" with no target reads "icon.medium", and with target "t" it
		// reads "icon.medium.t".
		Object icon = getProperty(context, snsType, target == null ? "icon." + size : "icon." + size + "." + target);
		return icon instanceof Drawable ? (Drawable) icon : null;
	}

	public static String[] shareableTargets(Context context, String snsType) {
		Object targets = getProperty(context, snsType, "shareable.targets");
		// A missing property or a value of another type gives an empty array, never null.
		return targets instanceof String[] ? (String[]) targets : new String[0];
	}

	public static Object getProperty(Context context, String snsType, String key) {
		KTPlugin plugin = plugin(snsType);
		return plugin != null ? plugin.property(context, key) : null;
	}

	/**
	 * Signs in on the SNS; the callback gets a KTSNSAccount.
	 */
	public static void authorize(Activity activity, String snsType, KTPluginExecutor.Callback callback) {
		// An empty map, not null, is passed as the action's arguments.
		execute(activity, snsType, "authorize", new HashMap<String, Object>(), callback);
	}

	/**
	 * The callback gets the signed-in user's KTSNSUser.
	 */
	public static void requestUserInfo(Activity activity, String snsType, KTPluginExecutor.Callback callback) {
		execute(activity, snsType, "requestUserInfo", new HashMap<String, Object>(), callback);
	}

	/**
	 * Posts a status; image is a path or url (String), a Bitmap or null.
	 */
	public static void postStatus(Activity activity, String snsType, String target, String title, String text, Object image, String url, KTPluginExecutor.Callback callback) {
		HashMap<String, Object> args = new HashMap<String, Object>();
		args.put("target", target);
		args.put("title", title);
		args.put("text", text);
		args.put("image", image);
		// All five keys are always present, with null for the ones not given.
		args.put("url", url);
		execute(activity, snsType, "postStatus", args, callback);
	}

	public static void logoutAll(Context context) {
		// Each plugin that supports logout is logged out under its own name with no callback, so
		// failures are not reported.
		for (KTPlugin plugin : pluginsWithActionSupported(context, "logout", null)) {
			KTPluginExecutor.execute(context, plugin.getName(context), "logout", new HashMap<String, Object>(), null);
		}
	}

	private static KTPlugin plugin(String snsType) {
		// A null type or an uninitialized PluginCenter gives null without any lookup.
		return snsType != null && PluginCenter.isInitialized() ? PluginCenter.getPlugin(snsType) : null;
	}

	private static Object execute(Context context, String snsType, String action, HashMap<String, Object> args, KTPluginExecutor.Callback callback) {
		return KTPluginExecutor.execute(context, snsType, action, args, callback);
	}
}
