package com.jieli.bluetooth.rcsp;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.jieli.bluetooth.RCSPUtil;
import com.jieli.bluetooth.bean.AlarmBean;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The process-wide RCSP library object: the link (see JL_BluetoothRcspCommunication), the device
 * player and storages, plus feature config, licence, time, calls and alarms.
 */
public class JL_BluetoothRcsp extends JL_BluetoothRcspDeviceMusic {
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final Charset GBK = Charset.forName("GBK");

    /** Reply [asrAndTtsPlatform][ttsType][nlpPlatform]. */
    public static final int CMD_GET_CONFIG = 0x03;
    /** Reply enableConfig, 4 bytes big-endian. */
    public static final int CMD_GET_ENABLE_CONFIG = 0x04;
    /** Reply the licence text (UTF-8); empty when the device has none. */
    public static final int CMD_GET_LICENSE = 0x05;
    /** [year hi][year lo][month 1-12][day][hour][minute][second]. */
    public static final int CMD_SYNC_TIME = 0x06;
    /** [number, ASCII]. */
    public static final int CMD_CALL_PHONE = 0x07;
    /**
     * Alarm commands; each reply carries the whole list: [slots][n] then n alarm records
     * [index][hour][minute][repeat mode][open][name length][GBK name].
     */
    public static final int CMD_ALARM_READ = 0x0b;
    /** [alarm record]: adds or replaces the alarm in its slot. */
    public static final int CMD_ALARM_SET = 0x0c;
    /** [index]. */
    public static final int CMD_ALARM_DELETE = 0x0d;
    /** [index][1 open / 0 closed]. */
    public static final int CMD_ALARM_SWITCH = 0x0e;

    /** enableConfig bits; bits 16..31 hold the firmware version, e.g. 220 for V2.2.0. */
    public static final int FUN_ALARM = 0x01;
    public static final int FUN_MAP = 0x02;
    public static final int FUN_PHONE_CALL = 0x04;
    public static final int FUN_PHONE_MIC = 0x08;
    public static final int FUN_SKILL_STORE = 0x10;
    public static final int FUN_DEVICE_RES = 0x20;
    public static final int FUN_LOCAL_MUSIC = 0x40;
    public static final int VERSION_SHIFT = 16;
    /** Without a device: the phone records and plays its own music. */
    private static final int DEFAULT_ENABLE_CONFIG = FUN_PHONE_MIC | FUN_LOCAL_MUSIC;

    private static JL_BluetoothRcsp sInstance;

    private final List<AlarmBean> alarms = new ArrayList<>();
    private int alarmSlots;

    private JL_BluetoothRcsp(Context context) {
        super(context);
        getStateInfos().enableConfig = DEFAULT_ENABLE_CONFIG;
    }

    /**
     * The process singleton. Only the application context is kept; null returns the existing
     * instance.
     */
    public static synchronized JL_BluetoothRcsp instantiate(Context context) {
        if (context == null) {
            return sInstance;
        }
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (sInstance == null) {
            sInstance = new JL_BluetoothRcsp(app);
        } else if (sInstance.getContext() != app) {
            sInstance.rebind(app);
        }
        return sInstance;
    }

    public static boolean isBleDevice(BluetoothDevice device) {
        return device != null && device.getType() == BluetoothDevice.DEVICE_TYPE_LE;
    }

    public static boolean isAlarmEnable(int enableConfig) {
        return (enableConfig & FUN_ALARM) != 0;
    }

    public static boolean isMapEnable(int enableConfig) {
        return (enableConfig & FUN_MAP) != 0;
    }

    public static boolean isPhoneCallEnable(int enableConfig) {
        return (enableConfig & FUN_PHONE_CALL) != 0;
    }

    public static boolean isPhoneMicEnabel(int enableConfig) {
        return (enableConfig & FUN_PHONE_MIC) != 0;
    }

    public static boolean isSkillStoreEnable(int enableConfig) {
        return (enableConfig & FUN_SKILL_STORE) != 0;
    }

    public static boolean isDeviceResEnable(int enableConfig) {
        return (enableConfig & FUN_DEVICE_RES) != 0;
    }

    public static boolean isLocalMusicEnable(int enableConfig) {
        return (enableConfig & FUN_LOCAL_MUSIC) != 0;
    }

    /** True when the firmware version in enableConfig is below V2.2.0. */
    public static boolean versionIsBeforeV220(int enableConfig) {
        return (enableConfig >>> VERSION_SHIFT) < 220;
    }

    @Override
    void resetDeviceState() {
        super.resetDeviceState();
        getStateInfos().enableConfig = DEFAULT_ENABLE_CONFIG;
        alarms.clear();
        alarmSlots = 0;
    }

    /** After connecting: config, then enableConfig, then the licence if the device has one. */
    @Override
    public void onDeviceConnection(BluetoothDevice device, int status) {
        super.onDeviceConnection(device, status);
        if (status == 0) {
            sendCommand(new byte[]{CMD_GET_CONFIG}, new JL_BluetoothRcspRespond() {
                @Override
                public void onRespond(int status, int result) {
                    getFunEnableConfig(new JL_BluetoothRcspRespond() {
                        @Override
                        public void onRespond(int status, int result) {
                            requestLicense();
                        }
                    });
                }
            }, new DataHandler() {
                @Override
                public void onData(byte[] data) {
                    if (data.length >= 3) {
                        ConfigInfo config = getStateInfos().configInfo;
                        config.asrAndTtsPlatform = data[0];
                        config.ttsType = data[1];
                        config.nlpPlatform = data[2];
                    }
                }
            });
        }
    }

    private void requestLicense() {
        sendCommand(new byte[]{CMD_GET_LICENSE}, null, new DataHandler() {
            @Override
            public void onData(byte[] data) {
                if (data.length == 0) {
                    return;
                }
                final String license = new String(data, UTF8);
                dispatch(new Event() {
                    @Override
                    public void call(JL_BluetoothRcspCallback callback) {
                        callback.onDeviceLicenseCallback(license);
                    }
                });
            }
        });
    }

    /** Reads enableConfig; onFunEnableConfigCallback follows with stateInfos already updated. */
    public int getFunEnableConfig(JL_BluetoothRcspRespond respond) {
        return sendCommand(new byte[]{CMD_GET_ENABLE_CONFIG}, respond, new DataHandler() {
            @Override
            public void onData(byte[] data) {
                if (data.length < 4) {
                    return;
                }
                final int enableConfig = RCSPUtil.readInt(data, 0);
                getStateInfos().enableConfig = enableConfig;
                dispatch(new Event() {
                    @Override
                    public void call(JL_BluetoothRcspCallback callback) {
                        callback.onFunEnableConfigCallback(enableConfig);
                    }
                });
            }
        });
    }

    /** Sends the phone's local time. */
    public int syncTime(JL_BluetoothRcspRespond respond) {
        Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        return sendCommand(new byte[]{CMD_SYNC_TIME, (byte) (year >> 8), (byte) year,
                (byte) (c.get(Calendar.MONTH) + 1), (byte) c.get(Calendar.DAY_OF_MONTH),
                (byte) c.get(Calendar.HOUR_OF_DAY), (byte) c.get(Calendar.MINUTE),
                (byte) c.get(Calendar.SECOND)}, respond, null);
    }

    /** The device dials number through the phone's HFP link. */
    public int callPhone(String number, JL_BluetoothRcspRespond respond) {
        byte[] digits = number.getBytes(UTF8);
        byte[] cmd = new byte[digits.length + 1];
        cmd[0] = CMD_CALL_PHONE;
        System.arraycopy(digits, 0, cmd, 1, digits.length);
        return sendCommand(cmd, respond, null);
    }

    // ---------------------------------------------------------------- alarms

    /** The list comes as onAlarmListCallback. Returns nonzero when not sent. */
    public int readAlarmList(JL_BluetoothRcspRespond respond) {
        return sendCommand(new byte[]{CMD_ALARM_READ}, respond, alarmListHandler);
    }

    /** Adds or replaces the alarm in its slot; the new list follows as onAlarmListCallback. */
    public int addOrModifyAlarm(AlarmBean alarm, JL_BluetoothRcspRespond respond) {
        byte[] name = alarm.getName().getBytes(GBK);
        byte[] cmd = new byte[7 + name.length];
        cmd[0] = CMD_ALARM_SET;
        cmd[1] = alarm.getIndex();
        cmd[2] = alarm.getHour();
        cmd[3] = alarm.getMin();
        cmd[4] = alarm.getRepeatMode();
        cmd[5] = (byte) (alarm.isOpen() ? 1 : 0);
        cmd[6] = (byte) name.length;
        System.arraycopy(name, 0, cmd, 7, name.length);
        return sendCommand(cmd, respond, alarmListHandler);
    }

    public int deleteAlarm(byte index, JL_BluetoothRcspRespond respond) {
        return sendCommand(new byte[]{CMD_ALARM_DELETE, index}, respond, alarmListHandler);
    }

    /** Switches the alarm to the opposite of alarm.isOpen(); the bean itself is not changed. */
    public int openOrCloseAalarm(AlarmBean alarm, JL_BluetoothRcspRespond respond) {
        return sendCommand(new byte[]{CMD_ALARM_SWITCH, alarm.getIndex(), (byte) (alarm.isOpen() ? 0 : 1)},
                respond, alarmListHandler);
    }

    /** True when the device has no alarm equal to this one in its slot. */
    public boolean isAlarmChange(AlarmBean alarm) {
        for (AlarmBean a : alarms) {
            if (a.getIndex() == alarm.getIndex()) {
                return !a.equals(alarm);
            }
        }
        return true;
    }

    public boolean isAlarmFilled() {
        return alarms.size() >= alarmSlots;
    }

    /** A new alarm in the first free slot, at the current time; null when all slots are used. */
    public AlarmBean getAvailableAddAlarm() {
        for (int i = 0; i < alarmSlots; i++) {
            boolean used = false;
            for (AlarmBean a : alarms) {
                used |= a.getIndex() == i;
            }
            if (!used) {
                Calendar c = Calendar.getInstance();
                AlarmBean alarm = new AlarmBean((byte) i);
                alarm.setHour((byte) c.get(Calendar.HOUR_OF_DAY));
                alarm.setMin((byte) c.get(Calendar.MINUTE));
                return alarm;
            }
        }
        return null;
    }

    private final DataHandler alarmListHandler = new DataHandler() {
        @Override
        public void onData(byte[] data) {
            alarmSlots = data[0] & 0xff;
            alarms.clear();
            int pos = 2;
            for (int i = 0; i < (data[1] & 0xff); i++) {
                AlarmBean alarm = new AlarmBean(data[pos]);
                alarm.setHour(data[pos + 1]);
                alarm.setMin(data[pos + 2]);
                alarm.setRepeatMode(data[pos + 3]);
                alarm.setOpen(data[pos + 4] != 0);
                int len = data[pos + 5] & 0xff;
                alarm.setName(new String(data, pos + 6, len, GBK));
                alarms.add(alarm);
                pos += 6 + len;
            }
            final List<AlarmBean> list = new ArrayList<>();
            for (AlarmBean a : alarms) {
                list.add(a.copy());
            }
            dispatch(new Event() {
                @Override
                public void call(JL_BluetoothRcspCallback callback) {
                    callback.onAlarmListCallback(list);
                }
            });
        }
    };
}
