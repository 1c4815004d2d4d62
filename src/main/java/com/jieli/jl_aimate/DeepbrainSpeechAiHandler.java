/*
 * Voice handler for the Deepbrain platform that also reacts to text sent from the Bluetooth
 * device. The constructor registers an RCSP callback and release removes it. In between, each
 * device command whose first byte is 0xC0 is decoded into text and passed to pullUpSkill. A
 * successful reply holding a song list replaces the shared music player's playlist and starts it.
 * A wake-up event plays a short reply sound from a raw resource.
 */
package com.jieli.jl_aimate;

import android.support.annotation.NonNull;
import android.util.Log;

import com.jieli.ai_commonlib.BaseSpeechAiHandler;
import com.jieli.ai_commonlib.R;
import com.jieli.ai_commonlib.utils.CommonlibUtil;
import com.jieli.ai_commonlib.utils.ContextUtil;
import com.jieli.audio.media_player.Music;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcsp;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcspCallback;
import com.jieli.component.audio.PlayAudio;
import com.jieli.component.audio.PlayAudioListener;
import com.jieli.component.utils.SystemUtil;
import com.jieli.jlAI.bean.AISpeechError;
import com.jieli.jlAI.bean.JL_Music;
import com.jieli.jlAI.bean.SpeechAiResult;
import com.jieli.jlAI.interfaces.ISpeechAiFunc;

import java.io.UnsupportedEncodingException;
import java.util.List;

public class DeepbrainSpeechAiHandler extends BaseSpeechAiHandler {
    private static String TAG = DeepbrainSpeechAiHandler.class.getSimpleName();
    private ISpeechAiFunc mSpeechAiManager;
    /**
     * volatile so that the null written by the player's listener is seen where playWakeUp tests
     * it.
     */
    private volatile PlayAudio mPlayAudio;

    private JL_BluetoothRcspCallback mCallback = new JL_BluetoothRcspCallback() {
        @Override
        public boolean onDeviceCommand(byte[] command, byte[] data) {
            if (command != null && command.length > 2) {
                // Byte 1 is the payload length, read as a signed byte, so a value above 127 turns
                // negative and the command is ignored.
                int size = command[1];
                // The length check keeps the read inside the array: a 10-byte command may declare
                // at most 8 bytes of text, read from offsets 2 to 9.
                if (command[0] == (byte) 0xC0 && size >= 0 && size <= command.length - 2) {
                    try {
                        pauseAudioPlay();
                        // The payload is UTF-16LE, two bytes per character, so 8 bytes give 4
                        // characters; trim drops surrounding whitespace.
                        String text = new String(command, 2, size, "utf-16le").trim();

                        ((com.jieli.ai.deepbrain.SpeechAiManager) mSpeechAiManager).pullUpSkill(null, text, new com.jieli.ai.deepbrain.SpeechAiManager.PullUpSkillCallback() {
                            @Override
                            public void onSuccess(SpeechAiResult results) {
                                // Only a result code of 1 counts as success; any other code is
                                // dropped without a log.
                                if (results.getResult() != 1) {
                                    return;
                                }

                                if (results.getObject() != null
                                        && results.getObject() != null
                                        && results.getInstruction() != null
                                        && results.getObject() instanceof List) {

                                    // The object is cast to a JL_Music list, converted to the
                                    // player's Music type and played from the first track.
                                    List<Music> musics = CommonlibUtil.convertJl_musicToMusic(
                                            (List<JL_Music>) results.getObject()
                                    );
                                    mJL_MusicPlayer.setData(musics);
                                    mJL_MusicPlayer.play(0);
                                }
                            }

                            @Override
                            public void onFailed(AISpeechError error) {
                                Log.e(TAG, "pull up skill " + error.toString());
                            }
                        });
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
            }

            // The base handler still receives every command, including ones handled above.
            return super.onDeviceCommand(command, data);
        }
    };

    public DeepbrainSpeechAiHandler(ISpeechAiFunc manager) {
        // Falls back to a fixed default robot name.
        this(manager, "小智");
    }

    public DeepbrainSpeechAiHandler(ISpeechAiFunc manager, @NonNull String robotName) {
        super(manager, robotName);
        // The name is set statically on the Deepbrain manager class, so it applies to that class
        // as a whole, not just to this instance.
        com.jieli.ai.deepbrain.SpeechAiManager.setRobotName(robotName);
        mSpeechAiManager = manager;
        JL_BluetoothRcsp.instantiate(ContextUtil.getContext()).registerBluetoothCallback(mCallback);
    }

    @Override
    public void onWakeUpSuccess(String wakeupWord) {
        playWakeUp();
    }

    private void playWakeUp() {
        byte[] pcm = SystemUtil.getFromRaw(MainApplication.getApplication(), R.raw.wakeup_reply);
        // A PlayAudio is created only when none plays yet and the raw resource could be read. It
        // is cleared when the reply ends, so every later wake-up plays the reply again.
        if (pcm != null && mPlayAudio == null) {
            mPlayAudio = new PlayAudio(pcm, new PlayAudioListener() {
                @Override
                public void playAudioStart() {
                }

                @Override
                public void playAudioError(int errorCode, String errorMessage) {
                    mPlayAudio = null;
                }

                @Override
                public void playAudioComplete() {
                    mPlayAudio = null;
                }
            });
            mPlayAudio.start();
        }
    }

    @Override
    public void release() {
        JL_BluetoothRcsp.instantiate(ContextUtil.getContext()).unregisterBluetoothCallback(mCallback);
        super.release();
    }

    @Override
    protected boolean isNeedResumePlayAfterAsr() {
        // Returns false, so the base handler does not resume playback once recognition ends.
        return false;
    }
}
