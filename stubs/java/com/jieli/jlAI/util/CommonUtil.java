// Stand-in for the context holder of the Jieli speech-AI SDK (com.jieli.jlAI), which no registry serves.
// The SpeechAiFactory/SpeechAiManager constructors set it before any handler is built.
package com.jieli.jlAI.util;

import android.content.Context;

public class CommonUtil {
    private static Context sContext;

    public static Context getContext() {
        return sContext;
    }

    /** Keeps the application context. */
    public static void setContext(Context context) {
        sContext = context.getApplicationContext();
    }
}
