// Stand-in for the Baidu synthesizer parameters of the Jieli speech-AI SDK (com.jieli.jlAI.impl.baidu.tts),
// which no registry serves. Parameter SpeechSynthesizer.PARAM_SPEAKER: "0", "1", "4".
package com.jieli.jlAI.impl.baidu.tts;

import com.baidu.tts.client.SpeechSynthesizer;
import com.jieli.jlAI.interfaces.Config;

public class BaiduTtsConfig extends Config {

    public static Config createDefaultConfig() {
        Config config = new BaiduTtsConfig();
        config.setParam(SpeechSynthesizer.PARAM_SPEAKER, "0");
        return config;
    }
}
