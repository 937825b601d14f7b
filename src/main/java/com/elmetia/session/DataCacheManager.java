/*
 * Keeps community data as JSON strings in one persistence store, under one key per kind of data.
 * Loading parses the stored text into a pagination object supplied by the caller. Saving writes
 * that object's raw JSON back. An absent or empty string reads as no data, and a parse failure is
 * logged and also gives null.
 */
package com.elmetia.session;

import android.app.Activity;
import android.content.Context;

import com.lanvotec.util.KTLog;
import com.lanvotec.util.Persistence;
import com.elmetia.response.parse.GameListPagination;
import com.elmetia.response.parse.Pagination;
import com.elmetia.response.parse.TopicPagination;

import org.json.JSONException;
import org.json.JSONObject;

public class DataCacheManager {
    public static TopicPagination loadTopicData(Context context) {
        // A fresh TopicPagination is passed in each time, so a failed load never leaves a
        // half-filled object with the caller.
        return (TopicPagination) loadCacheData(context, "rms_community_datacache_name_topic", new TopicPagination());
    }

    public static String loadInstallations(Context context) {
        return Persistence.loadString(context, "rms_community_datacache_type",
                "rms_community_datacache_name_installations", null);
    }

    /**
     * Fills the given pagination in place and returns it, or null when nothing usable is stored.
     */
    private static Pagination loadCacheData(Context context, String key, Pagination pagination) {
        try {
            // get cached data
            String cacheData = Persistence.loadString(context, "rms_community_datacache_type", key, null);

            // Both a missing value and an empty string count as no cache, which is how a cleared
            // entry reads.
            if (cacheData == null || cacheData.length() <= 0) return null;

            // cache data exist, parse it to pagination
            JSONObject jsonObj = new JSONObject(cacheData);
            // A JSONException thrown here or by the constructor above is caught below, and null is
            // returned instead of the partly parsed object.
            pagination.parse(jsonObj);

            return pagination;
        } catch (JSONException e) {
            KTLog.e("YpDataCacheManage", "loadCacheData failed", e);
            return null;
        }
    }

    public static void saveTopicData(Context context, Pagination pagination) {
        saveCacheData(context, "rms_community_datacache_name_topic", pagination);
    }

    public static void saveLikerData(Context context, Pagination pagination) {
        saveCacheData(context, "rms_community_datacache_name_liker", pagination);
    }

    public static void saveOwnTopicData(Context context, Pagination pagination) {
        saveCacheData(context, "rms_community_datacache_name_topic_own", pagination);
    }

    public static void saveInstallations(Context context, String installations) {
        // A null value is not written, so the earlier installations string stays stored.
        if (installations != null) {
            Persistence.saveString(context, "rms_community_datacache_type",
                    "rms_community_datacache_name_installations", installations);
        }
    }

    private static void saveCacheData(Context context, String key, Pagination pagination) {
        if (pagination != null) {
            // The whole raw JSON of the pagination is stored, and loadCacheData later parses it
            // back; a null pagination writes nothing.
            Persistence.saveString(context, "rms_community_datacache_type", key, pagination.getRawJson()
                    .toString());
        }
    }

    public static void clearPublishTopicData(Context context) {
        // Writes an empty string rather than removing the key; loadPublishTopicData treats it as
        // no data because of its length check.
        Persistence.saveString(context, "rms_community_datacache_type", "rms_community_datacache_name_publish_topic", "");
    }

    public static JSONObject loadPublishTopicData(Context context) {
        String cacheData = Persistence.loadString(context, "rms_community_datacache_type", "rms_community_datacache_name_publish_topic", null);

        // Same rule as loadCacheData: no value or an empty value gives null, not an empty object.
        if (cacheData == null || cacheData.length() <= 0) return null;

        try {
            JSONObject jsonObj = new JSONObject(cacheData);
            return jsonObj;
        } catch (JSONException e) {
            KTLog.e("YpDataCacheManage", "loadPublishTopicData failed", e);
            return null;
        }
    }

    public static GameListPagination loadActivityInfo(Activity mActivity) {
        return null;
    }

}
