/*
 * Writes a report for each uncaught exception to a file in a log folder built from the package
 * name. It then passes the exception to the handler that was the default when this object was
 * created. The report holds the time, the app version, the device model and Android release, the
 * thread name and the stack trace.
 */
package com.jieli.jl_aimate;

import android.os.Build;

import com.jieli.component.utils.FileUtil;
import com.jieli.component.utils.SystemUtil;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 崩溃日志：把未捕获的异常写到应用目录的log文件夹，再交给原来的处理器
 */
public class DefaultUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
    /**
     * The handler that was installed before this one; it still ends the process.
     */
    private final Thread.UncaughtExceptionHandler mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        saveCrashLog(thread, throwable);
        // Without an earlier handler, the exception ends here after it has been logged.
        if (mDefaultHandler != null) {
            mDefaultHandler.uncaughtException(thread, throwable);
        }
    }

    private void saveCrashLog(Thread thread, Throwable throwable) {
        MainApplication application = MainApplication.getApplication();
        Date now = new Date();
        String dir = FileUtil.splicingFilePath(application.getPackageName(), "log", null, null);
        // Names have one-second resolution: two crashes in the same second share a file, and
        // FileWriter without append keeps only the later report.
        String name = "crash_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(now) + ".txt";
        PrintWriter writer = null;
        try {
            writer = new PrintWriter(new FileWriter(new File(dir, name)));
            writer.println("time: " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(now));
            writer.println("version: " + SystemUtil.getVersioName(application));
            writer.println("device: " + Build.MODEL + ", Android " + Build.VERSION.RELEASE);
            writer.println("thread: " + thread.getName());
            throwable.printStackTrace(writer);
        } catch (IOException e) {
            // A write failure is only printed, so uncaughtException still passes the exception on.
            e.printStackTrace();
        } finally {
            if (writer != null) {
                writer.close();
            }
        }
    }
}
