/*
 * Robolectric tests of the alarm screens. Before each test, Host starts the app, a tap on the
 * speaker's name connects and leftover toasts are cleared; after each test, the screens are backed
 * out to MainActivity. Results are read both on screen and from host.speaker.alarms(), which gives
 * five slot strings: the time, the repeat mask in hex, on or off and the name, or null for an
 * empty slot.
 */
package com.jieli.ai_commonlib.ui.fragments.alarm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.CompoundButton;

import com.jieli.jl_aimate.ui.MainActivity;
import com.jieli.speaker.Host;
import com.jieli.speaker.Speaker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

/** Job 6: the speaker's alarms, from the Skills grid's 闹钟管理 (or the drawer's 闹钟) once connected. */
@RunWith(RobolectricTestRunner.class)
public class AlarmTest {
    /**
     * The same top-right control adds an alarm on the list screen and saves it on the edit screen.
     */
    private static final String ADD_OR_SAVE = "container_top_right";
    private Host host;

    @Before
    public void connect() throws Exception {
        host = Host.start();
        host.tap(Speaker.NAME);
        host.back();
        // Drops toasts from connecting, so each newToasts check sees only the test's own.
        host.newToasts();
    }

    /** Leaves the alarm screens, so that their listeners on the shared alarm manager go. */
    @After
    public void leave() {
        while (host.top() != null && !(host.top() instanceof MainActivity)) {
            host.back();
        }
    }

    private boolean switchOn(String id) {
        return ((CompoundButton) host.find(id)).isChecked();
    }

    @Test
    public void listIsReadFromTheSpeakerAndAgainWhileOpen_fullSlotsRefuseAdding() {
        host.tap("闹钟管理");
        // The speaker starts with one alarm in slot 0: 07:30, workdays, on.
        assertTrue(host.shows("07:30") && host.shows("起床") && host.shows("工作日") && switchOn("sw_default_alarm"));
        // Fills slots 1 to 4, which with slot 0 uses all five slots.
        for (int slot = 1; slot < 5; slot++) {
            host.speaker.setAlarm(slot, 6, slot, 0xfe, false, "晨跑" + slot);
        }
        // The change is not shown at once; the settle gives the open list time to read the speaker
        // again.
        assertFalse(host.shows("晨跑4"));
        host.settle(10000);
        // 06:04 is slot 4's hour 6 and minute 4, and mask 0xfe shows as every day.
        assertTrue(host.shows("06:04") && host.shows("晨跑4") && host.shows("每天") && !switchOn("sw_default_alarm"));
        host.tap(ADD_OR_SAVE);
        // With all slots used, adding only shows a toast and the list stays.
        assertEquals(Collections.singletonList("闹钟数量已满"), host.newToasts());
        assertTrue(host.shows("晨跑1") && !host.shows("新建闹钟"));
    }

    @Test
    public void newAlarmIsSetByWheelsNameAndRepeatAndSavedToTheSpeaker() {
        host.tap("闹钟管理");
        host.tap(ADD_OR_SAVE);
        assertTrue(host.shows("新建闹钟") && host.shows("只响一次") && !host.shows("删除闹钟"));
        host.drag("hour", 0, 1500);   // rows of 60 dp: to 00,
        host.drag("hour", 0, -60);    // then one on: 01
        host.drag("min", 0, -3700);   // to 59,
        host.drag("min", 0, 60);      // then one back: 58
        host.tap("rl_alarm_name");
        host.type("午睡");
        host.tap("确定");
        host.tap("rl_alarm_name");
        host.type("午觉");
        host.tap("取消");       // a name typed and cancelled is not taken
        host.tap("rl_alarm_repeat");
        host.tap("工作日");
        host.tap("确定");
        assertTrue(host.shows("午睡") && host.shows("工作日"));
        host.tap("rl_alarm_repeat");
        host.tap("自定义");       // the week dialog follows, Monday to Friday ticked
        host.tap("周一");
        host.tap("周六");
        host.tap("确定");
        assertTrue(host.shows("周二 周三 周四 周五 周六"));
        host.tap(ADD_OR_SAVE);
        assertEquals(Collections.singletonList("闹钟保存成功"), host.newToasts());
        assertTrue(host.shows("01:58") && host.shows("午睡") && host.shows("周二 周三 周四 周五 周六"));
        // The new alarm takes the first free slot. Workdays 3e with Monday dropped and Saturday
        // added becomes 7c, so the masks put Monday at 0x02 and Saturday at 0x40.
        assertArrayEquals(new String[]{"07:30 3e on 起床", "01:58 7c on 午睡", null, null, null}, host.speaker.alarms());
    }

    @Test
    public void alarmIsEditedSavedUnchangedSaveIsToldAndDeleteRemovesIt() {
        host.tap("闹钟管理");
        host.tap("起床");
        assertTrue(host.shows("闹钟编辑") && host.shows("删除闹钟"));
        host.tap("rl_alarm_repeat");
        host.tap("每天");
        host.tap("确定");
        assertTrue(host.shows("每天"));
        host.tap("rl_alarm_repeat");
        // Only the last repeat choice counts, and once-only is saved as mask 01.
        host.tap("只响一次");
        host.tap("确定");
        // Turns the edit screen's switch off, so the alarm is saved off.
        host.tap("sw_default_alarm_setting");
        host.tap(ADD_OR_SAVE);
        assertEquals(Collections.singletonList("闹钟保存成功"), host.newToasts());
        assertTrue(host.shows("只响一次") && !switchOn("sw_default_alarm"));
        assertEquals("07:30 01 off 起床", host.speaker.alarms()[0]);

        host.tap("起床");
        // Saving with nothing changed keeps the edit screen open, so delete can be tapped next.
        host.tap(ADD_OR_SAVE);
        assertEquals(Collections.singletonList("闹钟没有修改"), host.newToasts());
        host.tap("删除闹钟");
        assertTrue(host.shows("闹钟") && !host.shows("起床") && !host.shows("07:30"));
        // Deleting clears slot 0 and leaves all five slots empty.
        assertArrayEquals(new String[5], host.speaker.alarms());
    }

    @Test
    public void switchTurnsTheAlarmOffAndOnOnTheSpeaker_aFailureIsToldAndUndone() {
        host.tap("闹钟管理");
        host.tap("sw_default_alarm");
        assertEquals(Collections.singletonList("闹钟已关闭"), host.newToasts());
        assertEquals("07:30 3e off 起床", host.speaker.alarms()[0]);
        assertFalse(switchOn("sw_default_alarm"));
        host.tap("sw_default_alarm");
        assertEquals(Collections.singletonList("闹钟已打开"), host.newToasts());
        assertEquals("07:30 3e on 起床", host.speaker.alarms()[0]);

        host.speaker.setAlarm(0, 0, 0, 0, false, null);   // gone on the speaker, still listed
        host.tap("sw_default_alarm");
        // The speaker cannot turn off a missing alarm, so the toast reports the failure and the
        // switch is set back on.
        assertEquals(Collections.singletonList("关闭闹钟失败"), host.newToasts());
        assertTrue(switchOn("sw_default_alarm"));
    }

    @Test
    public void nameMustNotBeEmptyNorOver24GbkBytes() {
        host.tap("闹钟管理");
        host.tap("起床");
        host.tap("rl_alarm_name");
        host.type("");
        host.tap("确定");
        assertEquals(Collections.singletonList("闹钟名称不能为空"), host.newToasts());
        // Thirteen characters at two GBK bytes each make 26 bytes, over 24, so the dialog stays
        // open.
        host.type("一二三四五六七八九十一二三");
        host.tap("确定");
        assertEquals(Collections.singletonList("闹钟名称过长"), host.newToasts());
        assertTrue(host.shownDialog() != null);
        // Twelve characters make exactly 24 bytes, which is accepted, and the dialog closes.
        host.type("一二三四五六七八九十一二");
        host.tap("确定");
        assertTrue(host.shownDialog() == null && host.shows("一二三四五六七八九十一二"));
        host.tap(ADD_OR_SAVE);
        assertEquals(Collections.singletonList("闹钟保存成功"), host.newToasts());
        assertEquals("07:30 3e on 一二三四五六七八九十一二", host.speaker.alarms()[0]);
    }

    @Test
    public void disconnectClosesTheAlarmScreens() {
        host.tap("top_left_view");
        host.tap("闹钟");       // the drawer's item
        host.tap("起床");
        assertTrue(host.shows("闹钟编辑"));
        host.speaker.dropLink();
        host.settle(300);
        assertTrue(host.top() instanceof MainActivity);
    }
}
