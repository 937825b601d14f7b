/*
 * Holds the app-wide configuration from the server's app config JSON in static fields shared by
 * every caller. parseBaseInfo fills them and marks the data loaded. saveToPrefs and loadFromPrefs
 * keep the raw JSON in SharedPreferences as Base64 text, so loadFromPrefs can run the same parse
 * again. isReady reports whether usable config is present. While it is not, isReady asks
 * CommunityManager to fetch it again, at most once every two minutes.
 */
package com.elmetia.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;

import com.lanvotec.util.KTLog;
import com.lanvotec.util.Persistence;
import com.elmetia.core.CommunityManager;
import com.elmetia.core.ElmeTiaManager;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 基础信息
 * 
 */
public class BaseInfo {
    /**
     * Set false only when the config says "off". It is true before any parse, so isReady then
     * depends on loaded alone.
     */
    private static boolean enabled = true;
    /**
     * The last string that parsed as a JSON object; saveToPrefs persists it.
     */
    public static String rawJson;
    
    /**
     * Set true only at the end of a parse that threw nothing; nothing in this class sets it back
     * to false.
     */
    private static boolean loaded = false;
    /**
     * Time of the last fetch request made by isReady. Because it starts at 0, the first call
     * fetches.
     */
    private static long lastRefreshTime;

    public static final boolean isReady(){
    	// 1000*60*2 is 120000 ms. After a fetch, a call 90 s later does not fetch again, but a
    	// call 130 s later does.
    	if (!loaded && System.currentTimeMillis() - lastRefreshTime > 1000*60*2) {
        	Context context = ElmeTiaManager.getContext();
        	if (context != null) {
        	    // Without a context no fetch is made and the time is not stamped, so the next call
        	    // tries again.
        	    CommunityManager.fetchAppConfig(context, null);
        	    lastRefreshTime = System.currentTimeMillis();
        	}
        }
    	// A call that starts a fetch still returns false, since loaded was false on that branch.
    	return enabled && loaded;
    }

    /**
     * Store-trigger switches as filled by parseBaseInfo: key 0 is mainpage, 1 discussion, 2
     * userpage and 3 profile.
     */
    private static Hashtable<Integer,Boolean>moduleSwitches = new Hashtable<Integer, Boolean>();
    
    /**
     * Unknown flags, and any call before the store config has been parsed, give false.
     */
    public static boolean isModuleEnabled(int flag){
	Object obj = moduleSwitches.get(flag);
	if(obj != null){
	    return (Boolean)obj;
	}
	return false;
    }
    
    /** game id */
    public static int gameId;
    /** Group id */
    public static int groupId;
    /** App name */
    public static String appName;
    /** App icon URL */
    public static String appIconUrl;
    /** App download URL */
    public static String appDownloadUrl;

    public static String serverSetting;
    
    public static String analyticsElmetiaKey;
    public static String analyticsGameKey;
    
    /**
     * Read by UserManager on login to decide whether the status pullers start.
     */
    public static boolean syncEnabled;
    /**
     * One entry of topic_config.category_list.
     */
    public static class TopicCategory {
	public int id;
	public String name;
	
	public static TopicCategory fromJson(JSONObject obj) {
	    TopicCategory category = new TopicCategory();
	    category.parseJson(obj);
	    return category;
	}
	
	/**
	 * A null obj leaves id 0 and name null. Missing keys give id 0 and name "".
	 */
	public void parseJson(JSONObject obj) {
	    if(obj != null) {
		id = obj.optInt("id");
		name = obj.optString("name");
	    }
	}
    }
    
    /**
     * Exact, case-sensitive match: "ON" and "" both count as off.
     */
    private static boolean isOn(String str) {
	return "on".equals(str);
    }

    public static ArrayList<TopicCategory> topicCategories = new ArrayList<TopicCategory>();
    
    /**
     * An empty or malformed string is logged and leaves every field, and loaded, as they were. An
     * empty one is logged twice: once here, and again when the JSONObject constructor throws.
     */
    public static void parseBaseInfo(String jsonStr) {
	if (TextUtils.isEmpty(jsonStr)) {
	    KTLog.e("KTBaseInfo", "Parse KT base info failed! empty string");
	}
	try {
	    JSONObject json = new JSONObject(jsonStr);
	    // Stored before any field is read. If a later step throws, rawJson already holds this
	    // string while loaded keeps its old value.
	    rawJson = jsonStr;

	    KTLog.v("KTBaseInfo", "-----base info: " + json);
	    // Any value but "off", including a missing key, enables the feature.
	    enabled = !"off".equals(json.optString("enabled"));
	    serverSetting = json.optString("s_s");
	    JSONObject info = json.optJSONObject("app_info");
	    if (info != null) {
		gameId = info.optInt("game_id");
		groupId = info.optInt("game_groupid");
		appName = info.optString("app_name");
		appIconUrl = info.optString("app_icon_url");
		appDownloadUrl = info.optString("app_download_url");
	    }
	    JSONObject storeConfig = json.optJSONObject("store_config");
	    if(storeConfig != null) {  
		JSONObject mgJson = storeConfig.optJSONObject("display_storetrigger_in");
		// Switches are updated only when display_storetrigger_in exists; otherwise the earlier
		// values remain.
		if(moduleSwitches != null && mgJson != null) {
		    moduleSwitches.put(0, isOn(mgJson.optString("mainpage")));
		    moduleSwitches.put(1, isOn(mgJson.optString("discussion")));
		    moduleSwitches.put(2, isOn(mgJson.optString("userpage")));
		    moduleSwitches.put(3, isOn(mgJson.optString("profile")));
		}
	    }
	    
	    JSONObject topicJson = json.optJSONObject("topic_config");
	    if(topicJson != null) {
		JSONArray topicCatogories = topicJson.optJSONArray("category_list");
		if(topicCatogories != null) {
		    // The old list is cleared only when category_list is present, so a config without it
		    // keeps the previous categories.
		    topicCategories.clear();
		    final int len = topicCatogories.length();
		    for(int i=0; i < len; i++) {
			TopicCategory category = new TopicCategory();
			// getJSONObject throws for a non-object element. The catch below then ends the parse
			// with loaded unchanged and the list holding the categories added before that element.
			category.parseJson(topicCatogories.getJSONObject(i));
			topicCategories.add(category);
		    }
		}
	    }
	    
	    JSONObject thirdPartyKeys = json.optJSONObject("thirdparty_keys");
	    if (thirdPartyKeys != null) {
		analyticsElmetiaKey = thirdPartyKeys.optString("analytics_elmetia");
		analyticsGameKey = thirdPartyKeys.optString("analytics_game");
	    }
	    loaded = true;
	} catch (Exception e) {
	    KTLog.e("KTBaseInfo", "Parse KT base info failed!", e);
	}
    }

    /**
     * With rawJson present, only the Base64 blob is written. Otherwise the two analytics keys are
     * stored on their own, so they are kept even without a full config.
     */
    public static final void saveToPrefs(Context context) {
	SharedPreferences.Editor editor = Persistence.getEditor(context);
	if (!TextUtils.isEmpty(rawJson)) {
	    try {
		// Base64.DEFAULT may insert line breaks; loadFromPrefs decodes with the same flag.
		String encoded = Base64.encodeToString(rawJson.getBytes("utf-8"), Base64.DEFAULT);
		editor.putString("kt_app_baseinfo", encoded);
	    } catch (Exception ex) {
	    }
	} else {
	    if (!TextUtils.isEmpty(analyticsGameKey)) {
		editor.putString("kt_analytics_appkey_for_game", analyticsGameKey);
	    }
	    if (!TextUtils.isEmpty(analyticsElmetiaKey)) {
		editor.putString("kt_analytics_appkey_for_kt", analyticsElmetiaKey);
	    }
	}
	Persistence.commitAsync(editor);
    }

    /**
     * A stored blob is decoded and run through parseBaseInfo, which restores every field including
     * the analytics keys, and the method returns. The separate keys are read only when no blob
     * exists.
     */
    public static final void loadFromPrefs(Context context) {
	SharedPreferences sp = Persistence.getPreferences(context);
	String encoded = sp.getString("kt_app_baseinfo", null);
	if (!TextUtils.isEmpty(encoded)) {
	    byte[] buf = Base64.decode(encoded, Base64.DEFAULT);
	    try {
		String jsonStr = new String(buf, "utf-8");
		parseBaseInfo(jsonStr);
		return;
	    } catch (UnsupportedEncodingException e) {
		e.printStackTrace();
	    }
	}
	
	// Overwrites both keys with the stored values, or with null when none were saved.
	analyticsElmetiaKey = sp.getString("kt_analytics_appkey_for_kt", null);
	analyticsGameKey = sp.getString("kt_analytics_appkey_for_game", null);
    }
}
