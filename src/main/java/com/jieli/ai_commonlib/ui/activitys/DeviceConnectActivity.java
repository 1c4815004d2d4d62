/*
 * Runs BLE device discovery and connection for the app's Bluetooth manager and shows progress with
 * a centre image, a tip line and one button. A button click, or the adapter reporting itself
 * enabled, starts a six-second BLE scan. Named devices found during the scan collect in a list,
 * and when the BLE scan stops with no BLE device connected, that list opens in a chooser dialog
 * whose confirm button asks the application object to connect. Connection progress comes back
 * through the application's status callback, which swaps still and GIF images and finishes the
 * activity on success. Both callbacks are registered in onCreate and removed in onDestroy.
 */
package com.jieli.ai_commonlib.ui.activitys;

import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.jieli.ai_commonlib.BluetoothApplication;
import com.jieli.ai_commonlib.R;
import com.jieli.ai_commonlib.callbacks.BtConnectStatusCallback;
import com.jieli.ai_commonlib.ui.adapters.DeviceListAdapter;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcsp;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcspCallback;
import com.jieli.component.Logcat;
import com.jieli.component.base.Jl_BaseActivity;
import com.jieli.component.utils.ToastUtil;
import com.jieli.component.utils.ValueUtil;
import com.jieli.jl_dialog.Jl_Dialog;
import com.jieli.jl_dialog.interfaces.OnViewClickListener;

import java.util.ArrayList;
import java.util.List;

/**
 * @ClassName: DeviceConnectActivity
 * @Description:设备连接界面
 *
 */
public class DeviceConnectActivity extends Jl_BaseActivity {

    /**
     * Shared manager taken from the application; when it is null, callback registration and
     * scanning are skipped and the back-press check treats the device as not connected.
     */
    private JL_BluetoothRcsp mJL_BluetoothRcsp;
    private String tag = "DeviceConnectActivity";
    /**
     * Devices from the current scan: cleared by every startScan, kept free of duplicates by
     * onDiscovery, and handed to the chooser dialog when the BLE scan stops.
     */
    private List<BluetoothDevice> bluetoothDevices;
    private BluetoothApplication mApplication;

    private Button mBtn;
    private ImageView mCenterIv;
    private TextView mTipTv;

    private DeviceListAdapter deviceListAdapter;

    private Jl_Dialog notifyDialog;

    private RecyclerView recyclerView;

    /**
     * Shared by every image load: caches the decoded resource on disk and scales it into a 225x150
     * dp box with fit-centre.
     */
    private RequestOptions options;

    /**
     * Time of the last back press; it starts at 0, so the first press can never fall inside the
     * exit window.
     */
    private long mBackPressedTimes;
    private static final int TIME_INTERVAL = 2000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_connect);
        mTipTv = findViewById(R.id.tv_connect_tip);
        mBtn = findViewById(R.id.btn_connect_state);
        mCenterIv = findViewById(R.id.iv_device_connent_center);
        mBtn.setOnClickListener(mOnClickListener);
        mApplication = (BluetoothApplication) getApplication();
        mJL_BluetoothRcsp = mApplication.getJl_bluetoothRcsp();
        if (mJL_BluetoothRcsp != null) {
            mJL_BluetoothRcsp.registerBluetoothCallback(mJL_BluetoothRcspCallback);
        }
        mApplication.cleanCacheDevice();
        mApplication.registerBtConnectStatusCallbacks(statusCallback);
        bluetoothDevices = new ArrayList<>();
        options = new RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                .override(ValueUtil.dp2px(this, 225), ValueUtil.dp2px(this, 150))
                .fitCenter();
        Glide.with(DeviceConnectActivity.this)
                .load(R.mipmap.ic_connect_begin)
                .apply(options)
                .into(mCenterIv);
    }

    /**
     * Every click restarts scanning, whatever the button label says; the button is made
     * unclickable while a search or connection is running.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            startScan();
        }
    };

    /**
     * Dims and disables the button so a second scan cannot start while this one runs, then shows
     * the searching GIF.
     */
    public void onSearchStart() {
        mBtn.setAlpha(0.6f);
        mBtn.setClickable(false);
        mTipTv.setText(getString(R.string.bt_searching));
        Glide.with(DeviceConnectActivity.this)
                .asGif()
                .load(R.mipmap.gif_search)
                .apply(options)
                .into(mCenterIv);
    }

    /**
     * Re-enables the button. A non-empty list opens the chooser and restores the start image,
     * while a null or empty list switches the labels to "search again" and shows the failed image.
     */
    public void onSearchStop(List<BluetoothDevice> deviceList) {
        mBtn.setAlpha(1f);
        mBtn.setClickable(true);
        mTipTv.setText(getString(R.string.bt_mode_tip));
        if(deviceList != null && deviceList.size() > 0){
            showChooseDialog(deviceList);
            Glide.with(DeviceConnectActivity.this)
                    .load(R.mipmap.ic_connect_begin)
                    .apply(options)
                    .into(mCenterIv);
        }else {
            mTipTv.setText(getString(R.string.bt_search_null));
            mBtn.setText(getString(R.string.bt_search_again));
            Glide.with(DeviceConnectActivity.this)
                    .load(R.mipmap.ic_connect_search_failed)
                    .apply(options)
                    .into(mCenterIv);
        }
    }

    /**
     * Hook called once for each newly added device; it does nothing.
     */
    public void onFound(BluetoothDevice device) {
    }

    @Override
    protected void onDestroy() {
        // Unregistering first keeps scan events from reaching a dialog or views that are being
        // torn down.
        if (mJL_BluetoothRcsp != null) {
            mJL_BluetoothRcsp.unregisterBluetoothCallback(mJL_BluetoothRcspCallback);
        }
        if (notifyDialog != null) {
            if (notifyDialog.isShow()) {
                if (!isDestroyed()) {
                    notifyDialog.dismiss();
                }
            }
            // Cleared so that later status callbacks, which check for null, do not try to dismiss
            // a dialog from this destroyed activity.
            notifyDialog = null;
        }

        mApplication.unregisterBtConnectStatusCallbacks(statusCallback);
        super.onDestroy();
    }
    @Override
    public void onBackPressed() {
        if(checkDevIsConnected()){
            super.onBackPressed();
        }else {
            if (mBackPressedTimes + TIME_INTERVAL > System.currentTimeMillis()) {
                //...结束应用，关闭进程
                mApplication.release();
                System.exit(0);
                return;
            } else {
                ToastUtil.showToastShort(getString(R.string.bt_not_connect_device) + ","
                    + getString(R.string.double_tap_to_exit));
            }
        }
        mBackPressedTimes = System.currentTimeMillis();
    }

    private boolean checkDevIsConnected() {
        return mJL_BluetoothRcsp != null && mJL_BluetoothRcsp.getConnectedDevice() != null;
    }

    /**
     * @ClassName: JL_BluetoothRcspCallback
     * @Description:bluetooth回调
     *
     */
    private JL_BluetoothRcspCallback mJL_BluetoothRcspCallback = new JL_BluetoothRcspCallback() {

        // startScan only calls enable() on a disabled adapter, so the scan itself begins here once
        // an enabled status is reported.
        @Override
        public void onAdapterStatus(boolean bEnabled, boolean bConnected) {
            super.onAdapterStatus(bEnabled, bConnected);
            if (bEnabled) {
                startScan();
            }
        }

        // Drops events with a null record or device and keeps only devices that have a non-empty
        // name; contains() compares BluetoothDevice by address, so each device is added, and
        // reported to onFound, once per scan.
        @Override
        public void onDiscovery(BluetoothDevice device, byte[] scanRecord) {
            super.onDiscovery(device, scanRecord);
            if (scanRecord == null) {
                return;
            }
            if (device == null) {
                return;
            }
            //如果有名字填加到蓝牙集合
            if (!TextUtils.isEmpty(device.getName()) && !bluetoothDevices.contains(device)) {
                bluetoothDevices.add(device);
                onFound(device);
            }
        }

        // Only BLE scan events change the UI. On stop, the chooser opens only if no BLE device is
        // connected, so a scan ending after a connection does not reopen the list. The manager is
        // non-null here, because this callback is registered only when it exists.
        @Override
        public void onDiscoveryStatus(boolean bBle, boolean bStart) {
            super.onDiscoveryStatus(bBle, bStart);
            Logcat.e(tag, "onDiscoveryStatus  bStart=" + bStart + " \tbBle " + bBle);
            if (!bBle) return;
            if (bStart) {
                onSearchStart();
            } else {
                if (mJL_BluetoothRcsp.getConnectedBLEDevice() == null) {
                    onSearchStop(bluetoothDevices);
                }
            }
        }


    };

    /**
     * Maps connection start, success and failure reported by the application to UI updates; cancel
     * and the retry count are ignored.
     */
    private BtConnectStatusCallback statusCallback = new BtConnectStatusCallback() {

        @Override
        public void onStarted(BluetoothDevice device) {
            onConnecting();
        }

        @Override
        public void onSuccessed(BluetoothDevice device) {
            onConnectSuccessed();
        }

        @Override
        public void onFailed(BluetoothDevice device) {
            onConnectFiled();
        }

        @Override
        public void onCancel(BluetoothDevice device) {
        }

        @Override
        public void onConnectingTimes(int count) {

        }
    };


    /**
     * Disables the button for the whole connection attempt; it becomes clickable again only after
     * a failure.
     */
    public void onConnecting() {
        mTipTv.setText(getString(R.string.bt_connecting));
        Glide.with(DeviceConnectActivity.this)
                .asGif()
                .load(R.mipmap.gif_connecting)
                .apply(options)
                .into(mCenterIv);
        mBtn.setText(getString(R.string.bt_connect));
        mBtn.setClickable(false);
    }

    /**
     * Closes any open chooser, shows the success labels and starts the one-shot success GIF, then
     * finishes right away; onDestroy then removes both callbacks.
     */
    public void onConnectSuccessed() {
        Logcat.e(TAG, "------------------------onConnectSuccess--------------------");
        if (notifyDialog != null) {
            if (notifyDialog.isShow()) {
                notifyDialog.dismiss();
            }
        }
        if (mBtn != null) {
            mBtn.setText(getString(R.string.bt_connect_successed));
            mBtn.setClickable(false);
        }
        if (mTipTv != null) {
            mTipTv.setText(getString(R.string.bt_jieli_box));
        }
        Glide.with(DeviceConnectActivity.this)
                .asGif()
                .load(R.mipmap.gif_connect_successed)
                .apply(options)
                .listener(requestListener)
                .into(mCenterIv);
        finish();
    }

    /**
     * Dismisses the chooser, turns the button back into "search again" and plays the failure GIF
     * once.
     */
    public void onConnectFiled() {
        if (notifyDialog != null) {
            if (notifyDialog.isShow()) {
                notifyDialog.dismiss();
            }
        }
        mBtn.setText(getString(R.string.bt_search_again));
        mBtn.setClickable(true);
        mTipTv.setText(getString(R.string.bt_connect_failed));
        Glide.with(DeviceConnectActivity.this)
                .asGif()
                .load(R.mipmap.gif_connect_failed)
                .apply(options)
                .listener(requestListener)
                .into(mCenterIv);
    }

    /**
     * The list is cleared before either branch, so results from an earlier scan are never shown. A
     * disabled adapter is only enabled here. Otherwise any running scan is stopped before a BLE
     * scan of 1000*6 = 6000 ms starts.
     */
    public void startScan() {
        Logcat.e(tag, "startScan");
        if (mJL_BluetoothRcsp == null) {
            return;
        }
        bluetoothDevices.clear();
        if (!mJL_BluetoothRcsp.isEnabled()) {
            mJL_BluetoothRcsp.enable();
        } else {
            mJL_BluetoothRcsp.stopScan();
            mJL_BluetoothRcsp.startBLEScan(1000 * 6);
        }
    }

    /**
     * Builds the dialog on first use only; later calls give the adapter the new list. The
     * parameter shadows the field, but onSearchStop passes the field's own list.
     */
    private void showChooseDialog(List<BluetoothDevice> bluetoothDevices) {
        if (notifyDialog == null) {
            // A throwaway parent is passed with attach false so that the root's layout params
            // resolve without attaching it.
            View view = LayoutInflater.from(this).inflate(R.layout.dialog_device_list, new RelativeLayout(this), false);
            recyclerView = view.findViewById(R.id.device_rc);
            recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
            deviceListAdapter = new DeviceListAdapter(bluetoothDevices, this);
            // A tap only marks the row as selected; connecting waits for the right button.
            deviceListAdapter.setOnItemClickListener(new DeviceListAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(int position, BluetoothDevice device) {
                    deviceListAdapter.setSelect(position);
                }
            });
            recyclerView.setAdapter(deviceListAdapter);
            notifyDialog = Jl_Dialog.builder()
                    .title(getString(R.string.bt_searched_tip))
                    .left(getString(R.string.bt_cancle))
                    .right(getString(R.string.bt_connect))
                    .contentLayoutView(recyclerView)
                    .leftClickListener(new OnViewClickListener() {
                        @Override
                        public void onClick(View v, DialogFragment dialogFragment) {
                            notifyDialog.dismiss();
                        }
                    })
                    .rightClickListener(new OnViewClickListener() {
                        @Override
                        public void onClick(View v, DialogFragment dialogFragment) {
                            // Connects to the selected device through the application and closes
                            // the dialog, or asks the user to pick one first if nothing is
                            // selected.
                            if (deviceListAdapter.getSelectDevice() != null) {
                                mApplication.connectToBleDevice(deviceListAdapter.getSelectDevice());
                                notifyDialog.dismiss();
                            } else {
                                Toast.makeText(DeviceConnectActivity.this, getString(R.string.bt_select_device), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }).build();
        } else {
            deviceListAdapter.setDevices(bluetoothDevices);
        }

        // Shows the dialog only when it is not already visible, so the same fragment is not added
        // twice under the "choose_device" tag.
        if (!notifyDialog.isShow()) {
            notifyDialog.show(getSupportFragmentManager(), "choose_device");
        }
    }

    /**
     * Makes the success and failure GIFs play a single loop from the first frame. Any error is
     * printed and swallowed, and returning false in both cases lets Glide place the result on the
     * view as usual.
     */
    private RequestListener<GifDrawable> requestListener = new RequestListener<GifDrawable>() {

        @Override
        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<GifDrawable> target, boolean isFirstResource) {
            return false;
        }


        @Override
        public boolean onResourceReady(GifDrawable resource, Object model, Target<GifDrawable> target, DataSource dataSource, boolean isFirstResource) {
            try {
                resource.setLoopCount(1);
                resource.startFromFirstFrame();
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
            return false;
        }
    };
}
