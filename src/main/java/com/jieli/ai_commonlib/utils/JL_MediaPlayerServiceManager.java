/*
 * A singleton binds JL_MediaPlayerService through the context held by ContextUtil, so
 * ContextUtil.setContext must run before bindService. The connection callbacks set or clear the
 * cached player and then notify every registered listener on the main thread. A listener that
 * registers while a player is cached gets onSuccess straight away with the cached component name.
 * unbindService clears both the bound flag and the player.
 */
package com.jieli.ai_commonlib.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.jieli.audio.media_player.JL_MediaPlayer;
import com.jieli.audio.media_player.JL_MediaPlayerService;
import com.jieli.component.Logcat;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Binds the player service and hands out its JL_MediaPlayer. The player is null until the
 * service is bound. Listeners are told on the main thread.
 */
public class JL_MediaPlayerServiceManager {
    private static final String TAG = "JL_MediaPlayerServiceManager";
    private static JL_MediaPlayerServiceManager instance;

    private JL_MediaPlayer mJl_mediaPlayer;
    private ComponentName mComponentName;
    /**
     * True from a successful bindService until unbindService, so a repeated bindService is skipped
     * and an unbind is only sent while bound.
     */
    private boolean isBound;
    /**
     * Copy-on-write lets the notify loops run on the main thread while other threads register or
     * unregister.
     */
    private final List<OnBindStateChangeListener> mListeners = new CopyOnWriteArrayList<>();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    public static synchronized JL_MediaPlayerServiceManager getInstance() {
        if (instance == null) {
            instance = new JL_MediaPlayerServiceManager();
        }
        return instance;
    }

    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Logcat.i(TAG, "onServiceConnected : " + name + ", binder : " + service);
            // Any other binder type is reported as a failure with no player.
            if (service instanceof JL_MediaPlayerService.MediaPlayerBinder) {
                mJl_mediaPlayer = ((JL_MediaPlayerService.MediaPlayerBinder) service).getJl_mediaPlayer();
                // Kept so that listeners registering later get the same name, as
                // registerOnBindStateChangeListener shows.
                mComponentName = name;
                notifySuccess(mJl_mediaPlayer, name);
            } else {
                mJl_mediaPlayer = null;
                notifyFailed(name);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Logcat.i(TAG, "onServiceDisconnected : " + name);
            // isBound stays true here, so bindService will not bind again; with BIND_AUTO_CREATE
            // the system can call onServiceConnected again on this same connection.
            mJl_mediaPlayer = null;
            notifyFailed(name);
        }

        @Override
        public void onNullBinding(ComponentName name) {
            // Android 9+ calls this instead of onServiceConnected when onBind returns null.
            Logcat.i(TAG, "onNullBinding : " + name);
            mJl_mediaPlayer = null;
            notifyFailed(name);
        }
    };

    public void bindService() {
        if (isBound) return;
        Context context = ContextUtil.getContext();
        Intent intent = new Intent(context, JL_MediaPlayerService.class);
        // With BIND_AUTO_CREATE the service is created if needed; the result arrives later in
        // mServiceConnection.
        isBound = context.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
        if (!isBound) {
            Logcat.e(TAG, "bindService failed");
            // A failed bind still holds the connection; Android asks for an unbind.
            context.unbindService(mServiceConnection);
            // No component was reached, so listeners get onFailed with a null name.
            notifyFailed(null);
        }
    }

    public void unbindService() {
        if (isBound) {
            // The flag is cleared first, so a bindService call made from here on starts a new
            // bind.
            isBound = false;
            ContextUtil.getContext().unbindService(mServiceConnection);
        }
        // The player is dropped even when nothing was bound, and listeners are not told about it.
        mJl_mediaPlayer = null;
    }

    public JL_MediaPlayer getJl_mediaPlayer() {
        return mJl_mediaPlayer;
    }

    /**
     * A listener that comes after the bind is told onSuccess at once.
     */
    public void registerOnBindStateChangeListener(final OnBindStateChangeListener listener) {
        // Registering the same listener twice is ignored and does not repeat onSuccess.
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
            // A local copy is used so the posted callback hands over the player seen at
            // registration, even if the field is cleared before it runs.
            final JL_MediaPlayer player = mJl_mediaPlayer;
            if (player != null) {
                runOnMain(new Runnable() {
                    @Override
                    public void run() {
                        listener.onSuccess(player, mComponentName);
                    }
                });
            }
        }
    }

    public void unregisterOnBindStateChangeListener(OnBindStateChangeListener listener) {
        mListeners.remove(listener);
    }

    private void notifySuccess(final JL_MediaPlayer player, final ComponentName name) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                for (OnBindStateChangeListener listener : mListeners) {
                    listener.onSuccess(player, name);
                }
            }
        });
    }

    private void notifyFailed(final ComponentName name) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                for (OnBindStateChangeListener listener : mListeners) {
                    listener.onFailed(name);
                }
            }
        });
    }

    private void runOnMain(Runnable runnable) {
        // On the main thread the callback runs inline, so a listener can hear onSuccess before the
        // register call returns.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mMainHandler.post(runnable);
        }
    }

    public interface OnBindStateChangeListener {
        void onSuccess(JL_MediaPlayer player, ComponentName name);

        void onFailed(ComponentName name);
    }
}
