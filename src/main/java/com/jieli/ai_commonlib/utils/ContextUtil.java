package com.jieli.ai_commonlib.utils;

import android.content.Context;

/**
 * Holds the application context, set by BluetoothApplication.onCreate.
 */
public class ContextUtil {
    private static Context sContext;

    public static void setContext(Context context) {
        sContext = context;
    }

    public static Context getContext() {
        return sContext;
    }
}
