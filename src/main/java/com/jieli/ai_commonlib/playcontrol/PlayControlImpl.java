/*
 * Keeps one PlayControl facade over two concrete controls built together in the constructor, and
 * forwards each call to whichever is active. The phone control gets the device control as its
 * volume target, and both share one RCSP instance. A switch hands the internal fan-out callback to
 * the new control and clears it from the old one. As a result, only the active control's events
 * reach the registered listeners. onFrontdesk is kept here as well, so a control switched in while
 * the screen is in front starts ticking.
 */
package com.jieli.ai_commonlib.playcontrol;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.graphics.Bitmap;

import com.jieli.ai_commonlib.utils.ContextUtil;
import com.jieli.audio.media_player.JL_PlayMode;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcsp;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcspCallback;
import com.jieli.component.Logcat;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app's one play control. It drives the device's own player while a device is connected and
 * in its music (card) mode, else the phone player. The mode is checked again on every connection
 * change, every 0x84 mode report and every refresh; updateMode(false) switches to the phone until
 * the device's mode changes again. Every callback goes to every registered listener.
 */
public class PlayControlImpl implements PlayControl {
    private static final String TAG = "PlayControlImpl";
    /**
     * Set by getInstance and cleared by release, so the next getInstance builds fresh controls.
     */
    private static PlayControlImpl instance;

    private final JL_BluetoothRcsp mJl_bluetoothRcsp;
    private final BluetoothPlayControlImpl mBluetoothPlayControl;
    private final PhonePlayControlImpl mPhonePlayControl;
    /**
     * Set in the constructor by the first switch and never cleared, so the forwarding methods
     * always have a target.
     */
    private PlayControl mPlayControl;
    /**
     * Last result of the device-mode rule; only a change of it switches the player.
     */
    private boolean mDeviceMode;
    /**
     * Remembered across switches, so switchPlayControl can call onStart on the incoming control.
     */
    private boolean onFrontdesk = false;
    /**
     * Copy-on-write, so a listener can unregister while an event is being fanned out.
     */
    private final List<PlayControlCallback> mCallbacks = new CopyOnWriteArrayList<>();

    public static synchronized PlayControlImpl getInstance() {
        if (instance == null) {
            instance = new PlayControlImpl();
        }
        return instance;
    }

    /**
     * The device control is built first because the phone control takes it as its volume target.
     */
    private PlayControlImpl() {
        Context context = ContextUtil.getContext();
        mJl_bluetoothRcsp = JL_BluetoothRcsp.instantiate(context);
        mBluetoothPlayControl = new BluetoothPlayControlImpl(mJl_bluetoothRcsp, context);
        mPhonePlayControl = new PhonePlayControlImpl(mJl_bluetoothRcsp, mBluetoothPlayControl, context);
        mJl_bluetoothRcsp.registerBluetoothCallback(mJl_bluetoothRcspCallback);
        // The first switch always runs because mPlayControl is still null. Its onModeChange
        // reaches nobody, though, since mCallbacks is empty during construction.
        mDeviceMode = isDeviceMode();
        switchPlayControl(mDeviceMode);
    }

    private JL_BluetoothRcspCallback mJl_bluetoothRcspCallback = new JL_BluetoothRcspCallback() {
        @Override
        public void onConnection(BluetoothDevice device, int status) {
            super.onConnection(device, status);
            // Runs on every connection status, connect or disconnect, because isDeviceMode depends
            // on the connected device.
            checkDeviceMode();
        }

        @Override
        public boolean onDeviceCommand(byte[] cmd, byte[] param) {
            // cmd must hold at least one byte. Only 0x84 triggers a recheck, and super's result is
            // returned unchanged.
            if (cmd[0] == (byte) 0x84) {
                checkDeviceMode();
            }
            return super.onDeviceCommand(cmd, param);
        }
    };

    private boolean isDeviceMode() {
        // Both conditions are needed. For example, a device that is connected but not in music
        // mode gives false, which selects the phone control.
        return mJl_bluetoothRcsp.getConnectedDevice() != null && mJl_bluetoothRcsp.isDeviceMusicMode();
    }

    private void checkDeviceMode() {
        boolean deviceMode = isDeviceMode();
        // Compares against the last rule result, not the active control. After updateMode(false)
        // while the device stays in music mode, mDeviceMode stays true and later checks see no
        // change, so the phone control stays until the device's mode flips.
        if (deviceMode != mDeviceMode) {
            mDeviceMode = deviceMode;
            switchPlayControl(deviceMode);
        }
    }

    /**
     * Detaches the old player's control, attaches the new one, then tells the listeners the mode
     * and the whole state.
     */
    private void switchPlayControl(boolean deviceMode) {
        PlayControl playControl = deviceMode ? mBluetoothPlayControl : mPhonePlayControl;
        // If the target is already active there is no mode callback and no refresh.
        if (playControl == mPlayControl) return;
        Logcat.i(TAG, "switchPlayControl : " + (deviceMode ? "device" : "phone"));
        if (mPlayControl != null) {
            // The outgoing control stops ticking and loses the callback, so its late events cannot
            // reach listeners.
            mPlayControl.onPause();
            mPlayControl.setPlayControlCallback(null);
        }
        mPlayControl = playControl;
        mPlayControl.setPlayControlCallback(mPlayControlCallback);
        if (onFrontdesk) {
            mPlayControl.onStart();
        }
        // Sent before the refresh, so listeners know which player the state that follows belongs
        // to.
        mPlayControlCallback.onModeChange(deviceMode ? 1 : 0);
        mPlayControl.refresh();
    }

    /**
     * false: play on the phone (called before the phone starts playing). true: the device.
     */
    public void updateMode(boolean deviceMode) {
        // Leaves mDeviceMode unchanged, so checkDeviceMode overrides this choice only when the
        // device's mode actually changes.
        switchPlayControl(deviceMode);
    }

    public void registerPlayControlListener(PlayControlCallback callback) {
        // A listener that is already registered is not added again, so it receives each event
        // once.
        if (!mCallbacks.contains(callback)) {
            mCallbacks.add(callback);
        }
    }

    public void unregisterPlayControlListener(PlayControlCallback callback) {
        mCallbacks.remove(callback);
    }

    @Override
    public void playNext() {
        // This and the following transport and volume calls forward unchanged to whichever control
        // is active at call time.
        mPlayControl.playNext();
    }

    @Override
    public void playOrPause() {
        mPlayControl.playOrPause();
    }

    @Override
    public void playPre() {
        mPlayControl.playPre();
    }

    @Override
    public void play() {
        mPlayControl.play();
    }

    @Override
    public void pause() {
        mPlayControl.pause();
    }

    @Override
    public void setVolume(int value) {
        mPlayControl.setVolume(value);
    }

    @Override
    public void volumeUp() {
        mPlayControl.volumeUp();
    }

    @Override
    public void volumeDown() {
        mPlayControl.volumeDown();
    }

    @Override
    public void volumeDownByHand() {
        mPlayControl.volumeDownByHand();
    }

    @Override
    public void volumeUpByHand() {
        mPlayControl.volumeUpByHand();
    }

    @Override
    public void setPlaymode(JL_PlayMode playmode) {
        mPlayControl.setPlaymode(playmode);
    }

    @Override
    public void setNextPlaymode() {
        mPlayControl.setNextPlaymode();
    }

    @Override
    public void seekTo(int msec) {
        mPlayControl.seekTo(msec);
    }

    /**
     * Same as registerPlayControlListener.
     */
    @Override
    public void setPlayControlCallback(PlayControlCallback callback) {
        registerPlayControlListener(callback);
    }

    /**
     * Checks the device's mode first: the state poll can change it without a 0x84 report.
     */
    @Override
    public void refresh() {
        // If checkDeviceMode switches controls, the new control is refreshed inside the switch and
        // then once more here.
        checkDeviceMode();
        mPlayControl.refresh();
    }

    /**
     * Releases both players' controls; the next getInstance() builds a new one.
     */
    @Override
    public void release() {
        // The RCSP listener is removed first, so no mode change can switch controls while they are
        // being released.
        mJl_bluetoothRcsp.unregisterBluetoothCallback(mJl_bluetoothRcspCallback);
        mBluetoothPlayControl.release();
        mPhonePlayControl.release();
        mCallbacks.clear();
        // Locks the same class object that the static synchronized getInstance uses, so clearing
        // the singleton cannot interleave with creating one.
        synchronized (PlayControlImpl.class) {
            instance = null;
        }
    }

    @Override
    public boolean isPlay() {
        return mPlayControl.isPlay();
    }

    @Override
    public void onStart() {
        // Stored before forwarding, so a control switched in later also starts in front mode.
        onFrontdesk = true;
        mPlayControl.onStart();
    }

    @Override
    public void onPause() {
        onFrontdesk = false;
        mPlayControl.onPause();
    }

    /**
     * The only callback handed to the active control. It repeats each event to every listener in
     * registration order.
     */
    private PlayControlCallback mPlayControlCallback = new PlayControlCallback() {
        @Override
        public void onPlayStateChange(boolean isPlaying) {
            for (PlayControlCallback callback : mCallbacks) {
                callback.onPlayStateChange(isPlaying);
            }
        }

        @Override
        public void onModeChange(int mode) {
            for (PlayControlCallback callback : mCallbacks) {
                callback.onModeChange(mode);
            }
        }

        @Override
        public void onPlayModeChange(JL_PlayMode mode) {
            for (PlayControlCallback callback : mCallbacks) {
                callback.onPlayModeChange(mode);
            }
        }

        @Override
        public void onCoverChange(Bitmap cover) {
            for (PlayControlCallback callback : mCallbacks) {
                callback.onCoverChange(cover);
            }
        }

        @Override
        public void onTitleChange(String title) {
            for (PlayControlCallback callback : mCallbacks) {
                callback.onTitleChange(title);
            }
        }

        @Override
        public void onArtistChange(String artist) {
            for (PlayControlCallback callback : mCallbacks) {
                callback.onArtistChange(artist);
            }
        }

        @Override
        public void onDurationTimeChange(int duration) {
            for (PlayControlCallback callback : mCallbacks) {
                callback.onDurationTimeChange(duration);
            }
        }

        @Override
        public void onCurrentTimeChange(int currentTime) {
            for (PlayControlCallback callback : mCallbacks) {
                callback.onCurrentTimeChange(currentTime);
            }
        }

        @Override
        public void onValumeChange(int volume, int maxVolume) {
            for (PlayControlCallback callback : mCallbacks) {
                callback.onValumeChange(volume, maxVolume);
            }
        }

        @Override
        public void onDownloadStateChange(boolean complete) {
            for (PlayControlCallback callback : mCallbacks) {
                callback.onDownloadStateChange(complete);
            }
        }

        @Override
        public void onFailed(String msg) {
            for (PlayControlCallback callback : mCallbacks) {
                callback.onFailed(msg);
            }
        }
    };
}
