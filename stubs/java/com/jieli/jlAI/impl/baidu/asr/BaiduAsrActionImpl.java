// Stand-in for the Baidu recognizer of the Jieli speech-AI SDK (com.jieli.jlAI.impl.baidu.asr), which no
// registry serves: the Baidu cloud service can't be had here (see UnavailableAsrAction).
package com.jieli.jlAI.impl.baidu.asr;

import com.jieli.jlAI.impl.UnavailableAsrAction;

public class BaiduAsrActionImpl extends UnavailableAsrAction {
    public BaiduAsrActionImpl() {
        super("没有百度语音识别服务");
    }
}
