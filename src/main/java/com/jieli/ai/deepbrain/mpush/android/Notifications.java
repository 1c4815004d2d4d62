/*
 * Keeps one process-wide NotificationManager; init fetches it from the given context only the
 * first time, so later calls change nothing.
 */
package com.jieli.ai.deepbrain.mpush.android;

import android.app.NotificationManager;
import android.content.Context;

/**
 * Holder of the notification service used by the push side.
 */
public final class Notifications {
    public static final Notifications I = new Notifications();

    private NotificationManager mNotificationManager;

    private Notifications() {
    }

    public void init(Context context) {
        if (mNotificationManager == null) {
            mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        }
    }
}
