// Stand-in for the instruction bean of the Jieli speech-AI SDK (com.jieli.jlAI), which no registry
// serves: an action code and its argument (a name, number, url, app name or text).
package com.jieli.jlAI.bean;

public class Instruction {
    private int code;
    private Object object;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public Object getObject() {
        return object;
    }
}
