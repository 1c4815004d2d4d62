// Stand-in for the reply bean of the Jieli speech-AI SDK (com.jieli.jlAI), which no registry serves:
// result 1 = ok, the text to speak, an optional instruction and a payload (List<JL_Music>, JL_Album,
// TranslateResultBean).
package com.jieli.jlAI.bean;

public class SpeechAiResult {
    private int result;
    private int type;
    private int code;
    private String message;
    private Object object;
    private Instruction instruction;

    public int getResult() {
        return result;
    }

    public void setResult(int result) {
        this.result = result;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Object getObject() {
        return object;
    }

    public void setObject(Object object) {
        this.object = object;
    }

    public Instruction getInstruction() {
        return instruction;
    }

    public void setInstruction(Instruction instruction) {
        this.instruction = instruction;
    }
}
