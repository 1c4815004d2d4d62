/*
 * Checks start-up routing, the main screen's tabs, the drawer entries, the release of a closed
 * detail screen, the double-back exit and the about page. fragment and drawer work on whatever
 * activity is on top, so each step depends on the previous tap or back having changed the top
 * screen. Tests first back out of the connect screen that opens at start. The tab test then
 * connects through the drawer, because the music tab refuses to open without a device. The release
 * check keeps the closed activity and inspects the player's and the library's callback collections
 * by reflection.
 */
package com.jieli.jl_aimate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.ImageView;
import android.widget.TextView;

import com.jieli.ai_commonlib.ui.activitys.FragmentContainerActivity;
import com.jieli.ai_commonlib.ui.activitys.ParamSettingActivity;
import com.jieli.ai_commonlib.ui.fragments.DefaultBluetoothFragment;
import com.jieli.ai_commonlib.ui.fragments.alarm.DefaultAlarmListFrament;
import com.jieli.ai_commonlib.utils.JL_MediaPlayerServiceManager;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcsp;
import com.jieli.iflytekdeepbrain.R;
import com.jieli.jl_aimate.ui.GenericActivity;
import com.jieli.jl_aimate.ui.MainActivity;
import com.jieli.jl_aimate.ui.entertainment.MusicDetailFragment;
import com.jieli.jl_aimate.ui.entertainment.MusicFragment;
import com.jieli.jl_aimate.ui.settings.AboutFragment;
import com.jieli.jl_aimate.ui.skills.SkillsFragment;
import com.jieli.speaker.Host;
import com.jieli.speaker.Speaker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.List;
import java.util.Set;

/** Jobs 1, 4 and 11: the start, the main screen's tabs, drawer, top icon and back, the about page. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * Looks up a fragment by tag in the top activity. It returns null if there is none, and throws
     * ClassCastException if the top activity is not a FragmentActivity.
     */
    private static Fragment fragment(Host host, String tag) {
        return ((FragmentActivity) host.top()).getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** Opens the drawer and taps an item; the screen it opens. */
    private static Object drawer(Host host, String item) {
        // Drawer items can only be tapped after the menu has opened the drawer.
        host.tap("菜单");
        host.tap(item);
        return host.top();
    }

    @Test
    public void startOpensTheSkillsTabAndWithoutACachedSpeakerTheConnectScreen() throws Exception {
        Host host = Host.start();
        assertTrue(host.top() instanceof FragmentContainerActivity);
        assertTrue(fragment(host, "DefaultBluetoothFragment") instanceof DefaultBluetoothFragment);
        // Back from the connect screen lands on MainActivity with the skills tab shown.
        host.back();
        assertTrue(host.top() instanceof MainActivity);
        assertTrue(fragment(host, "skills") instanceof SkillsFragment && fragment(host, "skills").isVisible());
        assertTrue(host.shows("现在几点了"));
        assertEquals("技能", ((TextView) host.find("top_center_tv")).getText().toString());
    }

    @Test
    public void tabsDrawerTopIconAndDoubleBack() throws Exception {
        Host host = Host.start();
        host.back();
        // Clears the toasts gathered so far, so the next assert sees only the toast from the tab
        // tap.
        host.newToasts();
        host.tap("音乐");
        assertEquals(Collections.singletonList("未连接设备"), host.newToasts());
        // Without a device the music tab is refused, and its fragment is never added.
        assertNull(fragment(host, "music"));
        host.tap("菜单");
        // The param settings entry is absent before a connect; the later drawer call reaches it
        // once the speaker is connected.
        assertFalse(host.shows("参数设置"));
        host.tap("设备连接");
        assertTrue(host.top() instanceof FragmentContainerActivity);
        host.tap(Speaker.NAME);
        host.back();
        host.newToasts();
        host.tap("音乐");
        assertTrue(fragment(host, "music") instanceof MusicFragment && fragment(host, "music").isVisible());
        assertTrue(host.newToasts().isEmpty());

        host.tap("正在播放");
        assertTrue(host.top() instanceof GenericActivity);
        assertTrue(fragment(host, "MusicDetailFragment") instanceof MusicDetailFragment);
        // Kept so its fields can be read after the screen closes.
        Activity detail = host.top();
        host.back();
        // the closed page is let go: neither the phone's player nor the Bluetooth library keeps its callbacks
        Object player = JL_MediaPlayerServiceManager.getInstance().getJl_mediaPlayer();
        // Reads the detail activity's own callback fields and checks that neither registration
        // outlived the back press.
        assertFalse(ReflectionHelpers.<Set<?>>getField(player, "mCallbacks").contains(ReflectionHelpers.getField(detail, "mediaPlayerCallback")));
        assertFalse(ReflectionHelpers.<List<?>>getField(JL_BluetoothRcsp.instantiate(host.app), "mCallbackList").contains(ReflectionHelpers.getField(detail, "callback")));
        assertTrue(drawer(host, "闹钟") instanceof FragmentContainerActivity);
        assertTrue(fragment(host, "DefaultAlarmListFrament") instanceof DefaultAlarmListFrament);
        host.back();
        assertTrue(drawer(host, "参数设置") instanceof ParamSettingActivity);
        host.back();
        host.newToasts();

        // The first back on the main screen only toasts and keeps the screen open; the second back
        // finishes it and leaves no top activity.
        host.back();
        assertEquals(Collections.singletonList("再按一次退出"), host.newToasts());
        assertFalse(host.top().isFinishing());
        host.back();
        assertNull(host.top());
    }

    @Test
    public void aboutShowsTheLogoAndTheVersion() throws Exception {
        Host host = Host.start();
        host.back();
        assertTrue(drawer(host, "关于") instanceof GenericActivity);
        assertTrue(fragment(host, "AboutFragment") instanceof AboutFragment);
        // The shown version is the package's versionName with a V prefix.
        String version = host.app.getPackageManager().getPackageInfo(host.app.getPackageName(), 0).versionName;
        assertTrue(host.shows("关于") && host.shows("V" + version));
        ImageView logo = (ImageView) host.find("about_logo");
        // Compares the resource the logo drawable was created from, not its pixels.
        assertEquals(R.mipmap.ic_logo_yichan, shadowOf(logo.getDrawable()).getCreatedFromResId());
    }
}
