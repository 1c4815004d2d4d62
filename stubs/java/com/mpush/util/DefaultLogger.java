// Stand-in for the default logger of the MPush Java client (com.mpush.util), which no registry serves.
package com.mpush.util;

import android.util.Log;

import com.mpush.api.Logger;

public class DefaultLogger implements Logger {

    @Override
    public void d(String format, Object... args) {
        Log.d("MPush", String.format(format, args));
    }
}
