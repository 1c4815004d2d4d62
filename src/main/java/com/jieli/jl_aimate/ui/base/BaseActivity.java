/*
 * Base activity that tracks whether voice input is in progress and ignores the back button while
 * it is. It does this through a callback registered with the shared AiRcspManager for the
 * activity's lifetime.
 */
package com.jieli.jl_aimate.ui.base;

import android.os.Bundle;
import android.support.annotation.Nullable;

import com.jieli.ai_commonlib.communicaion.AiRcspManager;
import com.jieli.ai_commonlib.communicaion.InputInfo;
import com.jieli.ai_commonlib.communicaion.VoiceInteractionCallback;
import com.jieli.ai_commonlib.ui.base.CommonActivity;
import com.jieli.jl_aimate.MainApplication;

/**
 * 基础Activity
 */
public class BaseActivity extends CommonActivity {
    protected String tag = getClass().getSimpleName();
    protected MainApplication mApplication;

    /**
     * Set by onStartInput(InputInfo) and cleared by the end, cancel and exit-chat callbacks; the
     * byte variant of onStartInput leaves it untouched.
     */
    private boolean recording;
    private VoiceInteractionCallback voiceInteractionCallback = new VoiceInteractionCallback() {
        @Override
        public void onStartInput(InputInfo info) {
            recording = true;
        }

        @Override
        public void onSpeexDataReceive(byte[] data) {

        }

        @Override
        public void onStartInput(byte state) {

        }

        @Override
        public void onEndInput() {
            recording = false;
        }

        @Override
        public void onCancelInput() {
            onEndInput();
        }

        @Override
        public void onExitChatMode() {
            onEndInput();
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mApplication = MainApplication.getApplication();
        // Registered here and removed in onDestroy, so the manager stops calling into a destroyed
        // activity.
        AiRcspManager.getInstance().registerVoiceInteractionCallback(voiceInteractionCallback);
    }

    @Override
    protected void onDestroy() {
        AiRcspManager.getInstance().unregisterVoiceInteractionCallback(voiceInteractionCallback);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // While recording is true the back press is swallowed, so the activity stays open until
        // input ends.
        if (recording) return;
        super.onBackPressed();
    }
}
