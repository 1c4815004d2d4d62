/*
 * Shows a paged, three-column grid of albums for one category and opens an album's detail screen
 * when an item is tapped. The category arrives as JSON in the fragment's bundle. Each page is
 * fetched by a blocking call on a new worker thread, and the result is posted to mHandler, which
 * adds the albums to the adapter or marks the page as failed. Scrolling to the end asks for the
 * next page until maxPage is passed. A network-change broadcast starts a one-second polling loop
 * that reloads a failed page once the network is available.
 */
package com.jieli.jl_aimate.ui.entertainment.oldtree;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.loadmore.SimpleLoadMoreView;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcspCallback;
import com.jieli.component.Logcat;
import com.jieli.component.network.NetWorkUtil;
import com.jieli.component.utils.ToastUtil;
import com.jieli.iflytekdeepbrain.R;
import com.jieli.jl_aimate.ui.GenericActivity;
import com.jieli.jl_aimate.ui.adapter.oldtree.AlbumListAdapter;
import com.jieli.jl_aimate.ui.base.BaseFragment;
import com.oldtree.talk.AlbumInfo;
import com.oldtree.talk.AlbumListResult;
import com.oldtree.talk.MainPageClassResult;
import com.oldtree.talk.MusicResource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AlbumListFragment extends BaseFragment {
    /**
     * Message codes for mHandler: one carries an AlbumListResult from the worker thread, the other
     * triggers one network check.
     */
    private static final int UPDATE_ALBUM_LIST = 3648;
    private static final int MSG_CHECK_NETWORK = 9685;
    private static final int LIMIT_COUNT = 5;
    private RecyclerView mRecyclerView;
    private AlbumListAdapter mAdapter;

    private AlbumListReceiver mReceiver;
    /**
     * Counts consecutive network checks that found no network, within one polling run.
     */
    private int failedNum;
    /**
     * Set when the current page fails to load and cleared when it is asked for again, so only a
     * failed page is fetched again when the network comes back.
     */
    private boolean pageFailed;

    /**
     * Page currently requested or shown; 0 until the first call to updateAlbumList(1) raises it to
     * 1.
     */
    private int cPage = 0;
    /**
     * Total page count from the first reply with data; 0 means unknown, so paging has no upper
     * limit yet.
     */
    private int maxPage = 0;

    private MainPageClassResult mainPageClassResult;
    /**
     * Created lazily on the worker thread the first time a page is requested, then reused.
     */
    private MusicResource musicResource;

    public static AlbumListFragment newInstance() {
        return new AlbumListFragment();
    }

    /**
     * The receiver is registered here and removed in onDetach.
     */
    @Override
    public void onStart() {
        super.onStart();
        registerReceiver();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_album_list, container, false);
        mRecyclerView = view.findViewById(R.id.album_list_view);
        return view;
    }

    @Override
    public void onDestroyView() {
        // Pairs with the registration in onActivityCreated, so a recreated view does not add a
        // second callback.
        mApplication.getJl_bluetoothRcsp().unregisterBluetoothCallback(jl_bluetoothRcspCallback);
        super.onDestroyView();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initView();
        mApplication.getJl_bluetoothRcsp().registerBluetoothCallback(jl_bluetoothRcspCallback);
        Bundle bundle = getBundle();
        if (null != bundle) {
            // If the bundle or this string is missing, mainPageClassResult stays null and every
            // later load request returns without fetching.
            String jsonStr = bundle.getString("mainpage_class_result");
            if (!TextUtils.isEmpty(jsonStr)) {
                Gson gson = new GsonBuilder().create();
                mainPageClassResult = gson.fromJson(jsonStr, MainPageClassResult.class);
                if (!TextUtils.isEmpty(mainPageClassResult.getTitle())) {
                    ((GenericActivity) getActivity()).updateTopBar(mainPageClassResult.getTitle());
                }
            }
        }
        // With state 1, cPage goes from 0 to 1, so the first request is for page 1.
        updateAlbumList(1);
    }

    @Override
    public void onDetach() {
        unregisterReceiver();
        // Drops pending results and network checks, so nothing queued reaches the detached
        // fragment.
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
        super.onDetach();
    }

    private JL_BluetoothRcspCallback jl_bluetoothRcspCallback = new JL_BluetoothRcspCallback() {
        @Override
        public void onConnection(BluetoothDevice device, int status) {
            super.onConnection(device, status);
            if (getActivity() == null) return;
            // Any other status is ignored; this status closes the hosting activity.
            if (status == 2) {
                getActivity().finish();
            }
        }
    };

    private void initView() {
        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 3);
        mRecyclerView.setLayoutManager(layoutManager);
        mAdapter = new AlbumListAdapter(getContext());
        // Loading more is driven by the adapter: when the list is scrolled to its end, it calls
        // mRequestLoadMoreListener.
        mAdapter.setLoadMoreView(new SimpleLoadMoreView());
        mAdapter.setOnLoadMoreListener(mRequestLoadMoreListener, mRecyclerView);
        mAdapter.setOnItemClickListener(mOnItemClickListener);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setAdapter(mAdapter);
    }

    /**
     * Created in a field initializer without an explicit looper, so it runs on the looper of the
     * thread that builds the fragment. This is how worker-thread results reach the adapter.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message message) {
            if (message == null) return false;
            switch (message.what) {
                case UPDATE_ALBUM_LIST:
                    // A null obj means the blocking request returned nothing.
                    AlbumListResult result = (AlbumListResult) message.obj;
                    if (null == result) {
                        loadAlbumListFailed();
                    } else {
                        // Only the first reply sets the limit. For example, if pageSum is 3, pages
                        // 1 to 3 load, and the next load-more request gives cPage 4, which is
                        // clamped back to 3.
                        if (maxPage == 0) {
                            maxPage = result.pageSum;
                        }
                        AlbumInfo[] datas = result.albumInfo;
                        // A reply with an empty or missing album array counts as a failed page,
                        // the same as a null reply.
                        if (null != datas && datas.length > 0) {
                            List<AlbumInfo> albumInfoList = new ArrayList<AlbumInfo>();
                            albumInfoList.addAll(Arrays.asList(datas));
                            loadAlbumListSuccess(albumInfoList);
                        } else {
                            loadAlbumListFailed();
                        }
                    }
                    break;
                case MSG_CHECK_NETWORK:
                    if (NetWorkUtil.checkNetworkIsAvailable()) {
                        failedNum = 0;
                        // When the network is back, this reloads the current page if it failed,
                        // rather than moving to the next one.
                        if (pageFailed) updateAlbumList(0);
                    } else {
                        if (null == mHandler) break;
                        failedNum++;
                        // This allows at most LIMIT_COUNT failed checks, one second apart: the
                        // first failure sets failedNum to 1, and the fifth reaches 5, which stops
                        // the retries. The counter is cleared when that limit is reached or the
                        // network is back.
                        if (failedNum < LIMIT_COUNT) {
                            mHandler.sendEmptyMessageDelayed(MSG_CHECK_NETWORK, 1000);
                        } else {
                            failedNum = 0;
                        }
                    }
                    break;
            }
            return false;
        }
    });

    /**
     * Runs on a fresh thread for each request, because getAlbumList blocks until the reply
     * arrives.
     */
    private Runnable requestAlbumListTask = new Runnable() {
        @Override
        public void run() {
            if ((null == mAdapter) || (null == mainPageClassResult)) return;
            if (null == musicResource) {
                musicResource = new MusicResource();
            }
            // Reads cPage at the moment the thread runs, so it fetches whatever page
            // updateAlbumList left there.
            AlbumListResult result = musicResource.getAlbumList(mainPageClassResult.getId(), 50000, 3, cPage, 20, "asc");
            if (null != mHandler) {
                mHandler.sendMessage(mHandler.obtainMessage(UPDATE_ALBUM_LIST, result));
            }
        }
    };

    // 1 advances to the next page; any other value reloads the current page
    private void updateAlbumList(int state) {
        Logcat.e(TAG, "----------------updateAlbumList----------");
        if ((null == mAdapter) || (null == mainPageClassResult)) {
            return;
        }
        // Only a forward request moves the page. A reload keeps cPage, which was already raised
        // when the page first failed.
        if (state == 1) {
            cPage++;
            // Skipped while maxPage is 0, so early pages are never clamped.
            if ((maxPage > 0) && (cPage > maxPage)) {
                cPage = maxPage;
                mAdapter.loadMoreEnd();
                return;
            }
        }
        // Cleared before the fetch starts; loadAlbumListFailed sets it again if this attempt also
        // fails.
        pageFailed = false;
        new Thread(requestAlbumListTask).start();
    }

    private void loadAlbumListFailed() {
        // Set before the activity check, so the failure is recorded even when no toast can be
        // shown.
        pageFailed = true;
        if (getActivity() == null || isDetached()) {
            return;
        }
        Logcat.i(TAG, "加载页数失败");
        ToastUtil.showToastShort(getString(com.chad.library.R.string.load_failed));
        // Ends load-more after a failure, so scrolling asks for nothing more until a reload
        // succeeds.
        if (mAdapter != null)
            mAdapter.loadMoreEnd();
    }

    private void loadAlbumListSuccess(List<AlbumInfo> datas) {
        if (getActivity() == null || isDetached()) {
            return;
        }
        if (mAdapter != null) {
            mAdapter.addData(datas);
            // Turns load-more back on after any earlier loadMoreEnd, then marks this load finished
            // so the next scroll to the end can ask for the following page.
            mAdapter.setEnableLoadMore(true);
            mAdapter.loadMoreComplete();
        }
    }

    private BaseQuickAdapter.OnItemClickListener mOnItemClickListener = new BaseQuickAdapter.OnItemClickListener() {
        @Override
        public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
            if (null == mAdapter) return;
            // Null when the position has no album, for example the load-more footer.
            AlbumInfo albumInfo = mAdapter.getItem(position);
            if (null == albumInfo) return;
            goToAlbum(albumInfo);
        }
    };

    private BaseQuickAdapter.RequestLoadMoreListener mRequestLoadMoreListener = new BaseQuickAdapter.RequestLoadMoreListener() {
        @Override
        public void onLoadMoreRequested() {
            updateAlbumList(1);
        }
    };

    private void goToAlbum(AlbumInfo albumInfo) {
        if (getActivity() == null) return;
        Intent intent = new Intent(getActivity(), GenericActivity.class);
        // The target screen is chosen by this tag, and the tapped album travels as JSON under
        // albuminfo_json inside bundle_data.
        intent.putExtra("fragment_tag", AlbumFragment.class.getSimpleName());
        Bundle bundle = new Bundle();
        Gson gson = new GsonBuilder().create();
        bundle.putString("albuminfo_json", gson.toJson(albumInfo));
        intent.putExtra("bundle_data", bundle);
        getActivity().startActivity(intent);
    }

    private void registerReceiver() {
        if (null == getContext()) {
            return;
        }
        // Registered once until unregisterReceiver, so a restart adds no second registration.
        if (null != mReceiver) {
            return;
        }
        mReceiver = new AlbumListReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.jieli.aimate.change_network_mode");

        getContext().registerReceiver(mReceiver, filter);
    }

    /**
     * Clearing mReceiver lets a later registerReceiver register again.
     */
    private void unregisterReceiver() {
        if (null != getContext() && mReceiver != null) {
            getContext().unregisterReceiver(mReceiver);
            mReceiver = null;
        }
    }

    /**
     * Listens for the network-mode change action and hands each one to mHandler, so the check and
     * any reload start from the handler's thread.
     */
    private class AlbumListReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (null == context || null == intent) {
                return;
            }
            final String action = intent.getAction();
            if (TextUtils.isEmpty(action)) return;
            switch (action) {
                case "com.jieli.aimate.change_network_mode":
                    if (null == mHandler) {
                        break;
                    }
                    mHandler.sendEmptyMessage(MSG_CHECK_NETWORK);
                    break;
            }
        }
    }

}
