// Stand-in for the iFlytek engine parameters of the Jieli speech-AI SDK (com.jieli.jlAI.impl.ifly),
// which no registry serves. Parameter "voice_name": vixy, vixf, nannan, xiaoxin.
package com.jieli.jlAI.impl.ifly;

import com.jieli.jlAI.interfaces.Config;

public class IFlyConfig extends Config {

    public static Config createDefaultConfig() {
        Config config = new IFlyConfig();
        config.setParam("voice_name", "vixy");
        return config;
    }
}
