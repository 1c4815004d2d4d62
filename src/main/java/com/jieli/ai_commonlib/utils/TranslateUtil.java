package com.jieli.ai_commonlib.utils;

/**
 * Global translation mode of the phone side. The app has no switch for it, so it stays off;
 * device translation goes through InputInfo (funCode 4) instead.
 */
public class TranslateUtil {

    public static boolean isEnableTranslate() {
        return false;
    }

    public static String getInputLan() {
        return "zh";
    }

    public static String getOutputLan() {
        return "en";
    }
}
