package com.jieli.jl_aimate.ui.entertainment;

import com.jieli.speaker.Host;
import com.jieli.speaker.Speaker;

import org.junit.Before;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 7 and 8 start connected, on the music tab. */
abstract class MusicTestBase {
    Host host;

    @Before
    public void connectAndOpenTheMusicTab() throws Exception {
        host = Host.start();
        host.tap(Speaker.NAME);
        host.settle(1000);
        host.back();
        host.tap("音乐");
    }

    /** A field of the simulated speaker's state (SpeakerModel). */
    Object speaker(String field) {
        return ReflectionHelpers.getField(ReflectionHelpers.getField(host.speaker, "model"), field);
    }

    String speakerTrack() {
        return ReflectionHelpers.getField(speaker("current"), "name");
    }
}
