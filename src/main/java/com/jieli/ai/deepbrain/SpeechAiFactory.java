package com.jieli.ai.deepbrain;

import android.content.Context;

import com.jieli.jlAI.interfaces.asr.AsrAction;
import com.jieli.jlAI.interfaces.tts.TtsAction;
import com.jieli.jlAI.util.CommonUtil;

/**
 * The recognizer and synthesizer a Deepbrain SpeechAiManager works with.
 */
public class SpeechAiFactory {
    private final AsrAction mAsrAction;
    private final TtsAction mTtsAction;

    public SpeechAiFactory(Context context, AsrAction asrAction, TtsAction ttsAction) {
        // The SDK's context, used by the handlers and the push side.
        CommonUtil.setContext(context);
        mAsrAction = asrAction;
        mTtsAction = ttsAction;
    }

    AsrAction getAsrAction() {
        return mAsrAction;
    }

    TtsAction getTtsAction() {
        return mTtsAction;
    }
}
