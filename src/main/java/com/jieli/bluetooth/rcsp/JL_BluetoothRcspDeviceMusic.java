package com.jieli.bluetooth.rcsp;

import android.content.Context;

import com.jieli.bluetooth.RCSPUtil;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The device's own player and storages: mode and play state, volume, music control, mode
 * attribute pushes (0x84), storage online state and paged file lists.
 */
public class JL_BluetoothRcspDeviceMusic extends JL_BluetoothUpdateMode {
    private static final Charset UTF8 = Charset.forName("UTF-8");

    /** Mode index of the card player; 0 in an 0x84 frame means no player mode is active. */
    public static final byte MODE_MUSIC = 1;

    /** Attribute ids of 0x84 frames ({@code 84 mode attr value...}, one attribute a frame). */
    public static final int ATTR_CURRENT_TIME = 1;
    public static final int ATTR_TOTAL_TIME = 2;
    public static final int ATTR_PLAY_STATE = 3;
    public static final int ATTR_FILE_NAME = 4;
    public static final int ATTR_CLUSTER = 5;
    public static final int ATTR_PLAY_MODE = 6;

    /** [volume]; the device then pushes PUSH_VOLUME. */
    public static final int CMD_SET_VOLUME = 0x08;
    /** [MUSIC_*] or [MUSIC_PLAY_MODE][mode]; the device then pushes 0x84 frames. */
    public static final int CMD_MUSIC_CONTROL = 0x09;
    /** [mode][attr...]; the device then pushes one 0x84 frame per attribute. */
    public static final int CMD_GET_MODE_ATTR = 0x0a;
    /** [storage index, or NEXT_READ_DEVICE]; the device then pushes PUSH_READ_DEVICE. */
    public static final int CMD_SWITCH_READ_DEVICE = 0x0f;
    /**
     * [storage][start hi][start lo][count][depth][cluster x4 per folder level]; reply
     * [isEnd][n] then n times [flags (bit 0 = file)][cluster x4][name length][UTF-8 name].
     */
    public static final int CMD_GET_FILE_LIST = 0x10;
    /** [storage][cluster x4][start second x4]; the device switches to music mode and plays. */
    public static final int CMD_PLAY_FILE = 0x11;

    public static final int MUSIC_PLAY = 1;
    public static final int MUSIC_PAUSE = 2;
    public static final int MUSIC_NEXT = 3;
    public static final int MUSIC_PREV = 4;
    public static final int MUSIC_PLAY_MODE = 5;
    public static final int NEXT_READ_DEVICE = 0xff;

    /** Device pushes read by the library: [volume][max], [storage][online], [storage]. */
    public static final int PUSH_VOLUME = 0x21;
    public static final int PUSH_DEVICE_ONLINE = 0x22;
    public static final int PUSH_READ_DEVICE = 0x23;

    private byte currentMode;
    private boolean playing;
    /** Bit i = storage i online; -1 until the first report after connecting. */
    private int onlineMask = -1;

    JL_BluetoothRcspDeviceMusic(Context context) {
        super(context);
    }

    @Override
    public byte getDeviceMusicModeIndex() {
        return MODE_MUSIC;
    }

    @Override
    void setDeviceMusicDeviceIndex(final byte index) {
        dispatch(new Event() {
            @Override
            public void call(JL_BluetoothRcspCallback callback) {
                callback.onCurrentReadDeviceIndexChange(index);
            }
        });
    }

    @Override
    void resetDeviceState() {
        super.resetDeviceState();
        currentMode = 0;
        playing = false;
        onlineMask = -1;
        StateInfos s = getStateInfos();
        s.fileNmae = "";
        s.cluster = -1;
        s.currentPlayMode = 0;
    }

    public boolean isDeviceMusicMode() {
        return currentMode == getDeviceMusicModeIndex();
    }

    public boolean isDeviceMusicPlay() {
        return isDeviceMusicMode() && playing;
    }

    // ---------------------------------------------------------------- state from the device

    @Override
    void onInquireReply(byte[] data) {
        if (data.length < 5) {
            return;
        }
        currentMode = data[0];
        playing = data[1] == 0;
        updateVolume(data[2] & 0xff, data[3] & 0xff, false);
        updateOnline(data[4] & 0xff);
    }

    @Override
    void handleDeviceCommand(byte[] cmd) {
        switch (cmd[0] & 0xff) {
            case PUSH_VOLUME:
                if (cmd.length >= 3) {
                    updateVolume(cmd[1] & 0xff, cmd[2] & 0xff, true);
                }
                return;
            case PUSH_DEVICE_ONLINE:
                if (cmd.length >= 3 && cmd[1] >= 0 && cmd[1] < 8) {
                    int mask = Math.max(onlineMask, 0);
                    onlineMask = mask;
                    updateOnline(cmd[2] != 0 ? mask | (1 << cmd[1]) : mask & ~(1 << cmd[1]));
                }
                return;
            case PUSH_READ_DEVICE:
                if (cmd.length >= 2) {
                    setDeviceMusicDeviceIndex(cmd[1]);
                }
                return;
            case 0x84:
                onModeAttribute(cmd);
                break;
            case 0x98:
                // 98 xx mode status: the device changed to mode.
                if (cmd.length >= 3 && (cmd.length < 4 || cmd[3] == 0)) {
                    currentMode = cmd[2];
                }
                break;
        }
        super.handleDeviceCommand(cmd);
    }

    private void onModeAttribute(byte[] cmd) {
        if (cmd.length < 4) {
            return;
        }
        if (cmd[1] != getDeviceMusicModeIndex()) {
            if (cmd[1] == 0) {
                playing = false;
            }
            return;
        }
        currentMode = cmd[1];
        StateInfos s = getStateInfos();
        byte[] value = Arrays.copyOfRange(cmd, 3, cmd.length);
        switch (cmd[2] & 0xff) {
            case ATTR_PLAY_STATE:
                playing = value[0] == 0;
                break;
            case ATTR_CURRENT_TIME:
                if (value.length >= 4) {
                    final int current = RCSPUtil.readInt(value, 0);
                    dispatch(new Event() {
                        @Override
                        public void call(JL_BluetoothRcspCallback callback) {
                            callback.onDeviceMusicCurrentPlayTimeCallback(current);
                        }
                    });
                }
                break;
            case ATTR_TOTAL_TIME:
                if (value.length >= 4) {
                    final int total = RCSPUtil.readInt(value, 0);
                    dispatch(new Event() {
                        @Override
                        public void call(JL_BluetoothRcspCallback callback) {
                            callback.onDeviceMusicTotalTimeCallback(total);
                        }
                    });
                }
                break;
            case ATTR_FILE_NAME:
                final String name = new String(value, UTF8);
                s.fileNmae = name;
                dispatch(new Event() {
                    @Override
                    public void call(JL_BluetoothRcspCallback callback) {
                        callback.onDeviceMusicPlayFileNameCallback(name);
                    }
                });
                break;
            case ATTR_CLUSTER:
                if (value.length >= 4) {
                    final int cluster = RCSPUtil.readInt(value, 0);
                    s.cluster = cluster;
                    dispatch(new Event() {
                        @Override
                        public void call(JL_BluetoothRcspCallback callback) {
                            callback.onDeviceMusicCurrentFileClusterNumberCallback(cluster);
                        }
                    });
                }
                break;
            case ATTR_PLAY_MODE:
                final int mode = value[0] & 0xff;
                s.currentPlayMode = mode;
                dispatch(new Event() {
                    @Override
                    public void call(JL_BluetoothRcspCallback callback) {
                        callback.onDeviceMusicCurrentPlayModeCallback(mode);
                    }
                });
                break;
        }
    }

    /** A pushed volume is always reported; a polled one only when it changed. */
    private void updateVolume(final int volume, final int max, boolean pushed) {
        StateInfos s = getStateInfos();
        if (max != s.maxVolume) {
            s.maxVolume = max;
            dispatch(new Event() {
                @Override
                public void call(JL_BluetoothRcspCallback callback) {
                    callback.onMaxVolumeCallback(max);
                }
            });
        }
        if (pushed || volume != s.currentVolume) {
            s.currentVolume = volume;
            dispatch(new Event() {
                @Override
                public void call(JL_BluetoothRcspCallback callback) {
                    callback.onCurrentVolumeCallback(volume);
                }
            });
        }
    }

    /** Reports each storage whose state changed; the first report after connecting is silent. */
    private void updateOnline(int mask) {
        int old = onlineMask;
        onlineMask = mask;
        if (old < 0) {
            return;
        }
        for (int i = 0; i < 8; i++) {
            if (((old ^ mask) >> i & 1) != 0) {
                final byte index = (byte) i;
                final boolean online = (mask >> i & 1) != 0;
                dispatch(new Event() {
                    @Override
                    public void call(JL_BluetoothRcspCallback callback) {
                        callback.onDeviceOnlineStateChange(index, online);
                    }
                });
            }
        }
    }

    // ---------------------------------------------------------------- player

    public int deviceMusicPlay(JL_BluetoothRcspRespond respond) {
        return sendCommand(new byte[]{CMD_MUSIC_CONTROL, MUSIC_PLAY}, respond, null);
    }

    public int deviceMusicPause(JL_BluetoothRcspRespond respond) {
        return sendCommand(new byte[]{CMD_MUSIC_CONTROL, MUSIC_PAUSE}, respond, null);
    }

    public int deviceMusicPlayNext(JL_BluetoothRcspRespond respond) {
        return sendCommand(new byte[]{CMD_MUSIC_CONTROL, MUSIC_NEXT}, respond, null);
    }

    public int deviceMusicPlayPrev(JL_BluetoothRcspRespond respond) {
        return sendCommand(new byte[]{CMD_MUSIC_CONTROL, MUSIC_PREV}, respond, null);
    }

    /** mode is one play-mode bit: 1, 2, 4, 8 or 16. */
    public int deviceMusicSetPlayMode(int mode, JL_BluetoothRcspRespond respond) {
        return sendCommand(new byte[]{CMD_MUSIC_CONTROL, MUSIC_PLAY_MODE, (byte) mode}, respond, null);
    }

    public int setVolume(int volume, JL_BluetoothRcspRespond respond) {
        return sendCommand(new byte[]{CMD_SET_VOLUME, (byte) volume}, respond, null);
    }

    /** The values come later as the time, name, cluster and play-mode callbacks. */
    public int getModeAttributeValue(int[] attrs, byte modeIndex, JL_BluetoothRcspRespond respond) {
        byte[] cmd = new byte[attrs.length + 2];
        cmd[0] = CMD_GET_MODE_ATTR;
        cmd[1] = modeIndex;
        for (int i = 0; i < attrs.length; i++) {
            cmd[i + 2] = (byte) attrs[i];
        }
        return sendCommand(cmd, respond, null);
    }

    // ---------------------------------------------------------------- storages

    public boolean checkDeviceOnline(byte index) {
        return onlineMask >= 0 && (onlineMask >> index & 1) != 0;
    }

    public JL_DevicePath getDeviceRootPath(byte index) {
        return new JL_DevicePath();
    }

    /** The result comes as onCurrentReadDeviceIndexChange. */
    public int switchReadDevice(byte index, JL_BluetoothRcspRespond respond) {
        return sendCommand(new byte[]{CMD_SWITCH_READ_DEVICE, index}, respond, null);
    }

    public int switchNextReadDevice(JL_BluetoothRcspRespond respond) {
        return sendCommand(new byte[]{CMD_SWITCH_READ_DEVICE, (byte) NEXT_READ_DEVICE}, respond, null);
    }

    /**
     * Asks for up to pageSize entries of path's folder from its start index on. The page comes
     * as onDeviceDirInfoCallback with a copy of path as it was when asked.
     */
    public int getFileDirs(JL_DevicePath path, final byte deviceIndex, int pageSize, JL_BluetoothRcspRespond respond) {
        final JL_DevicePath request = path.copy();
        byte[] cmd = new byte[6 + 4 * request.dirs.size()];
        cmd[0] = CMD_GET_FILE_LIST;
        cmd[1] = deviceIndex;
        cmd[2] = (byte) (request.startIndex >> 8);
        cmd[3] = (byte) request.startIndex;
        cmd[4] = (byte) pageSize;
        cmd[5] = (byte) request.dirs.size();
        for (int i = 0; i < request.dirs.size(); i++) {
            RCSPUtil.putInt(cmd, 6 + 4 * i, request.dirs.get(i).cluster);
        }
        return sendCommand(cmd, respond, new DataHandler() {
            @Override
            public void onData(byte[] data) {
                final List<JL_FileInfoItem> items = new ArrayList<>();
                int pos = 2;
                for (int i = 0; i < (data[1] & 0xff); i++) {
                    int len = data[pos + 5] & 0xff;
                    items.add(new JL_FileInfoItem(new String(data, pos + 6, len, UTF8),
                            RCSPUtil.readInt(data, pos + 1), (data[pos] & 1) != 0));
                    pos += 6 + len;
                }
                final boolean isEnd = data[0] != 0;
                dispatch(new Event() {
                    @Override
                    public void call(JL_BluetoothRcspCallback callback) {
                        callback.onDeviceDirInfoCallback(request, items, deviceIndex, isEnd);
                    }
                });
            }
        });
    }

    /** Plays item on storage deviceIndex from offset seconds; the device switches to music mode. */
    public int playDeviceFile(JL_FileInfoItem item, int offset, byte deviceIndex, JL_BluetoothRcspRespond respond) {
        byte[] cmd = new byte[10];
        cmd[0] = CMD_PLAY_FILE;
        cmd[1] = deviceIndex;
        RCSPUtil.putInt(cmd, 2, item.cluster);
        RCSPUtil.putInt(cmd, 6, offset);
        return sendCommand(cmd, respond, null);
    }

    /** One entry of a folder on a device storage. */
    public static class JL_FileInfoItem {
        private final String fileName;
        private final int cluster;
        private final boolean regFile;

        JL_FileInfoItem(String fileName, int cluster, boolean regFile) {
            this.fileName = fileName;
            this.cluster = cluster;
            this.regFile = regFile;
        }

        /** False for a folder. */
        public boolean isRegFile() {
            return regFile;
        }

        /** The cluster number, which identifies the file on its storage. */
        public int getCusterIndex() {
            return cluster;
        }

        public String getFileName() {
            return fileName;
        }
    }

    /** A folder on a device storage (the folders from the root down) and the next page's start. */
    public static class JL_DevicePath {
        private final List<JL_FileInfoItem> dirs = new ArrayList<>();
        private int startIndex = 1;

        JL_DevicePath() {
        }

        public JL_DevicePath copy() {
            JL_DevicePath path = new JL_DevicePath();
            path.dirs.addAll(dirs);
            path.startIndex = startIndex;
            return path;
        }

        /** Up one level; nothing at the root. */
        public void back() {
            if (!dirs.isEmpty()) {
                dirs.remove(dirs.size() - 1);
            }
        }

        public void append(JL_FileInfoItem dir) {
            dirs.add(dir);
        }

        /** 1-based index of the first entry to ask for. */
        public void setStartIndex(int startIndex) {
            this.startIndex = startIndex;
        }

        /** The cluster of the current folder, 0 at the root. */
        public int getCurrentDirIndex() {
            return dirs.isEmpty() ? 0 : dirs.get(dirs.size() - 1).cluster;
        }

        /** "ROOT/" at the root, "ROOT/music/" one level down. */
        public String getPathString() {
            StringBuilder sb = new StringBuilder("ROOT/");
            for (JL_FileInfoItem dir : dirs) {
                sb.append(dir.fileName).append('/');
            }
            return sb.toString();
        }
    }
}
