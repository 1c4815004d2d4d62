package com.jieli.ai_commonlib.communicaion;

/**
 * One voice input session, as announced by the device (a2 way funCode extendOne extendTwo).
 * way: 0 phone mic over SCO, 1 speex file, 2 speex stream. funCode 4 = translation, with the
 * source and target language indexes in extendOne and extendTwo.
 */
public class InputInfo {
    private int inputWay;
    private int funCode;
    private int extendOne;
    private int extendTwo;
    private String filePath;

    public int getInputWay() {
        return inputWay;
    }

    void setInputWay(int inputWay) {
        this.inputWay = inputWay;
    }

    public int getFunCode() {
        return funCode;
    }

    void setFunCode(int funCode) {
        this.funCode = funCode;
    }

    public int getExtendOne() {
        return extendOne;
    }

    void setExtendOne(int extendOne) {
        this.extendOne = extendOne;
    }

    public int getExtendTwo() {
        return extendTwo;
    }

    void setExtendTwo(int extendTwo) {
        this.extendTwo = extendTwo;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    @Override
    public String toString() {
        return "InputInfo{inputWay=" + inputWay + ", funCode=" + funCode + ", extendOne=" + extendOne
                + ", extendTwo=" + extendTwo + ", filePath='" + filePath + "'}";
    }
}
