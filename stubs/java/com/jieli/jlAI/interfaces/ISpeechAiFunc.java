// Stand-in for the speech-AI manager interface of the Jieli speech-AI SDK (com.jieli.jlAI), which no
// registry serves. Implemented by the app's SpeechAiManagers (deepbrain, oldtree).
package com.jieli.jlAI.interfaces;

public interface ISpeechAiFunc {

    /** "" records the microphone, "stream" takes PCM through writeData, otherwise a 16-bit PCM file. */
    void startAsr(String path);

    void writeData(byte[] pcm);

    void stopAsr();

    void cancelAsr();

    void speak(String text, String utteranceId);

    void stopTts();

    void release();

    void registerSpeechAiListener(SpeechAiListener listener);
}
