// Stand-in for the translation result of the Jieli speech-AI SDK (com.jieli.jlAI), which no registry
// serves: the URL of the translated speech audio.
package com.jieli.jlAI.bean;

public class TranslateResultBean {
    private String targetUrl;

    public String getTargetUrl() {
        return targetUrl;
    }

    public void setTargetUrl(String targetUrl) {
        this.targetUrl = targetUrl;
    }
}
