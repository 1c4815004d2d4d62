// Stand-in for Logcat of the Jieli component library (com.jieli.component), which no registry
// serves. Thin wrappers over android.util.Log.
package com.jieli.component;

import android.util.Log;

public class Logcat {

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }
}
