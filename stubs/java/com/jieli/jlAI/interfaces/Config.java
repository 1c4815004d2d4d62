// Stand-in for the engine parameter set of the Jieli speech-AI SDK (com.jieli.jlAI), which no registry
// serves: named string parameters for a speech engine.
package com.jieli.jlAI.interfaces;

import java.util.HashMap;
import java.util.Map;

public class Config {
    private final Map<String, String> params = new HashMap<>();

    public void setParam(String key, String value) {
        params.put(key, value);
    }
}
