// Stand-in for the understanding-domain handler of the Jieli speech-AI SDK (com.jieli.jlAI), which no
// registry serves: turns one domain result into a SpeechAiResult.
package com.jieli.jlAI.interfaces;

import com.jieli.jlAI.bean.SpeechAiResult;

public interface INluHandler<T> {

    void onHandler(T result, HandlerResultListener listener);

    interface HandlerResultListener {
        void onResult(SpeechAiResult result);
    }
}
