// Stand-in for WifiHelper of the Jieli component library (com.jieli.component), which no
// registry serves. On each connectivity change it sends "com.jieli.aimate.change_network_mode"
// (extras isAvailable, netType); Jl_BaseActivity passes that on to itself and its fragments.
package com.jieli.component.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class WifiHelper {
    private static final WifiHelper sInstance = new WifiHelper();

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            boolean isAvailable = info != null && info.isConnected();
            Intent change = new Intent("com.jieli.aimate.change_network_mode");
            change.putExtra("isAvailable", isAvailable);
            change.putExtra("netType", isAvailable ? info.getType() : -1);
            context.sendBroadcast(change);
        }
    };

    public static WifiHelper getInstance(Context context) {
        NetWorkUtil.sContext = context.getApplicationContext();
        return sInstance;
    }

    public void registerBroadCastReceiver(Context context) {
        context.registerReceiver(mReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }
}
