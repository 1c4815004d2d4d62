/*
 * A singleton holds a single TranslateResultBean; each setTranslateResultBean call replaces the
 * previous result, and passing null clears it.
 */
package com.jieli.ai_commonlib.utils;

import com.jieli.jlAI.bean.TranslateResultBean;

/**
 * Keeps the latest translation result.
 */
public class TranslateRecoder {
    private static TranslateRecoder instance;
    private TranslateResultBean mTranslateResultBean;

    public static synchronized TranslateRecoder getInstance() {
        if (instance == null) {
            instance = new TranslateRecoder();
        }
        return instance;
    }

    public void setTranslateResultBean(TranslateResultBean bean) {
        mTranslateResultBean = bean;
    }
}
