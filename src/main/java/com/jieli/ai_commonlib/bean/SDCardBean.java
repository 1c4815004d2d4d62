package com.jieli.ai_commonlib.bean;

/**
 * One storage device of the speaker (TF/SD card or USB disk).
 */
public class SDCardBean {
    /**
     * 0: TF/SD card, 1: USB or other.
     */
    private int type;
    /**
     * The device's storage index (0 to 7).
     */
    private int index;
    private String name;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
