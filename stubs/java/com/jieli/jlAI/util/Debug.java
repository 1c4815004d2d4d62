// Stand-in for the log helper of the Jieli speech-AI SDK (com.jieli.jlAI), which no registry serves:
// android.util.Log behind a switch.
package com.jieli.jlAI.util;

import android.util.Log;

public class Debug {
    private static boolean isLog = true;

    public static void setIsLog(boolean log) {
        isLog = log;
    }

    public static void e(String tag, String msg) {
        if (isLog) {
            Log.e(tag, msg);
        }
    }

    public static void w(String tag, String msg) {
        if (isLog) {
            Log.w(tag, msg);
        }
    }

    public static void i(String tag, String msg) {
        if (isLog) {
            Log.i(tag, msg);
        }
    }
}
