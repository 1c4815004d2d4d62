/*
 * Checks that the skills tab's grid gains its extra entries after a connect and loses them when
 * the speaker switches off, and that the tip list matches SKILLS row by row. texts flattens one
 * row's views into a space-joined string. The test builds that string for every adapter position
 * and compares the whole list in order. The second test seeds the play_file setting before start,
 * then taps a recording row.
 */
package com.jieli.jl_aimate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.jieli.ai_commonlib.ui.activitys.FragmentContainerActivity;
import com.jieli.jl_aimate.ui.MainActivity;
import com.jieli.speaker.Host;
import com.jieli.speaker.Speaker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Job 5: the Skills tab's feature grid follows the speaker's config; its list teaches what to say. */
@RunWith(RobolectricTestRunner.class)
public class SkillsTest {
    /**
     * One entry per tip row, in adapter order: every non-empty text in the row, joined by single
     * spaces.
     */
    private static final List<String> SKILLS = Arrays.asList("闹钟 五分钟后提醒我起床", "天气 珠海天气怎么样",
            "备忘录 记一下，明天是我妈的生日", "出行 现在回公司的路况怎么样", "时间 现在几点了", "听声音 下雨的声音",
            "翻译 苹果英语怎么说", "播放控制 声音大一点", "计算 3加5等于几", "百科 比特币是什么", "音乐 播放张学友的歌",
            "笑话 讲个笑话", "电台 我想听珠海的电台");

    /**
     * Walks the view tree depth-first and appends each non-empty TextView text with one space
     * between entries; empty texts are skipped, so no double spaces appear.
     */
    private static void texts(View view, StringBuilder out) {
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(out.length() > 0 ? " " : "").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        }
    }

    @Test
    public void theGridFollowsTheSpeakersConfigAndTheListShowsTheSkills() throws Exception {
        Host host = Host.start();
        host.back();
        assertFalse(host.shows("闹钟管理") || host.shows("地图"));

        ListView list = (ListView) host.find("skill_tip_view");
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            StringBuilder row = new StringBuilder();
            // A null convertView makes the adapter build a fresh view for every position, so rows
            // that are off screen are read too.
            texts(list.getAdapter().getView(i, null, list), row);
            rows.add(row.toString());
        }
        assertEquals(SKILLS, rows);

        host.tap("菜单");
        host.tap("设备连接");
        host.tap(Speaker.NAME);
        host.back();
        // After connecting, the alarm and map entries appear.
        assertTrue(host.shows("闹钟管理") && host.shows("地图"));
        host.tap("地图");
        // Tapping the map entry leaves MainActivity on top.
        assertTrue(host.top() instanceof MainActivity);
        host.tap("闹钟管理");
        assertTrue(host.top() instanceof FragmentContainerActivity);
        // The alarm list shows an alarm at 07:30 with the text 起床.
        assertTrue(host.shows("07:30") && host.shows("起床"));
        host.back();

        host.speaker.switchOff();
        host.settle(500);
        // Switching the speaker off removes both entries again.
        assertFalse(host.shows("闹钟管理") || host.shows("地图"));
    }

    @Test
    public void aRecordingRowBeforeAnyRecordingPlaysNothing() throws Exception {
        // the phone kept the param setting from an earlier start (ParamSettingTest sets it there)
        RuntimeEnvironment.getApplication().getSharedPreferences("param_settings", 0).edit().putBoolean("play_file", true).commit();
        Host host = Host.start();
        host.back();
        host.tap("播放文件模式下的录音文件");
        // Nothing opens: the tap leaves MainActivity on top.
        assertTrue(host.top() instanceof MainActivity);
    }
}
