// Stand-in for ValueUtil of the Jieli component library (com.jieli.component), which no registry
// serves.
package com.jieli.component.utils;

import android.content.Context;

public class ValueUtil {

    public static int dp2px(Context context, int dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /** The number the string holds, or 0 when it holds none. */
    public static long stringNumToNum(String value) {
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
