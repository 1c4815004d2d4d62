// Stand-in for NetWorkUtil of the Jieli component library (com.jieli.component), which no
// registry serves. Asks ConnectivityManager whether a network is connected.
package com.jieli.component.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetWorkUtil {
    /** The application context, set by WifiHelper.getInstance. */
    static Context sContext;

    public interface NetStateCheckCallcack {
        void onBack(boolean netIsAvailable);
    }

    public static boolean checkNetworkIsAvailable() {
        ConnectivityManager cm = (ConnectivityManager) sContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static void checkNetworkIsAvailable(NetStateCheckCallcack callback) {
        callback.onBack(checkNetworkIsAvailable());
    }
}
