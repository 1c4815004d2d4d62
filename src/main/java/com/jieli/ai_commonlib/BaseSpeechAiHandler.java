/*
 * Connects a speech AI engine with a Bluetooth device, the phone's music player and the chat
 * record list. Device voice input arrives through mVoiceInteractionCallback in input way 0, 1 or
 * 2. Way 0 records through ScoManager, way 1 uses a speex file saved by SpeexHandler, and way 2
 * uses a speex stream decoded by SpeexStreamHandler. Input pauses playback and starts recognition.
 * Engine callbacks then record the user's text, store the AI result in resultMap under a fresh
 * sequence id and speak its message; when that speech finishes, onSpeechStatus either runs
 * handlerAiResult or schedules resumePlay. The flags isNeedResume and the static tfMode decide
 * whether resumePlay restarts the phone player or restores the device state.
 */
package com.jieli.ai_commonlib;

import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.jieli.ai_commonlib.bean.SpeechRecord;
import com.jieli.ai_commonlib.communicaion.AiRcspManager;
import com.jieli.ai_commonlib.communicaion.InputInfo;
import com.jieli.ai_commonlib.communicaion.VoiceInteractionCallback;
import com.jieli.ai_commonlib.playcontrol.PlayControlCallback;
import com.jieli.ai_commonlib.playcontrol.PlayControlImpl;
import com.jieli.ai_commonlib.receivers.AlarmBroadcastReceiver;
import com.jieli.ai_commonlib.sco.ScoManager;
import com.jieli.ai_commonlib.utils.AsrQueue;
import com.jieli.ai_commonlib.utils.JL_MediaPlayerServiceManager;
import com.jieli.ai_commonlib.utils.ParamSettings;
import com.jieli.ai_commonlib.utils.RecordUtil;
import com.jieli.ai_commonlib.utils.TranslateUtil;
import com.jieli.audio.media_player.JL_MediaPlayer;
import com.jieli.audio.media_player.JL_MediaPlayerCallback;
import com.jieli.audio.media_player.JL_PlayMode;
import com.jieli.audio.media_player.Music;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcsp;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcspCallback;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcspRespond;
import com.jieli.component.Logcat;
import com.jieli.component.audio.ShortAudioPlayer;
import com.jieli.component.network.NetWorkUtil;
import com.jieli.component.utils.SystemUtil;
import com.jieli.component.utils.ToastUtil;
import com.jieli.component.utils.ValueUtil;
import com.jieli.jlAI.bean.AISpeechError;
import com.jieli.jlAI.bean.AsrResult;
import com.jieli.jlAI.bean.Instruction;
import com.jieli.jlAI.bean.JL_Album;
import com.jieli.jlAI.bean.JL_Music;
import com.jieli.jlAI.bean.NluResult;
import com.jieli.jlAI.bean.SpeechAiResult;
import com.jieli.jlAI.interfaces.IEnableConfigFunc;
import com.jieli.jlAI.interfaces.ISpeechAiFunc;
import com.jieli.jlAI.interfaces.SpeechAiListener;
import com.jieli.jlAI.util.CommonUtil;
import com.jieli.jlAI.util.Debug;
import com.jieli.jlAI.util.IStatus;
import com.jieli.jl_phone.JL_Phone;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * ai处理类
 */
public class BaseSpeechAiHandler implements SpeechAiListener, IStatus {
    private static String TAG = "SpeechAiHandler";
    private ISpeechAiFunc mISpeechAiFunc;
    private SpeechRecord mSpeechRecord;
    /**
     * Sequence id for AI results. It starts at 0xff and is incremented before each use, so result
     * ids begin at 256 and stay above the fixed ids 0xe9 to 0xf5 below; onSpeechStatus can
     * therefore tell a result speech from an alarm or error speech. release sets it back to 0xff.
     */
    private int speakSeq = 0xff;
    /**
     * Pending AI results keyed by the utterance id they are spoken under. Entries are added in
     * onSpeechAiResult, removed when their speech finishes, and all dropped by pauseAudioPlay.
     */
    private Map<String, SpeechAiResult> resultMap;
    protected Handler mUIHandler;
    /**
     * Replaced by each device onStartInput; its input way (0, 1 or 2) selects the branch taken in
     * the input, cancel, status and error handlers below.
     */
    private InputInfo mInputInfo = new InputInfo();

    /**
     * APP名称
     */
    protected String robotName;
    private AlarmBroadcastReceiver broadcastReceive;
    /**
     * Fixed utterance ids. onSpeechStatus and onSpeechError compare the utterance id string
     * against them to choose what happens after a speech ends.
     */
    public static final int ALARM_SPEAK_ID = 0xe9;
    public static final int NAVI_SPEAK_ID = 0xeb;
    public static final int ERROR_NOTIFY_ID = 0xf4;
    public static final int ERROR_TRANSLATE_ID = 0xf5;

    /**
     * Holds the alarm text only after the device accepts the mode-change command sent in tf mode;
     * onDeviceCommand speaks it and empties it.
     */
    public String current_alamr_text;
    private JL_BluetoothRcsp mJl_bluetoothRcsp;
    private AiRcspManager mAiRcspManager;
    protected JL_MediaPlayer mJL_MusicPlayer;


    /**
     * True when the phone player was playing (and the device was not in tf mode) at the moment
     * input paused it. resumePlay restarts the player only while this is true. Commands that take
     * over playback themselves clear it.
     */
    private boolean isNeedResume;
    /**
     * Set by pauseAudioPlay and cleared by resumePlay; while it is set, a play-state change to
     * playing stops the current TTS.
     */
    private boolean isRecoding = false;
    /**
     * Static, so every handler instance shares it. It is set from the device's music mode when
     * playback is paused, and it makes resume and music commands go through AiRcspManager instead
     * of the phone player.
     */
    private static boolean tfMode;
    //设备是否在对话
    private boolean deviceSpeeching;
    /**
     * Within this class it is only cleared, after the speech that follows a locked session
     * finishes or fails, together with re-allowing device input.
     */
    private boolean lockDevice; // 手机端和设备同时对话，锁住设备端。
    private SpeexHandler mSpeexHandler;
    private SpeexStreamHandler mSpeexStreamHandler;

    public InputInfo getInputInfo() {
        return mInputInfo;
    }

    public static boolean isTfMode() {
        return tfMode;
    }

    public boolean isLockDevice() {
        return lockDevice;
    }

    public void setLockDevice(boolean lockDevice) {
        this.lockDevice = lockDevice;
    }

    /**
     * If construction throws, the exception is printed and mJl_phone keeps its previous value;
     * handlerPhoneCall relies on this object for contact lookup and dialing.
     */
    private void initJL_Phone() {
        try {
            mJl_phone = new JL_Phone(CommonUtil.getContext());
            mJl_phone.setPhoneListener(mJl_phoneListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private static final int DELAY_TIME = 500;
    /**
     * Created on the constructing thread's looper. It delays resumePlay by DELAY_TIME after a
     * speech ends, and release removes anything still pending.
     */
    private Handler mHandler = new Handler();


    /**
     * Receives the output of the speex stream decoder and forwards each chunk to the engine,
     * feeding the "stream" recognition that onAsrStart opens for input way 2.
     */
    private SpeexStreamHandler.OnSeexStreamHandlerListener onSeexStreamHandlerListener = new SpeexStreamHandler.OnSeexStreamHandlerListener() {
        @Override
        public void onStream(byte[] bytes) {
            mISpeechAiFunc.writeData(bytes);
        }

        @Override
        public void onAsrError() {

        }
    };

    private JL_BluetoothRcspCallback mCallback = new JL_BluetoothRcspCallback() {
        @Override
        public void onFunEnableConfigCallback(final int enableConfig) {
            super.onFunEnableConfigCallback(enableConfig);
            Logcat.e(TAG, "-------------onFunEnableConfigCallback-------------------");
            // Only engines that implement IEnableConfigFunc are told whether the device enables
            // navigation.
            if (mISpeechAiFunc instanceof IEnableConfigFunc) {
                ((IEnableConfigFunc) mISpeechAiFunc).setNaviEnable(JL_BluetoothRcsp.isMapEnable(enableConfig));
            }
        }

        @Override
        public void onConnection(BluetoothDevice device, int status) {
            super.onConnection(device, status);
            // On connection status 2 the running recognition is cancelled, and for stream input
            // the decoder is stopped so no more data is written to the engine.
            if (status == 2) {
                mISpeechAiFunc.cancelAsr();
                if (getInputInfo().getInputWay() == 2) {
                    mSpeexStreamHandler.stopDecodeVoice();
                }
            }
        }

        @Override
        public boolean onDeviceCommand(byte[] cmd, byte[] extra) {
            // Reads cmd[0] and cmd[2], so every device command reaching here must be at least
            // three bytes long. This matches the command sent in sendModeChangeCmdWhenAalrm; the
            // stored alarm text is spoken once and then cleared.
            if ((cmd[0] & 0xff) == 0x98) {
                if ((cmd[2] & 0xff) == 0x02) {
                    if (!TextUtils.isEmpty(current_alamr_text)) {
                        // With ALARM_SPEAK_ID as the id, when this speech ends
                        // onSpeechStatus runs the alarm branch: it unlocks device input and
                        // schedules resumePlay.
                        mISpeechAiFunc.speak(current_alamr_text, String.valueOf(ALARM_SPEAK_ID));
                        current_alamr_text = "";
                        Logcat.e(TAG, "-------------alarm-------------------" + current_alamr_text);
                    }
                }
            }
            // The base callback's return value is passed back unchanged, whether or not the alarm
            // branch ran.
            return super.onDeviceCommand(cmd, extra);
        }
    };

    /**
     * Clears isNeedResume once music starts or completes, so a later resumePlay does not restart
     * the player a second time.
     */
    private JL_MediaPlayerCallback jl_mediaPlayerCallback = new JL_MediaPlayerCallback() {
        @Override
        public void onMusicPlay() {
            super.onMusicPlay();
            if (isNeedResume) {
                isNeedResume = false;
            }
        }

        @Override
        public void onMusicCompletion() {
            super.onMusicCompletion();
            if (isNeedResume) {
                isNeedResume = false;
            }
        }

    };
    private VoiceInteractionCallback mVoiceInteractionCallback = new VoiceInteractionCallback() {

        @Override
        public void onStartInput(InputInfo info) {
            // Marks the device as talking and pauses playback before the new input info is stored.
            // pauseAudioPlay records whether music has to be resumed afterwards.
            setDeviceSpeeching(true);
            pauseAudioPlay();
            mInputInfo = info;
            // Way 1 cannot start recognition yet: SpeexHandler first saves the incoming speex data
            // to a file, and onSeexHandlerListener.onAsrStart starts recognition once the path is
            // known. Other ways start at once.
            if (mInputInfo.getInputWay() != 1) {
                Debug.e(TAG, "-------------onStartInput -----------onAsrStart------");
                onAsrStart(info);
            } else {
                if (mSpeexHandler != null) {
                    mSpeexHandler.startFileThread();
                }
            }
        }

        @Override
        public void onStartInput(byte way) {
        }

        @Override
        public void onEndInput() {
            setDeviceSpeeching(false);
            Debug.e("command", "----------------------------------------onEndInput---------------------------");
            // Way 1 finishes the file being saved, which leads to onAsrStart or onAsrError through
            // onSeexHandlerListener; way 0 stops the SCO recording; way 2 needs nothing here.
            if (mSpeexHandler != null && mInputInfo.getInputWay() == 1) {
                mSpeexHandler.stopSaveFile();
            } else {
                if (mInputInfo.getInputWay() == 0) {
                    ScoManager.getInstance().stopRecording();
                }
            }

        }

        @Override
        public void onCancelInput() {
            // Way 0 stops the SCO recording, way 2 cancels recognition, and way 1 cancels the file
            // save. Any other way, or way 1 without a SpeexHandler, falls through to cancelling
            // recognition.
            if (mInputInfo.getInputWay() == 0) {
                ScoManager.getInstance().stopRecording();
            } else {
                if (mInputInfo.getInputWay() == 2) {
                    mISpeechAiFunc.cancelAsr();
                    return;
                }
                if (mInputInfo.getInputWay() == 1 && mSpeexHandler != null) {
                    mSpeexHandler.cancelSaveFile();
                    return;
                }

                mISpeechAiFunc.cancelAsr();
            }

        }

        @Override
        public void onExitChatMode() {
            // The device gave up waiting for speech, so playback paused by onStartInput is resumed
            // and the talking flag is cleared.
            ToastUtil.showToastShort("语音输入等待超时");
            resumePlay();
            setDeviceSpeeching(false);
        }

        @Override
        public void onSpeexDataReceive(byte[] bytes) {
            // Incoming speex data goes to the file only while way 1 is saving one; for way 2 it
            // goes to the stream decoder. Anything else is dropped.
            if (mSpeexHandler != null && mSpeexHandler.isSaveFile()
                    && mInputInfo.getInputWay() == 1) {
                mSpeexHandler.saveFile(bytes);
            } else {
                if (mSpeexStreamHandler != null && mInputInfo.getInputWay() == 2) {
                    mSpeexStreamHandler.decodeVoiceStream(bytes);
                }
            }
        }
    };

    private SpeexHandler.OnSeexHandlerListener onSeexHandlerListener = new SpeexHandler.OnSeexHandlerListener() {
        @Override
        public void onAsrStart(String filePath) {
            // The saved file path is put into the shared input info, and onAsrStart reads it from
            // there to queue and recognise the file.
            mInputInfo.setFilePath(filePath);
            Debug.e(TAG, "-------------onSeexHandlerListener -----------onAsrStart------");
            BaseSpeechAiHandler.this.onAsrStart(mInputInfo);
        }

        @Override
        public void onAsrError() {
            BaseSpeechAiHandler.this.onAsrError(mInputInfo);

        }
    };


    private JL_Phone mJl_phone;
    /**
     * Every callback is empty; the phone object is used here only for contact lookup and dialing.
     */
    private JL_Phone.JL_PhoneListener mJl_phoneListener = new JL_Phone.JL_PhoneListener() {
        @Override
        public String makeAudioFile(String s) {
            return null;
        }

        @Override
        public void hangup() {

        }

        @Override
        public void contactInitStart() {

        }

        @Override
        public void contactInitDone() {

        }

        @Override
        public void onScoConnection(String s, int i) {

        }

        @Override
        public void callIncoming(String number) {

        }

        @Override
        public void calling() {

        }
    };

    /**
     * The constructor builds the helpers and registers every callback that release unregisters. It
     * also registers a broadcast receiver for the two alarm actions. If the media player service
     * is not bound yet, the player is null, and its callbacks are registered later by
     * onBindStateChangeListener. Constructing a handler resets the static tfMode for every
     * instance.
     */
    public BaseSpeechAiHandler(ISpeechAiFunc iSpeechAiFunc, @NonNull String aiName) {
        mISpeechAiFunc = iSpeechAiFunc;
        resultMap = new HashMap<>();
        speakSeq = 0xff;
        mJl_bluetoothRcsp = JL_BluetoothRcsp.instantiate(null);
        mAiRcspManager = AiRcspManager.getInstance();
        broadcastReceive = new AlarmBroadcastReceiver(this);
        broadcastReceive.setName(aiName);
        robotName = aiName;
        IntentFilter filter = new IntentFilter();
        filter.addAction("ai_speech_cmd_alarm_task_notify");
        filter.addAction("com.jieli.aimate.alarm_handler");
        CommonUtil.getContext().registerReceiver(broadcastReceive, filter);
        initJL_Phone();
        mJL_MusicPlayer = JL_MediaPlayerServiceManager.getInstance().getJl_mediaPlayer();
        mSpeexHandler = new SpeexHandler(CommonUtil.getContext());
        JL_MediaPlayerServiceManager.getInstance().registerOnBindStateChangeListener(onBindStateChangeListener);
        mAiRcspManager.registerVoiceInteractionCallback(mVoiceInteractionCallback);
        mSpeexHandler.setOnSeexHandlerListener(onSeexHandlerListener);
        mJl_bluetoothRcsp.registerBluetoothCallback(mCallback);
        mSpeexStreamHandler = new SpeexStreamHandler();
        // Whether the stream handler saves its output follows the play-stream setting read at
        // construction time.
        mSpeexStreamHandler.setSaveOut(ParamSettings.getInstance().isPlayStream());
        mSpeexStreamHandler.setOnSeexStreamHandlerListener(onSeexStreamHandlerListener);
        if (mJL_MusicPlayer != null) {
            mJL_MusicPlayer.registerMusicPlayerCallback(jl_mediaPlayerCallback);
            PlayControlImpl.getInstance().registerPlayControlListener(mPlayControlCallback);
        }
        setTfMode(false);
    }

    public void setUIHandler(android.os.Handler handler) {
        mUIHandler = handler;
    }


    /**
     * Pauses every audio source before recognition. tf mode is read from the device only when it
     * is not already set and the device version supports it, so it stays set until resumePlay or a
     * command clears it. isNeedResume is computed only when still false, so a second pause, such
     * as a wake-up followed by ASR start, keeps the first answer. TTS is stopped and pending
     * results are dropped, so a cut-off speech cannot trigger its instruction.
     */
    public void pauseAudioPlay() {
        isRecoding = true;
        if (!isTfMode() && !JL_BluetoothRcsp.versionIsBeforeV220(mJl_bluetoothRcsp.getStateInfos().enableConfig)) {
            //小于技术2.20，不做tf模式处理。
            setTfMode(mJl_bluetoothRcsp.isDeviceMusicMode());
        }

        Debug.w("command", "-----pauseAudioPlay------------" + "tfmode:" + isTfMode());
        if (!isNeedResume) {
            isNeedResume = PlayControlImpl.getInstance().isPlay() && !isTfMode();
        }
        // In tf mode the device keeps its own playback state; only the phone-side play control is
        // paused.
        if (!isTfMode()) {
            PlayControlImpl.getInstance().pause();
        }
        if (mJL_MusicPlayer != null) {
            mJL_MusicPlayer.pause();
        }
        if (mISpeechAiFunc != null) {
            mISpeechAiFunc.stopTts();
            resultMap.clear();
        }
    }

    public void startAsr(String filePath) {
        mISpeechAiFunc.startAsr(filePath);
    }

    public void stopAsr() {
        mISpeechAiFunc.cancelAsr();
    }


    /**
     * Undoes pauseAudioPlay. A subclass returning false from isNeedResumePlayAfterAsr only clears
     * the flags. In tf mode the device state is restored. Otherwise the player restarts only if it
     * was playing when paused. Example: music playing, not tf, so pause sets isNeedResume to true,
     * and this call plays it and sets it back to false.
     */
    public void resumePlay() {
        Debug.w("command", "-----resumePlay------------" + "\t"
                + "tfMode:" + isTfMode() + "\t"
                + "+mJL_MusicPlayer.isPlaying" + (mJL_MusicPlayer != null && mJL_MusicPlayer.isPlaying()) + "\t" + "isNeedResume" + isNeedResume);
        Debug.w("command", "com.jieli.ai_commonlib" + "packageName:" + getClass().getPackage().getName());
        isRecoding = false;
        if (!isNeedResumePlayAfterAsr()) {
            setTfMode(false);
            isNeedResume = false;
            return;

        }

        if (isTfMode()) {
            AiRcspManager.recoverState();
            setTfMode(false);
        } else {
            if (isNeedResume) {
                if (mJL_MusicPlayer != null) {
                    mJL_MusicPlayer.play();
                }
                isNeedResume = false;
            }
        }

    }


    public static void setTfMode(boolean tfMode) {
        Logcat.i(TAG, "--------------------setTfMode-----------------" + tfMode);
        BaseSpeechAiHandler.tfMode = tfMode;
    }

    /**
     * Uses id 0, which makes the utterance id empty; an empty id is never a resultMap key, so
     * finishing this speech does not resume playback.
     */
    public void speakText(String text) {
        speakText(0, text);
    }

    /**
     * Adds a robot chat record for the text unless it is a translate error, then speaks it. A
     * non-zero flag shows the logo on the record. A positive aiResult becomes the utterance id:
     * 256 gives "256", and 0 gives "". An alarm in tf mode is not spoken here. A mode-change
     * command goes to the device, and the text is spoken when the device answers through
     * onDeviceCommand. Empty text does nothing.
     */
    public void speakText(String text, int aiResult, int flag) {
        if (!TextUtils.isEmpty(text)) {
            Logcat.i("zzc", "speak text : " + text + " ,seq = " + aiResult);
            if (ERROR_TRANSLATE_ID != aiResult) {
                SpeechRecord data = new SpeechRecord();
                data.setType(1);
                data.setUserName(robotName);
                data.setText(text);
                data.setTime(Calendar.getInstance().getTimeInMillis());
                if (flag != 0) {
                    data.setShowLogo(true);
                }
                RecordUtil.getInstance().addRecord(data);
            }
            if (mISpeechAiFunc != null) {
                if (isTfMode() && aiResult == ALARM_SPEAK_ID) {
                    sendModeChangeCmdWhenAalrm(text);
                } else {
                    mISpeechAiFunc.speak(text, String.valueOf((aiResult > 0) ? aiResult : ""));
                }
            }
        }
    }

    /**
     * Sends the three-byte command that onDeviceCommand later recognises. It sends the same
     * command again each time the response status is 5, and stores the alarm text when the status
     * is 0; any other status drops the text.
     */
    private void sendModeChangeCmdWhenAalrm(final String text) {
        mJl_bluetoothRcsp.sendCommandToDevice(new byte[]{(byte) 0x98, 0x00, 0x02}, new JL_BluetoothRcspRespond() {
            @Override
            public void onRespond(int cmdStatus, int cmdCode) {
                super.onRespond(cmdStatus, cmdCode);
                if (cmdStatus == 5) {
                    sendModeChangeCmdWhenAalrm(text);
                } else if (cmdStatus == 0) {
                    current_alamr_text = text;
                }
            }
        });
    }

    /**
     * Note the argument order, id first; it forwards with flag 0, so no logo is shown.
     */
    public void speakText(int aiResult, String text) {
        speakText(text, aiResult, 0);
    }

    @Override
    public void onWakeUpError(AISpeechError aiSpeechError) {

    }

    @Override
    public void onWakeUpStop() {

    }

    @Override
    public void onWakeUpAudio(byte[] data, int offset, int length) {

    }

    /**
     * The engine's recognition state drives the device. Statuses 1 and 3 pause playback. Statuses
     * 6, 10 and ASR_STATUS_ERROR_END end device-side recording. Way 0 stops SCO and way 2 stops
     * the decoder and sends the speech-stop command; both then feed byte 0xa1 back through
     * parseCmd. Way 1 needs nothing, as its file was already complete.
     */
    @Override
    public void changeAsrStatus(int status) {
        Logcat.e(TAG, "--------------------changeAsrStatus-----------------" + status);
        switch (status) {
            case 1:
            case 3:
                pauseAudioPlay();
                break;
            case 6:
            case 10:
            case ASR_STATUS_ERROR_END:
                //手机端语音结束通知设备端录音结束
                if (mInputInfo.getInputWay() == 0) {
                    ScoManager.getInstance().stopRecording();
                    mAiRcspManager.parseCmd(new byte[]{(byte) 0xa1});
                } else if (mSpeexStreamHandler != null && mInputInfo.getInputWay() == 2) {
                    mSpeexStreamHandler.stopDecodeVoice();
                    mAiRcspManager.sendHandleSpeechStopCmd(null);
                    mAiRcspManager.parseCmd(new byte[]{(byte) 0xa1});
                }
                break;
        }
    }

    @Override
    public void onAsrAudio(byte[] data, int offset, int length) {

    }

    @Override
    public void onAsrVolume(int volume, int max) {

    }

    @Override
    public void onAsrResult(AsrResult asrResult) {

    }

    /**
     * The user's recognised text is recorded only outside translate mode and when the input's
     * function code is not 4.
     */
    @Override
    public void onAsrResult(String result) {
        Logcat.w(TAG, "-------------------onAsrResult-------------" + result);
        if (!TranslateUtil.isEnableTranslate()
                && getInputInfo().getFunCode() != 4) {
            mSpeechRecord = new SpeechRecord();
            mSpeechRecord.setUserName( "我");
            mSpeechRecord.setType(0);
            mSpeechRecord.setText(result);
            mSpeechRecord.setTime(Calendar.getInstance().getTimeInMillis());
            RecordUtil.getInstance().addRecord(mSpeechRecord);
        }
    }

    /**
     * One queued input is consumed per failure, and only when the queue is then empty is the
     * device told the speech failed and an error message spoken.
     */
    @Override
    public void onAsrFinishError(AISpeechError aiSpeechError) {
        Logcat.w(TAG, "-------------------onAsrFinishError-------------");
        if (aiSpeechError == null)
            return;
        int code = aiSpeechError.getErrorCode();
        String msg = "识别失败，" + aiSpeechError.toString();
        Logcat.w(TAG, msg);
        AsrQueue.getInstance().poll();
        if (AsrQueue.getInstance().isEmpty()) {
            mAiRcspManager.sendHandleSpeechFinishCmd(false, null);

            // Checks run in order: no network first; then code 2336, which speaks the engine's own
            // message; then any non-empty message is replaced by a can't-hear phrase. The last two
            // branches therefore only run when the message is empty. In translate mode or function
            // code 4 that empty message is passed on, and speakText ignores empty text.
            String speak = null;
            if (!NetWorkUtil.checkNetworkIsAvailable()) {
                speak = "网络好像出了点问题，请检测网络";
            } else if (code == 2336) {
                speak = aiSpeechError.getErrorMessage();
            } else if (!TextUtils.isEmpty(aiSpeechError.getErrorMessage())) {
                speak = "对不起，" + robotName + "听不清楚你说什么";
            } else if (!TranslateUtil.isEnableTranslate()
                    && getInputInfo().getFunCode() != 4) {
                speak = "语音识别失败";
            } else {
                speak = aiSpeechError.getErrorMessage();
            }
            //手机端语音识别失败
            if (!TranslateUtil.isEnableTranslate()
                    && getInputInfo().getFunCode() != 4) {
                speakText(ERROR_NOTIFY_ID, speak);
            } else {
                speakText(ERROR_TRANSLATE_ID, speak);
            }
        } else {
            Logcat.w(TAG, "332 " + "AsrQueue is not empty.");
        }
    }

    @Override
    public void handlerNluResult(NluResult nluResult) {
        Logcat.i("zzc", " nluResult ok");
    }

    @Override
    public void onSpeechProgress(String utteranceId, int progress) {

    }

    /**
     * Only the finish status is handled. An alarm speech, or any speech while the device is
     * locked, re-allows device input first. A stored result with an instruction goes to
     * handlerAiResult; one without resumes playback after DELAY_TIME. The result is removed either
     * way. Unstored ids resume only for the alarm and error-notify ids. For example, the "在"
     * spoken after a wake-up uses id "" and leaves playback paused for the recognition that
     * follows.
     */
    @Override
    public void onSpeechStatus(int status, String utteranceId) {
        switch (status) {
            case SPEECH_STATUS_FINISH:
                if (utteranceId.equals(String.valueOf(ALARM_SPEAK_ID)) || isLockDevice()) {
                    mAiRcspManager.allowDeviceInput(null);
                    setLockDevice(false);
                }
                SpeechAiResult aiResult = resultMap.get(utteranceId);
                if (aiResult != null) {
                    if (aiResult.getInstruction() != null) {
                        handlerAiResult(aiResult);
                    } else {
                        if (mHandler != null) {
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    Logcat.i("zzc", "------------------onSpeechStatus-------------");
                                    resumePlay();
                                }
                            }, DELAY_TIME);

                        }
                    }
                    resultMap.remove(utteranceId);
                } else {
                    if (utteranceId.equals(String.valueOf(ALARM_SPEAK_ID)) || utteranceId.equals(String.valueOf(ERROR_NOTIFY_ID))) {
                        Logcat.i("zzc", "------------------ALARM_SPEAK_ID-------------");
                        if (mHandler != null) {
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    resumePlay();
                                }
                            }, DELAY_TIME);
                        }
                    }
                }
                break;
        }
    }

    @Override
    public void onSpeechError(String utteranceId, AISpeechError aiSpeechError) {
        if (!utteranceId.equals(String.valueOf(ALARM_SPEAK_ID)) && !isLockDevice()) {
            SpeechRecord data = new SpeechRecord();
            data.setType(1);
            data.setUserName(robotName);
            data.setText("语音播放失败");
            data.setTime(Calendar.getInstance().getTimeInMillis());
            RecordUtil.getInstance().addRecord(data);
        } else {
            Logcat.w("zzc", "send cmd : 0xa4 0x00");
            AiRcspManager.getInstance().allowDeviceInput(null);
            setLockDevice(false);
        }
    }

    @Override
    public void onSynthesizeProgress(String utteranceId, byte[] audio, int progress) {

    }

    @Override
    public void onSynthesizeStatus(int status, String utteranceId) {

    }


    /**
     * Undoes the constructor's registrations, drops pending delayed resumes and releases the
     * engine. The handler is not meant to be reused afterwards.
     */
    public void release() {
        speakSeq = 0xff;
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
        if (mJL_MusicPlayer != null) {
            mJL_MusicPlayer.unregisterMusicPlayerCallback(jl_mediaPlayerCallback);
        }
        if (mAiRcspManager != null) {
            mAiRcspManager.unregisterVoiceInteractionCallback(mVoiceInteractionCallback);
        }
        if (CommonUtil.getContext() != null) {
            if (broadcastReceive != null) {
                CommonUtil.getContext().unregisterReceiver(broadcastReceive);
            }
        }
        JL_MediaPlayerServiceManager.getInstance().unregisterOnBindStateChangeListener(onBindStateChangeListener);
        if (mJl_bluetoothRcsp != null) {
            mJl_bluetoothRcsp.unregisterBluetoothCallback(mCallback);
        }
        PlayControlImpl.getInstance().unregisterPlayControlListener(mPlayControlCallback);
        if (mISpeechAiFunc != null) {
            Logcat.e("sen", "----------释放ai功能 资源---------");
            mISpeechAiFunc.release();
        }
    }

    /**
     * Acts on a recognised command after its reply speech ended. Result 1 dispatches on the
     * instruction code; any other result is logged and playback resumed. Branches that start or
     * stop playback themselves clear isNeedResume and tfMode, so a later resumePlay will not
     * override them. Most other branches call resumePlay. Codes 3, 7 and 12 do nothing and leave
     * playback paused.
     */
    protected void handlerAiResult(SpeechAiResult result) {
        if (result == null) return;

        if (result.getResult() == 1) {
            Instruction instruction = result.getInstruction();
            if (instruction == null) {
                Logcat.e(TAG, "instruction is null--->" + result.getCode());
                return;
            }


            switch (instruction.getCode()) {
                case 56:
                    resumePlay();
                    break;
                case 68:
                    // Plays the URL as a short clip and does not resume paused music; a null
                    // object does nothing.
                    if (instruction.getObject() != null) {
                        String url = (String) instruction.getObject();
                        ShortAudioPlayer.getInstance().play(url);
                    }
                    break;
                case 74:
                    // Speaks the object's text with id 0 and the logo flag; its finish finds no
                    // stored result, so music stays paused.
                    speakText((String) instruction.getObject(), 0, 1);
                    break;
                case 1:
                case 8:
                    // Pauses and forgets any pending resume, so the music stays stopped after this
                    // command.
                    PlayControlImpl.getInstance().pause();
                    isNeedResume = false;
                    setTfMode(false);
                    break;
                case 19:
                    onSetVolumeUp();
                    resumePlay();
                    break;
                case 20:
                    onSetVolumeDown();
                    resumePlay();
                    break;
                case 3:
                case 7:
                case 12:
                    break;
                case 26:
                case 28:
                case 29:
                case 31:
                case 32:
                case 33:
                case 42:
                case 43:
                case 44:
                case 45:
                case 46:
                case 47:
                case 48:
                case 49:
                case 50:
                case 51:
                    // A subclass gets the first chance through handlerMusicResult; true means it
                    // started playback, so only the flags are reset. Otherwise an album
                    // contributes its track list and a list is used as is; any other object type
                    // resumes the paused audio instead.
                    if (!handlerMusicResult(result)) {
                        Logcat.e(TAG, "musics play 1-- >");
                        if (result.getObject() != null) {
                            List<JL_Music> musics;
                            if (result.getObject() instanceof JL_Album) {
                                musics = ((JL_Album) result.getObject()).getMusicList();
                            } else if (result.getObject() instanceof List) {
                                musics = (List<JL_Music>) result.getObject();
                            } else {
                                resumePlay();
                                return;
                            }
                            // An album or list with no tracks has nothing to play.
                            if (musics.isEmpty()) {
                                resumePlay();
                                return;
                            }
                            // Each JL_Music becomes a Music marked local 1, with its string id
                            // turned into a number by ValueUtil.stringNumToNum. A type 2 record
                            // with the list is added to the chat, and the player starts at index
                            // 0.
                            List<Music> musicList = new ArrayList<>();
                            for (int i = 0; i < musics.size(); i++) {
                                Music music = new Music();
                                JL_Music audio = musics.get(i);
                                music.setCoverUrl(audio.getCoverUrl());
                                music.setLocal(1);
                                music.setTitle(audio.getTitle());
                                music.setUrl(audio.getUrl());
                                music.setId(ValueUtil.stringNumToNum(audio.getId()));
                                music.setDuration(audio.getDuration());
                                music.setArtist(audio.getArtist());
                                music.setAlbum(audio.getAlbum());
                                musicList.add(music);
                            }

                            SpeechRecord data = new SpeechRecord();
                            data.setMusicList(musicList);
                            data.setType(2);
                            data.setShowLogo(false);
                            // get(0) has a track, since an empty album or list returned above.
                            musicList.get(0).setSelected(true);

                            RecordUtil.getInstance().addRecord(data);

                            // This path expects the media player to be bound; it is dereferenced
                            // without a null check.
                            mJL_MusicPlayer.setData(musicList);
                            mJL_MusicPlayer.play(0);
                            isNeedResume = false;
                            setTfMode(false);
                            PlayControlImpl.getInstance().updateMode(false);

                        } else {
                            // With no track object, the command resumes the previous source: the
                            // device's own mode in tf mode, the phone play control otherwise.
                            if (isTfMode()) {
                                AiRcspManager.recoverModeAndPlay();
                            } else {
                                PlayControlImpl.getInstance().play();
                            }
                            setTfMode(false);
                            isNeedResume = false;
                        }
                    } else {
                        isNeedResume = false;
                        setTfMode(false);
                        PlayControlImpl.getInstance().updateMode(false);
                    }

                    break;
                case 6 /*下一首*/:
                    if (isTfMode()) {
                        AiRcspManager.recoverModeAndNext();
                    } else {
                        PlayControlImpl.getInstance().playNext();
                        // The record uses the player's current name read right after playNext.
                        RecordUtil.getInstance().addRecord(1, robotName, "播放歌曲:" + mJL_MusicPlayer.getCurrentMusicName(),
                                Calendar.getInstance().getTimeInMillis());
                    }
                    setTfMode(false);
                    isNeedResume = false;
                    break;
                case 4 /*暂停*/:
                    if (isTfMode()) {
                        AiRcspManager.recoverModeAndPause();
                    } else {
                        PlayControlImpl.getInstance().pause();
                    }
                    setTfMode(false);
                    isNeedResume = false;

                    break;
                case 5 /*上一首*/:
                    if (isTfMode()) {
                        AiRcspManager.recoverModeAndPrev();
                    } else {
                        PlayControlImpl.getInstance().playPre();
                        RecordUtil.getInstance().addRecord(1, robotName, "播放歌曲:" + mJL_MusicPlayer.getCurrentMusicName(),
                                Calendar.getInstance().getTimeInMillis());
                    }
                    setTfMode(false);
                    isNeedResume = false;

                    break;
                case 0:
                    if (isTfMode()) {
                        AiRcspManager.recoverModeAndPlay();
                    } else {
                        PlayControlImpl.getInstance().play();
                    }
                    setTfMode(false);
                    isNeedResume = false;
                    break;
                case 62:
                case 63:
                case 64:
                    // Only the first track of the list is played; it gets the current time in
                    // milliseconds as id and is marked local 2. A missing or empty list resumes
                    // paused audio.
                    if (result.getObject() != null && ((List<JL_Music>) result.getObject()).size() > 0) {
                        JL_Music jlMusic = ((List<JL_Music>) result.getObject()).get(0);
                        Music music = new Music();
                        music.setId(new Date().getTime());
                        music.setTitle(jlMusic.getTitle());
                        music.setUrl(jlMusic.getUrl());
                        music.setLocal(2);
                        music.setSelected(true);
                        mJL_MusicPlayer.play(music);
                        isNeedResume = false;
                        setTfMode(false);
                    } else {
                        resumePlay();
                    }
                    break;
                case 66:/* 拨打电话 */
                    // Playback is resumed right after the call is started, whatever the outcome;
                    // failures are spoken later with the error-notify id.
                    handlerPhoneCall(instruction);
                    resumePlay();
                    break;
                case 80:
                    resumePlay();
                    break;
                case 73 /*打开APP*/:
                    String appName = (String) instruction.getObject();
                    // On failure the object's name plus the failure text is spoken with id 0, so
                    // playback is not resumed afterwards.
                    if (!SystemUtil.startAppByName(CommonUtil.getContext(), appName, true, true)) {
                        speakText(instruction.getObject() + "打开失败");
                    } else {
                        resumePlay();
                    }
                    break;
                default:
                    resumePlay();
                    break;
            }

        } else {
            String errorMsg = "onSpeechAiResult 错误码：" + result.getCode() + ", 原因：" + result.getMessage();
            Logcat.w(TAG, errorMsg);
            resumePlay();
        }
    }

    /**
     * The call needs the device's phone-call feature and a contact object. A digits-only object is
     * dialled as is; otherwise the first number of the named contact is looked up. With a
     * connected device the call goes through it, and status 5 repeats the whole method; without
     * one the phone dials directly.
     */
    protected void handlerPhoneCall(final Instruction instruction) {
        if (!JL_BluetoothRcsp.isPhoneCallEnable(mJl_bluetoothRcsp.getStateInfos().enableConfig)) {
            speakText("设备不支持，拨打电话失败", ERROR_NOTIFY_ID, 0);
            return;
        }
        if (instruction.getObject() == null) {
            speakText("拨打电话给失败,缺少联系人信息", ERROR_NOTIFY_ID, 0);
            return;
        }
        String phoneNumber;
        final String name = (String) instruction.getObject();
        if (TextUtils.isDigitsOnly(name)) {
            phoneNumber = name;
        } else {
            phoneNumber =
                    mJl_phone.getFirstNumberByName(name);
            // A lookup that returns the name itself counts as no number found, which leads to the
            // failure speech below.
            if (phoneNumber.equalsIgnoreCase(name)) {
                phoneNumber = "";
            }
        }
        if (!TextUtils.isEmpty(phoneNumber) && mJl_bluetoothRcsp != null && mJl_bluetoothRcsp.getConnectedDevice() != null) {
            mJl_bluetoothRcsp.callPhone(phoneNumber, new JL_BluetoothRcspRespond() {
                @Override
                public void onRespond(int cmdStatus, int cmdCode) {
                    if (cmdStatus == 5) {
                        handlerPhoneCall(instruction);
                    } else if (cmdStatus != 0) {
                        speakText("拨打电话给" + name + "失败", ERROR_NOTIFY_ID, 0);
                    }
                }
            });
        } else if (!TextUtils.isEmpty(phoneNumber)) {
            mJl_phone.callByPhoneNumber(phoneNumber);
        } else {
            speakText("拨打电话给" + name + "失败", ERROR_NOTIFY_ID, 0);
        }

    }

    /**
     * Overridable volume hooks; handlerAiResult calls them and then resumes playback.
     */
    protected void onSetVolumeUp() {
        PlayControlImpl.getInstance().volumeUp();
    }

    protected void onSetVolumeDown() {
        PlayControlImpl.getInstance().volumeDown();
    }

    /**
     * Returning true tells handlerAiResult that the subclass already played the music, so the
     * default list conversion is skipped.
     */
    protected boolean handlerMusicResult(SpeechAiResult result) {
        return false;
    }

    /**
     * Returning false makes resumePlay clear the flags without restarting anything.
     */
    protected boolean isNeedResumePlayAfterAsr() {
        return true;
    }

    /**
     * Each result consumes one queue entry, and only the result that empties the queue is used.
     * For example, with two speex files queued, the first result leaves one entry and is ignored,
     * and the second empties the queue and is spoken. The result is stored under the next sequence
     * id before speaking, so onSpeechStatus can find it when that speech ends. An empty message is
     * stored but not spoken.
     */
    @Override
    public void onSpeechAiResult(SpeechAiResult aiResult) {
        if (aiResult == null) return;
        if (aiResult.getInstruction() != null) {
            Logcat.e(TAG, "  instruction=" + aiResult.getInstruction().toString());
        }


        AsrQueue.getInstance().poll();
        if (AsrQueue.getInstance().isEmpty()) {
            speakSeq++;
            resultMap.put(String.valueOf(speakSeq), aiResult);
            String speakMessage = aiResult.getMessage();
            //手机端语音识别成功
            mAiRcspManager.sendHandleSpeechFinishCmd(true, null);
            if (!TextUtils.isEmpty(speakMessage)) {
                speakText(speakSeq, speakMessage);
            }
        } else {
            Logcat.w(TAG, " 233 " + "AsrQueue is not empty.");
        }
    }


    public void setDeviceSpeeching(boolean deviceSpeeching) {
        this.deviceSpeeching = deviceSpeeching;
    }

    public boolean isDeviceSpeeching() {
        return deviceSpeeching;
    }


    @Override
    public void onWakeUpSuccess(String keyWord) {
        // Pauses audio, records the keyword as the user's line and answers "在" with an empty id,
        // so playback stays paused for the coming input.
        pauseAudioPlay();
        RecordUtil.getInstance().addRecord(0, "我", keyWord, Calendar.getInstance().getTimeInMillis());
        speakText("在");
    }


    /**
     * Starts recognition for the current input way. Way 0, after masking with 0xff, gives
     * ScoManager this handler and starts recording. Way 1 queues the saved file path, so
     * onSpeechAiResult and onAsrFinishError can count pending files, then recognises the file. Way
     * 2 opens a "stream" recognition fed by the decoder through onSeexStreamHandlerListener. Every
     * player is paused afterwards.
     */
    protected void onAsrStart(InputInfo inputInfo) {
        Logcat.e(TAG, "onAsrStart:" + inputInfo.toString());
        if ((inputInfo.getInputWay() & 0xff) == 0) {
            ScoManager.getInstance().setBaseSpeechAiHandler(this);
            ScoManager.getInstance().startRecording();
        } else if ((mSpeexHandler != null && inputInfo.getInputWay() == 1)) {
            AsrQueue.getInstance().put(inputInfo.getFilePath());
            mISpeechAiFunc.startAsr(inputInfo.getFilePath());
        } else if (mSpeexStreamHandler != null && inputInfo.getInputWay() == 2) {
            startAsr("stream");
            mSpeexStreamHandler.startDecodeVoice();
        }
        if (mJL_MusicPlayer != null) {
            mJL_MusicPlayer.pauseAllMusicPlayer();
        }
    }

    protected void onAsrError(InputInfo info) {
        // Only way 1, the speex file input whose saving or decoding failed, is reported here.
        // Pending queue entries are cleared so that no later result is held back by them.
        if (info.getInputWay() == 1) {
            // Clearing the queue means any later result or failure finds it empty and is handled
            // at once.
            AsrQueue.getInstance().clear();
            speakText(ERROR_NOTIFY_ID, "对不起，我听不清楚你说什么噢");
            mAiRcspManager.sendHandleSpeechFinishCmd(false, null);
        }

    }

    /**
     * Only play-state changes are used: playback starting while a recording is under way stops the
     * current TTS.
     */
    private PlayControlCallback mPlayControlCallback = new PlayControlCallback() {

        @Override
        public void onPlayStateChange(boolean isPlay) {
            Logcat.i(TAG, "------------------onPlayStateChange------------------" + "  isPlay" + isPlay + "\t" + "isRecoding" + isRecoding);
            if (isPlay & isRecoding) {
                mISpeechAiFunc.stopTts();
            }
        }

        @Override
        public void onValumeChange(int volume, int maxVolume) {

        }

        @Override
        public void onFailed(String error) {

        }

        @Override
        public void onTitleChange(String title) {

        }

        @Override
        public void onArtistChange(String artist) {

        }

        @Override
        public void onCoverChange(Bitmap bitmap) {

        }

        @Override
        public void onDownloadStateChange(boolean isDownload) {

        }

        @Override
        public void onModeChange(int mode) {

        }

        @Override
        public void onPlayModeChange(JL_PlayMode playMode) {

        }

        @Override
        public void onCurrentTimeChange(int currentTime) {

        }

        @Override
        public void onDurationTimeChange(int duration) {

        }
    };
    /**
     * Adopts the bound player only if none was available at construction, registering the same two
     * callbacks the constructor would have registered.
     */
    private JL_MediaPlayerServiceManager.OnBindStateChangeListener onBindStateChangeListener = new JL_MediaPlayerServiceManager.OnBindStateChangeListener() {
        @Override
        public void onSuccess(JL_MediaPlayer jl_mediaPlayer, ComponentName name) {
            if (mJL_MusicPlayer == null) {
                mJL_MusicPlayer = jl_mediaPlayer;
                mJL_MusicPlayer.registerMusicPlayerCallback(jl_mediaPlayerCallback);
                PlayControlImpl.getInstance().registerPlayControlListener(mPlayControlCallback);
            }
        }

        @Override
        public void onFailed(ComponentName name) {

        }
    };
}
