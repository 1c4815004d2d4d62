/*
 * Stand-in for the real speaker device: the state and command handling of its firmware (modes,
 * the TF-card player, volume, alarms, storage lists, firmware update). It answers the RCSP
 * commands of the app's library (opcodes from JL_BluetoothRcsp) and pushes its state changes.
 * It has no licence.
 */
package com.jieli.speaker;

import android.os.SystemClock;

import com.jieli.bluetooth.RCSPUtil;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.jieli.bluetooth.rcsp.JL_BluetoothRcsp.*;

class SpeakerModel {
    private static final Charset UTF8 = Charset.forName("UTF-8");
    static final byte MODE_BT = 2;
    /** Status codes of the device: 1 refused in this state, 2 bad parameter, 3 unknown command. */
    private static final int ERR_STATE = 1;
    private static final int ERR_PARAM = 2;
    private static final int ERR_UNKNOWN = 3;
    private static final int ALARM_SLOTS = 5;
    private static final int FIRMWARE_MAX = 16 * 1024 * 1024;

    private final Speaker speaker;
    private byte mode = MODE_MUSIC;
    private boolean playing;
    private int volume = 20;
    private final int maxVolume = 32;
    private int playMode = 1;
    private final int enableConfig = FUN_ALARM | FUN_MAP | FUN_DEVICE_RES | FUN_LOCAL_MUSIC | FUN_SKILL_STORE
            | 230 << VERSION_SHIFT;
    /** asr/tts platform (1 iFlytek), voice, nlp platform (1 deepbrain). */
    private final byte[] configInfo = {1, 0, 1};
    private final byte[] firmwareVersion = {2, 3, 0};

    private final Node card = new Node("ROOT", false, 0, null);
    private boolean cardOnline = true;
    private Node current;
    private int position;
    private long playStarted;
    private final byte[][] alarms = new byte[ALARM_SLOTS][];

    private int updateStage;
    private int updateBuffer;
    private int updateTotal;
    private int updateOffset;
    private int updateExpected;
    private final ByteArrayOutputStream image = new ByteArrayOutputStream();
    /** The last firmware image received in full. */
    byte[] installedImage;

    private static class Node {
        final String name;
        final boolean file;
        final int cluster;
        final int seconds;
        final Node parent;
        final List<Node> children = new ArrayList<>();

        Node(String name, boolean file, int cluster, Node parent) {
            this.name = name;
            this.file = file;
            this.cluster = cluster;
            this.seconds = 95 + cluster % 97;
            this.parent = parent;
            if (parent != null) {
                parent.children.add(this);
            }
        }
    }

    SpeakerModel(Speaker speaker) {
        this.speaker = speaker;
        int cluster = 0x1000;
        Node music = new Node("music", false, cluster++, card);
        Node story = new Node("story", false, cluster++, card);
        new Node("welcome.mp3", true, cluster++, card);
        new Node("ring.mp3", true, cluster++, card);
        for (int i = 1; i <= 18; i++) {
            new Node(String.format("song%02d.mp3", i), true, cluster++, music);
        }
        for (int i = 1; i <= 4; i++) {
            new Node("story" + i + ".mp3", true, cluster++, story);
        }
        current = music.children.get(0);
        alarms[0] = alarmRecord(0, 7, 30, 0x3e, true, "起床");
    }

    private static byte[] alarmRecord(int index, int hour, int min, int repeat, boolean open, String name) {
        byte[] n = name.getBytes(Charset.forName("GBK"));
        byte[] r = new byte[6 + n.length];
        r[0] = (byte) index;
        r[1] = (byte) hour;
        r[2] = (byte) min;
        r[3] = (byte) repeat;
        r[4] = (byte) (open ? 1 : 0);
        r[5] = (byte) n.length;
        System.arraycopy(n, 0, r, 6, n.length);
        return r;
    }

    // ---------------------------------------------------------------- output

    /** Pushes a device command, zero-padded to 4 bytes (5 for 0x84). */
    void push(int... cmd) {
        int len = Math.max(cmd.length, cmd[0] == 0x84 ? 5 : 4);
        byte[] body = new byte[len - 1];
        for (int i = 1; i < cmd.length; i++) {
            body[i - 1] = (byte) cmd[i];
        }
        speaker.sendRcsp(new RCSPUtil.Frame(0, cmd[0], 0, body).toBytes());
    }

    private void pushAttr(int attr, byte[] value) {
        byte[] body = Arrays.copyOf(new byte[]{MODE_MUSIC, (byte) attr}, Math.max(4, 2 + value.length));
        System.arraycopy(value, 0, body, 2, value.length);
        speaker.sendRcsp(new RCSPUtil.Frame(0, 0x84, 0, body).toBytes());
    }

    private static byte[] intBytes(int v) {
        byte[] b = new byte[4];
        RCSPUtil.putInt(b, 0, v);
        return b;
    }

    private void reply(RCSPUtil.Frame f, int status, byte... data) {
        byte[] body = new byte[data.length + 1];
        body[0] = (byte) status;
        System.arraycopy(data, 0, body, 1, data.length);
        speaker.sendRcsp(new RCSPUtil.Frame(RCSPUtil.FLAG_RESPONSE, f.opcode, f.seq, body).toBytes());
    }

    // ---------------------------------------------------------------- commands

    void onCommand(RCSPUtil.Frame f) {
        try {
            handle(f, f.body);
        } catch (IndexOutOfBoundsException e) {
            reply(f, ERR_PARAM);
        }
    }

    private void handle(RCSPUtil.Frame f, byte[] p) {
        switch (f.opcode) {
            case 0x80:
                reply(f, 0, (byte) 1, (byte) 0);
                break;
            case 0x85:
                reply(f, 0, mode, MODE_MUSIC, MODE_BT);
                break;
            case CMD_INQUIRE:
                reply(f, 0, mode, (byte) (playing ? 0 : 1), (byte) volume, (byte) maxVolume, (byte) (cardOnline ? 1 : 0));
                break;
            case CMD_GET_CONFIG:
                reply(f, 0, configInfo);
                break;
            case CMD_GET_ENABLE_CONFIG:
                reply(f, 0, intBytes(enableConfig));
                break;
            case CMD_GET_LICENSE:
                reply(f, 0);
                break;
            case CMD_SYNC_TIME:
                reply(f, p.length == 7 && p[2] >= 1 && p[2] <= 12 ? 0 : ERR_PARAM);
                break;
            case CMD_CALL_PHONE:
                reply(f, p.length > 0 ? 0 : ERR_PARAM);
                break;
            case CMD_SET_VOLUME:
                volume = Math.max(0, Math.min(maxVolume, p[0] & 0xff));
                reply(f, 0);
                push(PUSH_VOLUME, volume, maxVolume);
                break;
            case CMD_MUSIC_CONTROL:
                musicControl(f, p);
                break;
            case CMD_GET_MODE_ATTR:
                if (p[0] != MODE_MUSIC || mode != MODE_MUSIC) {
                    reply(f, ERR_STATE);
                    break;
                }
                reply(f, 0);
                for (int i = 1; i < p.length; i++) {
                    pushAttribute(p[i]);
                }
                break;
            case CMD_SWITCH_READ_DEVICE:
                if ((p[0] == 0 || (p[0] & 0xff) == NEXT_READ_DEVICE) && cardOnline) {
                    reply(f, 0);
                    push(PUSH_READ_DEVICE, 0);
                } else {
                    reply(f, ERR_PARAM);
                }
                break;
            case CMD_GET_FILE_LIST:
                fileList(f, p);
                break;
            case CMD_PLAY_FILE:
                Node file = p[0] == 0 && cardOnline ? find(card, RCSPUtil.readInt(p, 1)) : null;
                if (file == null || !file.file) {
                    reply(f, ERR_PARAM);
                    break;
                }
                reply(f, 0);
                enterMusicMode();
                play(file, RCSPUtil.readInt(p, 5));
                break;
            case CMD_ALARM_READ:
                reply(f, 0, alarmList());
                break;
            case CMD_ALARM_SET:
            case CMD_ALARM_DELETE:
            case CMD_ALARM_SWITCH:
                // A slot index, then: a full record (name at most 24 bytes), nothing, or the open flag.
                boolean used = alarms[p[0]] != null;
                if (f.opcode == CMD_ALARM_SET ? (p[5] & 0xff) > 24 || p.length != 6 + (p[5] & 0xff) : !used) {
                    reply(f, ERR_PARAM);
                    break;
                }
                if (f.opcode == CMD_ALARM_SET) {
                    alarms[p[0]] = p.clone();
                } else if (f.opcode == CMD_ALARM_DELETE) {
                    alarms[p[0]] = null;
                } else {
                    alarms[p[0]][4] = p[1];
                }
                reply(f, 0, alarmList());
                break;
            case 0xa5:
                // Bring up the classic side: the phone may now connect HFP and A2DP.
                reply(f, 0);
                push(0xa5, 0, 0, 0);
                break;
            case 0x98:
                changeMode(f, p);
                break;
            case 0x94:
                reply(f, 0, firmwareVersion);
                break;
            case 0x95:
                reply(f, 0);
                updateStage = 1;
                image.reset();
                speaker.sendUpdate(updatePacket(1, 0, 0));
                break;
            case 0xa4:
            case 0xa8:
            case 0xa9:
                reply(f, 0);
                break;
            default:
                reply(f, ERR_UNKNOWN);
                break;
        }
    }

    /** 98 xx mode: 1 = card player, 2 = Bluetooth (phone audio). */
    private void changeMode(RCSPUtil.Frame f, byte[] p) {
        byte target = p.length > 1 ? p[1] : 0;
        if ((target != MODE_MUSIC && target != MODE_BT) || (target == MODE_MUSIC && !cardOnline)) {
            reply(f, ERR_PARAM);
            return;
        }
        reply(f, 0);
        if (target == MODE_MUSIC) {
            mode = MODE_MUSIC;
            push(0x98, p[0], MODE_MUSIC, 0);
            pushTrack();
        } else {
            leaveMusicMode(p[0]);
            // The mode prompt is over: the phone may resume its audio.
            speaker.handler.postDelayed(() -> push(0x01, 0x00, MODE_BT, 0x03), 300);
        }
    }

    private void enterMusicMode() {
        if (mode != MODE_MUSIC) {
            mode = MODE_MUSIC;
            push(0x98, 0, MODE_MUSIC, 0);
        }
    }

    private void leaveMusicMode(int way) {
        pause();
        mode = MODE_BT;
        push(0x98, way, MODE_BT, 0);
        push(0x84, 0, ATTR_PLAY_STATE, 1);
    }

    private void musicControl(RCSPUtil.Frame f, byte[] p) {
        if (!cardOnline) {
            reply(f, ERR_STATE);
            return;
        }
        int op = p[0];
        if (op == MUSIC_PLAY_MODE) {
            int m = p.length > 1 ? p[1] & 0xff : 0;
            if (Integer.bitCount(m) != 1 || m > 16) {
                reply(f, ERR_PARAM);
                return;
            }
            playMode = m;
            reply(f, 0);
            pushAttribute(ATTR_PLAY_MODE);
            return;
        }
        if (op < MUSIC_PLAY || op > MUSIC_PREV) {
            reply(f, ERR_PARAM);
            return;
        }
        reply(f, 0);
        enterMusicMode();
        if (op == MUSIC_PLAY) {
            play(current, position());
        } else if (op == MUSIC_PAUSE) {
            pause();
            pushAttribute(ATTR_PLAY_STATE);
        } else {
            List<Node> files = new ArrayList<>();
            for (Node n : current.parent.children) {
                if (n.file) {
                    files.add(n);
                }
            }
            int i = files.indexOf(current) + (op == MUSIC_NEXT ? 1 : -1);
            play(files.get((i + files.size()) % files.size()), 0);
        }
    }

    private void play(Node file, int from) {
        // A new track, or playback starting: the player announces the whole track.
        boolean changed = file != current || !playing;
        current = file;
        position = Math.min(from, file.seconds);
        playing = true;
        playStarted = SystemClock.uptimeMillis();
        if (changed) {
            pushTrack();
        } else {
            pushAttribute(ATTR_PLAY_STATE);
            pushAttribute(ATTR_CURRENT_TIME);
        }
    }

    private void pause() {
        position = position();
        playing = false;
    }

    private int position() {
        int p = position + (playing ? (int) ((SystemClock.uptimeMillis() - playStarted) / 1000) : 0);
        return Math.min(p, current.seconds);
    }

    /** Everything about the current track, as after a track change. */
    private void pushTrack() {
        for (int attr : new int[]{ATTR_FILE_NAME, ATTR_CLUSTER, ATTR_TOTAL_TIME, ATTR_CURRENT_TIME, ATTR_PLAY_MODE, ATTR_PLAY_STATE}) {
            pushAttribute(attr);
        }
    }

    private void pushAttribute(int attr) {
        switch (attr) {
            case ATTR_CURRENT_TIME:
                pushAttr(attr, intBytes(position()));
                break;
            case ATTR_TOTAL_TIME:
                pushAttr(attr, intBytes(current.seconds));
                break;
            case ATTR_PLAY_STATE:
                pushAttr(attr, new byte[]{(byte) (playing ? 0 : 1)});
                break;
            case ATTR_FILE_NAME:
                pushAttr(attr, current.name.getBytes(UTF8));
                break;
            case ATTR_CLUSTER:
                pushAttr(attr, intBytes(current.cluster));
                break;
            case ATTR_PLAY_MODE:
                pushAttr(attr, new byte[]{(byte) playMode});
                break;
        }
    }

    // ---------------------------------------------------------------- storage

    private static Node find(Node dir, int cluster) {
        for (Node n : dir.children) {
            Node hit = n.cluster == cluster ? n : n.file ? null : find(n, cluster);
            if (hit != null) {
                return hit;
            }
        }
        return null;
    }

    /** [storage][start hi][start lo][count][depth][clusters]: one page of a folder. */
    private void fileList(RCSPUtil.Frame f, byte[] p) {
        Node dir = card;
        for (int i = 0; i < p[4]; i++) {
            Node next = find(dir, RCSPUtil.readInt(p, 5 + 4 * i));
            dir = next != null && !next.file && next.parent == dir ? next : null;
            if (dir == null) {
                break;
            }
        }
        int start = ((p[1] & 0xff) << 8 | (p[2] & 0xff)) - 1;
        if (p[0] != 0 || !cardOnline || dir == null || start < 0) {
            reply(f, ERR_PARAM);
            return;
        }
        int end = Math.min(dir.children.size(), start + (p[3] & 0xff));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(end >= dir.children.size() ? 1 : 0);
        out.write(Math.max(0, end - start));
        for (int i = start; i < end; i++) {
            Node n = dir.children.get(i);
            byte[] name = n.name.getBytes(UTF8);
            out.write(n.file ? 1 : 0);
            out.write(intBytes(n.cluster), 0, 4);
            out.write(name.length);
            out.write(name, 0, name.length);
        }
        reply(f, 0, out.toByteArray());
    }

    void setCardOnline(boolean online) {
        if (online == cardOnline) {
            return;
        }
        cardOnline = online;
        push(PUSH_DEVICE_ONLINE, 0, online ? 1 : 0);
        if (!online && mode == MODE_MUSIC) {
            leaveMusicMode(0);
        }
    }

    String[] alarms() {
        String[] out = new String[ALARM_SLOTS];
        for (int i = 0; i < ALARM_SLOTS; i++) {
            byte[] a = alarms[i];
            if (a != null) {
                out[i] = String.format("%02d:%02d %02x %s %s", a[1], a[2], a[3] & 0xff, a[4] != 0 ? "on" : "off",
                        new String(a, 6, a[5] & 0xff, Charset.forName("GBK")));
            }
        }
        return out;
    }

    void setAlarm(int slot, int hour, int min, int repeat, boolean open, String name) {
        alarms[slot] = name == null ? null : alarmRecord(slot, hour, min, repeat, open, name);
    }

    private byte[] alarmList() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(ALARM_SLOTS);
        int n = 0;
        for (byte[] a : alarms) {
            n += a != null ? 1 : 0;
        }
        out.write(n);
        for (byte[] a : alarms) {
            if (a != null) {
                out.write(a, 0, a.length);
            }
        }
        return out.toByteArray();
    }

    // ---------------------------------------------------------------- firmware update

    /**
     * The update channel (12-byte packets): 01 open, 04 read [len LE at 4][offset LE at 8], 00
     * done. The image starts with its total length (4 bytes, little-endian); other images are
     * refused with 05 01.
     */
    void onUpdateData(byte[] data) {
        switch (updateStage) {
            case 1:
                if (data.length == 12 && data[0] == 1) {
                    updateBuffer = (data[4] & 0xff) | (data[5] & 0xff) << 8;
                    updateStage = 2;
                    updateOffset = 0;
                    requestImage(4);
                }
                break;
            case 2:
                image.write(data, 0, data.length);
                if (image.size() < updateOffset + updateExpected) {
                    break;
                }
                updateOffset += updateExpected;
                if (updateOffset == 4) {
                    byte[] head = image.toByteArray();
                    updateTotal = (head[0] & 0xff) | (head[1] & 0xff) << 8 | (head[2] & 0xff) << 16 | (head[3] & 0xff) << 24;
                    if (updateTotal < 4 || updateTotal > FIRMWARE_MAX) {
                        updateStage = 0;
                        speaker.sendUpdate(updatePacket(5, 1, 0));
                        break;
                    }
                }
                if (updateOffset < updateTotal) {
                    requestImage(Math.min(updateBuffer, updateTotal - updateOffset));
                } else {
                    updateStage = 3;
                    speaker.sendUpdate(updatePacket(0, 0, 0));
                }
                break;
            case 3:
                if (data.length == 12 && data[0] == 0) {
                    updateStage = 0;
                    installedImage = image.toByteArray();
                }
                break;
        }
    }

    private void requestImage(int len) {
        updateExpected = len;
        byte[] packet = updatePacket(4, 0, 0);
        for (int i = 0; i < 4; i++) {
            packet[4 + i] = (byte) (len >> (8 * i));
            packet[8 + i] = (byte) (updateOffset >> (8 * i));
        }
        speaker.sendUpdate(packet);
    }

    private static byte[] updatePacket(int type, int b1, int b2) {
        byte[] packet = new byte[12];
        packet[0] = (byte) type;
        packet[1] = (byte) b1;
        packet[2] = (byte) b2;
        return packet;
    }

    void onLinkDown() {
        updateStage = 0;
    }
}
