// Stand-in for the synthesizer interface of the Jieli speech-AI SDK (com.jieli.jlAI), which no registry
// serves. A SpeechAiManager drives one; statuses go to the listener given to speak.
package com.jieli.jlAI.interfaces.tts;

import com.jieli.jlAI.interfaces.Config;
import com.jieli.jlAI.interfaces.SpeechAiListener;

public interface TtsAction {

    void setParams(Config config);

    void speak(String text, String utteranceId, SpeechAiListener listener);

    void stop();

    void release();
}
