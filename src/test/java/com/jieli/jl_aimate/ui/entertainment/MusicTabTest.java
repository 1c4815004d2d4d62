package com.jieli.jl_aimate.ui.entertainment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.jieli.ai_commonlib.R;
import com.jieli.ai_commonlib.ui.fragments.DefaultLocalMusicFragment;
import com.jieli.ai_commonlib.ui.fragments.deviceres.DefaultIndependentDeviceResMergeFragment;
import com.jieli.ai_commonlib.utils.JL_MediaPlayerServiceManager;
import com.jieli.audio.media_player.JL_MediaPlayer;
import com.jieli.speaker.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 7: the music tab, its device page (the speaker's TF card) and its local page (the phone's music). */
@RunWith(RobolectricTestRunner.class)
public class MusicTabTest extends MusicTestBase {
    private int color(String text) {
        return ((TextView) host.find(text)).getCurrentTextColor();
    }

    @Test
    public void pagesFollowTheSpeakerConfigAndEachTitleOpensItsPage() {
        // The speaker enables the skill store too, but without a licence there is no speech
        // manager: only its device-storage and local-music bits give pages.
        ViewGroup titles = (ViewGroup) host.find("top_center_view");
        ViewPager pager = (ViewPager) host.find("music_view_pager");
        FragmentStatePagerAdapter pages = (FragmentStatePagerAdapter) pager.getAdapter();
        assertEquals(2, titles.getChildCount());
        assertEquals(2, pages.getCount());
        assertEquals("设备", ((TextView) titles.getChildAt(0)).getText().toString());
        assertEquals("我的", ((TextView) titles.getChildAt(1)).getText().toString());

        host.tap("我的");
        assertEquals(1, pager.getCurrentItem());
        assertTrue(pages.getItem(1) instanceof DefaultLocalMusicFragment);
        assertNotNull(((TextView) titles.getChildAt(1)).getCompoundDrawablesRelative()[3]);
        assertNull(((TextView) titles.getChildAt(0)).getCompoundDrawablesRelative()[3]);
        host.tap("设备");
        assertEquals(0, pager.getCurrentItem());
        assertTrue(pages.getItem(0) instanceof DefaultIndependentDeviceResMergeFragment);

        // A dropped link and the reconnect rebuild pages and titles from the config once more.
        host.speaker.dropLink();
        host.settle(5000);
        host.tap("音乐");
        assertEquals(2, titles.getChildCount());
        assertEquals(2, pages.getCount());
    }

    @Test
    public void devicePageBrowsesTheCardPageByPageAndPlaysAFile() {
        assertTrue(host.shows("TF卡"));
        host.tap("TF卡");
        for (String entry : new String[]{"music", "story", "welcome.mp3", "ring.mp3", "没有更多了"}) {
            assertTrue(entry, host.shows(entry));
        }
        host.tap("music");
        RecyclerView list = (RecyclerView) host.find("rc_device_res_list");
        BaseQuickAdapter<?, ?> files = (BaseQuickAdapter<?, ?>) list.getAdapter();
        assertEquals(15, files.getData().size());
        // a finger's drags up scroll the list; at its end it asks for the next page
        host.drag("song05.mp3", 0, -600);
        assertEquals(18, files.getData().size());
        host.drag("song11.mp3", 0, -600);
        assertTrue(host.shows("没有更多了"));

        host.tap("song16.mp3");
        assertEquals("song16.mp3", speakerTrack());
        assertEquals(true, speaker("playing"));
        assertEquals(Color.RED, color("song16.mp3"));
        assertEquals(Color.BLACK, color("song15.mp3"));

        // The path bar goes up a folder, and at the root back to the storage list.
        host.tap("tv_device_current");
        assertTrue(host.shows("story"));
        host.tap("tv_device_current_root");
        assertFalse(host.shows("story"));
        assertTrue(host.shows("TF卡"));

        // Taking the card out while browsing it goes back to the refreshed (empty) list.
        host.tap("TF卡");
        assertTrue(host.shows("story"));
        host.speaker.removeCard();
        host.settle(300);
        assertTrue(host.shows("没有插入设备"));
        assertFalse(host.shows("TF卡") || host.shows("story"));
        host.speaker.insertCard();
        host.settle(300);
        assertTrue(host.shows("TF卡"));
    }

    @Test
    public void localPageAsksTheSpeakerOutOfCardModeThenPlaysOnThePhone() {
        JL_MediaPlayer player = JL_MediaPlayerServiceManager.getInstance().getJl_mediaPlayer();
        int red = host.app.getResources().getColor(R.color.text_light_red);
        host.tap("我的");
        for (String[] song : Phone.SONGS) {
            assertTrue(song[0], host.shows(song[0]) && host.shows(song[1]));
        }
        // The speaker is in its card mode since the connect.
        assertEquals((byte) 1, speaker("mode"));
        host.tap("晴天");
        assertEquals((byte) 2, speaker("mode"));
        assertTrue(player.isPlaying());
        assertEquals("晴天", player.getCurrentPlayMusic().getTitle());
        assertEquals(red, color("晴天"));

        host.tap("月亮代表我的心");
        assertTrue(player.isPlaying());
        assertEquals("月亮代表我的心", player.getCurrentPlayMusic().getTitle());
        assertEquals(red, color("月亮代表我的心"));
        assertFalse(red == color("晴天"));
    }
}
