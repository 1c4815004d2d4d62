/*
 * Shows a container layout for device resources and, once the activity is created, places a
 * DefaultDeviceListFragment into its fl_default_device_contain frame through changeFragment. In
 * onCreate it also fetches the application's JL_BluetoothRcsp, so the hosting activity's
 * application must be a BluetoothApplication.
 */
package com.jieli.ai_commonlib.ui.fragments.deviceres;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jieli.ai_commonlib.BluetoothApplication;
import com.jieli.ai_commonlib.R;
import com.jieli.ai_commonlib.ui.base.CommonFragment;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcsp;

public class DefaultIndependentDeviceResMergeFragment extends CommonFragment {

    private JL_BluetoothRcsp mJl_bluetoothRcsp;
    /**
     * Takes no arguments, because the fragment reads what it needs from the application in
     * onCreate.
     */
    public static DefaultIndependentDeviceResMergeFragment newInstance() {
        return new DefaultIndependentDeviceResMergeFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast throws ClassCastException if the host application is not a
        // BluetoothApplication.
        mJl_bluetoothRcsp = ((BluetoothApplication) getActivity().getApplication()).getJl_bluetoothRcsp();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_default_independent_device_res_merge,container,false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        // The list fragment's simple class name is passed as its tag.
        changeFragment(R.id.fl_default_device_contain,DefaultDeviceListFragment.newInstance(),DefaultDeviceListFragment.class.getSimpleName());
        super.onActivityCreated(savedInstanceState);
    }
}
