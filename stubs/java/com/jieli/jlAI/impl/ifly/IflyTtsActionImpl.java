// Stand-in for the iFlytek synthesizer of the Jieli speech-AI SDK (com.jieli.jlAI.impl.ifly), which no registry serves.
// The iFlytek cloud service can't be had here, so nothing is synthesized: each utterance reports its start
// and its finish (IStatus.SPEECH_STATUS_FINISH) to the listener, and stop drops a finish still pending.
package com.jieli.jlAI.impl.ifly;

import android.os.Handler;
import android.os.Looper;

import com.jieli.jlAI.interfaces.Config;
import com.jieli.jlAI.interfaces.SpeechAiListener;
import com.jieli.jlAI.interfaces.tts.TtsAction;
import com.jieli.jlAI.util.Debug;
import com.jieli.jlAI.util.IStatus;

public class IflyTtsActionImpl implements TtsAction {
    private static final String TAG = "IflyTtsActionImpl";
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    // Kept for a synthesizer; none is here to use it.
    private Config mConfig;

    @Override
    public void setParams(Config config) {
        mConfig = config;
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
