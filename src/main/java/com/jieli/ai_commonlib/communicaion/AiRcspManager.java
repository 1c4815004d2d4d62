/*
 * Decodes the voice-session commands the device sends and relays them on the main thread to every
 * registered VoiceInteractionCallback. Voice frames are the exception: they reach the callbacks on
 * whatever thread calls in. In the other direction it builds short command byte arrays and sends
 * them through an RCSP instance fetched from the app context for each send. The recoverMode family
 * puts the device back into music mode and, after a status 0 answer, sends one transport action. A
 * status of 5 makes either step send itself again.
 */
package com.jieli.ai_commonlib.communicaion;

import android.os.Handler;
import android.os.Looper;

import com.jieli.ai_commonlib.utils.ContextUtil;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcsp;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcspRespond;
import com.jieli.component.Logcat;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Voice session with the device over RCSP.
 * device -> app: a2 way funCode extendOne extendTwo (start of input), a1 (end), a3 (cancel),
 * a6 (exit chat mode), voice frames through parseDeviceVoice.
 * app -> device: a4 00 (allow input), a8 ok (speech handled), a9 (speech stop),
 * 98 00 01 (back to music (card) mode).
 */
public class AiRcspManager {
    private static final String TAG = "AiRcspManager";

    /**
     * parseCmd matches these against cmd[0] & 0xff, so a byte such as -94 compares as 162 (0xa2)
     * instead of a negative number.
     */
    private static final int CMD_END_INPUT = 0xa1;
    private static final int CMD_START_INPUT = 0xa2;
    private static final int CMD_CANCEL_INPUT = 0xa3;
    private static final int CMD_ALLOW_INPUT = 0xa4;
    private static final int CMD_EXIT_CHAT_MODE = 0xa6;
    private static final int CMD_SPEECH_FINISH = 0xa8;
    private static final int CMD_SPEECH_STOP = 0xa9;
    private static final int CMD_MODE_CHANGE = 0x98;
    private static final int MODE_MUSIC = 0x01;

    /**
     * These are the follow-up actions doMusicAction sends after the mode change. ACTION_NONE
     * matches no case there, so nothing follows it.
     */
    private static final int ACTION_NONE = 0;
    private static final int ACTION_PLAY = 1;
    private static final int ACTION_NEXT = 2;
    private static final int ACTION_PREV = 3;
    private static final int ACTION_PAUSE = 4;

    /**
     * Created lazily by the synchronized getInstance and then reused for the life of the process.
     */
    private static AiRcspManager instance;

    /**
     * Copy-on-write, so a callback can register or unregister during a dispatch loop without an
     * exception. Each loop walks a snapshot of the list.
     */
    private final List<VoiceInteractionCallback> mCallbacks = new CopyOnWriteArrayList<>();
    /**
     * Bound to the main looper and used only by runOnMain.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    public static synchronized AiRcspManager getInstance() {
        if (instance == null) {
            instance = new AiRcspManager();
        }
        return instance;
    }

    /**
     * Looked up again on every send instead of being cached in a field.
     */
    private JL_BluetoothRcsp getBluetoothRcsp() {
        return JL_BluetoothRcsp.instantiate(ContextUtil.getContext());
    }

    /**
     * A callback that is already registered is not added again, so it never gets the same event
     * twice.
     */
    public void registerVoiceInteractionCallback(VoiceInteractionCallback callback) {
        if (!mCallbacks.contains(callback)) {
            mCallbacks.add(callback);
        }
    }

    public void unregisterVoiceInteractionCallback(VoiceInteractionCallback callback) {
        mCallbacks.remove(callback);
    }

    /**
     * Every device command goes through here; the voice-session ones become callbacks, on the
     * main thread.
     */
    public void parseCmd(final byte[] cmd) {
        // cmd needs at least one byte, because an empty array throws here. Any command other than
        // the four cases below falls through with no effect.
        switch (cmd[0] & 0xff) {
            case CMD_START_INPUT: {
                // valueAt pads missing bytes with 0. For example, a two-byte command {0xa2, 0x02}
                // decodes as way 2 with funCode, extendOne and extendTwo all 0.
                final byte way = valueAt(cmd, 1);
                final InputInfo info = new InputInfo();
                info.setInputWay(way & 0xff);
                info.setFunCode(valueAt(cmd, 2) & 0xff);
                info.setExtendOne(valueAt(cmd, 3) & 0xff);
                info.setExtendTwo(valueAt(cmd, 4) & 0xff);
                Logcat.i(TAG, "start input : " + info);
                // The two loops are separate, so every callback has received the byte form before
                // any callback receives the InputInfo form.
                runOnMain(new Runnable() {
                    @Override
                    public void run() {
                        for (VoiceInteractionCallback callback : mCallbacks) {
                            callback.onStartInput(way);
                        }
                        for (VoiceInteractionCallback callback : mCallbacks) {
                            callback.onStartInput(info);
                        }
                    }
                });
                break;
            }
            case CMD_END_INPUT:
                Logcat.i(TAG, "end input");
                runOnMain(new Runnable() {
                    @Override
                    public void run() {
                        for (VoiceInteractionCallback callback : mCallbacks) {
                            callback.onEndInput();
                        }
                    }
                });
                break;
            case CMD_CANCEL_INPUT:
                Logcat.i(TAG, "cancel input");
                runOnMain(new Runnable() {
                    @Override
                    public void run() {
                        for (VoiceInteractionCallback callback : mCallbacks) {
                            callback.onCancelInput();
                        }
                    }
                });
                break;
            case CMD_EXIT_CHAT_MODE:
                Logcat.i(TAG, "exit chat mode");
                runOnMain(new Runnable() {
                    @Override
                    public void run() {
                        for (VoiceInteractionCallback callback : mCallbacks) {
                            callback.onExitChatMode();
                        }
                    }
                });
                break;
        }
    }

    /**
     * Speex frames of the device microphone.
     */
    public void parseDeviceVoice(byte[] data) {
        // Unlike parseCmd, this does not hop to the main thread. Callbacks run on the thread that
        // delivers the frames.
        for (VoiceInteractionCallback callback : mCallbacks) {
            callback.onSpeexDataReceive(data);
        }
    }

    /**
     * Lets the device take voice input again (a4 00).
     */
    public void allowDeviceInput(JL_BluetoothRcspRespond respond) {
        getBluetoothRcsp().sendCommandToDevice(new byte[]{(byte) CMD_ALLOW_INPUT, 0x00}, respond);
    }

    /**
     * Tells the device whether the speech was recognised (a8 01) or not (a8 00).
     */
    public void sendHandleSpeechFinishCmd(boolean success, JL_BluetoothRcspRespond respond) {
        getBluetoothRcsp().sendCommandToDevice(new byte[]{(byte) CMD_SPEECH_FINISH, (byte) (success ? 1 : 0)}, respond);
    }

    /**
     * Tells the device to stop sending voice (a9).
     */
    public void sendHandleSpeechStopCmd(JL_BluetoothRcspRespond respond) {
        getBluetoothRcsp().sendCommandToDevice(new byte[]{(byte) CMD_SPEECH_STOP}, respond);
    }

    /**
     * Brings the device back to its music (card) mode, where it goes on as it was.
     */
    public static void recoverState() {
        // Each static helper goes through the singleton, so callers need no reference to the
        // manager.
        getInstance().recoverMode(ACTION_NONE);
    }

    public static void recoverModeAndPlay() {
        getInstance().recoverMode(ACTION_PLAY);
    }

    public static void recoverModeAndNext() {
        getInstance().recoverMode(ACTION_NEXT);
    }

    public static void recoverModeAndPrev() {
        getInstance().recoverMode(ACTION_PREV);
    }

    public static void recoverModeAndPause() {
        getInstance().recoverMode(ACTION_PAUSE);
    }

    /**
     * Sends 98 00 01; once the device has answered it is in music mode, the action follows.
     * Status 5 resends; any other failure drops the action.
     */
    private void recoverMode(final int action) {
        Logcat.i(TAG, "recoverMode, action : " + action);
        // A fresh respond object is built for each send. A status of 5 re-enters recoverMode with
        // the same action, so the mode change is resent before any action goes out.
        getBluetoothRcsp().sendCommandToDevice(new byte[]{(byte) CMD_MODE_CHANGE, 0x00, MODE_MUSIC}, new JL_BluetoothRcspRespond() {
            @Override
            public void onRespond(int status, int code) {
                super.onRespond(status, code);
                if (status == 5) {
                    recoverMode(action);
                } else if (status == 0) {
                    doMusicAction(action);
                } else {
                    Logcat.e(TAG, "recoverMode failed : " + status);
                }
            }
        });
    }

    private void doMusicAction(final int action) {
        // Only status 5 triggers a resend. Success and all other statuses end here without a log.
        JL_BluetoothRcspRespond respond = new JL_BluetoothRcspRespond() {
            @Override
            public void onRespond(int status, int code) {
                super.onRespond(status, code);
                if (status == 5) {
                    doMusicAction(action);
                }
            }
        };
        // ACTION_NONE and any unknown value match no case, so recoverState stops after the mode
        // change.
        switch (action) {
            case ACTION_PLAY:
                getBluetoothRcsp().deviceMusicPlay(respond);
                break;
            case ACTION_NEXT:
                getBluetoothRcsp().deviceMusicPlayNext(respond);
                break;
            case ACTION_PREV:
                getBluetoothRcsp().deviceMusicPlayPrev(respond);
                break;
            case ACTION_PAUSE:
                getBluetoothRcsp().deviceMusicPause(respond);
                break;
        }
    }

    /**
     * Returns 0 for an index past the end. For example, valueAt({0xa2}, 3) is 0, so short commands
     * decode instead of throwing.
     */
    private static byte valueAt(byte[] cmd, int index) {
        return index < cmd.length ? cmd[index] : 0;
    }

    private void runOnMain(Runnable runnable) {
        // When already on the main thread the runnable runs at once, so callbacks fire before
        // parseCmd returns. Otherwise it is posted and runs later, in posting order.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mMainHandler.post(runnable);
        }
    }
}
