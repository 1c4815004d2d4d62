// Stand-in for the constants of the MPush Java client API (com.mpush.api), which no registry serves.
package com.mpush.api;

import java.nio.charset.Charset;

public interface Constants {
    Charset UTF_8 = Charset.forName("UTF-8");
}
