// Stand-in for Jl_BaseActivity of the Jieli component library (com.jieli.component), which no
// registry serves. Base activity: a back-press hook, hide/show fragment switching, and network
// changes (WifiHelper's broadcast) handed to itself and to its Jl_BaseFragments.
package com.jieli.component.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;

public class Jl_BaseActivity extends AppCompatActivity {
    protected String TAG = getClass().getSimpleName();
    private CustomBackPress mCustomBackPress;

    public interface CustomBackPress {
        /** Returns true when the back press was consumed. */
        boolean onBack();
    }

    private final BroadcastReceiver mNetworkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isAvailable = intent.getBooleanExtra("isAvailable", false);
            int netType = intent.getIntExtra("netType", -1);
            onNetworkAvailableChange(isAvailable, netType);
            dispatchNetworkChange(getSupportFragmentManager(), isAvailable, netType);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        registerReceiver(mNetworkReceiver, new IntentFilter("com.jieli.aimate.change_network_mode"));
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(mNetworkReceiver);
        super.onDestroy();
    }

    public void setCustomBackPress(CustomBackPress customBackPress) {
        mCustomBackPress = customBackPress;
    }

    @Override
    public void onBackPressed() {
        if (mCustomBackPress != null && mCustomBackPress.onBack()) return;
        super.onBackPressed();
    }

    protected void onNetworkAvailableChange(boolean isAvailable, int netType) {
    }

    /** Shows the fragment in the container (adding it under the tag if needed) and hides the others there. */
    public void changeFragment(int containerId, Fragment fragment, String tag) {
        switchFragment(getSupportFragmentManager(), containerId, null, fragment, tag);
    }

    /** Hides "from" and shows "to" (adding it under the tag if needed). */
    public void changeFragment(int containerId, Fragment from, Fragment to, String tag) {
        switchFragment(getSupportFragmentManager(), containerId, from, to, tag);
    }

    static void switchFragment(FragmentManager fm, int containerId, Fragment from, Fragment to, String tag) {
        FragmentTransaction transaction = fm.beginTransaction();
        if (from != null) {
            if (from != to) transaction.hide(from);
        } else {
            for (Fragment f : fm.getFragments()) {
                if (f != to && f.getId() == containerId && !f.isHidden()) transaction.hide(f);
            }
        }
        if (to.isAdded()) {
            transaction.show(to);
        } else {
            transaction.add(containerId, to, tag);
        }
        transaction.commitAllowingStateLoss();
    }

    private static void dispatchNetworkChange(FragmentManager fm, boolean isAvailable, int netType) {
        for (Fragment f : fm.getFragments()) {
            if (f instanceof Jl_BaseFragment) {
                ((Jl_BaseFragment) f).onNetworkAvailableChange(isAvailable, netType);
            }
            dispatchNetworkChange(f.getChildFragmentManager(), isAvailable, netType);
        }
    }
}
