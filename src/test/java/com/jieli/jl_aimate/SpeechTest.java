package com.jieli.jl_aimate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.jieli.jl_aimate.ui.MainActivity;
import com.jieli.jlspeex.SpeexManager;
import com.jieli.jlspeex.interfaces.OnSpeexListener;
import com.jieli.jlspeex.utils.SpeexState;
import com.jieli.speaker.Host;
import com.jieli.speaker.Speaker;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Job 10: the voice button and the speaker's voice key; without a licence both end at the app's refusal. */
@RunWith(RobolectricTestRunner.class)
public class SpeechTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void theButtonAndTheVoiceKeyEndAtTheLicenceCheck() throws Exception {
        Host host = Host.start();
        host.back();
        assertTrue(host.top() instanceof MainActivity);
        host.newToasts();

        host.tap("语音");
        assertEquals(Collections.singletonList("未连接设备"), host.newToasts());
        // no device: the phone's mic records, and without a licence there is no speech manager to take it
        host.hold("语音", 2000);
        host.settle(1000);
        assertEquals(Collections.singletonList("请连接设备！"), host.newToasts());

        host.tap("top_left_view");
        host.tap("设备连接");
        host.tap(Speaker.NAME);
        host.settle(2000);
        host.back();
        host.newToasts();
        host.tap("语音");
        assertNotNull(host.find("对话记录"));
        assertNotNull(host.find("暂无对话记录"));
        // the speaker's config has no phone mic: a long press does not record
        host.hold("语音", 1500);
        assertEquals(Collections.emptyList(), host.newToasts());

        host.speaker.pressVoiceKey(speex());
        host.settle(2000);
        // (MainActivities of earlier tests in the same JVM stay registered with the voice session and toast too)
        assertEquals(Collections.singleton("设备没有授权license"), new HashSet<>(host.newToasts()));
        assertNotNull(host.find("暂无对话记录"));
    }

    /** Half a second of a tone, encoded by the app's own SpeexManager. */
    private byte[] speex() throws Exception {
        byte[] pcm = new byte[16000];
        for (int i = 0; i < pcm.length / 2; i++) {
            short v = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / 16000.0));
            pcm[2 * i] = (byte) v;
            pcm[2 * i + 1] = (byte) (v >> 8);
        }
        File in = folder.newFile("voice.pcm");
        File out = new File(folder.getRoot(), "voice.spx");
        Files.write(in.toPath(), pcm);
        final BlockingQueue<SpeexState> states = new LinkedBlockingQueue<>();
        SpeexManager manager = new SpeexManager();
        manager.registerOnSpeexListener(new OnSpeexListener() {
            @Override
            public void onStream(int len, byte[] data) {
            }

            @Override
            public void onEncodeFileStateChange(SpeexState state) {
                if (state.getState() != 1) states.add(state);
            }

            @Override
            public void onDecodeFileStateChange(SpeexState state) {
            }

            @Override
            public void onDecodeStreamStateChange(SpeexState state) {
            }
        });
        manager.encodeFile(in.getPath(), out.getPath());
        SpeexState done = states.poll(10, TimeUnit.SECONDS);
        manager.release();
        assertEquals(1, done.getResult());
        return Files.readAllBytes(out.toPath());
    }
}
