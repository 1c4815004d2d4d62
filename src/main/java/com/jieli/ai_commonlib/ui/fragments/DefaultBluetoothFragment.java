/*
 * Lists Bluetooth devices and lets the user connect to or disconnect from one by tapping it.
 * onCreate gets the application and the RCSP instance and cancels any pending connection.
 * onCreateView builds the list and registers the two callbacks. onActivityCreated starts a scan
 * and turns off automatic reconnect. onDestroyView reverses all of this, hides the dialog and
 * stops scanning. The RCSP callback rebuilds the list each time a scan starts and adds named BLE
 * hits. Connection results from either callback close the "connecting" dialog.
 */
package com.jieli.ai_commonlib.ui.fragments;

import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.jieli.ai_commonlib.BluetoothApplication;
import com.jieli.ai_commonlib.R;
import com.jieli.ai_commonlib.callbacks.BtConnectStatusCallback;
import com.jieli.ai_commonlib.ui.activitys.FragmentContainerActivity;
import com.jieli.ai_commonlib.ui.adapters.DefaultBluetoothDeviceAdapter;
import com.jieli.ai_commonlib.ui.base.CommonFragment;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcsp;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcspCallback;
import com.jieli.component.Logcat;
import com.jieli.component.ui.CommonDecoration;
import com.jieli.jl_dialog.Jl_Dialog;

/**
 * @ClassName: DefaultBluetoothFragment
 * @Description:默认蓝牙连接界面Fragment
 */

public class DefaultBluetoothFragment extends CommonFragment {
    /**
     * These views are bound in onCreateView. The scan callback checks progressBar for null before
     * it changes their visibility.
     */
    RecyclerView rcBTDevices;
    ProgressBar progressBar;
    TextView tvSeacherTip;
    private BluetoothApplication application;
    /**
     * Built on the first showConnectingDialog call and reused after that, so at most one
     * connecting dialog exists per fragment.
     */
    private Jl_Dialog mNotifyDialog;
    private JL_BluetoothRcsp mJl_bluetoothRcsp;
    private DefaultBluetoothDeviceAdapter mDefaultBluetoothDeviceAdapter;

    public static DefaultBluetoothFragment newInstance() {
        return new DefaultBluetoothFragment();
    }

    /**
     * This callback is registered in onCreateView and unregistered in onDestroyView.
     */
    private JL_BluetoothRcspCallback rcspCallback = new JL_BluetoothRcspCallback() {

        @Override
        public void onConnection(BluetoothDevice device, int status) {
            super.onConnection(device, status);
            mDefaultBluetoothDeviceAdapter.notifyDataSetChanged();
            if (status == 0) {
                hideConnectingDialog();
                if (getActivity() == null || mDefaultBluetoothDeviceAdapter == null || isDetached())
                    return;
                mDefaultBluetoothDeviceAdapter.addDevice(device);
            } else if (status == 2) {
                hideConnectingDialog();
            }
        }

        @Override
        public void onDiscoveryStatus(boolean bBle, boolean bStart) {
            super.onDiscoveryStatus(bBle, bStart);
            // When a scan starts, the list is reset to just the connected device, if there
            // is one. Scan hits are then added again through onDiscovery.
            if (bStart && mDefaultBluetoothDeviceAdapter != null) {
                mDefaultBluetoothDeviceAdapter.getData().clear();
                if (mJl_bluetoothRcsp.getConnectedDevice() != null) {
                    mDefaultBluetoothDeviceAdapter.addDevice(mJl_bluetoothRcsp.getConnectedDevice());
                }
                mDefaultBluetoothDeviceAdapter.notifyDataSetChanged();
            }
            if (progressBar != null) {
                // The spinner and tip show only while a BLE scan runs. Otherwise
                // both are hidden.
                progressBar.setVisibility((bStart && bBle) ? View.VISIBLE : View.GONE);
                tvSeacherTip.setVisibility((bStart && bBle) ? View.VISIBLE : View.GONE);
            }
        }

        @Override
        public void onDiscovery(BluetoothDevice device, byte[] scanRecord) {
            super.onDiscovery(device, scanRecord);
            //保存设备，用于显示
            if (mDefaultBluetoothDeviceAdapter == null || device == null)
                return;
            if (device.getType() == BluetoothDevice.DEVICE_TYPE_LE) {
                if (!TextUtils.isEmpty(device.getName())) {
                    mDefaultBluetoothDeviceAdapter.addDevice(device);
                }
            }
        }

        @Override
        public void onAdapterStatus(boolean bEnabled, boolean bConnected) {
            super.onAdapterStatus(bEnabled, bConnected);
            if (bEnabled) {
                bluetoothScan();
            }
        }
    };

    /**
     * Driven by the application's connect flow. onStarted and onConnectingTimes do nothing.
     * Success, failure and cancel each close the dialog, but only while the fragment is still
     * attached.
     */
    private BtConnectStatusCallback btConnectStatusCallback = new BtConnectStatusCallback() {
        @Override
        public void onStarted(BluetoothDevice bluetoothDevice) {

        }

        @Override
        public void onSuccessed(BluetoothDevice bluetoothDevice) {
            if (getActivity() == null || isDetached())
                return;
            hideConnectingDialog();
        }

        @Override
        public void onFailed(BluetoothDevice bluetoothDevice) {
            if (getActivity() == null || isDetached())
                return;
            hideConnectingDialog();
        }

        @Override
        public void onCancel(BluetoothDevice bluetoothDevice) {
            if (getActivity() == null || isDetached())
                return;
            hideConnectingDialog();
        }

        @Override
        public void onConnectingTimes(int count) {

        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast requires the host application to be a BluetoothApplication; any other class
        // throws ClassCastException here.
        application = (BluetoothApplication) getActivity().getApplication();
        mJl_bluetoothRcsp = JL_BluetoothRcsp.instantiate(getContext().getApplicationContext());
        // Any connection attempt the application has in progress is cancelled as soon as this
        // screen is created.
        application.cancelConnecting();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_default_bluetooth, container, false);
        rcBTDevices = view.findViewById(R.id.rc_default_bluetooth);
        progressBar = view.findViewById(R.id.bar_default_seacher);
        tvSeacherTip = view.findViewById(R.id.tv_default_seacher_tip);
        int lineColor = getResources().getColor(R.color.rc_decoration);
        // The list is vertical, with a divider in the rc_decoration colour between rows.
        rcBTDevices.addItemDecoration(new CommonDecoration(getContext(), LinearLayoutManager.VERTICAL,
                lineColor, 1));
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        rcBTDevices.setLayoutManager(layoutManager);
        rcBTDevices.setHasFixedSize(true);
        mDefaultBluetoothDeviceAdapter = new DefaultBluetoothDeviceAdapter();
        rcBTDevices.setAdapter(mDefaultBluetoothDeviceAdapter);
        // These registrations are paired with the unregisters in onDestroyView.
        application.registerBtConnectStatusCallbacks(btConnectStatusCallback);
        mJl_bluetoothRcsp.registerBluetoothCallback(rcspCallback);
        mDefaultBluetoothDeviceAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                // The device is read from the adapter's data at the tapped position, so it matches
                // what the row shows.
                final BluetoothDevice device = (BluetoothDevice) adapter.getData().get(position);
                application.cleanCacheDevice();
                //点击已连接设备条目则断开连接
                if (mJl_bluetoothRcsp.getConnectedDevice() != null && mJl_bluetoothRcsp.getConnectedDevice().getAddress().equals(device.getAddress())) {
                    application.disconnectBluetooth();
                } else {
                    //连接设备
                    mJl_bluetoothRcsp.stopScan();
                    mJl_bluetoothRcsp.disconnectFromDevice(mJl_bluetoothRcsp.getConnectedDevice());
                    //先断开连接，延迟50ms再连接设备
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The dialog is shown only if the fragment is still attached when the
                            // delayed task runs. The connect request is made either way.
                            if (getActivity() != null && !isDetached()) {
                                showConnectingDialog();
                            }
                            application.connectToBleDevice(device);
                        }
                    }, 50);
                }
            }
        });
        return view;
    }

    /**
     * Takes effect only inside FragmentContainerActivity. It sets the right button to rescan,
     * gives it the refresh icon and sets the title.
     */
    private void initTopView() {
        if (getActivity() instanceof FragmentContainerActivity) {
            FragmentContainerActivity activity = (FragmentContainerActivity) getActivity();
            activity.setRightClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    bluetoothScan();
                }
            });
            activity.updateRightViewIcon(R.mipmap.ic_default_refresh_device_list);
            activity.updateTitle(getString(R.string.device_connection));
        }

    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        bluetoothScan();
        initTopView();
        // Automatic reconnect stays off while this screen is shown. onDestroyView turns it back
        // on.
        application.setAllowReconnect(false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Undoes the registrations from onCreateView and the reconnect flag from
        // onActivityCreated, then stops any running scan.
        application.setAllowReconnect(true);
        application.unregisterBtConnectStatusCallbacks(btConnectStatusCallback);
        mJl_bluetoothRcsp.unregisterBluetoothCallback(rcspCallback);
        hideConnectingDialog();
        mJl_bluetoothRcsp.stopScan();
    }

    /**
     * If a scan is running, it is stopped and restarted, so every call begins a fresh scan; the
     * onDiscoveryStatus start event then resets the list. If Bluetooth is off, this only asks to
     * enable it, and onAdapterStatus starts the scan later.
     */
    private void bluetoothScan() {
        if (mJl_bluetoothRcsp.isEnabled()) {
            if (mJl_bluetoothRcsp.isScanning()) {
                mJl_bluetoothRcsp.stopScan();
            }
            mJl_bluetoothRcsp.startScan();
        } else {
            mJl_bluetoothRcsp.enable();
        }

    }

    /**
     * The dialog cannot be cancelled and is 0.8 of the width. The isShow check means repeated
     * calls never show it twice.
     */
    private void showConnectingDialog() {
        Logcat.e(TAG, "------------showConnectingDialog-----------");
        if (mNotifyDialog == null) {
            mNotifyDialog = Jl_Dialog.builder()
                    .title(getString(R.string.tips))
                    .content(getString(R.string.bt_connecting))
                    .showProgressBar(true)
                    .width(0.8f)
                    .cancel(false)
                    .build();
        }
        if (!mNotifyDialog.isShow()) {
            mNotifyDialog.show(getFragmentManager(), "connet_to_ble");
        }
    }

    /**
     * Does nothing if the dialog was never built or is already hidden, so any callback may call
     * it.
     */
    private void hideConnectingDialog() {
        Logcat.e(TAG, "------------hideConnectingDialog-----------");
        if (mNotifyDialog != null && mNotifyDialog.isShow()) {
            mNotifyDialog.dismiss();
        }
    }
}
