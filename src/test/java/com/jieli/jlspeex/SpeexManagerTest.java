/*
 * Tests SpeexManager under Robolectric by registering one listener in setUp and turning each
 * callback into data the tests can wait on: file-encode, file-decode and stream states each go to
 * their own queue, and decoded stream PCM is appended to a shared buffer. Tests call the manager,
 * then block on next() for each expected state in order, where 1 is a start, 2 an end and -1 an
 * error. The fixture tone is encoded to speex and decoded back by file and by stream, and the
 * results are compared by length or byte for byte. Two tests look up the manager's worker threads
 * by class name to check that they end. tearDown releases the manager after every test.
 */
package com.jieli.jlspeex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.jieli.jlspeex.interfaces.OnSpeexListener;
import com.jieli.jlspeex.utils.SpeexState;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Job 12: SpeexManager encodes and decodes files and a stream on the JNI codec. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SpeexManagerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Each operation has its own queue, so a test reads only the states of the call it made, in
     * the order they were reported, even when the callbacks come from another thread.
     */
    private final BlockingQueue<SpeexState> encodeStates = new LinkedBlockingQueue<>();
    private final BlockingQueue<SpeexState> decodeStates = new LinkedBlockingQueue<>();
    private final BlockingQueue<SpeexState> streamStates = new LinkedBlockingQueue<>();
    /**
     * Collects every decoded PCM byte from all stream sessions in a test. Writes and reads lock on
     * the buffer itself, because the test thread polls its size while callbacks may be writing to
     * it.
     */
    private final ByteArrayOutputStream streamPcm = new ByteArrayOutputStream();
    private SpeexManager manager;

    @Before
    public void setUp() {
        manager = new SpeexManager();
        manager.registerOnSpeexListener(new OnSpeexListener() {
            @Override
            public void onStream(int len, byte[] data) {
                synchronized (streamPcm) {
                    streamPcm.write(data, 0, len);
                }
            }

            @Override
            public void onEncodeFileStateChange(SpeexState state) {
                encodeStates.add(state);
            }

            @Override
            public void onDecodeFileStateChange(SpeexState state) {
                decodeStates.add(state);
            }

            @Override
            public void onDecodeStreamStateChange(SpeexState state) {
                streamStates.add(state);
            }
        });
    }

    @After
    public void tearDown() {
        manager.release();
    }

    /** One second of a 440 Hz tone, 16 kHz mono 16-bit little-endian. */
    private File tone() throws Exception {
        // 16000 samples of 2 bytes each.
        byte[] pcm = new byte[32000];
        for (int i = 0; i < 16000; i++) {
            // An amplitude of 8000 stays well inside the short range. Sample i is at phase
            // 2π·440·i/16000, so the 16000 samples hold 440 full cycles.
            short v = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / 16000.0));
            // The low byte goes first and the high byte second, which is the little-endian order
            // the stream and file decoders are given.
            pcm[2 * i] = (byte) v;
            pcm[2 * i + 1] = (byte) (v >> 8);
        }
        File file = folder.newFile("tone.pcm");
        Files.write(file.toPath(), pcm);
        return file;
    }

    private static SpeexState next(BlockingQueue<SpeexState> states) throws InterruptedException {
        // Waits at most 10 s. A null means nothing was reported, and it fails the test here with a
        // clear message rather than with a NullPointerException later.
        SpeexState state = states.poll(10, TimeUnit.SECONDS);
        if (state == null) throw new AssertionError("no state reported");
        return state;
    }

    @Test
    public void encodesAPcmFileAndDecodesItBackToTheSameLength() throws Exception {
        File pcm = tone();
        File spx = new File(folder.getRoot(), "tone.spx");
        File back = new File(folder.getRoot(), "back.pcm");

        manager.encodeFile(pcm.getPath(), spx.getPath());
        // A successful encode reports two states: start (1), then end (2), whose result is 1 and
        // whose content is the output path.
        assertEquals(1, next(encodeStates).getState());
        SpeexState encoded = next(encodeStates);
        assertEquals(2, encoded.getState());
        assertEquals(1, encoded.getResult());
        assertEquals(spx.getPath(), encoded.getContent());
        // 32000 PCM bytes make 50 frames of 640 bytes (320 samples), and each frame encodes to 70
        // bytes: 50 × 70 = 3500.
        assertEquals(50 * 70, spx.length());

        manager.decodeFile(spx.getPath(), back.getPath());
        assertEquals(1, next(decodeStates).getState());
        SpeexState decoded = next(decodeStates);
        assertEquals(2, decoded.getState());
        assertEquals(1, decoded.getResult());
        // Fifty decoded frames of 640 bytes give back the original 32000 bytes.
        assertEquals(pcm.length(), back.length());
    }

    private byte[] encodedTone() throws Exception {
        File spx = new File(folder.getRoot(), "tone.spx");
        manager.encodeFile(tone().getPath(), spx.getPath());
        // Drops the start state. The end state's result must be 1, so a failed encode stops the
        // test here.
        next(encodeStates);
        assertEquals(1, next(encodeStates).getResult());
        return Files.readAllBytes(spx.toPath());
    }

    /** One stream session: start, the tone's speex fed in pieces, stop once all is decoded. */
    private void streamSession(byte[] speex) throws Exception {
        manager.decodeVoiceStream(SpeexManager.STATE_DECODE_STREAM_START);
        assertEquals(1, next(streamStates).getState());
        // pieces that do not line up with the 70-byte frames
        for (int off = 0; off < speex.length; off += 33) {
            manager.addVoiceStream(Arrays.copyOfRange(speex, off, Math.min(speex.length, off + 33)));
        }
        long deadline = System.currentTimeMillis() + 10000;
        while (size() < 32000 && System.currentTimeMillis() < deadline) Thread.sleep(20);
        manager.decodeVoiceStream(SpeexManager.STATE_DECODE_STREAM_STOP);
        assertEquals(2, next(streamStates).getState());
    }

    @Test
    public void decodesAStreamFedInPieces() throws Exception {
        streamSession(encodedTone());
        assertEquals(32000, size());
    }

    @Test
    public void eachStopEndsItsOwnStartEvenRightAfterIt() throws Exception {
        byte[] speex = encodedTone();
        File spx = new File(folder.getRoot(), "tone.spx"), pcm = new File(folder.getRoot(), "back.pcm");
        // A file decode of the same speex gives the reference PCM for the stream output. The two
        // next() calls drain its start and end states.
        manager.decodeFile(spx.getPath(), pcm.getPath());
        next(decodeStates);
        next(decodeStates);
        int pairs = 20, stopped = 0;
        // Each start is followed at once by a stop, with no wait in between. The 20 pairs must
        // give 40 states, and exactly 20 of them must be stops.
        for (int i = 0; i < pairs; i++) {
            manager.decodeVoiceStream(SpeexManager.STATE_DECODE_STREAM_START);
            manager.decodeVoiceStream(SpeexManager.STATE_DECODE_STREAM_STOP);
        }
        for (int i = 0; i < 2 * pairs; i++) {
            if (next(streamStates).getState() == 2) stopped++;
        }
        assertEquals(pairs, stopped);

        streamSession(speex);
        synchronized (streamPcm) {
            // The empty sessions fed no data, so the buffer should hold only this session's
            // output, and it must equal the file decode byte for byte.
            assertArrayEquals(Files.readAllBytes(pcm.toPath()), streamPcm.toByteArray());
        }
        // Each stream-decoding thread, found by its class-name suffix, must finish within 2 s of
        // its stop.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!thread.getClass().getName().endsWith("SpeexManager$DecodeStream")) continue;
            thread.join(2000);
            assertFalse(thread.isAlive());
        }
    }

    @Test
    public void releaseEndsTheWaitingQueueThread() throws Exception {
        manager.decodeVoiceStream(SpeexManager.STATE_DECODE_STREAM_START);
        assertEquals(1, next(streamStates).getState());
        manager.release();
        // After release, any queue-feeding thread still waiting for data must end within 2 s.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!thread.getClass().getName().endsWith("SpeexManager$AddAudioStream")) continue;
            thread.join(2000);
            assertFalse(thread.isAlive());
        }
    }

    private int size() {
        synchronized (streamPcm) {
            return streamPcm.size();
        }
    }

    @Test
    public void anEmptyOrMissingPathReportsTheErrorState() throws Exception {
        manager.encodeFile("", new File(folder.getRoot(), "x.spx").getPath());
        manager.decodeFile(new File(folder.getRoot(), "missing.spx").getPath(),
                new File(folder.getRoot(), "x.pcm").getPath());

        // The empty input path reports only the error state (-1), with no start before it. The
        // missing decode input reports start (1) and then -1.
        assertEquals(-1, next(encodeStates).getState());
        SpeexState[] decode = {next(decodeStates), next(decodeStates)};
        assertArrayEquals(new int[]{1, -1}, new int[]{decode[0].getState(), decode[1].getState()});
    }
}
