package com.jieli.ai_commonlib.sco;

/**
 * SCO recording state of ScoManager. Override what is needed.
 */
public class OnScoStatsListener {

    public void onStarted() {
    }

    public void onStoped() {
    }

    public void onError(int code, String msg) {
    }
}
