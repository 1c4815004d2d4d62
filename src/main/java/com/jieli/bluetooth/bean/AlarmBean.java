/*
 * Holds one device alarm slot: an index fixed at construction, the hour and minute, a repeat bit
 * mask, an on/off flag and a name. copy gives a separate bean carrying the same values. equals
 * compares every field, so a copy equals its source until one of them is changed.
 * getRepeatDescsModify turns the mask into display text.
 */
package com.jieli.bluetooth.bean;

/**
 * One alarm slot of the device. Repeat mode: bit 0 = once, bit i+1 = weekday i (Monday first),
 * so 0x3e is Monday to Friday and 0xfe is every day.
 */
public class AlarmBean {
    private static final String[] WEEK_DAYS = {"周一", "周二", "周三", "周四", "周五", "周六", "周日"};

    private byte index;
    private byte hour;
    private byte min;
    private byte repeatMode;
    private boolean open;
    /**
     * Starts as an empty string rather than null; setName can still store null, and equals handles
     * that.
     */
    private String name = "";

    public AlarmBean(byte index) {
        this.index = index;
    }

    public byte getIndex() {
        return index;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public byte getHour() {
        return hour;
    }

    public void setHour(byte hour) {
        this.hour = hour;
    }

    public byte getMin() {
        return min;
    }

    public void setMin(byte min) {
        this.min = min;
    }

    public byte getRepeatMode() {
        return repeatMode;
    }

    public void setRepeatMode(byte repeatMode) {
        this.repeatMode = repeatMode;
    }

    public boolean isOpen() {
        return open;
    }

    public void setOpen(boolean open) {
        this.open = open;
    }

    public AlarmBean copy() {
        AlarmBean bean = new AlarmBean(index);
        bean.hour = hour;
        bean.min = min;
        bean.repeatMode = repeatMode;
        bean.open = open;
        bean.name = name;
        return bean;
    }

    /**
     * The repeat text shown in the alarm list and settings: once, workdays, every day, or the
     * chosen weekdays.
     */
    public static String getRepeatDescsModify(AlarmBean bean) {
        int mode = bean.getRepeatMode() & 0xff;
        // Only exact masks get the named forms; for example, 0x7e (Monday to Saturday) falls
        // through to the weekday list.
        if (mode == 0x01) {
            return "只响一次";
        } else if (mode == 0x3e) {
            return "工作日";
        } else if (mode == 0xfe) {
            return "每天";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < WEEK_DAYS.length; i++) {
            // Bit i+1 selects WEEK_DAYS[i]; for example, 0x06 gives "周一 周二", and 0x41 gives "周六"
            // because bit 0 is ignored in this loop.
            if ((mode >> (i + 1) & 0x01) == 0x01) {
                if (sb.length() > 0) {
                    sb.append(' ');
                }
                sb.append(WEEK_DAYS[i]);
            }
        }
        // A mask with no weekday bits, such as 0, gives an empty string.
        return sb.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AlarmBean)) {
            return false;
        }
        AlarmBean b = (AlarmBean) o;
        return index == b.index && hour == b.hour && min == b.min && repeatMode == b.repeatMode
                && open == b.open && (name == null ? b.name == null : name.equals(b.name));
    }

    @Override
    public int hashCode() {
        // Uses a subset of the fields in equals, so equal beans share a hash; for example, index
        // 1, hour 8 and min 30 give 31 + 56 + 30 = 117.
        return index * 31 + hour * 7 + min;
    }
}
