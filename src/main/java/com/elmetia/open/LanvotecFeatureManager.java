/*
 * Turns the whitespace-separated keywords in the app's ELMETIA_DISABLE_FEATURES metadata entry
 * into bits of one static mask of disabled features, which hasFeature then tests. Bits are only
 * ever set, never cleared.
 */
package com.elmetia.open;

import android.content.Context;
import android.text.TextUtils;

import com.lanvotec.util.KTLog;
import com.lanvotec.util.SysUtils;

import java.util.StringTokenizer;

public class LanvotecFeatureManager {
    private static final String TAG = "LanvotecFeatureManager";
    private static final String KEY_DISABLED_FEATURES = "ELMETIA_DISABLE_FEATURES";
    private static final String KEY_FEATURE_ALBUM = "album";
    private static final String KEY_FEATURE_INTEGRATIONWARNING = "integration_warning";
    private static final String KEY_FEATURE_HIDE_TOTALUSERS = "hide_totalusers";
    private static long sDisabledFeatures;

    public static final long FEATURE_SCREENSHOTALBUMS = 4096L;
    public static final long FEATURE_NOTIFICATION_AND_REWARD = 8192L;
    public static final long FEATURE_INTEGRATION_WARNING = 16384L;
    public static final long FEATURE_HIDE_TOTALUSERS = 32768L;

    public static final boolean hasFeature(long feature){
        // A feature counts as present while its bit is clear; for example, after album is disabled
        // the mask holds 4096, so hasFeature(4096) is false and hasFeature(8192) stays true.
        return (sDisabledFeatures & feature) == 0;
    }

    static final void disableFeatures(long features) {
        // ORing lets several calls add up: disabling 4096 and then 32768 leaves the mask at 36864.
        sDisabledFeatures |= features;
        KTLog.d(TAG, "feature = " + features + "; sDisabledFeatures = " + sDisabledFeatures);
        disableFeaturesLog();
    }

    public static long getSDisabledFeatures() {
        return sDisabledFeatures;
    }

    private static void disableFeaturesLog() {
        if (!hasFeature(FEATURE_NOTIFICATION_AND_REWARD)) {
            KTLog.v("LanvotecNotification", "you have closed : notification and reward");
        }
    }

    public final static void fromConfig(Context context) {
        String config = SysUtils.getMetaData(context, KEY_DISABLED_FEATURES);
        if (!TextUtils.isEmpty(config)) {
            // StringTokenizer with no delimiter argument splits on spaces, tabs and line breaks;
            // tokens that match no keyword are skipped.
            StringTokenizer st = new StringTokenizer(config);
            while (st.hasMoreTokens()) {
                String s = st.nextToken();
                if (KEY_FEATURE_ALBUM.equalsIgnoreCase(s)) {
                    disableFeatures(FEATURE_SCREENSHOTALBUMS);
                } else if (KEY_FEATURE_INTEGRATIONWARNING.equalsIgnoreCase(s)) {
                    disableFeatures(FEATURE_INTEGRATION_WARNING);
                } else if (KEY_FEATURE_HIDE_TOTALUSERS.equals(s)) {
                    disableFeatures(FEATURE_HIDE_TOTALUSERS);
                }
            }
        }
    }

}
