/*
 * Base fragment for browsing a device's file directories over the shared RCSP Bluetooth link.
 * onCreate takes the link object from the application, and onViewCreated/onDestroyView register
 * and unregister one callback, so replies only arrive while the view exists. That callback passes
 * every directory listing to handleDirCallback, and device-index changes to onDeviceIndexChange,
 * which subclasses implement. Subclasses keep the shown directory in currentPath and their own
 * device in deviceIndex.
 */
package com.jieli.ai_commonlib.ui.fragments.deviceres;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import com.jieli.ai_commonlib.BluetoothApplication;
import com.jieli.ai_commonlib.ui.base.CommonFragment;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcsp;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcspCallback;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcspDeviceMusic;
import com.jieli.component.Logcat;

import java.util.List;

public abstract class AbstractDeviceResFragment extends CommonFragment {
    /**
     * Number of entries subclasses ask for in each directory page request.
     */
    protected int pageSize = 15;


    /**
     * Directory the subclass is showing; subclasses move it up and down and use it as the request
     * path.
     */
    protected JL_BluetoothRcspDeviceMusic.JL_DevicePath currentPath;

    /**
     * Set by the host; subclasses ask it first on a back click, and a true result means the host
     * handled navigation.
     */
    protected onBackClickListener onBackClickListener;

    /**
     * 代表当前设备索引
     */
    protected byte currentDeviceIndex = -1;
    /**
     * 代表持有当前fragment设备的索引
     */
    protected byte deviceIndex = -1;

    protected JL_BluetoothRcsp mJl_bluetoothRcsp;
    /**
     * Kept in a field so the exact same instance can be unregistered in onDestroyView.
     */
    private JL_BluetoothRcspCallback jl_bluetoothRcspCallback = new JL_BluetoothRcspCallback() {

        /**
         * 获取文件目录回调
         * @param currentPath 当前目录路径
         * @param fileInfoItemList 当前目录的文件列表
         * @param iDviceIndex 当前索引（是否是当前设备的回调）
         * @param isEnd 是否获取完毕
         */
        @Override
        public void onDeviceDirInfoCallback(JL_BluetoothRcspDeviceMusic.JL_DevicePath currentPath, List<JL_BluetoothRcspDeviceMusic.JL_FileInfoItem> fileInfoItemList, byte iDviceIndex, boolean isEnd) {
            super.onDeviceDirInfoCallback(currentPath, fileInfoItemList, iDviceIndex, isEnd);
            // Called for listings of every device; the subclass has to filter by iDviceIndex and
            // path.
            handleDirCallback(currentPath, fileInfoItemList, iDviceIndex, isEnd);
        }

        /**
         * 设备索引切换回调
         * @param iDviceIndex 当前索引
         */
        @Override
        public void onCurrentReadDeviceIndexChange(byte iDviceIndex) {
            super.onCurrentReadDeviceIndexChange(iDviceIndex);
            Logcat.w(TAG, " onCurrentReadDirPathChange:\tcurrentDeviceIndex=" + currentDeviceIndex + "\tiDviceIndex=" + iDviceIndex);
            // Only real changes are forwarded: starting at -1, a first report of 0 calls
            // onDeviceIndexChange(0), and a repeated 0 is ignored.
            if (currentDeviceIndex != iDviceIndex) {
                currentDeviceIndex = iDviceIndex;
                onDeviceIndexChange(currentDeviceIndex);
            }
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Precondition: the host application must extend BluetoothApplication, otherwise the
        // fragment fails at creation.
        if (!(getActivity().getApplication() instanceof BluetoothApplication)) {
            throw new IllegalArgumentException("项目没有继承BluetoothApplication类");
        }
        mJl_bluetoothRcsp = ((BluetoothApplication) getActivity().getApplication()).getJl_bluetoothRcsp();
        Logcat.i(tag, "------------------onCreate------------");

    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Logcat.i(tag, "------------------onViewCreated------------");
        mJl_bluetoothRcsp.registerBluetoothCallback(jl_bluetoothRcspCallback);
    }

    @Override
    public void onDestroyView() {
        Logcat.i(tag, "------------------onDestroyView------------");
        // Unregistered before super so no callback reaches a view being torn down.
        mJl_bluetoothRcsp.unregisterBluetoothCallback(jl_bluetoothRcspCallback);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        Logcat.i(tag, "------------------onDestroy------------");
        super.onDestroy();
    }

    protected abstract void onDeviceIndexChange(byte deviceIndex);

    protected abstract void handleDirCallback(JL_BluetoothRcspDeviceMusic.JL_DevicePath currentPath, List<JL_BluetoothRcspDeviceMusic.JL_FileInfoItem> fileInfoItemList, byte iDviceIndex, boolean isEnd);

    protected void switchDevice(byte iDeviceIndex) {
        // No per-call callback is passed; the outcome is seen through the registered callbacks'
        // onCurrentReadDeviceIndexChange.
        mJl_bluetoothRcsp.switchReadDevice(iDeviceIndex, null);
    }


    protected void nextDevice() {
        mJl_bluetoothRcsp.switchNextReadDevice(null);
    }

    public void setOnBackClickListener(onBackClickListener onBackClickListener) {
        this.onBackClickListener = onBackClickListener;
    }

    /**
     * click returns true when the listener consumed the back action, false to let the fragment go
     * up one level itself.
     */
    public interface onBackClickListener {
        boolean click(JL_BluetoothRcspDeviceMusic.JL_DevicePath currentPath);
    }


}
