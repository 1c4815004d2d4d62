// Stand-in for the cloud recognizers (iFlytek, Baidu) of the Jieli speech-AI SDK, which no registry serves.
// Their cloud services can't be had here, so no recognizer is here: every input ends with an error
// that says so (code 2336: the message is spoken as it is).
package com.jieli.jlAI.impl;

import android.os.Handler;
import android.os.Looper;

import com.jieli.jlAI.bean.AISpeechError;
import com.jieli.jlAI.interfaces.SpeechAiListener;
import com.jieli.jlAI.interfaces.asr.AsrAction;
import com.jieli.jlAI.util.IStatus;

public class UnavailableAsrAction implements AsrAction {
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final String mMessage;

    protected UnavailableAsrAction(String message) {
        mMessage = message;
    }

    @Override
    public void start(String path, final SpeechAiListener listener) {
        // Posted, so the caller finishes its own start before the error arrives.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.changeAsrStatus(IStatus.ASR_STATUS_ERROR_END);
                listener.onAsrFinishError(new AISpeechError(2336, mMessage));
            }
        });
    }

    @Override
    public void write(byte[] pcm) {
        // No recognizer takes the audio.
    }

    @Override
    public void stop() {
        // The error posted by start is the result.
    }

    @Override
    public void cancel() {
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void release() {
        mHandler.removeCallbacksAndMessages(null);
    }
}
