// Stand-in for the Baidu synthesizer of the Jieli speech-AI SDK (com.jieli.jlAI.impl.baidu.tts), which no
// registry serves: the Baidu cloud service can't be had here (see UnavailableTtsAction).
package com.jieli.jlAI.impl.baidu.tts;

import com.jieli.jlAI.impl.UnavailableTtsAction;

public class BaiduTtsActionImpl extends UnavailableTtsAction {
}
