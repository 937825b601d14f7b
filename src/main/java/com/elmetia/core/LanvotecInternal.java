/*
 * Static holder for the screenshot directory, plus a query that consumes CommunityManager's
 * pending-update state.
 */
package com.elmetia.core;

public class LanvotecInternal {

    private static final String TAG = "LanvotecInternal";

    private static String screenshotDir = null;

    public static boolean queryScreenshotState(){
        return CommunityManager.consumeUpdate();
    }
    
    public static void setScreenshotDir(String dir) {
        screenshotDir = dir;
    }
    
    public static String getScreenshotDir() {
        return screenshotDir;
    }

}
