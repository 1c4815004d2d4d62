package com.jieli.ai_commonlib.communicaion;

/**
 * Voice session events from the device, decoded by AiRcspManager.
 */
public interface VoiceInteractionCallback {

    /**
     * Start of input; only the input way byte.
     */
    void onStartInput(byte way);

    /**
     * Start of input, after onStartInput(byte).
     */
    void onStartInput(InputInfo info);

    void onEndInput();

    void onCancelInput();

    /**
     * The device left chat mode because no voice came in time.
     */
    void onExitChatMode();

    /**
     * Speex frames of the device microphone.
     */
    void onSpeexDataReceive(byte[] data);
}
