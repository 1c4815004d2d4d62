// Stand-in for the error bean of the Jieli speech-AI SDK (com.jieli.jlAI), which no registry serves.
// Code 2336: the message is meant to be spoken to the user as it is.
package com.jieli.jlAI.bean;

public class AISpeechError {
    private final int errorCode;
    private final String errorMessage;

    public AISpeechError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
