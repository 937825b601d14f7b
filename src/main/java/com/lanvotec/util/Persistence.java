package com.lanvotec.util;

import android.content.Context;
import android.content.SharedPreferences;

public class Persistence {

    /**
     * 获取存储器
     * @param ctx
     * @return
     */
    public static final SharedPreferences getPreferences(Context ctx) {
        // Every key lives in the one private "elmetia" file; the name parameters of the load and
        // save methods do not pick a file.
        return ctx.getSharedPreferences("elmetia", Context.MODE_PRIVATE);
    }

    /**
     * 获取编辑器
     * @param ctx
     * @return
     */
    public static final SharedPreferences.Editor getEditor(Context ctx) {
        return getPreferences(ctx).edit();
    }

    /**
     * 保存boolean值
     * @param ctx
     * @param key
     * @param value
     */
    public static void saveBoolean(Context ctx, String key, boolean value) {
        // The value is in memory at once, so a load straight after a save sees it; the disk
        // write follows in the background.
        SharedPreferences.Editor editor = getPreferences(ctx).edit();
        editor.putBoolean(key, value);
        commitAsync(editor);
        KTLog.d("LanvotecPersistence", "Persistence.save:" + key + "=" + value);
    }
    /**
     * 获取String
     * @param ctx
     * @param name
     * @param key
     * @return
     */
    public static String loadValue(Context ctx, String name, String key) {
        // Returns null when the key is absent or ctx is null.
        String value = loadString(ctx, name, key, null);
        KTLog.d("LanvotecPersistence", "Persistence.load:" + key + "=" + value);
        return value;
    }

    /**
     * 获取String
     * @param ctx
     * @param name
     * @param key
     * @param defaultValue
     * @return
     */
    public static String loadString(Context ctx, String name, String key, String defaultValue) {
        // A null context gives null here, not defaultValue.
        if (ctx == null) {
            return null;
        }
        SharedPreferences share = getPreferences(ctx);
        String value = share.getString(key, defaultValue);
        KTLog.d("LanvotecPersistence", "Persistence.load:" + key + "=" + value);
        return value;
    }

    /**
     * 保存String
     * @param ctx
     * @param name
     * @param key
     * @param value
     */
    public static void saveString(Context ctx, String name, String key, String value) {
        // With a null context the write is skipped without any error.
        if (ctx == null) {
            return;
        }
        SharedPreferences.Editor editor = getEditor(ctx);
        editor.putString(key, value);
        commitAsync(editor);
        KTLog.d("LanvotecPersistence", "Persistence.save:" + key + "=" + value);
    }
    
    /**
     * 清除所有存储的数据
     * @param ctx
     */
    public static void clearAll(Context ctx) {
        // Removes every key in the "elmetia" file.
        SharedPreferences.Editor editor = getEditor(ctx);
        editor.clear();
        commitAsync(editor);
        KTLog.d("LanvotecPersistence", "Persistence.clearAll" );
    }
    /**
     * 异步提交编辑新
     * @param editor
     */
    public static final void commitAsync(final SharedPreferences.Editor editor) {
        try {
            if (null == editor) {
                return;
            }
            // apply() puts the edit in memory at once, so a load straight after it sees the new
            // value, and writes the file in the background without blocking the calling thread;
            // edits reach the file in the order made.
            editor.apply();

        } catch (Exception e) {
            KTLog.e("LanvotecPersistence", "", e);
        }
    }
}
