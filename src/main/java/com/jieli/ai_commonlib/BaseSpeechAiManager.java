/*
 * Base for a platform manager. The recognizer and synthesizer come from a Factory, and each
 * ISpeechAiFunc call is passed straight to them. The engines report through mAllListeners, which
 * fans every event out to the registered listeners. A final recognised sentence goes first to the
 * listeners and then to onAsrText, where the subclass gets it understood and reports back through
 * the same fan-out. Listeners are kept in a copy-on-write list, so adding one during a callback is
 * allowed and the running loop keeps its snapshot.
 */
package com.jieli.ai_commonlib;

import android.content.Context;

import com.jieli.jlAI.bean.AISpeechError;
import com.jieli.jlAI.bean.AsrResult;
import com.jieli.jlAI.bean.NluResult;
import com.jieli.jlAI.bean.SpeechAiResult;
import com.jieli.jlAI.interfaces.ISpeechAiFunc;
import com.jieli.jlAI.interfaces.SpeechAiListener;
import com.jieli.jlAI.interfaces.asr.AsrAction;
import com.jieli.jlAI.interfaces.tts.TtsAction;
import com.jieli.jlAI.util.CommonUtil;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * What the platforms' SpeechAiManagers share: recognition and synthesis through the factory's engines,
 * whose events go to every registered listener. Each platform understands the recognised sentences.
 */
public abstract class BaseSpeechAiManager implements ISpeechAiFunc {
    private final AsrAction mAsrAction;
    protected final TtsAction mTtsAction;
    /**
     * Each loop iterates a snapshot; a listener added twice gets every event twice.
     */
    private final List<SpeechAiListener> mListeners = new CopyOnWriteArrayList<>();

    protected BaseSpeechAiManager(Factory factory) {
        mAsrAction = factory.mAsrAction;
        mTtsAction = factory.mTtsAction;
    }

    /** A sentence the recognizer heard, after the listeners have had it. */
    protected abstract void onAsrText(String text);

    @Override
    public void startAsr(String path) {
        // mAllListeners is passed so the recognizer's events, including the final text, go through
        // the fan-out and on to onAsrText.
        mAsrAction.start(path, mAllListeners);
    }

    @Override
    public void writeData(byte[] pcm) {
        // Audio goes straight to the recognizer; nothing is buffered here.
        mAsrAction.write(pcm);
    }

    @Override
    public void stopAsr() {
        mAsrAction.stop();
    }

    @Override
    public void cancelAsr() {
        mAsrAction.cancel();
    }

    @Override
    public void speak(String text, String utteranceId) {
        // Synthesis events reach the listeners through the same fan-out, tagged with the caller's
        // utteranceId.
        mTtsAction.speak(text, utteranceId, mAllListeners);
    }

    @Override
    public void stopTts() {
        mTtsAction.stop();
    }

    @Override
    public void release() {
        // Listeners are dropped before the engines are released, so events raised during release
        // reach no one.
        mListeners.clear();
        mAsrAction.release();
        mTtsAction.release();
    }

    @Override
    public void registerSpeechAiListener(SpeechAiListener listener) {
        // There is no check for null or duplicates; release clears all listeners.
        mListeners.add(listener);
    }

    /** The recognizer and synthesizer a manager works with; each platform has its own SpeechAiFactory. */
    public static class Factory {
        private final AsrAction mAsrAction;
        private final TtsAction mTtsAction;

        protected Factory(Context context, AsrAction asrAction, TtsAction ttsAction) {
            // The SDK's context, used by the handlers and Deepbrain's push side.
            CommonUtil.setContext(context);
            // Only the engines are kept; the context has already been handed to CommonUtil.
            mAsrAction = asrAction;
            mTtsAction = ttsAction;
        }
    }

    /**
     * Passes the engines' events and the manager's own results to the listeners; a recognised sentence
     * then goes to onAsrText.
     */
    protected final SpeechAiListener mAllListeners = new SpeechAiListener() {
        @Override
        public void onSpeechAiResult(SpeechAiResult result) {
            // Every method here loops the same way; an exception thrown by one listener stops the
            // rest of that loop.
            for (SpeechAiListener listener : mListeners) {
                listener.onSpeechAiResult(result);
            }
        }

        @Override
        public void onWakeUpSuccess(String keyWord) {
            for (SpeechAiListener listener : mListeners) {
                listener.onWakeUpSuccess(keyWord);
            }
        }

        @Override
        public void onWakeUpError(AISpeechError error) {
            for (SpeechAiListener listener : mListeners) {
                listener.onWakeUpError(error);
            }
        }

        @Override
        public void onWakeUpStop() {
            for (SpeechAiListener listener : mListeners) {
                listener.onWakeUpStop();
            }
        }

        @Override
        public void onWakeUpAudio(byte[] data, int offset, int length) {
            for (SpeechAiListener listener : mListeners) {
                listener.onWakeUpAudio(data, offset, length);
            }
        }

        @Override
        public void changeAsrStatus(int status) {
            for (SpeechAiListener listener : mListeners) {
                listener.changeAsrStatus(status);
            }
        }

        @Override
        public void onAsrAudio(byte[] data, int offset, int length) {
            for (SpeechAiListener listener : mListeners) {
                listener.onAsrAudio(data, offset, length);
            }
        }

        @Override
        public void onAsrVolume(int volume, int max) {
            for (SpeechAiListener listener : mListeners) {
                listener.onAsrVolume(volume, max);
            }
        }

        @Override
        public void onAsrResult(AsrResult result) {
            for (SpeechAiListener listener : mListeners) {
                listener.onAsrResult(result);
            }
        }

        // Only this String overload feeds onAsrText; onAsrResult(AsrResult) goes to the listeners
        // alone.
        @Override
        public void onAsrResult(String text) {
            for (SpeechAiListener listener : mListeners) {
                listener.onAsrResult(text);
            }
            // This runs after every listener has had the text, on the same thread. In Deepbrain it
            // queues the NLP request, whose answer later comes back through onSpeechAiResult or
            // onAsrFinishError.
            onAsrText(text);
        }

        @Override
        public void onAsrFinishError(AISpeechError error) {
            for (SpeechAiListener listener : mListeners) {
                listener.onAsrFinishError(error);
            }
        }

        @Override
        public void handlerNluResult(NluResult result) {
            for (SpeechAiListener listener : mListeners) {
                listener.handlerNluResult(result);
            }
        }

        @Override
        public void onSpeechProgress(String utteranceId, int progress) {
            for (SpeechAiListener listener : mListeners) {
                listener.onSpeechProgress(utteranceId, progress);
            }
        }

        @Override
        public void onSpeechStatus(int status, String utteranceId) {
            for (SpeechAiListener listener : mListeners) {
                listener.onSpeechStatus(status, utteranceId);
            }
        }

        @Override
        public void onSpeechError(String utteranceId, AISpeechError error) {
            for (SpeechAiListener listener : mListeners) {
                listener.onSpeechError(utteranceId, error);
            }
        }

        @Override
        public void onSynthesizeProgress(String utteranceId, byte[] audio, int progress) {
            for (SpeechAiListener listener : mListeners) {
                listener.onSynthesizeProgress(utteranceId, audio, progress);
            }
        }

        @Override
        public void onSynthesizeStatus(int status, String utteranceId) {
            for (SpeechAiListener listener : mListeners) {
                listener.onSynthesizeStatus(status, utteranceId);
            }
        }
    };
}
