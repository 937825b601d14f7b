/*
 * Keeps, in one static field, the application context of whatever Context is passed to init.
 */
package com.lanvotec.common.app;

import android.content.Context;

/**
 * Holds the application context that ComponentHub is started with.
 */
public class AppContext {

    private static Context context;

    public static void init(Context ctx) {
        context = ctx.getApplicationContext();
    }
}
