package com.jieli.ai.deepbrain.mpush.android;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Before Android O: puts a service in the foreground with an empty notification, then this service
 * takes the same notification id and stops, which removes the notice while the service stays in
 * the foreground.
 */
public final class MPushFakeService extends Service {
    private static final int NOTIFICATION_ID = 1004;

    public static void startForeground(Service service) {
        service.startForeground(NOTIFICATION_ID, new Notification());
        service.startService(new Intent(service, MPushFakeService.class));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_ID, new Notification());
        stopSelf();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
