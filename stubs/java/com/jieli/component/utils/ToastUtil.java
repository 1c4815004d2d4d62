// Stand-in for ToastUtil of the Jieli component library (com.jieli.component), which no registry
// serves. Shows android.widget.Toast, on the main thread.
package com.jieli.component.utils;

import android.content.Context;
import android.os.Looper;
import android.view.Gravity;
import android.widget.Toast;

public class ToastUtil {
    private static Context sContext;

    public static void init(Context context) {
        sContext = context.getApplicationContext();
    }

    public static void showToastShort(int resId) {
        showToastShort(sContext.getString(resId));
    }

    public static void showToastShort(String msg) {
        show(msg, Toast.LENGTH_SHORT, false);
    }

    public static void showToastTop(String msg, int duration) {
        show(msg, duration, true);
    }

    private static void show(final String msg, final int duration, final boolean top) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            HandlerManager.getInstance().getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    show(msg, duration, top);
                }
            });
            return;
        }
        Toast toast = Toast.makeText(sContext, msg, duration);
        if (top) toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, ValueUtil.dp2px(sContext, 64));
        toast.show();
    }
}
