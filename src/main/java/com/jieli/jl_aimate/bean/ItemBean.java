package com.jieli.jl_aimate.bean;

/**
 * One row of the skill, mine and feature lists.
 */
public class ItemBean {
    private String title;
    /**
     * A row's own number: a count on the mine list, a debug action (20, 21) on the skill list.
     */
    private int value;
    private int resId;
    /**
     * 0: grid item, 1: list item.
     */
    private int type;
    /**
     * The example phrase of a skill.
     */
    private String content;
    private String text;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }

    public int getResId() {
        return resId;
    }

    public void setResId(int resId) {
        this.resId = resId;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getText() {
        return text;
    }
}
