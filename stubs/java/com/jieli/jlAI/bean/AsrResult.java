// Stand-in for the structured recognition result of the Jieli speech-AI SDK (com.jieli.jlAI), which no
// registry serves. The app only receives it (SpeechAiListener.onAsrResult) and reads nothing from it.
package com.jieli.jlAI.bean;

public class AsrResult {
}
