// Stand-in for the feature-switch interface of the Jieli speech-AI SDK (com.jieli.jlAI), which no
// registry serves: the speaker's "map" bit lets the manager handle navigation requests.
package com.jieli.jlAI.interfaces;

public interface IEnableConfigFunc {

    void setNaviEnable(boolean enable);
}
