/*
 * Keeps the push client running inside an Android service and relays its events to MPushReceiver
 * as explicit broadcasts. onStartCommand creates the shared MPush instance if needed and, once it
 * has started, starts the client when there is network and puts the service in the foreground. If
 * creation fails, the service stops itself and schedules its own restart through an AlarmManager
 * alarm; onCreate cancels any such pending alarm. Each ClientListener callback packs its arguments
 * into an Intent with a fixed action, category and component.
 */
package com.jieli.ai.deepbrain.mpush.android;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.jieli.ai.deepbrain.mpush.jieli.MPushReceiver;
import com.mpush.api.Client;
import com.mpush.api.ClientListener;

/**
 * Util: 服务
 */
public final class MPushService extends Service implements ClientListener {
    public static final int NOTIFICATION_ID = 1003;
    public static final String NOTIFICATION_GROUP_ID = "samplegroup";
    public static final String TAG = "MPushService";
    public static final String ACTION_KICK_USER = "com.mpush.KICK_USER";
    public static final String ACTION_BIND_USER = "com.mpush.BIND_USER";
    public static final String ACTION_UNBIND_USER = "com.mpush.UNBIND_USER";
    public static final String ACTION_MESSAGE_RECEIVED = "com.mpush.MESSAGE_RECEIVED";
    public static final String ACTION_NOTIFICATION_OPENED = "com.mpush.NOTIFICATION_OPENED";
    public static final String ACTION_CONNECTIVITY_CHANGE = "com.mpush.CONNECTIVITY_CHANGE";
    public static final String ACTION_HANDSHAKE_OK = "com.mpush.HANDSHAKE_OK";

    /**
     * Extra keys shared with the receiver; each broadcast below puts only the extras that belong
     * to its action.
     */
    public static final String EXTRA_DEVICE_ID = "device_id";
    public static final String EXTRA_USER_ID = "user_id";
    public static final String EXTRA_PUSH_MESSAGE_ID = "push_message_id";
    public static final String EXTRA_PUSH_MESSAGE = "push_message";
    public static final String EXTRA_BIND_RET = "bind_ret";
    public static final String EXTRA_HEARTBEAT = "heartbeat";
    public static final String EXTRA_CONNECT_STATE = "connect_state";
    /**
     * Static and mutable: the foreground notification uses it as both small and large icon, so it
     * should hold a drawable resource id before the service starts on Android O and later.
     */
    public static int NOTIFY_ICON = -1;
    /**
     * Visible channel name; the channel is registered under PRIMARY_CHANNEL_ID.
     */
    private static final String PRIMARY_CHANNEL = "运行提示";
    private static final String PRIMARY_CHANNEL_ID = "com.example.channel";
    private NotificationManager mNotificationManager;
    private NotificationChannel mNotificationChannel;

    @Override
    public void onCreate() {
        super.onCreate();
        // A new instance means a restart has already happened, so any restart alarm still pending
        // is dropped.
        cancelAutoStartService(this);
    }

    /**
     * Restart delay in seconds for a failed start; it grows after each failure and returns to 5
     * after a successful start.
     */
    private int SERVICE_START_DELAYED = 5;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.e(TAG, "--------mpush 服务启动---------");
        // MPush.I is a shared singleton, so creation is attempted only when it has not already
        // started.
        if (!MPush.I.hasStarted()) {
            Log.e(TAG, "--------mpush create---------");
            MPush.I.checkInit(this).create(this);
        }
        // Checked again because the create call above may not leave the client started.
        if (MPush.I.hasStarted()) {
            Log.e(TAG, "--------mpush create notify---------");
            // Without a network the client is not started here; the service still goes to the
            // foreground.
            if (MPushReceiver.hasNetwork(this)) {
                MPush.I.client.start();
            }

            // Before Android O the work is passed to MPushFakeService; from O on, a channel must
            // exist before startForeground is called.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                MPushFakeService.startForeground(this);
            } else {
                createNotificationPrerequisites();
                startForeground(NOTIFICATION_ID, createForegroundNotification());
            }
            SERVICE_START_DELAYED = 5;
            // Passes START_STICKY in place of the incoming flags.
            return super.onStartCommand(intent, START_STICKY, startId);
        } else {
            Log.e(TAG, "--------mpush stop self ---------");
            // The return value is taken before stopSelf so it can still be returned.
            int start = super.onStartCommand(intent, flags, startId);
            stopSelf();
            startServiceAfterClosed(this, SERVICE_START_DELAYED);
            // Doubles the delay on each failure in this instance: 5, 10, 20, 40 seconds.
            SERVICE_START_DELAYED += SERVICE_START_DELAYED;
            return start;
        }
    }

    /**
     * The channel object is created once per instance and registered on each call.
     */
    private void createNotificationPrerequisites() {
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (mNotificationChannel == null) {
                mNotificationChannel = new NotificationChannel(PRIMARY_CHANNEL_ID, PRIMARY_CHANNEL, NotificationManager.IMPORTANCE_LOW);
            }
            mNotificationManager.createNotificationChannel(mNotificationChannel);
        }
    }

    private Notification createForegroundNotification() {
        NotificationCompat.Builder notificationBuilder = getBackgroundNotificationBuilder();
        // setDefaults(0) turns off default sound, vibration and lights for this notification.
        notificationBuilder.setGroup(NOTIFICATION_GROUP_ID)
                .setDefaults(0)
                .setOngoing(false);
        return notificationBuilder.build();
    }

    private NotificationCompat.Builder getBackgroundNotificationBuilder() {
        // The builder gets the channel name here, but setChannelId below replaces it with
        // PRIMARY_CHANNEL_ID, which matches the registered channel.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), PRIMARY_CHANNEL);
        builder.setAutoCancel(true)
                .setChannelId(PRIMARY_CHANNEL_ID)
                .setContentTitle("点播服务正在运行...")
                .setSmallIcon(NOTIFY_ICON)
                .setColor(0xFFFF468C)
                .setLargeIcon(BitmapFactory.decodeResource(getApplicationContext().getResources(), NOTIFY_ICON));
        return builder;
    }

    /**
     * 服务停止后延时启动
     *
     * @param context      Context
     * @param delaySeconds 延时时间（单位：s）
     */
    private static void startServiceAfterClosed(Context context, int delaySeconds) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The delay is multiplied in int arithmetic before being added to the wall-clock time; a
        // delay of 5 fires 5000 ms from now, and RTC_WAKEUP wakes the device for it.
        long triggerAtTime = System.currentTimeMillis() + delaySeconds * 1000;
        alarmManager.set(AlarmManager.RTC_WAKEUP, triggerAtTime, getOperation(context));
    }

    /**
     * 取消延时启动服务
     *
     * @param context Context
     */
    public static void cancelAutoStartService(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Works because getOperation builds the same service intent with the same request code,
        // which AlarmManager treats as the same alarm.
        alarmManager.cancel(getOperation(context));
    }

    /**
     * @param context Context
     * @return PendingIntent
     */
    private static PendingIntent getOperation(Context context) {
        Intent restartServiceIntent = new Intent(context, MPushService.class);
        // FLAG_CANCEL_CURRENT replaces any existing PendingIntent for this intent, so only one
        // restart alarm refers to this service at a time.
        return PendingIntent.getService(context, 0, restartServiceIntent, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.e(TAG, "--------mpush 服务被销毁---------");
    }

    @Override
    public void onReceivePush(Client client, byte[] content, int messageId) {
        Log.i(TAG, "onReceivePush : onReceivePush com.jieli.ai.deepbrain");
        // An explicit component with the app category targets only MPushReceiver; the raw payload
        // bytes and message id go as extras.
        ComponentName componentName = new ComponentName(getApplicationContext(), "com.jieli.ai.deepbrain.mpush.jieli.MPushReceiver");
        sendBroadcast(new Intent(ACTION_MESSAGE_RECEIVED)
                .setComponent(componentName)
                .addCategory("com.jieli.ai.deepbrain")
                .putExtra(EXTRA_PUSH_MESSAGE, content)
                .putExtra(EXTRA_PUSH_MESSAGE_ID, messageId)
        );
    }

    @Override
    public void onKickUser(String deviceId, String userId) {
        //被踢下线？解绑push
        MPush.I.unbindAccount();
        // The account is unbound before the receiver is told which device and user were kicked.
        ComponentName componentName = new ComponentName(getApplicationContext(), "com.jieli.ai.deepbrain.mpush.jieli.MPushReceiver");
        sendBroadcast(new Intent(ACTION_KICK_USER)
                .setComponent(componentName)
                .addCategory("com.jieli.ai.deepbrain")
                .putExtra(EXTRA_DEVICE_ID, deviceId)
                .putExtra(EXTRA_USER_ID, userId));
    }

    @Override
    public void onBind(boolean success, String userId) {
        Log.i(TAG, "onBind " + userId);
        ComponentName componentName = new ComponentName(getApplicationContext(), "com.jieli.ai.deepbrain.mpush.jieli.MPushReceiver");
        // Bind and unbind use the same extras; only the action tells them apart.
        sendBroadcast(new Intent(ACTION_BIND_USER)
                .setComponent(componentName)
                .addCategory("com.jieli.ai.deepbrain")
                .putExtra(EXTRA_BIND_RET, success)
                .putExtra(EXTRA_USER_ID, userId));
    }

    @Override
    public void onUnbind(boolean success, String userId) {
        ComponentName componentName = new ComponentName(getApplicationContext(), "com.jieli.ai.deepbrain.mpush.jieli.MPushReceiver");
        sendBroadcast(new Intent(ACTION_UNBIND_USER)
                .setComponent(componentName)
                .addCategory("com.jieli.ai.deepbrain")
                .putExtra(EXTRA_BIND_RET, success)
                .putExtra(EXTRA_USER_ID, userId));
    }

    @Override
    public void onConnected(Client client) {
        Log.i(TAG, "onConnected ");
        ComponentName componentName = new ComponentName(getApplicationContext(), "com.jieli.ai.deepbrain.mpush.jieli.MPushReceiver");
        // Connect and disconnect share one action and are told apart by the boolean connect-state
        // extra.
        sendBroadcast(new Intent(ACTION_CONNECTIVITY_CHANGE)
                .setComponent(componentName)
                .addCategory("com.jieli.ai.deepbrain")
                .putExtra(EXTRA_CONNECT_STATE, true)
        );
    }

    @Override
    public void onDisConnected(Client client) {
        ComponentName componentName = new ComponentName(getApplicationContext(), "com.jieli.ai.deepbrain.mpush.jieli.MPushReceiver");
        sendBroadcast(new Intent(ACTION_CONNECTIVITY_CHANGE)
                .setComponent(componentName)
                .addCategory("com.jieli.ai.deepbrain")
                .putExtra(EXTRA_CONNECT_STATE, false));
    }

    @Override
    public void onHandshakeOk(Client client, int heartbeat) {
        Log.i(TAG, "onHandshakeOk ");
        ComponentName componentName = new ComponentName(getApplicationContext(), "com.jieli.ai.deepbrain.mpush.jieli.MPushReceiver");
        sendBroadcast(new Intent(ACTION_HANDSHAKE_OK)
                .setComponent(componentName)
                .addCategory("com.jieli.ai.deepbrain")
                .putExtra(EXTRA_HEARTBEAT, heartbeat));
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Started service only; binding is not supported.
        return null;
    }
}
