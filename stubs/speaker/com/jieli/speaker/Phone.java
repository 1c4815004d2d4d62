/*
 * Stand-in for what a phone gives the app, under Robolectric: the permissions of the manifest
 * granted, a few short songs in the phone's music (MediaStore and the media player know them), the
 * player service bound as Android would bind it, and the speaker in range with Bluetooth on. Each
 * prepare is a new process for the app.
 */
package com.jieli.speaker;

import android.app.Application;
import android.content.ComponentName;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;

import com.jieli.ai_commonlib.playcontrol.PlayControlImpl;
import com.jieli.ai_commonlib.utils.JL_MediaPlayerServiceManager;
import com.jieli.audio.media_player.JL_MediaPlayerService;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import static org.robolectric.Shadows.shadowOf;

public final class Phone {
    /** Title, artist and length in seconds of the songs on the phone. */
    public static final String[][] SONGS = {{"晴天", "周杰伦", "3"}, {"月亮代表我的心", "邓丽君", "4"}, {"海阔天空", "Beyond", "5"}};

    private Phone() {
    }

    public static Speaker prepare(Application app) throws Exception {
        // A new process: an earlier test's play control and player binding, with the screens they
        // still call back (never destroyed under Robolectric), do not carry over.
        ReflectionHelpers.setStaticField(PlayControlImpl.class, "instance", null);
        ReflectionHelpers.setStaticField(JL_MediaPlayerServiceManager.class, "instance", null);
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        shadowOf(app).grantPermissions(info.requestedPermissions);

        File music = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        music.mkdirs();
        PhoneMediaStore.SONGS.clear();
        for (int i = 0; i < SONGS.length; i++) {
            int seconds = Integer.parseInt(SONGS[i][2]);
            File file = new File(music, SONGS[i][0] + ".wav");
            long size = writeTone(file, seconds, 440 + 110 * i);
            PhoneMediaStore.SONGS.add(new Object[]{(long) i + 1, SONGS[i][0], SONGS[i][1], "", file.getPath(),
                    seconds * 1000L, size});
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()),
                    new ShadowMediaPlayer.MediaInfo(seconds * 1000, 0));
        }
        Robolectric.setupContentProvider(PhoneMediaStore.class, "media");

        JL_MediaPlayerService service = Robolectric.setupService(JL_MediaPlayerService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, JL_MediaPlayerService.class),
                service.onBind(null));
        return Speaker.install(app);
    }

    /** A tone as a 16 kHz mono 16-bit WAV file; returns its size. */
    private static long writeTone(File file, int seconds, int hz) throws IOException {
        int samples = 16000 * seconds;
        byte[] wav = new byte[44 + samples * 2];
        String header = "RIFF....WAVEfmt ";
        for (int i = 0; i < header.length(); i++) wav[i] = (byte) header.charAt(i);
        putInt(wav, 4, wav.length - 8);
        putInt(wav, 16, 16);
        putInt(wav, 20, 1 | 1 << 16);
        putInt(wav, 24, 16000);
        putInt(wav, 28, 32000);
        putInt(wav, 32, 2 | 16 << 16);
        String data = "data";
        for (int i = 0; i < 4; i++) wav[36 + i] = (byte) data.charAt(i);
        putInt(wav, 40, samples * 2);
        for (int i = 0; i < samples; i++) {
            short v = (short) (6000 * Math.sin(2 * Math.PI * hz * i / 16000.0));
            wav[44 + 2 * i] = (byte) v;
            wav[45 + 2 * i] = (byte) (v >> 8);
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(wav);
        }
        return wav.length;
    }

    private static void putInt(byte[] b, int off, int v) {
        for (int i = 0; i < 4; i++) b[off + i] = (byte) (v >> (8 * i));
    }
}
