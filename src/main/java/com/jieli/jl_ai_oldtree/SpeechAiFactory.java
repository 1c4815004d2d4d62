/*
 * Bundles the context, the speech recognizer and the speech synthesizer, and passes all three
 * unchanged to the base factory that SpeechAiManager hands to its superclass.
 */
package com.jieli.jl_ai_oldtree;

import android.content.Context;

import com.jieli.ai_commonlib.BaseSpeechAiManager;
import com.jieli.jlAI.interfaces.asr.AsrAction;
import com.jieli.jlAI.interfaces.tts.TtsAction;

/**
 * The recognizer and synthesizer an Oldtree SpeechAiManager works with.
 */
public class SpeechAiFactory extends BaseSpeechAiManager.Factory {

    public SpeechAiFactory(Context context, AsrAction asrAction, TtsAction ttsAction) {
        super(context, asrAction, ttsAction);
    }
}
