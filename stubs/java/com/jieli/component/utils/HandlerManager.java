// Stand-in for HandlerManager of the Jieli component library (com.jieli.component), which no
// registry serves. Holds a Handler on the main looper.
package com.jieli.component.utils;

import android.os.Handler;
import android.os.Looper;

public class HandlerManager {
    private static final HandlerManager sInstance = new HandlerManager();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    public static HandlerManager getInstance() {
        return sInstance;
    }

    public Handler getMainHandler() {
        return mMainHandler;
    }
}
