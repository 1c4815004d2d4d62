/*
 * Exercises the music detail screen with the speaker's player and with the phone's JL_MediaPlayer.
 * It checks titles, times, icon resources, volume, play mode and the note animation on both the
 * main and the detail screen. host and the speaker helpers come from MusicTestBase. text, icon and
 * noteRuns read what is shown, and noteRuns takes an activity so the main screen can still be
 * checked while the detail screen is on top. drawnAt renders the seek bar into a bitmap to check
 * what is painted.
 */
package com.jieli.jl_aimate.ui.entertainment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.jieli.ai_commonlib.ui.widget.DefaultMusicSeekBar;
import com.jieli.ai_commonlib.utils.JL_MediaPlayerServiceManager;
import com.jieli.audio.media_player.JL_MediaPlayer;
import com.jieli.audio.media_player.JL_PlayMode;
import com.jieli.iflytekdeepbrain.R;
import com.jieli.jl_aimate.ui.GenericActivity;
import com.jieli.jl_aimate.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;

/** Job 8: the music detail screen on the speaker's player and on the phone's; the playing note icons. */
@RunWith(RobolectricTestRunner.class)
public class MusicDetailTest extends MusicTestBase {
    /**
     * Text of the view found by id; it throws ClassCastException if that view is not a TextView.
     */
    private String text(String id) {
        return ((TextView) host.find(id)).getText().toString();
    }

    /**
     * The resource id the ImageView's drawable was created from, read through the Robolectric
     * shadow.
     */
    private int icon(String id) {
        return shadowOf(((ImageView) host.find(id)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Whether the note animation on the given screen is running; the view's drawable must be an
     * AnimationDrawable.
     */
    private static boolean noteRuns(Activity screen, int id) {
        return ((AnimationDrawable) ((ImageView) screen.findViewById(id)).getDrawable()).isRunning();
    }

    @Test
    public void speakerPlayerIsShownAndControlled() {
        host.tap("TF卡");
        host.tap("music");
        host.tap("song05.mp3");
        host.tap("正在播放");
        assertTrue(host.top() instanceof GenericActivity);
        assertEquals("song05.mp3", text("tv_music_title"));
        assertEquals("02:05", text("tv_music_end_position"));
        host.settle(3000);
        // Takes the seconds after "MM:", so "00:03" gives 3; this holds only while the position is
        // under a minute.
        int shown = Integer.parseInt(text("tv_music_start_position").substring(3));
        // The speaker's own position, read from its private model and allowed to differ from the
        // shown one by one second.
        int position = ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(host.speaker, "model"), "position");
        assertTrue(shown + " at " + position, Math.abs(shown - position) <= 1);
        assertEquals(R.mipmap.ic_music_pause, icon("iv_music_play_Pause"));
        assertEquals(R.mipmap.ic_default_play_mode_looper, icon("iv_play_mode"));
        // The speaker's player can't seek.
        assertFalse(((DefaultMusicSeekBar) host.find("music_seek_bar")).isTouchable());

        host.tap("播放/暂停");
        assertEquals(false, speaker("playing"));
        assertEquals(R.mipmap.ic_music_play, icon("iv_music_play_Pause"));
        host.tap("播放/暂停");
        assertEquals(true, speaker("playing"));
        assertEquals(R.mipmap.ic_music_pause, icon("iv_music_play_Pause"));
        host.tap("下一首");
        assertEquals("song06.mp3", speakerTrack());
        assertEquals("song06.mp3", text("tv_music_title"));
        host.tap("上一首");
        assertEquals("song05.mp3", speakerTrack());
        assertEquals("song05.mp3", text("tv_music_title"));
        host.tap("播放模式");
        // Each tap steps the speaker's mode, first to 2 and then to 4, and each mode has its own
        // icon.
        assertEquals(2, speaker("playMode"));
        assertEquals(R.mipmap.ic_default_play_mode_device_cycle, icon("iv_play_mode"));
        host.tap("播放模式");
        assertEquals(4, speaker("playMode"));
        assertEquals(R.mipmap.ic_default_play_mode_single, icon("iv_play_mode"));
        host.newToasts();
        host.seek("voice_seek_bar", 50);
        // 50 on the volume bar gives 16; in the phone-player test 25 gives 8, which is the same
        // proportion.
        assertEquals(16, speaker("volume"));
        assertEquals(Collections.singletonList("当前音量：16"), host.newToasts());
    }

    @Test
    public void phonePlayerIsShownAndControlledAndTheNoteIconsFollowIt() {
        JL_MediaPlayer player = JL_MediaPlayerServiceManager.getInstance().getJl_mediaPlayer();
        Activity main = host.top();
        // The note icon is not running before anything plays.
        assertFalse(noteRuns(main, R.id.top_center_iv));
        host.tap("我的");
        host.tap("海阔天空");
        assertTrue(noteRuns(main, R.id.top_center_iv));
        host.tap("正在播放");
        Activity generic = host.top();
        // The detail screen has its own note icon at the top right, which runs along with the main
        // one.
        assertTrue(noteRuns(generic, R.id.top_right_iv));
        assertEquals("海阔天空", text("tv_music_title"));
        assertEquals("Beyond", text("tv_music_artist"));
        assertEquals("00:05", text("tv_music_end_position"));
        assertEquals(R.mipmap.ic_music_pause, icon("iv_music_play_Pause"));

        host.tap("播放/暂停");
        assertFalse(player.isPlaying());
        assertEquals(R.mipmap.ic_music_play, icon("iv_music_play_Pause"));
        assertFalse(noteRuns(main, R.id.top_center_iv) || noteRuns(generic, R.id.top_right_iv));
        assertTrue(((DefaultMusicSeekBar) host.find("music_seek_bar")).isTouchable());
        // 70% of the 5000 ms track is 3500 ms. The label truncates this to 00:03, and the player
        // lands within 50 ms of it.
        host.seek("music_seek_bar", 70);
        assertEquals("00:03", text("tv_music_start_position"));
        assertEquals(3500, player.getCurrentPosition(), 50);
        host.tap("播放模式");
        // One tap from the starting mode gives ONE_LOOP.
        assertEquals(JL_PlayMode.ONE_LOOP, player.getPlayMode());
        assertEquals(R.mipmap.ic_default_play_mode_single, icon("iv_play_mode"));
        host.tap("下一首");
        assertEquals("晴天", player.getCurrentPlayMusic().getTitle());
        assertEquals("晴天", text("tv_music_title"));
        // Next starts playback again after the pause, and both note icons resume.
        assertTrue(player.isPlaying() && noteRuns(main, R.id.top_center_iv) && noteRuns(generic, R.id.top_right_iv));
        host.tap("上一首");
        assertEquals("海阔天空", text("tv_music_title"));
        // The sound goes out through the speaker: the volume bar sets the speaker's.
        host.seek("voice_seek_bar", 25);
        // Although the phone plays the music, the volume bar still sets the speaker's volume.
        assertEquals(8, speaker("volume"));
    }

    @Test
    public void playFromTheDetailShowsTheSpeakersTrack_aDroppedLinkClosesTheDetail() {
        // At connect the speaker is paused in its card mode: play starts its current file.
        host.tap("正在播放");
        host.tap("播放/暂停");
        assertEquals(true, speaker("playing"));
        assertEquals("song01.mp3", text("tv_music_title"));
        assertEquals("02:01", text("tv_music_end_position"));

        host.speaker.refuseConnects(-1);
        host.speaker.dropLink();
        host.settle(300);
        // The dropped link closes the detail screen and leaves MainActivity on top; contains lets
        // other toasts appear besides the disconnect one.
        assertTrue(host.top() instanceof MainActivity);
        assertTrue(host.newToasts().contains("蓝牙设备连接已断开"));
    }

    /** The bar drawn as the screen shows it: its track's colour at x, a little below its top. */
    private static int drawnAt(DefaultMusicSeekBar bar, int x) {
        // The bar must already be laid out, since a zero width or height makes createBitmap throw;
        // x must also lie inside the width.
        Bitmap drawn = Bitmap.createBitmap(bar.getWidth(), bar.getHeight(), Bitmap.Config.ARGB_8888);
        bar.draw(new Canvas(drawn));
        return drawn.getPixel(x, 2);
    }

    @Test
    public void seekBarIsDrawnAtThePlayersPositionAndAFingerPastItsEndLeavesItFull() {
        host.tap("我的");
        host.tap("海阔天空");
        host.tap("正在播放");
        // Paused, so the position stays where each seek puts it while the bar is drawn.
        host.tap("播放/暂停");
        DefaultMusicSeekBar bar = (DefaultMusicSeekBar) host.find("music_seek_bar");
        host.seek("music_seek_bar", 70);
        // 10 px past the 70% mark the track is still gray, which is the part not yet played.
        assertEquals(Color.GRAY, drawnAt(bar, bar.getWidth() * 7 / 10 + 10));
        host.seek("music_seek_bar", 110);
        // Seeking to 110 goes past the end; 10 px before the right edge is no longer gray, so the
        // bar is drawn full.
        assertNotEquals(Color.GRAY, drawnAt(bar, bar.getWidth() - 10));
    }
}
