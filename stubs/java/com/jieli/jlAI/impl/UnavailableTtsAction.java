// Stand-in for the cloud synthesizers (iFlytek, Baidu) of the Jieli speech-AI SDK, which no registry serves.
// Their cloud services can't be had here, so nothing is synthesized: each utterance reports its start
// and its finish (IStatus.SPEECH_STATUS_FINISH) to the listener, and stop drops a finish still pending.
package com.jieli.jlAI.impl;

import android.os.Handler;
import android.os.Looper;

import com.jieli.jlAI.interfaces.Config;
import com.jieli.jlAI.interfaces.SpeechAiListener;
import com.jieli.jlAI.interfaces.tts.TtsAction;
import com.jieli.jlAI.util.Debug;
import com.jieli.jlAI.util.IStatus;

public class UnavailableTtsAction implements TtsAction {
    private final String TAG = getClass().getSimpleName();
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /** No synthesizer here to configure. */
    @Override
    public void setParams(Config config) {
    }

    @Override
    public void speak(String text, final String utteranceId, final SpeechAiListener listener) {
        Debug.i(TAG, "no synthesizer, not spoken: " + text);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onSpeechStatus(IStatus.SPEECH_STATUS_START, utteranceId);
            }
        });
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onSpeechStatus(IStatus.SPEECH_STATUS_FINISH, utteranceId);
            }
        });
    }

    @Override
    public void stop() {
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void release() {
        mHandler.removeCallbacksAndMessages(null);
    }
}
