/*
 * Reads and writes the user's community settings as "true"/"false" strings in one persistence
 * store. Some values are cached in fields after the first read, and others are read again on each
 * call. reset drops the singleton, so the next getInstance starts with empty caches and reads the
 * store again.
 */
package com.elmetia.session;

import com.lanvotec.util.Persistence;
import com.elmetia.network.Lifecycle;
import com.elmetia.core.ElmeTiaManager;

public class SettingManager implements Lifecycle {

    private static SettingManager instance;
    /**
     * A null value means not yet read from the store.
     */
    Boolean alwaysLoadImage;
    Boolean alwaysSendToSns;
    String sendToSnsSelectedType;

    private SettingManager() {
    }

    public static SettingManager getInstance() {
        if (instance == null) {
            instance = new SettingManager();
        }
        return instance;
    }


    public boolean isAlwaysLoadImage() {

        if (alwaysLoadImage == null) {
            String loadImageAlways = Persistence.loadString(ElmeTiaManager.getContext(), "rms_community_setting_type",
                    "rms_community_name_isAlwaysLoadImage", null);

            // A missing value gives false, while any stored text other than "false" gives true;
            // for example "yes" yields true.
            alwaysLoadImage = loadImageAlways != null && !"false".equals(loadImageAlways);
        }
        return alwaysLoadImage;
    }

    private void saveSetting(String key, String value) {
        Persistence.saveString(ElmeTiaManager.getContext(), "rms_community_setting_type", key, value);
    }

    public boolean isAlwaysSendMessage() {
        boolean isChecked;
        // Read on every call with no field cache, so a write is seen at once.
        String sendMessageAlways = Persistence.loadString(ElmeTiaManager.getContext(), "rms_community_setting_type",
                "rms_community_name_isAlwaysSendMessige", null);

        if (sendMessageAlways == null) {
            isChecked = true; //默认都勾上
        } else if ("false".equals(sendMessageAlways)) {
            isChecked = false;
        } else {
            isChecked = true;
        }

        return isChecked;

    }

    public void setAlwaysSendMessage(boolean isAlways) {
        saveSetting("rms_community_name_isAlwaysSendMessige", isAlways ? "true" : "false");
    }

    /**
     * Saves the value and returns the same value.
     */
    public boolean setAlwaysSendMessageFlag(boolean on) {
        setAlwaysSendMessage(on);
        return on;
    }

    public void setAlwaysSendToSns(boolean isAlways) {
        alwaysSendToSns = isAlways;
        saveSetting("rms_community_name_isAlwaysSendToSns", isAlways ? "true" : "false");
    }

    public String getSendToSnsSelectedType() {
        // If nothing is stored the field stays null, so every later call reads the store again
        // until a value is saved.
        if (sendToSnsSelectedType == null) {
            sendToSnsSelectedType = Persistence.loadString(ElmeTiaManager.getContext(), "rms_community_setting_type",
                    "rms_community_name_isAlwaysSendToSnsSelectedType", null);
        }
        return sendToSnsSelectedType;
    }

    public void setSendToSnsSelectedType(String isAlwaysSendToSnsSelectedType) {
        // The field is updated together with the store, so the getter returns the new value
        // without reading the store again.
        sendToSnsSelectedType = isAlwaysSendToSnsSelectedType;
        saveSetting("rms_community_name_isAlwaysSendToSnsSelectedType", isAlwaysSendToSnsSelectedType);
    }

    public void reset() {
        // Only the singleton reference is cleared, so a manager already obtained keeps its cached
        // values.
        instance = null;
    }

}
