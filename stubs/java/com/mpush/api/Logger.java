// Stand-in for the logger interface of the MPush Java client API (com.mpush.api), which no registry serves.
package com.mpush.api;

public interface Logger {

    void d(String format, Object... args);
}
