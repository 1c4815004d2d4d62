package com.jieli.jlspeex.utils;

/**
 * A state change of a SpeexManager job: state 1 start, 2 end, -1 error; result 1 is success;
 * content the output path. No caller reads the error code (60929 an empty path, 60930 a missing file).
 */
public class SpeexState {
    private final int state;
    private final int result;
    private final String content;

    public SpeexState(int state, int result, int errorCode, String content) {
        this.state = state;
        this.result = result;
        this.content = content;
    }

    public int getState() {
        return state;
    }

    public int getResult() {
        return result;
    }

    public String getContent() {
        return content;
    }
}
