// Stand-in for the recognizer interface of the Jieli speech-AI SDK (com.jieli.jlAI), which no registry
// serves. A SpeechAiManager drives one; results and errors go to the listener given to start.
package com.jieli.jlAI.interfaces.asr;

import com.jieli.jlAI.interfaces.SpeechAiListener;

public interface AsrAction {

    /** path as in ISpeechAiFunc.startAsr: "" microphone, "stream" PCM through write, else a PCM file. */
    void start(String path, SpeechAiListener listener);

    void write(byte[] pcm);

    void stop();

    void cancel();

    void release();
}
