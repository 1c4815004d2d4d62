/*
 * Gives access to one private preferences file of the app; putStringValue saves a string under a
 * key with apply, which writes to disk in the background.
 */
package com.jieli.ai.deepbrain.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferencesHelper {
    private static final String NAME = "deepbrain_preferences";

    public static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static void putStringValue(Context context, String key, String value) {
        getSharedPreferences(context).edit().putString(key, value).apply();
    }
}
