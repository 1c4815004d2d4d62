/*
 * A fixed 10240-byte buffer that write fills and read(byte[], int, int) drains, each under the
 * object's lock, passing audio bytes between threads in arrival order.
 */
package com.jieli.ai_commonlib.utils;

import android.support.annotation.NonNull;

import com.jieli.component.Logcat;

import java.io.IOException;
import java.io.InputStream;

public class VoiceStream extends InputStream {
    private static final int SIZE = 1024 * 10;
    private byte[] buf = new byte[SIZE];
    private int index = 0;
    private static String tag = "VoiceStream";

    @Override
    public int read() throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public int read(@NonNull byte[] b, int off, int len) throws IOException {
        // With nothing buffered, read waits 50 ms and returns 0 rather than -1, so the stream
        // never reports the end of data.
        if (index == 0) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
                // The flag is set again, so the reader can see that it should stop.
                Thread.currentThread().interrupt();
            }
            len = 0;
        } else {
            synchronized (this) {
                // A request smaller than the buffered amount shifts the rest to the front. For
                // example, with index 3000 and len 1024, the remaining 1976 bytes move to the
                // front.
                if (len < index) {
                    System.arraycopy(buf, 0, b, off, len);
                    System.arraycopy(buf, len, buf, 0, index - len);
                    index = index - len;
                } else {
                    System.arraycopy(buf, 0, b, off, index);
                    System.arraycopy(buf, 0, buf, 0, index);
                    len = index;
                    index = 0;
                }
            }
        }
        return len;
    }

    @Override
    public synchronized void reset() {
        index = 0;
        buf = new byte[SIZE];
    }

    public synchronized void write(byte[] data) {
        Logcat.i(tag, "----------------------write---------------\t\t" + data.length+"\thread:" + Thread.currentThread().getName());
        // A chunk that would not fit entirely is dropped, with no partial copy.
        if (index + data.length <= buf.length) {
            System.arraycopy(data, 0, buf, index, data.length);
            index += data.length;
        }
    }

    @Override
    public int available() throws IOException {

        return index;
    }
}
