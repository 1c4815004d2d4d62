/*
 * Browses one device's directory tree page by page and plays files from it. onCreateView resets
 * currentPath to that device's root and builds the list, and onActivityCreated asks for the first
 * page. getDirFiles requests pageSize entries starting after what is already loaded, and the
 * listing arrives through the base callback in handleDirCallback, which appends it when device and
 * directory match. Scrolling to the end asks for the next page through the same path. A second
 * callback tracks playback so the playing file is highlighted by its cluster number.
 */
package com.jieli.ai_commonlib.ui.fragments.deviceres;

import android.bluetooth.BluetoothDevice;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.jieli.ai_commonlib.BaseSpeechAiHandler;
import com.jieli.ai_commonlib.R;
import com.jieli.ai_commonlib.ui.adapters.DefaultDeviceResAdapter;
import com.jieli.bluetooth.RCSPUtil;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcspCallback;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcspDeviceMusic;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcspDeviceMusic.JL_FileInfoItem;
import com.jieli.component.Logcat;
import com.jieli.component.ui.CommonDecoration;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

/**
 * 设备资源
 *
 * @name DefaultIndependentDeviceResFragment.class
 */
public class DefaultIndependentDeviceResFragment extends AbstractDeviceResFragment {

    private ImageView ivPathback;
    private TextView tvcurrentPath;
    private TextView tvcurrentRootPath;
    private DefaultDeviceResAdapter mDefaultDeviceResAdapter;

    private RecyclerView rcDeviceRes;
    private Stack<Integer> posStack = new Stack<>();

    private TextView tvEmptyList;

    /**
     * Must be called before the view is created, since onCreateView reads the root path with this
     * index.
     */
    public void setDeviceIndex(byte deviceIndex) {
        this.deviceIndex = deviceIndex;
    }

    public static DefaultIndependentDeviceResFragment newInstance() {
        return new DefaultIndependentDeviceResFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_default_device_res, container, false);
        // Every new view starts again at the root of deviceIndex.
        currentPath = mJl_bluetoothRcsp.getDeviceRootPath(deviceIndex);
        findViews(view);
        initListView();
        // Registered next to the base class's callback; both are removed in onDestroyView.
        mJl_bluetoothRcsp.registerBluetoothCallback(callback);
        Logcat.i(tag, "------------------------------------registerBluetoothCallback callback----------------");
        return view;
    }

    @Override
    public void onDestroyView() {
        mJl_bluetoothRcsp.unregisterBluetoothCallback(callback);
        super.onDestroyView();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // First page request, made once the adapter exists, so the start index comes from an empty
        // list.
        getDirFiles();
    }

    private void findViews(View view) {
        rcDeviceRes = view.findViewById(R.id.rc_device_res_list);
        tvcurrentPath = view.findViewById(R.id.tv_device_current);
        tvcurrentRootPath = view.findViewById(R.id.tv_device_current_root);
        ivPathback = view.findViewById(R.id.iv_device_current);
        tvEmptyList = view.findViewById(R.id.tv_device_card_empty_view);
        // Passes a copy so the label code works on its own object rather than the live path.
        setPathText(currentPath.copy());
        tvcurrentPath.setOnClickListener(onClickListener);
        ivPathback.setOnClickListener(onClickListener);
        tvcurrentRootPath.setOnClickListener(onClickListener);
    }

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The path label, root label and back arrow all trigger the same go-up action.
            if (v == tvcurrentPath || v == ivPathback || v == tvcurrentRootPath) {
                handleCurrentPathClick();
            }
        }
    };

    private void handleCurrentPathClick() {
        // The host listener goes first; through DefaultDeviceListFragment it returns true at the
        // root and swaps this fragment out.
        if (onBackClickListener != null && onBackClickListener.click(currentPath.copy())) {
            return;
        }
        // Does nothing at the root; otherwise moves up one level and empties the list so
        // getDirFiles starts again from the first entry.
        if (!"root/".equalsIgnoreCase(currentPath.getPathString())) {
            currentPath.back();
            mDefaultDeviceResAdapter.setNewData(new ArrayList<JL_FileInfoItem>());
            getDirFiles();
        }
    }

    private void handlerListItemClick(JL_FileInfoItem fileInfoItem, int position) {
        //播放
        if (fileInfoItem.isRegFile()) {
            mJl_bluetoothRcsp.playDeviceFile(fileInfoItem, 0, deviceIndex, null);
            if (mDefaultDeviceResAdapter != null) {
                // Highlights by cluster number, the same key the playback callback reports.
                mDefaultDeviceResAdapter.setSelectedIndex(fileInfoItem.getCusterIndex());
            }
        } else {
            posStack.push(position);
            currentPath.append(fileInfoItem);
            // Emptying the list before the request matters because getDirFiles derives the start
            // index from the adapter size.
            mDefaultDeviceResAdapter.setNewData(new ArrayList<JL_FileInfoItem>());
            getDirFiles();
        }

    }

    private void initListView() {
        rcDeviceRes.setHasFixedSize(true);
        rcDeviceRes.setLayoutManager(new LinearLayoutManager(getContext()));
        rcDeviceRes.addItemDecoration(new CommonDecoration(getContext(), DividerItemDecoration.VERTICAL, Color.GRAY, 1));
        mDefaultDeviceResAdapter = new DefaultDeviceResAdapter();
        mDefaultDeviceResAdapter.disableLoadMoreIfNotFullPage(rcDeviceRes);
        mDefaultDeviceResAdapter.setEnableLoadMore(true);
        // Sets the initial highlight from the link's current state before the list is shown.
        refreshCurrentPlayState();
        mDefaultDeviceResAdapter.bindToRecyclerView(rcDeviceRes);
        mDefaultDeviceResAdapter.setOnLoadMoreListener(new BaseQuickAdapter.RequestLoadMoreListener() {
            @Override
            public void onLoadMoreRequested() {
                getDirFiles();
            }
        }, rcDeviceRes);
        mDefaultDeviceResAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                handlerListItemClick(mDefaultDeviceResAdapter.getItem(position), position);
            }
        });
    }

    private void refreshCurrentPlayState() {
        if (mDefaultDeviceResAdapter != null) {
            // In device music mode the state's cluster is highlighted; otherwise -1 is passed
            // instead of a cluster.
            if (mJl_bluetoothRcsp.isDeviceMusicMode()) {
                mDefaultDeviceResAdapter.setSelectedIndex(mJl_bluetoothRcsp.getStateInfos().cluster);
            } else {
                mDefaultDeviceResAdapter.setSelectedIndex(-1);
            }
        }
    }

    private JL_BluetoothRcspCallback callback = new JL_BluetoothRcspCallback() {
        @Override
        public void onDeviceMusicCurrentFileClusterNumberCallback(int iCurrentFileCluster) {
            super.onDeviceMusicCurrentFileClusterNumberCallback(iCurrentFileCluster);
            Logcat.e(tag, "------onDeviceMusicCurrentFileClusterNumberCallback---------iCurrentFileCluster=" + iCurrentFileCluster);
            // Moves the highlight to the file the device reports as playing.
            if (mDefaultDeviceResAdapter != null) {
                mDefaultDeviceResAdapter.setSelectedIndex(iCurrentFileCluster);
            }
        }

        @Override
        public void onDeviceMusicPlayFileNameCallback(String fileName) {
            Logcat.e(tag, "-----------onDeviceMusicPlayFileNameCallback----------fileName=" + fileName);
            super.onDeviceMusicPlayFileNameCallback(fileName);
        }

        @Override
        public void onConnection(BluetoothDevice device, int status) {
            super.onConnection(device, status);
            // 2: disconnected
            if (status == 2) {
                // After a disconnect the path goes back to the root; the loaded rows stay in the
                // list.
                currentPath = mJl_bluetoothRcsp.getDeviceRootPath(deviceIndex);
            }

        }

        @Override
        public boolean onDeviceCommand(byte[] receiveBuf, byte[] receiveValue) {
            // -124 (0x84): music status command
            if (receiveBuf[0] == -124) {
                // When a music-status command names a mode index other than device music mode, and
                // TF mode is off, the highlight is dropped.
                if (receiveBuf[1] != mJl_bluetoothRcsp.getDeviceMusicModeIndex()) {
                    if (mDefaultDeviceResAdapter != null && !BaseSpeechAiHandler.isTfMode()) {
                        mDefaultDeviceResAdapter.setSelectedIndex(-1);
                    }
                }
            }
            // Always defers to the base callback for the return value.
            return super.onDeviceCommand(receiveBuf, receiveValue);
        }
    };

    private void getDirFiles() {
        Logcat.i("getDirFiles", "------------------------------------getDirFiles----------------");
        setPathText(currentPath.copy());
        // Start index is 1-based and follows what is loaded: with 15 rows shown, the next request
        // starts at 16.
        currentPath.setStartIndex(mDefaultDeviceResAdapter.getData().size() + 1);
        mJl_bluetoothRcsp.getFileDirs(currentPath, deviceIndex, pageSize, null);
    }


    @Override
    protected void handleDirCallback(JL_BluetoothRcspDeviceMusic.JL_DevicePath currentPath, List<JL_FileInfoItem> fileInfoItemList, byte iDviceIndex, boolean isEnd) {
        Logcat.i("getDirFiles", "------------------------------------handleDirCallback----------------fileInfoItems size=" + fileInfoItemList.size() + "\tdeviceIndex=" + iDviceIndex);
        // The base callback receives listings for every device and directory, so replies for
        // another device or another directory index are dropped.
        if (deviceIndex == iDviceIndex && this.currentPath.getCurrentDirIndex() == currentPath.getCurrentDirIndex()) {
            setPathText(currentPath);

            mDefaultDeviceResAdapter.addData(fileInfoItemList);
            if (isEnd) {
                // isEnd stops further load-more requests; otherwise the adapter allows the next
                // scroll-triggered page.
                mDefaultDeviceResAdapter.loadMoreEnd();
            } else {
                mDefaultDeviceResAdapter.loadMoreComplete();
            }
        }

    }

    /**
     * Splits the path into a root label (device name) and the text under it. E.g. "ROOT/Music/"
     * gives "Music" next to "name/", while "ROOT/" leaves the path empty and drops the root
     * label's trailing separator. Does nothing before findViews has run.
     */
    private void setPathText(JL_BluetoothRcspDeviceMusic.JL_DevicePath path) {
        if (tvcurrentPath != null) {
            String rootPathText = RCSPUtil.getDeviceNameByIndex(deviceIndex) + File.separator;
            String pathText = path.getPathString().replace("ROOT/", "");
            if (TextUtils.isEmpty(pathText)) {
                rootPathText = rootPathText.substring(0, rootPathText.length() - 1);
            } else {
                pathText = pathText.substring(0, pathText.length() - 1);
            }
            tvcurrentRootPath.setText(rootPathText);
            tvcurrentPath.setText(pathText);

        }

    }

    @Override
    protected void onDeviceIndexChange(byte deviceIndex) {
        Logcat.e(TAG, "onDeviceIndexChange-----------deviceIndex=" + deviceIndex);
        // Requests again only when nothing is loaded and the change is to this fragment's device,
        // using currentPath as it stands.
        if (mDefaultDeviceResAdapter.getData().size() == 0 && deviceIndex == this.deviceIndex) {
            mJl_bluetoothRcsp.getFileDirs(currentPath, deviceIndex, pageSize, null);
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            // Reads the play state again when the fragment becomes visible after being hidden.
            refreshCurrentPlayState();

        }
    }
}
