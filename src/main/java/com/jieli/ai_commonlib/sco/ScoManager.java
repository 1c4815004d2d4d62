/*
 * Runs a voice session over a Bluetooth headset. startRecording plays a notify tone on the
 * voice-call stream. When the tone finishes, in-call mode is entered and SCO is requested, either
 * through the headset's voice recognition or through AudioManager.startBluetoothSco. A broadcast
 * receiver waits for the audio link, then routes audio to SCO and starts ASR on the
 * BaseSpeechAiHandler; without off-call SCO support, ASR starts at once on the local microphone.
 * stopRecording removes the receiver and turns off SCO, the call mode and ASR. mSessionStarted and
 * the single receiver field carry state between these callbacks.
 */
package com.jieli.ai_commonlib.sco;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.text.TextUtils;

import com.jieli.ai_commonlib.BaseSpeechAiHandler;
import com.jieli.ai_commonlib.R;
import com.jieli.ai_commonlib.utils.ContextUtil;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcsp;
import com.jieli.component.Logcat;
import com.jieli.component.utils.ToastUtil;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

public class ScoManager {
    public final static String TAG = ScoManager.class.getSimpleName();
    /**
     * volatile so that the double-checked locking in getInstance publishes a fully built instance.
     */
    private static volatile ScoManager mInstance;
    private AudioManager audioManager;
    private BaseSpeechAiHandler mBaseSpeechAiHandler;
    // Set while a session that the tone started runs: on SCO, waiting for it, or on the local microphone.
    private boolean mSessionStarted;
    /**
     * A HashSet, so registering the same listener twice keeps one entry.
     */
    private Set<OnScoStatsListener> scoStatsListeners;
    public void registerOnScoStatsListener(OnScoStatsListener listener){
       scoStatsListeners.add(listener);
    }
    public void unregisterOnScoStatsListener(OnScoStatsListener listener){
        scoStatsListeners.remove(listener);
    }
    private  void notifyStarted(){
        for(OnScoStatsListener listener:scoStatsListeners){
            listener.onStarted();
        }
    }
    private  void notifyStoped(){
        for(OnScoStatsListener listener:scoStatsListeners){
            listener.onStoped();
        }
    }
    private  void notifyOnError(int errorCode,String errorMsg){
        for(OnScoStatsListener listener:scoStatsListeners){
            listener.onError(errorCode,errorMsg);
        }
    }
    public void setBaseSpeechAiHandler(BaseSpeechAiHandler baseSpeechAiHandler) {
        mBaseSpeechAiHandler = baseSpeechAiHandler;
    }

    private ScoManager() {
        scoStatsListeners=new HashSet<>();
        // The media player and both listener fields are set by their declarations before this
        // constructor body runs, so they can be wired here even though they are declared further
        // down.
        mMediaPlayer.setOnCompletionListener(mOnCompletionListener);
        mMediaPlayer.setOnPreparedListener(mOnPreparedListener);
        // The tone plays on the voice-call stream, whose volume handleTipVoicePlayComplete may
        // later raise to its maximum.
        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
        mMediaPlayer.setVolume(1f, 1f);
        audioManager = (AudioManager) ContextUtil.getContext().getSystemService(Context.AUDIO_SERVICE);
        // The manager starts in normal mode; in-call mode is entered only after the tone ends.
        audioManager.setMode(AudioManager.MODE_NORMAL);

    }

    public static ScoManager getInstance() {
        if (mInstance == null) {
            synchronized (ScoManager.class) {
                if (mInstance == null) {
                    mInstance = new ScoManager();
                }
            }
        }
        return mInstance;
    }

    private BluetoothHeadset getBluetoothHeadset() {
        return JL_BluetoothRcsp.instantiate(ContextUtil.getContext()).getBluetoothHfp();
    }

    // 录音的蓝牙设备
    private BluetoothDevice getBreBluetooth() {
        JL_BluetoothRcsp jl_bluetoothRcsp = JL_BluetoothRcsp.instantiate(ContextUtil.getContext());
        BluetoothDevice connectedDevice=jl_bluetoothRcsp.getConnectedDevice();
        if(connectedDevice==null){
            return null;
        }
        // A classic device is used as is. For any other type, the address is mapped through
        // exchangeBluetoothAddress to the matching remote device, which the headset calls then act
        // on. The method returns null when nothing is connected.
        if (connectedDevice.getType()==BluetoothDevice.DEVICE_TYPE_CLASSIC) {
            return connectedDevice;
        }else{
            return jl_bluetoothRcsp.getRemoteDevice
                    (jl_bluetoothRcsp.exchangeBluetoothAddress(connectedDevice.getAddress()));

        }
    }

    /**
     * 处理提示音播放结束的情况，可以在这里里面处理开启蓝牙录音的逻辑。
     */
    private void handleTipVoicePlayComplete(){
        final BluetoothHeadset headset = getBluetoothHeadset();
        // In-call mode is set before the SCO attempt; when no headset is found, the mode goes
        // back to normal.
        audioManager.setMode(AudioManager.MODE_IN_CALL);
        // Records whether this attempt found a headset; stopRecording reads the flag to decide
        // whether there is a session to end.
        mSessionStarted = headset != null;
        Logcat.e(TAG," ---------------------------headset.isBluetoothScoOn---------------------------------" + audioManager.isBluetoothScoOn());
        if (headset != null){
            // Without off-call SCO support the headset is bypassed and ASR runs on the local
            // microphone.
            if (audioManager.isBluetoothScoAvailableOffCall()) {
                // Any recognition already running on the device is stopped before a new one is
                // started. When the start succeeds, the code only registers the receiver and waits
                // for the audio link.
                headset.stopVoiceRecognition(getBreBluetooth());
                boolean isStartSco = headset.startVoiceRecognition(getBreBluetooth());
                Logcat.e(TAG," ---------------------------sco way--------------------------------" + isStartSco);
                if (!isStartSco) {
                    // When voice recognition was refused, SCO is opened directly at full call
                    // volume and the receiver waits for it. If SCO is already on, ASR starts at
                    // once.
                    if (!audioManager.isBluetoothScoOn()) {
                        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
                        audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, maxVolume, 0);
                        audioManager.startBluetoothSco();
                        registerSCOReceiver();
                    } else {
                       startAsr();
                    }
                } else {
                    registerSCOReceiver();
                }
            } else {
                ToastUtil.showToastShort("不支持蓝牙录音，改用本地录音！");
                startAsr();
            }
        }else{
            audioManager.setMode(AudioManager.MODE_NORMAL);
            ToastUtil.showToastShort("蓝牙没有连接！");
        }

    }

    /**
     * Starts recognition with an empty argument; nothing happens while no handler is set.
     */
    private void startAsr() {
        if (mBaseSpeechAiHandler != null) {
            mBaseSpeechAiHandler.startAsr("");
        }
    }

    /**
     * 开始录音
     */
    public void  startRecording() {
        Logcat.w(TAG, "-----------------startRecording---------------");
        playNotifyVoice();
        // Listeners get onStarted as soon as playNotifyVoice returns, before the tone ends or SCO
        // connects.
        notifyStarted();
    }

    /**
     * 停止录音
     */
    public void  stopRecording() {
        Logcat.w(TAG, "-----------------stopRecording---------------");
        // A receiver still waiting for the link is dropped. The rest acts while SCO is on or a
        // session has started, so a session that fell back to local recording or still waits for
        // SCO is stopped too, and onStoped is sent.
        unregisterSCOReceiver();
        if (audioManager != null && (audioManager.isBluetoothScoOn() || mSessionStarted)) {
            mSessionStarted = false;
            audioManager.setBluetoothScoOn(false);
            audioManager.stopBluetoothSco();
            audioManager.setMode(AudioManager.MODE_NORMAL);
            if (mBaseSpeechAiHandler != null) {
                mBaseSpeechAiHandler.stopAsr();
            }
            // Voice recognition on the device is stopped only while its headset audio is
            // connected.
            if (getBluetoothHeadset() != null) {
                if (getBluetoothHeadset().isAudioConnected(getBreBluetooth())) {
                    getBluetoothHeadset().stopVoiceRecognition(getBreBluetooth());
                }
            }
            notifyStoped();
        }
    }

    private SCOBroadcastReceiver mScoBroadcastReceiver;

    private class SCOBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Logcat.w(TAG, "sco intent : " + intent.getAction() + "\t state=" + intent.getExtras());
            String action = intent.getAction();
            // Both actions lead to the same steps when the state reports connected. The receiver
            // is unregistered first, so a matching event for the other action cannot start ASR a
            // second time. Then SCO is marked on, speakerphone off, and ASR started. Other states
            // are ignored, and the receiver stays registered until connected or stopRecording.
            if (!TextUtils.isEmpty(action) && action.equals(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED)) {
                Logcat.w(TAG, "sco intent : " + intent.getAction() + "\t state=" + intent.getIntExtra(BluetoothHeadset.EXTRA_STATE, -1));
                if (intent.getIntExtra(BluetoothHeadset.EXTRA_STATE, -1) == BluetoothHeadset.STATE_AUDIO_CONNECTED) {
                    unregisterSCOReceiver();
                    // 通知 OS 的 AudioManager 可以使用蓝牙 SCO 传输
                    audioManager.setBluetoothScoOn(true);
                    audioManager.setSpeakerphoneOn(false);
                    startAsr();
                }
            } else if (!TextUtils.isEmpty(action) && action.equals("android.media.ACTION_SCO_AUDIO_STATE_UPDATED")) {
                // These literals equal AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED, the action the
                // filter registers, and AudioManager.EXTRA_SCO_AUDIO_STATE.
                int audioState = intent.getIntExtra("android.media.extra.SCO_AUDIO_STATE", -1);
                Logcat.w(TAG, "sco state : " + audioState);
                if (AudioManager.SCO_AUDIO_STATE_CONNECTED == audioState) {
                    Logcat.w(TAG, "AudioManager.SCO_AUDIO_STATE_CONNECTED");
                    unregisterSCOReceiver();
                    // 通知 OS 的 AudioManager 可以使用蓝牙 SCO 传输
                    AudioManager audioManager = (AudioManager) ContextUtil.getContext()
                            .getSystemService(Context.AUDIO_SERVICE);
                    if (audioManager != null) {
                        audioManager.setBluetoothScoOn(true);
                        audioManager.setSpeakerphoneOn(false);
                    }
                    startAsr();
                }
            }
        }
    }

    private void registerSCOReceiver() {
        // The receiver is made here, and unregisterSCOReceiver nulls it, so the field is set only
        // while it is registered.
        if (mScoBroadcastReceiver == null) {
            mScoBroadcastReceiver = new SCOBroadcastReceiver();
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED);
        filter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
        ContextUtil.getContext().registerReceiver(mScoBroadcastReceiver, filter);
    }

    private void unregisterSCOReceiver() {
        // The null check means a call with nothing registered, as stopRecording may make, does
        // nothing.
        if (mScoBroadcastReceiver != null) {
            ContextUtil.getContext().unregisterReceiver(mScoBroadcastReceiver);
            mScoBroadcastReceiver = null;
        }
    }

    /**
     * 播放提示音
     */
    private MediaPlayer mMediaPlayer = new MediaPlayer();
    private final MediaPlayer.OnCompletionListener mOnCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            Logcat.w(TAG, "----------------mOnCompletionListener---------------- ");
            if (mMediaPlayer != null) {
                // Reset returns the player to idle before the session steps run, so the next
                // playNotifyVoice can set a data source.
                mMediaPlayer.reset();
                handleTipVoicePlayComplete();
            }
        }
    };
    private final MediaPlayer.OnPreparedListener mOnPreparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            // onPrepared调用后即可以播放
            if (mMediaPlayer != null) {
                // playNotifyVoice only prepares the player; playback begins here.
                mMediaPlayer.start();
            }
        }
    };

    private void playNotifyVoice() {
        Logcat.w(TAG, "playNotifyVoice => start Play.");
        // A tone still playing is stopped, and the player is reset so that a new data source can
        // be set.
        if (mMediaPlayer.isPlaying()) {
            mMediaPlayer.stop();
        }

        // 重置
        mMediaPlayer.reset();
        AssetFileDescriptor assetFileDescriptor = ContextUtil.getContext().getResources()
                .openRawResourceFd(R.raw.notify);
        try {
            mMediaPlayer.setDataSource(assetFileDescriptor.getFileDescriptor(),
                    assetFileDescriptor.getStartOffset(),
                    assetFileDescriptor.getLength());
            // prepare is synchronous. An IOException is only printed, so the tone does not play
            // and handleTipVoicePlayComplete is never reached for this start.
            mMediaPlayer.prepare();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                // The descriptor is closed whether or not setup succeeded; the player does not
                // need it kept open after setDataSource.
                assetFileDescriptor.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
