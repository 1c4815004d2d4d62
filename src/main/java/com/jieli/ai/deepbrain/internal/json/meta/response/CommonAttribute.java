package com.jieli.ai.deepbrain.internal.json.meta.response;

/**
 * One name/value attribute of a command in the NLP answer (read by Gson).
 */
public class CommonAttribute {
    private String attrName;
    private String attrValue;

    public String getAttrName() {
        return attrName;
    }

    public String getAttrValue() {
        return attrValue;
    }
}
