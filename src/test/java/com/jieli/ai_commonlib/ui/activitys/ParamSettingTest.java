/*
 * Robolectric test of ParamSettingActivity, opened from the drawer while connected. Every setting
 * in SETTINGS is ticked and stays ticked after leaving and reopening the screen, and leaving shows
 * one licence toast. A second round changes two choices and checks which ones are kept.
 */
package com.jieli.ai_commonlib.ui.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.CompoundButton;

import com.jieli.jl_aimate.ui.MainActivity;
import com.jieli.speaker.Host;
import com.jieli.speaker.Speaker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

/** Job 9: the param settings from the drawer, while connected; the licence check on return. */
@RunWith(RobolectricTestRunner.class)
public class ParamSettingTest {
    /**
     * All start unticked in a fresh app, and the test ticks each one once.
     */
    private static final String[] SETTINGS = {"使用APP参数(测试)", "讯飞", "深脑", "楠楠", "保存流模式录音", "保存文件模式录音"};

    private boolean checked(Host host, String text) {
        return ((CompoundButton) host.find(text)).isChecked();
    }

    private void openParamSettings(Host host) {
        host.tap("top_left_view");
        host.tap("参数设置");
        assertTrue(host.top() instanceof ParamSettingActivity);
    }

    @Test
    public void settingsAreSavedAndShownAgainAndTheLicenceCheckFollows() throws Exception {
        Host host = Host.start();
        host.tap(Speaker.NAME);
        host.settle(2000);
        host.back();
        // Drops toasts from connecting, so the check after leaving sees only the licence toast.
        host.newToasts();
        openParamSettings(host);
        for (String setting : SETTINGS) {
            assertFalse(setting, checked(host, setting));
            host.tap(setting);
        }
        host.back();
        assertTrue(host.top() instanceof MainActivity);
        // Leaving the screen runs the licence check, and its only toast reports an empty licence.
        assertEquals(Collections.singletonList("license长度为空"), host.newToasts());

        openParamSettings(host);
        for (String setting : SETTINGS) {
            assertTrue(setting, checked(host, setting));
        }
        assertFalse(checked(host, "百度") || checked(host, "老树") || checked(host, "小燕"));
        // Choosing 百度 unticks 讯飞, as the last check shows, while 深脑 and 楠楠 stay; 使用APP参数(测试) is
        // tapped again to untick it.
        host.tap("百度");
        host.tap("使用APP参数(测试)");
        host.back();
        openParamSettings(host);
        for (String setting : Arrays.asList("百度", "深脑", "楠楠")) {
            assertTrue(setting, checked(host, setting));
        }
        assertFalse(checked(host, "使用APP参数(测试)") || checked(host, "讯飞"));
    }
}
