// Stand-in for the iFlytek recognizer of the Jieli speech-AI SDK (com.jieli.jlAI.impl.ifly), which no registry
// serves: the iFlytek cloud service can't be had here (see UnavailableAsrAction).
package com.jieli.jlAI.impl.ifly;

import com.jieli.jlAI.impl.UnavailableAsrAction;

public class IflyAsrActionImpl extends UnavailableAsrAction {
    public IflyAsrActionImpl() {
        super("没有讯飞语音识别服务");
    }
}
