package com.jieli.jlspeex.utils;

/**
 * A state change of a SpeexManager job: state 1 start, 2 end, -1 error; result 1 is success;
 * errorCode 60929 an empty path, 60930 a missing file; content the output path.
 */
public class SpeexState {
    private final int state;
    private final int result;
    private final int errorCode;
    private final String content;

    public SpeexState(int state, int result, int errorCode, String content) {
        this.state = state;
        this.result = result;
        this.errorCode = errorCode;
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

    @Override
    public String toString() {
        return "SpeexState{state=" + state + ", result=" + result + ", errorCode=" + errorCode
                + ", content='" + content + "'}";
    }
}
