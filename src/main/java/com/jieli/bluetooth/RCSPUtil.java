package com.jieli.bluetooth;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * RCSP helpers: storage names for the UI, and the frame codec shared by the library and the
 * device side.
 * <p>
 * A frame is {@code FE flags opcode seq len_hi len_lo body...}. Flags bit 7 marks a response,
 * bit 6 a command that wants one. A response body starts with the status byte (0 = ok).
 */
public class RCSPUtil {
    public static final int FRAME_HEAD = 0xFE;
    public static final int FLAG_RESPONSE = 0x80;
    public static final int FLAG_NEED_RESPONSE = 0x40;
    private static final int HEADER_SIZE = 6;

    /**
     * UI label of a storage: 0 and 1 are TF cards, 2 is the USB disk.
     */
    public static String getDeviceNameByIndex(byte index) {
        switch (index) {
            case 0:
                return "TF卡";
            case 1:
                return "TF卡2";
            case 2:
                return "U盘";
            default:
                return "设备" + index;
        }
    }

    /**
     * Reads a big-endian int at off.
     */
    public static int readInt(byte[] data, int off) {
        return (data[off] & 0xff) << 24 | (data[off + 1] & 0xff) << 16 | (data[off + 2] & 0xff) << 8 | (data[off + 3] & 0xff);
    }

    /**
     * Writes value big-endian at off.
     */
    public static void putInt(byte[] data, int off, int value) {
        data[off] = (byte) (value >> 24);
        data[off + 1] = (byte) (value >> 16);
        data[off + 2] = (byte) (value >> 8);
        data[off + 3] = (byte) value;
    }

    public static class Frame {
        public final int flags;
        public final int opcode;
        public final int seq;
        public final byte[] body;

        public Frame(int flags, int opcode, int seq, byte[] body) {
            this.flags = flags;
            this.opcode = opcode & 0xff;
            this.seq = seq & 0xff;
            this.body = body;
        }

        public byte[] toBytes() {
            byte[] out = new byte[HEADER_SIZE + body.length];
            out[0] = (byte) FRAME_HEAD;
            out[1] = (byte) flags;
            out[2] = (byte) opcode;
            out[3] = (byte) seq;
            out[4] = (byte) (body.length >> 8);
            out[5] = (byte) body.length;
            System.arraycopy(body, 0, out, HEADER_SIZE, body.length);
            return out;
        }
    }

    /**
     * Reassembles frames from the chunks of a byte stream. Bytes before a frame head are dropped.
     */
    public static class FrameReader {
        private byte[] buf = new byte[0];

        public List<Frame> feed(byte[] chunk) {
            byte[] all = Arrays.copyOf(buf, buf.length + chunk.length);
            System.arraycopy(chunk, 0, all, buf.length, chunk.length);
            List<Frame> frames = new ArrayList<>();
            int pos = 0;
            while (pos < all.length) {
                if ((all[pos] & 0xff) != FRAME_HEAD) {
                    pos++;
                    continue;
                }
                if (all.length - pos < HEADER_SIZE) {
                    break;
                }
                int len = (all[pos + 4] & 0xff) << 8 | (all[pos + 5] & 0xff);
                if (all.length - pos < HEADER_SIZE + len) {
                    break;
                }
                frames.add(new Frame(all[pos + 1] & 0xff, all[pos + 2], all[pos + 3],
                        Arrays.copyOfRange(all, pos + HEADER_SIZE, pos + HEADER_SIZE + len)));
                pos += HEADER_SIZE + len;
            }
            buf = Arrays.copyOfRange(all, pos, all.length);
            return frames;
        }

        public void reset() {
            buf = new byte[0];
        }
    }
}
