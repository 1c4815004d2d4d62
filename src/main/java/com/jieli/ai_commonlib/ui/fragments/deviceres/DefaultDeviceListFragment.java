/*
 * Lists the storage devices that are online at indices 0 to 7, and when one is picked, makes it
 * the read device and puts a per-device DefaultIndependentDeviceResFragment in the
 * fl_default_device_contain container. The RCSP callback is registered in onCreate and removed in
 * onDestroy, so it keeps running while this list is swapped out. A read-device change opens that
 * device's fragment, an online-state change rebuilds the list and returns to it if the shown
 * device was affected, and a disconnect returns to the list and empties it. The back listener
 * given to each device fragment brings this list back once the user backs out of the root
 * directory.
 */
package com.jieli.ai_commonlib.ui.fragments.deviceres;

import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.jieli.ai_commonlib.BluetoothApplication;
import com.jieli.ai_commonlib.R;
import com.jieli.ai_commonlib.bean.SDCardBean;
import com.jieli.ai_commonlib.ui.adapters.DefaultSDCardListAdapter;
import com.jieli.ai_commonlib.ui.base.CommonFragment;
import com.jieli.bluetooth.RCSPUtil;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcsp;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcspCallback;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcspDeviceMusic;
import com.jieli.component.Logcat;
import com.jieli.component.ui.CommonDecoration;

import java.util.ArrayList;
import java.util.List;

/**
 * 设备列表列表
 *
 * @name DefaultDeviceListFragment.class
 */
public class DefaultDeviceListFragment extends CommonFragment {

    private RecyclerView recyclerView;
    private JL_BluetoothRcsp mJl_bluetoothRcsp;
    /**
     * Null until onCreateView, which is why the callbacks check it before use.
     */
    private DefaultSDCardListAdapter mDefaultSDCardListAdapter;


    public static DefaultDeviceListFragment newInstance() {
        return new DefaultDeviceListFragment();
    }

    @Override
    public void onDestroy() {
        Logcat.i(TAG, "--------------onDestroy-----------");
        // Removed in onDestroy rather than onDestroyView so index and online events are still
        // handled while a device fragment replaces this one.
        mJl_bluetoothRcsp.unregisterBluetoothCallback(callback);
        super.onDestroy();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mJl_bluetoothRcsp = ((BluetoothApplication) getActivity().getApplication()).getJl_bluetoothRcsp();
        // Registered before any view exists; the handlers below guard against the missing adapter.
        mJl_bluetoothRcsp.registerBluetoothCallback(callback);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_default_device_list, container, false);
        recyclerView = view.findViewById(R.id.rc_default_device_list);
        initListView();
        return view;
    }

    private void initListView() {
        mDefaultSDCardListAdapter = new DefaultSDCardListAdapter();
        // Filled at once from the link's current online state rather than waiting for an event.
        mDefaultSDCardListAdapter.setNewData(getOnLineDevice());
        recyclerView.setAdapter(mDefaultSDCardListAdapter);
        recyclerView.addItemDecoration(new CommonDecoration(getContext(), DividerItemDecoration.VERTICAL, getResources().getColor(R.color.rc_decoration), 1));
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        recyclerView.setHasFixedSize(true);
        TextView view = new TextView(getContext());

        view.setGravity(Gravity.CENTER);
        view.setText("没有插入设备");
        view.setTextSize(24);

        // Shown in place of rows when no device is online.
        mDefaultSDCardListAdapter.setEmptyView(view);
        mDefaultSDCardListAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                if (mDefaultSDCardListAdapter != null) {
                    SDCardBean item = mDefaultSDCardListAdapter.getItem(position);
                    // Picking another device only asks for a switch; the device fragment opens
                    // when onCurrentReadDeviceIndexChange reports the new index. E.g. current 1,
                    // tap 0: switchReadDevice(0), then a report of 0 calls switchFragment. Tapping
                    // the current device opens it directly.
                    if (currentDeviceIndex != item.getIndex()) {
                        mJl_bluetoothRcsp.switchReadDevice((byte) item.getIndex(), null);
                    } else {
                        switchFragment();
                    }
                }
            }
        });

    }

    private List<SDCardBean> getOnLineDevice() {
        List<SDCardBean> sdCardBeans = new ArrayList<>();
        // Probes the fixed index range 0 to 7 and keeps only the online ones, in index order.
        for (byte i = 0; i < 8; i++) {
            if (mJl_bluetoothRcsp.checkDeviceOnline(i)) {
                SDCardBean sdCardBean = new SDCardBean();
                // Indices 0 and 1 get type 0, all others type 1.
                sdCardBean.setType(i < 2 ? 0 : 1);
                sdCardBean.setIndex(i);
                sdCardBean.setName(RCSPUtil.getDeviceNameByIndex(i));
                sdCardBeans.add(sdCardBean);
            }
        }
        return sdCardBeans;
    }

    /**
     * -1 means no device is open; several handlers reset it so the next index report counts as a
     * change.
     */
    private byte currentDeviceIndex = -1;
    private JL_BluetoothRcspCallback callback = new JL_BluetoothRcspCallback() {
        @Override
        public void onCurrentReadDeviceIndexChange(byte deviceIndex) {
            super.onCurrentReadDeviceIndexChange(deviceIndex);
            Logcat.i(TAG, "--------------onCurrentReadDeviceIndexChange-----------deviceIndex=" + deviceIndex);
            if (currentDeviceIndex != deviceIndex) {
                currentDeviceIndex = deviceIndex;
                // Opens the fragment for the newly reported device.
                switchFragment();
            }
        }

        @Override
        public void onDeviceOnlineStateChange(byte deviceIndex, boolean online) {
            super.onDeviceOnlineStateChange(deviceIndex, online);
            Logcat.i(TAG, "--------------onDeviceOnlineStateChange-----------deviceIndex=" + deviceIndex + "\tonline=" + online);
            if (mDefaultSDCardListAdapter != null) {
                // Rebuilds the whole list from a fresh online scan instead of adding or removing
                // one row.
                mDefaultSDCardListAdapter.setNewData(getOnLineDevice());
            }
            // If the device that changed state is the one being browsed, the list replaces its
            // fragment.
            if (deviceIndex == currentDeviceIndex) {
                changeFragment(R.id.fl_default_device_contain, DefaultDeviceListFragment.this, this.getClass().getSimpleName());
            }
            // Reset whatever the device, so the next reported index always opens a device
            // fragment.
            currentDeviceIndex = -1;

        }

        @Override
        public void onConnection(BluetoothDevice device, int status) {
            super.onConnection(device, status);
            // Reset on every connection status, not just on disconnect.
            currentDeviceIndex = -1;
            // 2: disconnected
            if (status == 2) {
                // Only switches back when the container is present in the current activity layout.
                if (getActivity().findViewById(R.id.fl_default_device_contain) != null) {
                    changeFragment(R.id.fl_default_device_contain, DefaultDeviceListFragment.this, this.getClass().getSimpleName());
                }
                if (mDefaultSDCardListAdapter != null) {
                    // Empties the list, since no device can be online without a connection.
                    mDefaultSDCardListAdapter.setNewData(new ArrayList<SDCardBean>());
                }
            }
        }
    };
    /**
     * Handed to each newly created device fragment.
     */
    private AbstractDeviceResFragment.onBackClickListener onBackClickListener = new AbstractDeviceResFragment.onBackClickListener() {
        @Override
        public boolean click(JL_BluetoothRcspDeviceMusic.JL_DevicePath devicePath) {
            Logcat.e("onBackClickListener", devicePath.getPathString());
            // Only a back click at the root returns to this list; deeper paths return false so the
            // device fragment goes up one level.
            if (devicePath.getPathString().equalsIgnoreCase("root/")) {
                changeFragment(R.id.fl_default_device_contain, DefaultDeviceListFragment.this, this.getClass().getSimpleName());
                return true;
            }
            return false;
        }
    };

    private void switchFragment() {
        // The tag joins the class name and device index, e.g. index 1 gives
        // "DefaultIndependentDeviceResFragment1", so each device gets its own fragment and a
        // revisited device reuses the instance kept by the fragment manager.
        String tag = DefaultIndependentDeviceResFragment.class.getSimpleName() + currentDeviceIndex;
        DefaultIndependentDeviceResFragment fragment = (DefaultIndependentDeviceResFragment) getActivity().getSupportFragmentManager().findFragmentByTag(tag);
        // Listener and device index are set only on a new instance; a reused fragment keeps the
        // ones it got at creation.
        if (fragment == null) {
            fragment = DefaultIndependentDeviceResFragment.newInstance();
            fragment.setOnBackClickListener(onBackClickListener);
            fragment.setDeviceIndex(currentDeviceIndex);
        }
        changeFragment(R.id.fl_default_device_contain, fragment, tag);

    }

}
