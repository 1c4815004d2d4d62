// Stand-in for the iFlytek synthesizer of the Jieli speech-AI SDK (com.jieli.jlAI.impl.ifly), which no registry
// serves: the iFlytek cloud service can't be had here (see UnavailableTtsAction).
package com.jieli.jlAI.impl.ifly;

import com.jieli.jlAI.impl.UnavailableTtsAction;

public class IflyTtsActionImpl extends UnavailableTtsAction {
}
