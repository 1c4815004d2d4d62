// Stand-in for the speech-AI listener of the Jieli speech-AI SDK (com.jieli.jlAI), which no registry
// serves. Status values are in com.jieli.jlAI.util.IStatus.
package com.jieli.jlAI.interfaces;

import com.jieli.jlAI.bean.AISpeechError;
import com.jieli.jlAI.bean.AsrResult;
import com.jieli.jlAI.bean.NluResult;
import com.jieli.jlAI.bean.SpeechAiResult;

public interface SpeechAiListener {

    void onSpeechAiResult(SpeechAiResult result);

    void onWakeUpSuccess(String keyWord);

    void onWakeUpError(AISpeechError error);

    void onWakeUpStop();

    void onWakeUpAudio(byte[] data, int offset, int length);

    void changeAsrStatus(int status);

    void onAsrAudio(byte[] data, int offset, int length);

    void onAsrVolume(int volume, int max);

    void onAsrResult(AsrResult result);

    void onAsrResult(String text);

    void onAsrFinishError(AISpeechError error);

    void handlerNluResult(NluResult result);

    void onSpeechProgress(String utteranceId, int progress);

    void onSpeechStatus(int status, String utteranceId);

    void onSpeechError(String utteranceId, AISpeechError error);

    void onSynthesizeProgress(String utteranceId, byte[] audio, int progress);

    void onSynthesizeStatus(int status, String utteranceId);
}
