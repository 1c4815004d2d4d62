/*
 * Shared string constants: the NLP ask endpoint, app and robot identifiers, device and user
 * identifiers, and a preference key for the synthesis save path.
 */
package com.jieli.ai.deepbrain.utils;

public interface Constant {

    String DEEPBRAIN_NLP_URL = "http://api.deepbrain.ai:8383/deep-brain-api/ask";
    String DEEPBRAIN_APP_ID = "YOUR_DEEPBRAIN_APP_ID";
    String DEEPBRAIN_ROBOT_ID = "YOUR_DEEPBRAIN_ROBOT_ID";
    String DEVICE_DEVICE_ID = "ACMEAI";
    String DEVICE_USER_ID = "ACMEAI";
    String KEY_SYNTHESIZE_SAVE_PATH = "synthesize_save_path";
}
