/*
 * Lists the files of a device directory in a RecyclerView and lets the user step to the next
 * device. onCreateView inflates the layout, binds the path, device name and back views to one
 * shared click listener, and then sets up the adapter. Directory pages arrive in
 * handleDirCallback, which drops pages for any device other than currentDeviceIndex, appends the
 * rest, and ends or completes the adapter's load-more state based on isEnd. Tapping the device
 * name calls nextDevice, and onDeviceIndexChange stores the new deviceIndex and shows that
 * device's name.
 */
package com.jieli.ai_commonlib.ui.fragments.deviceres;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.jieli.ai_commonlib.R;
import com.jieli.ai_commonlib.ui.adapters.DefaultDeviceResAdapter;
import com.jieli.bluetooth.RCSPUtil;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcspDeviceMusic;
import com.jieli.component.Logcat;
import com.jieli.component.ui.CommonDecoration;

import java.util.List;

public class DefaultMergeDeviceResFragment extends AbstractDeviceResFragment {

    private RecyclerView rcDeviceRes;
    private TextView tvcurrentPath;
    private TextView tvDeviceName;
    private TextView tvEmptyList;
    private ImageView ivPathback;

    private DefaultDeviceResAdapter mDefaultDeviceResAdapter;

    public static Fragment newInstance() {
        return new DefaultMergeDeviceResFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_default_device_res, container, false);
        // findViews must run before initListView, because initListView uses rcDeviceRes, which is
        // only assigned here.
        findViews(view);
        initListView();
        return view;
    }

    private void findViews(View view) {
        rcDeviceRes = view.findViewById(R.id.rc_device_res_list);
        tvcurrentPath = view.findViewById(R.id.tv_device_current);
        tvDeviceName = view.findViewById(R.id.tv_device_name);
        ivPathback = view.findViewById(R.id.iv_device_current);
        tvEmptyList = view.findViewById(R.id.tv_device_card_empty_view);
        tvcurrentPath.setOnClickListener(onClickListener);
        tvDeviceName.setOnClickListener(onClickListener);
        ivPathback.setOnClickListener(onClickListener);
    }

    private void handleCurrentPathClick(){
        if ("root/".equalsIgnoreCase(tvcurrentPath.getText().toString()))return;
    }

    private void handleDeviceNamePathClick(){
        nextDevice();
    }

    private void handlerListItemClick(JL_BluetoothRcspDeviceMusic.JL_FileInfoItem item){
        item.isRegFile();
    }

    private void initListView(){
        mDefaultDeviceResAdapter = new DefaultDeviceResAdapter();
        mDefaultDeviceResAdapter.disableLoadMoreIfNotFullPage(rcDeviceRes);
        mDefaultDeviceResAdapter.setEnableLoadMore(true);
        rcDeviceRes.setAdapter(mDefaultDeviceResAdapter);
        // The load-more listener does nothing by itself, so the adapter's load-more footer changes
        // only when handleDirCallback reports a page.
        mDefaultDeviceResAdapter.setOnLoadMoreListener(new BaseQuickAdapter.RequestLoadMoreListener() {
            @Override
            public void onLoadMoreRequested() {
            }
        }, rcDeviceRes);

        // The clicked row's item is looked up by its adapter position and handed to
        // handlerListItemClick.
        mDefaultDeviceResAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                handlerListItemClick(mDefaultDeviceResAdapter.getItem(position));
            }
        });

        rcDeviceRes.setHasFixedSize(true);
        rcDeviceRes.setLayoutManager(new LinearLayoutManager(getContext()));
        rcDeviceRes.addItemDecoration(new CommonDecoration(getContext(), LinearLayoutManager.VERTICAL, Color.GRAY, 1));
    }

    @Override
    protected void handleDirCallback(final JL_BluetoothRcspDeviceMusic.JL_DevicePath path, final List<JL_BluetoothRcspDeviceMusic.JL_FileInfoItem> infoItemList, byte deviceindex, boolean isEnd) {
        // Pages for a device other than currentDeviceIndex are dropped, so a reply that arrives
        // late after a device switch does not mix into the list.
        if (currentDeviceIndex != deviceindex)return;
        // addData appends rather than replaces, so the list grows in the order the pages are
        // received.
        mDefaultDeviceResAdapter.addData(infoItemList);
        // On the last page, loadMoreEnd stops further load-more requests, while loadMoreComplete
        // lets the adapter ask for the next page.
        if (isEnd){
            mDefaultDeviceResAdapter.loadMoreEnd();
        }else{
            mDefaultDeviceResAdapter.loadMoreComplete();
        }
    }

    @Override
    protected void onDeviceIndexChange(byte deviceIndex) {
        Logcat.i(TAG, "onDeviceIndexChange-----------deviceIndex=" + deviceIndex);
        // Stores the index in the inherited deviceIndex field before the name label is updated.
        this.deviceIndex = deviceIndex;
        tvDeviceName.setText(RCSPUtil.getDeviceNameByIndex(deviceIndex));
    }

    /**
     * One listener serves three views, told apart by reference: the path text and the back arrow
     * share a handler, and the device name has its own.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == tvcurrentPath || v == ivPathback){
                handleCurrentPathClick();
            }else if (v == tvDeviceName){
                handleDeviceNamePathClick();
            }
        }
    };
}
