// Stand-in for the raw understanding result of the Jieli speech-AI SDK (com.jieli.jlAI), which no
// registry serves. The app only receives it (SpeechAiListener.handlerNluResult) and reads nothing from it.
package com.jieli.jlAI.bean;

public class NluResult {
}
