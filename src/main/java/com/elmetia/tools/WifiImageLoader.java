/*
 * Decides before each image load whether the network may be used, based on a user setting and the
 * current connection, then hands the load to the base loader.
 */
package com.elmetia.tools;

import com.lanvotec.util.SysUtils;
import com.lanvotec.util.bitmap.BitmapLoadListener;
import com.lanvotec.util.bitmap.ImageLoader;
import com.elmetia.core.ElmeTiaManager;
import com.elmetia.session.SettingManager;

public class WifiImageLoader extends ImageLoader {
    @Override
    public void load(String source, int width, int height, BitmapLoadListener cb) {

        // Network loading is allowed when isAlwaysLoadImage is false or the device is on Wi-Fi;
        // only with the setting true and no Wi-Fi does the base loader run with network loading
        // off.
        boolean loadFromNetwork = (!SettingManager.getInstance().isAlwaysLoadImage()) || SysUtils.isNetworkTypeWifi(ElmeTiaManager.getContext());
        setLoadFromNetwork(loadFromNetwork);
        super.load(source, width, height, cb);

    }
}
