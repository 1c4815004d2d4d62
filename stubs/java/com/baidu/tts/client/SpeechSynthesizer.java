// Stand-in for the Baidu TTS client class (com.baidu.tts.client.SpeechSynthesizer), which no registry
// serves: only the name of its speaker parameter.
package com.baidu.tts.client;

public class SpeechSynthesizer {
    public static final String PARAM_SPEAKER = "per";
}
