/*
 * Drives firmware updates through the app's own JL_BluetoothRcsp against host.speaker and checks
 * return codes, callbacks and the installed bytes. Before each test, connect starts the host,
 * connects by tapping the speaker and registers one callback that appends to the events, offsets
 * and errors lists, which the tests then compare whole. image builds update files with a chosen
 * 4-byte length header, so the header can agree with the file size or contradict it. The first
 * test runs a full update, a mismatched one and a speaker-sent error in sequence, so its error
 * list grows across steps. The second feeds paths that cannot be used.
 */
package com.jieli.bluetooth.rcsp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.jieli.jl_aimate.MainApplication;
import com.jieli.speaker.Host;
import com.jieli.speaker.Speaker;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Job 12: a firmware update through the app's JL_BluetoothRcsp, connected to the speaker as the app connects it. */
@RunWith(RobolectricTestRunner.class)
public class UpdateModeTest {
    /**
     * A fresh folder per test holds the image files, and JUnit deletes it afterwards, so names
     * such as speaker.buf can repeat across tests.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Host host;
    private JL_BluetoothRcsp rcsp;
    /**
     * Shared with the callback below: "start", one "progress <total>" per progress call, and
     * "finish", in the order they arrive.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * The offset of each progress call, kept apart from events so the chunk layout can be compared
     * as one list.
     */
    private final List<Integer> offsets = new ArrayList<>();
    /**
     * Codes from onFirmwareUpdateError, in order; they accumulate for the whole test, so later
     * asserts include earlier errors.
     */
    private final List<Integer> errors = new ArrayList<>();

    @Before
    public void connect() throws Exception {
        host = Host.start();
        host.tap(Speaker.NAME);
        host.settle(2000);
        rcsp = MainApplication.getApplication().getJl_bluetoothRcsp();
        // Fails here, before any callback is registered, if tapping the speaker did not leave a
        // connected device.
        assertNotNull(rcsp.getConnectedDevice());
        rcsp.registerBluetoothCallback(new JL_BluetoothRcspCallback() {
            @Override
            public void onFirmwareUpdateStart() {
                events.add("start");
            }

            @Override
            public void onFirmwareUpdateProgress(int offset, int total, float percent) {
                offsets.add(offset);
                events.add("progress " + total);
            }

            @Override
            public void onFirmwareUpdateFinish() {
                events.add("finish");
            }

            @Override
            public void onFirmwareUpdateError(int code, String msg) {
                errors.add(code);
            }
        });
    }

    /** The speaker's image format: the total length (4 bytes little-endian), then the body. */
    private File image(String name, int size, int header) throws Exception {
        byte[] data = new byte[size];
        // Body bytes follow i * 7 from index 4, so the speaker's copy matches only if every byte
        // arrives in its place.
        for (int i = 4; i < size; i++) data[i] = (byte) (i * 7);
        // Writes header little-endian: 20000 is 0x4E20, giving 0x20, 0x4E, 0, 0. size must be at
        // least 4, or this loop indexes past the array.
        for (int i = 0; i < 4; i++) data[i] = (byte) (header >> (8 * i));
        File file = folder.newFile(name);
        Files.write(file.toPath(), data);
        return file;
    }

    @Test
    public void updatesTheSpeakerWithProgressUpToTheFileSize() throws Exception {
        File firmware = image("speaker.buf", 20000, 20000);
        // 0 means the update was accepted; a second call while it runs is turned away with
        // ERR_UPDATING.
        assertEquals(0, rcsp.enterUpdateMode(firmware.getPath(), null));
        assertEquals(JL_BluetoothUpdateMode.ERR_UPDATING, rcsp.enterUpdateMode(firmware.getPath(), null));
        host.settle(4000);

        assertEquals("start", events.get(0));
        assertEquals("finish", events.get(events.size() - 1));
        // total is the whole file, with the 4-byte header included.
        assertTrue(events.contains("progress 20000"));
        // the header, then 8 KB chunks
        assertEquals(Arrays.asList(0, 4, 4 + 8192, 4 + 2 * 8192), offsets);
        assertEquals(0, errors.size());
        // The speaker holds exactly the file's bytes, header included.
        assertArrayEquals(Files.readAllBytes(firmware.toPath()), host.speaker.installedFirmware());
        // done: a new update may start
        assertEquals(0, rcsp.enterUpdateMode(image("wrong.buf", 100, 99999999).getPath(), null));
        host.settle(3000);
        // The 100-byte file claims 99999999 in its header. enterUpdateMode still returned 0, and
        // the mismatch arrives only later through the error callback.
        assertEquals(Arrays.asList(JL_BluetoothUpdateMode.ERR_FILE_NOT_MATCH), errors);
        // the speaker's key error: 05 00
        ReflectionHelpers.callInstanceMethod(host.speaker, "sendUpdate", ClassParameter.from(byte[].class, new byte[]{5, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}));
        host.settle(300);
        // The key error is appended after the earlier file error, so the callback still receives
        // errors after a failed update.
        assertEquals(Arrays.asList(JL_BluetoothUpdateMode.ERR_FILE_NOT_MATCH, JL_BluetoothUpdateMode.ERR_KEY_NOT_MATCH), errors);
    }

    @Test
    public void badFilesGiveTheirErrorCodes() throws Exception {
        // A directory with the .buf suffix, so being a directory is the only thing that sets it
        // apart from a usable path.
        File dir = folder.newFolder("dir.buf");
        String[] paths = {new File(folder.getRoot(), "missing.buf").getPath(), dir.getPath(),
                image("speaker.bin", 100, 100).getPath(), folder.newFile("empty.buf").getPath()};
        for (String path : paths) {
            // Every bad path gets the same synchronous return; the separate reasons arrive only
            // through the callback.
            assertEquals(JL_BluetoothUpdateMode.ERR_FILE_NOT_EXISTS, rcsp.enterUpdateMode(path, null));
        }
        host.settle(1500);
        // each names its fault, then the general read failure follows
        assertEquals(Arrays.asList(2, 2, 3, 2, 4, 2, 5, 2), errors);
        // None of them produces a start, progress or finish event.
        assertEquals(0, events.size());
    }
}
