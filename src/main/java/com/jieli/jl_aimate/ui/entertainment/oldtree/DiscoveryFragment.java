/*
 * Shows a discovery page with a banner, a horizontal category list and a grid of recommended
 * albums, all filled from one main-page request run on a background thread. The request starts
 * when the activity is created, when the base class reports the network available, when a
 * speech-init broadcast arrives, or when the handler's retry loop finds the network back after a
 * network-mode broadcast. Bluetooth callbacks hide the content on connection and show it again
 * only for a non-empty 12-character device license. Clicks serialize the chosen item to JSON with
 * Gson and open GenericActivity. The receiver lives from onStart to onDetach, and the Bluetooth
 * callback from onCreateView to onDestroy.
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
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.gson.GsonBuilder;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcspCallback;
import com.jieli.component.Logcat;
import com.jieli.component.network.NetWorkUtil;
import com.jieli.component.utils.ToastUtil;
import com.jieli.iflytekdeepbrain.R;
import com.jieli.jl_aimate.ui.GenericActivity;
import com.jieli.jl_aimate.ui.adapter.oldtree.AlbumCoverCreator;
import com.jieli.jl_aimate.ui.adapter.oldtree.RecommendAlbumAdapter;
import com.jieli.jl_aimate.ui.adapter.oldtree.ScrollListAdapter;
import com.jieli.jl_aimate.ui.base.BaseFragment;
import com.jieli.jl_aimate.ui.widget.HorizontalListView;
import com.jieli.jl_aimate.ui.widget.NoScrollGridView;
import com.oldtree.talk.AlbumInfo;
import com.oldtree.talk.MainPageClassResult;
import com.oldtree.talk.MainPageResult;
import com.oldtree.talk.MusicResource;
import com.zhouwei.mzbanner.MZBannerView;

import java.util.ArrayList;
import java.util.List;

public class DiscoveryFragment extends BaseFragment {
    private final static int LIMIT_COUNT = 5;
    private static final int MSG_CHECK_NETWORK = 9685;

    private ScrollView mScrollView;
    private MZBannerView mzBannerView;
    private HorizontalListView mHorizontalListView;
    private NoScrollGridView mAlbumGridView; //推荐专辑
    private TextView mAlbumMore; //专辑更多
    private ScrollListAdapter mScrollAdapter;
    private AlbumCoverCreator mAlbumCoverCreator;
    private DiscoveryReceiver mReceiver;
    private RecommendAlbumAdapter albumAdapter;
    /**
     * Banner items in the order given to setPages, so a banner click position indexes straight
     * into this list; it stays null until a load returns at least one best album.
     */
    private List<AlbumInfo> albumInfos;
    /**
     * 网络检测失败的次数
     */
    private int failedNum;

    /**
     * Retries the network check once a second while it is unavailable. The count starts at 0, and
     * a retry is queued only while failedNum is below LIMIT_COUNT, so one trigger gives at most 5
     * checks: the first plus 4 delayed ones. After that, or after a successful check, the count
     * goes back to 0, so the next broadcast gets a full set of retries.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Only the network-check message is handled; any other message falls through to return
            // false.
            if(msg != null && msg.what == MSG_CHECK_NETWORK ) {
                if (NetWorkUtil.checkNetworkIsAvailable()){
                   failedNum = 0;
                   // The page is requested only once the speech handler exists, so a network that
                   // comes back before speech setup loads nothing here.
                   if(mApplication.getSpeechAiHandler()!=null){
                       getResource();
                   }
                } else {
                    if (mHandler != null) {
                        //判断次数， 防止无限循环调用
                        failedNum = failedNum + 1;
                        if( failedNum < LIMIT_COUNT) {
                            mHandler.sendEmptyMessageDelayed(MSG_CHECK_NETWORK,1000); //1秒回调
                        }else
                            failedNum = 0;
                    }
                }
            }
            // Returning false lets the Handler's own handleMessage run too, which does nothing
            // because the Handler is not subclassed.
            return false;
        }
    });

    private JL_BluetoothRcspCallback jl_bluetoothRcspCallback = new JL_BluetoothRcspCallback(){
    @Override
    public void onConnection(BluetoothDevice bluetoothDevice, int i) {
        // The view can be null if the callback fires before onCreateView or after the view is torn
        // down, so the UI is touched only when it exists.
        if(getView()!=null) {
            getView().findViewById(R.id.scroll_layout).setVisibility(View.INVISIBLE);
            getView().findViewById(R.id.tv_device_status_tip).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDeviceLicenseCallback(String license) {
        super.onDeviceLicenseCallback(license);
        if(getView()==null)
            return;
        TextView tip=getView().findViewById(R.id.tv_device_status_tip);
        // A license counts as valid only when it is exactly 12 characters; "abc" or an empty
        // string takes the else branch.
        if(!TextUtils.isEmpty(license)&&license.length()==12&&getView()!=null){
            getView().findViewById(R.id.scroll_layout).setVisibility(View.VISIBLE);
            tip.setVisibility(View.INVISIBLE);
        }else {
            // On an invalid license the content keeps whatever visibility it had, which after
            // onConnection is INVISIBLE, and only the tip text changes.
            tip.setText("非法设备！");
        }
    }
    };


    public static DiscoveryFragment newInstance(){
        return new DiscoveryFragment();
    }


    /**
     * Runs off the main thread because getMainPage is a blocking network call. The result is
     * handed back to the UI thread, and it is dropped if the fragment has lost its activity or
     * has been destroyed meanwhile.
     */
    private Runnable resRequestTast = new Runnable() {
        @Override
        public void run() {
            MusicResource musicResource = new MusicResource();
            // A null result is treated as a failed request and leads to the failure toast on the
            // UI thread.
            final MainPageResult mainPageResult = musicResource.getMainPage(50000, 3);

            //更新UI
            if (getActivity() == null) {
                return;
            }
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // onDestroy sets mzBannerView to null, so this check is how a result that
                    // arrives after destruction is detected and dropped.
                    if (mzBannerView == null) return;
                    if (mainPageResult == null) {
                        loadResFailed();
                    } else {
                        loadResSuccessed(mainPageResult);
                    }
                }
            });
        }
    };

    /**
     * 列表点击监听
     */
    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // One listener serves both list views, and the parent's identity decides whether a
            // category or an album was clicked.
            if (mHorizontalListView == parent) {
                // 水平列表   怀旧 武侠 历史
                if (mScrollAdapter != null) {
                    MainPageClassResult result = mScrollAdapter.getItem(position);
                    Logcat.i(TAG, "clicked item : [" + result + "]");
                    goToAlbumList(result);
                }
            } else if (mAlbumGridView == parent) {
                //专辑列表
                if( null != albumAdapter ) {
                    AlbumInfo albumInfo = albumAdapter.getItem(position);
                    if (null != albumInfo)
                        goToAlbum(albumInfo);
                }
            }
        }
    };

    private MZBannerView.BannerPageClickListener mBannerPageClickListener = new MZBannerView.BannerPageClickListener() {

        @Override
        public void onPageClick(View view, int position) {
            if (null == albumInfos)
                return;
            // The position is used as an index into albumInfos, which holds the same items, in the
            // same order, that initBanner passed to the banner.
            AlbumInfo albumInfo = albumInfos.get(position);
            if (null != albumInfo) {
                Logcat.w(TAG, "click banner pos [" + position + "] : \n" + albumInfo.toString());
                goToAlbum(albumInfo);
            }
        }
    };

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (null == v)
                return;
            if (v == mAlbumMore) {
            }
        }
    };


    @Override
    public void onStart() {
        super.onStart();
        //注册广播监听
        registerReceiver();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_discovery, container, false);
        mScrollView = root.findViewById(R.id.discovery_scroll_view);
        mzBannerView = root.findViewById(R.id.discovery_banner);
        mHorizontalListView = root.findViewById(R.id.discovery_music_type_view);
        mAlbumGridView = root.findViewById(R.id.discovery_album_grid_view);
        mAlbumMore = root.findViewById(R.id.discovery_album_more);

        mzBannerView.setBannerPageClickListener(mBannerPageClickListener);
        mHorizontalListView.setOnItemClickListener(mOnItemClickListener);
        mAlbumGridView.setOnItemClickListener(mOnItemClickListener);
        mAlbumMore.setOnClickListener(mOnClickListener);
        // Registered here and unregistered in onDestroy, so a connection event while the fragment
        // exists can hide the page.
        mApplication.getJl_bluetoothRcsp().registerBluetoothCallback(jl_bluetoothRcspCallback);
        Logcat.e(tag,"----------------------------onCreateView----------------------");
        return root;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Logcat.e(tag,"----------------------------onActivityCreated----------------------");
        // Starts the first page load as soon as the activity exists, provided the speech manager
        // has been created.
        if(mApplication.getSpeechAiManager()!=null)
            getResource();

        // Applies the same 12-character license rule as onDeviceLicenseCallback, but to the
        // license already stored when the view is first built.
        String license= mApplication.getDevLicense();
        TextView tip=getView().findViewById(R.id.tv_device_status_tip);
        if(!TextUtils.isEmpty(license)&&license.length()==12&&getView()!=null){
            getView().findViewById(R.id.scroll_layout).setVisibility(View.VISIBLE);
            tip.setVisibility(View.INVISIBLE);
        }else {
            tip.setText("非法设备！");
        }
    }


    @Override
    public void onDestroy() {
        mApplication.getJl_bluetoothRcsp().unregisterBluetoothCallback(jl_bluetoothRcspCallback);
        // The banner is paused and every click listener cleared before mzBannerView is set to
        // null, because the background result callback checks that field.
        mzBannerView.pause();
        mzBannerView.setBannerPageClickListener(null);
        mHorizontalListView.setOnItemClickListener(null);
        mAlbumGridView.setOnItemClickListener(null);
        mAlbumMore.setOnClickListener(null);
        mzBannerView = null;
        // Passing null removes every pending retry message, so no network check or page request is
        // queued after destruction.
        if (mHandler != null)
            mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        mzBannerView.start();
    }

    @Override
    public void onPause() {
        mzBannerView.pause();
        super.onPause();
    }

    @Override
    public void onDetach() {
        if(mAlbumCoverCreator!=null){
            // Cancels loading of covers for the current banner pages before the creator is
            // dropped.
            mAlbumCoverCreator.cancelLoadTask();
            mAlbumCoverCreator=null;
        }
        // Pairs with registration in onStart; the null guard in registerReceiver keeps repeated
        // onStart calls from adding a second receiver before this runs.
        unregisterReceiver();
        super.onDetach();
    }

    private void initBanner(AlbumInfo[] banners) {
        if (null == banners || banners.length < 1)
            return;
        // The array is copied into a new list for setPages, and the same list is kept in
        // albumInfos for click lookups.
        List<AlbumInfo> albumInfoList = new ArrayList<>();
        for (AlbumInfo albumInfo : banners) {
            albumInfoList.add(albumInfo);
        }
        albumInfos = albumInfoList;
        mAlbumCoverCreator = new AlbumCoverCreator();
        mzBannerView.setPages(albumInfoList, mAlbumCoverCreator);
        mzBannerView.start();
    }

    private void initScrollView(MainPageClassResult[] classResults) {
        mScrollAdapter = new ScrollListAdapter(getContext(), classResults);
        mHorizontalListView.setAdapter(mScrollAdapter);
        // Hands the outer ScrollView to the horizontal list so the two can coordinate scrolling.
        mHorizontalListView.setScrollView(mScrollView);
    }

    //初始化为你推荐
    private void initRecommendAlbums(AlbumInfo[] albums) {
        if (null == albums || albums.length < 1)
            return;
        // The adapter is created once and reused; clearing it on later loads keeps a second
        // successful request from appending duplicate albums.
        if(null == albumAdapter) {
            albumAdapter = new RecommendAlbumAdapter(getContext(),mAlbumGridView);
        }else
            albumAdapter.clear();
        mAlbumGridView.setAdapter(albumAdapter);
         //将数据加到适配器中
        List<AlbumInfo> albumInfos = new ArrayList<>();
        for(AlbumInfo albumInfo : albums)
            albumInfos.add(albumInfo);
        // Albums appear in the grid in the same order as the returned array.
        albumAdapter.addAll(albumInfos);

    }

    private void getResource() {
        Logcat.e(TAG,"-------------获取主页资源----------------");
        // Each call starts a new thread, so overlapping triggers can run several requests at once,
        // and whichever finishes last sets the final UI state.
        new Thread(resRequestTast,"获取主页资源").start();
    }

    @Override
    protected void onNetworkAvailableChange(final boolean isAvailable, int type) {
        super.onNetworkAvailableChange(isAvailable, type);
        if(isAvailable) {
            // Mirrors the handler's success path: a network that becomes available loads the page
            // only once the speech handler exists.
            if(mApplication.getSpeechAiHandler()!=null){
                getResource();
            }
        }
    }

    private void loadResFailed() {
        ToastUtil.showToastShort(getString(com.chad.library.R.string.load_failed));
    }

    private void loadResSuccessed(MainPageResult mainPageResult) {
        // The banner and the recommended grid are both built from the best-album array, so they
        // show the same albums.
        initScrollView(mainPageResult.getMainPageClassResult());
        initBanner(mainPageResult.getBestAlbumResult());
        initRecommendAlbums(mainPageResult.getBestAlbumResult());
    }

    //跳转专辑首页
    private void goToAlbum(AlbumInfo albumInfo) {
        if (getActivity() != null) {
            Intent intent = new Intent(getActivity(), GenericActivity.class);
            // The target screen is named by this class's simple name under fragment_tag, and the
            // JSON is nested in a bundle under bundle_data; the receiving side must read these
            // same keys.
            intent.putExtra("fragment_tag", AlbumFragment.class.getSimpleName());
            Bundle bundle = new Bundle();
            String json = new GsonBuilder().create().toJson(albumInfo);
            bundle.putString("albuminfo_json", json);
            intent.putExtra("bundle_data", bundle);
            getActivity().startActivity(intent);
        }
    }

    //跳转专辑列表界面
    private void goToAlbumList(MainPageClassResult result) {
        if (getActivity() != null) {
            Intent intent = new Intent(getActivity(), GenericActivity.class);
            Bundle bundle = new Bundle();
            String json = new GsonBuilder().create().toJson(result);
            bundle.putString("mainpage_class_result", json);
            intent.putExtra("bundle_data", bundle);
            // Same intent layout as goToAlbum, but the JSON goes under mainpage_class_result and
            // the tag names the album-list fragment.
            intent.putExtra("fragment_tag", AlbumListFragment.class.getSimpleName());
            getActivity().startActivity(intent);
        }
    }

    private void registerReceiver(){
        if (getContext() == null) {
            return;
        }
        // Registered once until unregisterReceiver clears it to null, so a restart adds no second
        // registration.
        if(mReceiver != null){
            return;
        }
        mReceiver = new DiscoveryReceiver();
        // One receiver listens for both the network-mode change and the speech-init-finished
        // actions.
        IntentFilter filter = new IntentFilter("com.jieli.aimate.change_network_mode");
        filter.addAction("com.jieli.aimate.ai_speech_init_finish");
        getContext().registerReceiver(mReceiver, filter);
    }

    private void unregisterReceiver(){
        if (getContext() == null) {
            return;
        }
        if(mReceiver != null){
            getContext().unregisterReceiver(mReceiver);
            mReceiver = null;
        }
    }

    private class DiscoveryReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            // Null or empty input is ignored, so an intent without an action never reaches the
            // switch.
            if(context == null || intent == null) return;
            String action = intent.getAction();
            if(TextUtils.isEmpty(action)) return;
            switch (action){
                case "com.jieli.aimate.change_network_mode":
                    if(mHandler != null){
                        // The first check runs at once; only on failure does the handler queue the
                        // one-second retries.
                        mHandler.sendEmptyMessage(MSG_CHECK_NETWORK);
                    }
                    break;
                case "com.jieli.aimate.ai_speech_init_finish":
                    // Speech init finishing requests the page directly, without the network check
                    // or the speech handler check used on the other paths.
                    getResource();
                    break;
            }
        }
    }
}
