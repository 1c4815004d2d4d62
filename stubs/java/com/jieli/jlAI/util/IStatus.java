// Stand-in for the status constants of the Jieli speech-AI SDK (com.jieli.jlAI), which no registry
// serves: values of SpeechAiListener.changeAsrStatus and onSpeechStatus that the engines report.
package com.jieli.jlAI.util;

public interface IStatus {
    /** changeAsrStatus: the input ended with an error (the app also reacts to 6 end of speech, 10 stop). */
    int ASR_STATUS_ERROR_END = 13;
    /** onSpeechStatus: an utterance started playing. */
    int SPEECH_STATUS_START = 8233;
    /** onSpeechStatus: an utterance finished playing. */
    int SPEECH_STATUS_FINISH = 8234;
}
