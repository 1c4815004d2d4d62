/*
 * Hosts the music tabs in a ViewPager and builds matching title tabs in the activity's top bar,
 * with both chosen from the Bluetooth device's enableConfig. refreshEnableState rebuilds the page
 * list and then, through initTopBar, initTopItemView rebuilds the titles with the same conditions
 * in the same order. As a result title i names page i, so clicks and page changes are mapped by
 * index alone. The Bluetooth callback, registered in onCreate and removed in onDestroy, reruns
 * refreshEnableState on connection or feature-config changes. Because the top bar lives in the
 * activity, it is set up again whenever this fragment is shown.
 */
package com.jieli.jl_aimate.ui.entertainment;

import android.bluetooth.BluetoothDevice;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jieli.ai.deepbrain.SpeechAiManager;
import com.jieli.ai_commonlib.ui.fragments.DefaultLocalMusicFragment;
import com.jieli.ai_commonlib.ui.fragments.deviceres.DefaultIndependentDeviceResMergeFragment;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcsp;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcspCallback;
import com.jieli.component.Logcat;
import com.jieli.component.ui.adapters.CommonFragmentViewPageAdapter;
import com.jieli.component.utils.ValueUtil;
import com.jieli.iflytekdeepbrain.R;
import com.jieli.jl_aimate.ui.base.BaseFragment;
import com.jieli.jl_aimate.ui.entertainment.deepbrain.ResWebFragment;
import com.jieli.jl_aimate.ui.entertainment.deepbrain.SkillsWebFragment;
import com.jieli.jl_aimate.ui.entertainment.oldtree.DiscoveryFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * 控制面板功能项界面
 */
public class MusicFragment extends BaseFragment {
    private ViewPager mViewPager;

    private DiscoveryFragment discoveryFragment;
    private DefaultLocalMusicFragment defaultLocalMusicFragment;
    private DefaultIndependentDeviceResMergeFragment defaultIndependentDeviceResMergeFragment;
    private CommonFragmentViewPageAdapter mAdapter;
    /**
     * Index of the selected page, set by onPageSelected and used to place the selection mark under
     * the matching title.
     */
    private int currentPos = 0;
    /**
     * Title views in tab order, each built by createTitleItem and so a TextView; a view's position
     * in this list is also its page index.
     */
    private List<View> headerView = new ArrayList<>();

    private JL_BluetoothRcsp mJl_bluetoothRcsp;
    /**
     * Both events rebuild pages and titles, since either can change which features the device
     * reports as enabled.
     */
    private JL_BluetoothRcspCallback jl_bluetoothRcspCallback = new JL_BluetoothRcspCallback() {
        @Override
        public void onFunEnableConfigCallback(int enable) {
            super.onFunEnableConfigCallback(enable);
            refreshEnableState();
        }

        @Override
        public void onConnection(BluetoothDevice bluetoothDevice, int status) {
            super.onConnection(bluetoothDevice, status);
            refreshEnableState();
        }
    };

    public static MusicFragment newInstance() {
        return new MusicFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mJl_bluetoothRcsp = mApplication.getJl_bluetoothRcsp();
        // Registered for the whole fragment lifetime and removed in onDestroy, not tied to the
        // view.
        mJl_bluetoothRcsp.registerBluetoothCallback(jl_bluetoothRcspCallback);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_music, container, false);
        mViewPager = rootView.findViewById(R.id.music_view_pager);
        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initViewPager already calls initTopBar through refreshEnableState when the fragment is
        // visible; this second call rebuilds the same titles.
        initViewPager();
        initTopBar();
    }

    @Override
    public void onResume() {
        super.onResume();
    }


    @Override
    public void onDestroy() {
        mJl_bluetoothRcsp.unregisterBluetoothCallback(jl_bluetoothRcspCallback);
        super.onDestroy();
    }

    private void initTopBar() {
        // Returns early when detached, since every view looked up here belongs to the host
        // activity.
        if(getActivity() == null) return;
        ImageView leftIv = getActivity().findViewById(R.id.top_left_view);
        ImageView rightIv= getActivity().findViewById(R.id.top_right_view);
        DrawerLayout mDrawerLayout = getActivity().findViewById(R.id.drawer_layout);
        TextView titleTv = getActivity().findViewById(R.id.top_center_tv);
        if (leftIv != null) {
            if (leftIv.getVisibility() != View.VISIBLE) {
                leftIv.setVisibility(View.VISIBLE);
            }
            leftIv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mDrawerLayout != null) {
                        mDrawerLayout.openDrawer(Gravity.START);
                    }
                }
            });
        }
        // The right icon and the centre title text are hidden so the tab titles in top_center_view
        // hold the centre.
        if (rightIv != null && rightIv.getVisibility() != View.GONE) {
            rightIv.setVisibility(View.GONE);
        }
        if (titleTv != null) {
            if (titleTv.getVisibility() != View.GONE) {
                titleTv.setVisibility(View.GONE);
            }
        }
        initTopItemView();
    }

    private void initTopItemView() {
        ViewGroup topCenterLl = getActivity().findViewById(R.id.top_center_view);
        topCenterLl.setVisibility(View.VISIBLE);
        // Clearing both the container and headerView keeps them in step, so repeated calls do not
        // duplicate titles.
        topCenterLl.removeAllViews();
        headerView.clear();
        // Conditions and order must match refreshEnableState; e.g. with skill store and device
        // resources enabled and a SpeechAiManager, the titles are skill store, music library and
        // device, matching pages 0 to 2.
        if(JL_BluetoothRcsp.isSkillStoreEnable(mJl_bluetoothRcsp.getStateInfos().enableConfig)) {
            if(mApplication.getSpeechAiManager() instanceof SpeechAiManager){
                headerView.add(createTitleItem(getString(R.string.skill_store)));
            }
        }
        if(JL_BluetoothRcsp.isSkillStoreEnable(mJl_bluetoothRcsp.getStateInfos().enableConfig) && mApplication.getSpeechAiManager() instanceof SpeechAiManager) {
            headerView.add(createTitleItem(getString(R.string.music_lib)));
        }
        if(JL_BluetoothRcsp.isDeviceResEnable(mJl_bluetoothRcsp.getStateInfos().enableConfig)) {
            headerView.add(createTitleItem(getString(R.string.device)));
        }
        if(JL_BluetoothRcsp.isLocalMusicEnable(mJl_bluetoothRcsp.getStateInfos().enableConfig)) {
            headerView.add(createTitleItem(getString(R.string.mine)));
        }
        for (View view : headerView){
            topCenterLl.addView(view);
        }
        updateTopTvState();
    }
    /**
     * 创建topbar的文字view
     * */
    private View createTitleItem(String title){
        TextView textView = new TextView(getContext());
        // 5 dp of horizontal padding converted to pixels; with WRAP_CONTENT width and weight 1,
        // the titles share any spare width equally.
        int padding = ValueUtil.dp2px(getContext(),5);
        textView.setPadding(padding,0,padding,0);
        textView.setGravity(Gravity.CENTER);
        textView.setText(title);
        textView.setTextColor(Color.WHITE);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.MATCH_PARENT);
        layoutParams.weight = 1;
        textView.setLayoutParams(layoutParams);
        // The shared click listener finds the tapped tab by this view's position in headerView.
        textView.setOnClickListener(mOnClickListener);
        textView.setTextSize(16);
        return textView;
    }

    private void initViewPager() {
        mAdapter = new CommonFragmentViewPageAdapter(getChildFragmentManager());
        mViewPager.setAdapter(mAdapter);
        mViewPager.addOnPageChangeListener(mOnPageChangeListener);
        mAdapter.notifyDataSetChanged();
        // A limit of 5 keeps every page of this tab set, at most four, alive instead of recreating
        // them while swiping.
        mViewPager.setOffscreenPageLimit(5);
        refreshEnableState();

    }

    private ViewPager.OnPageChangeListener mOnPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            currentPos = position;
            // Moves the selection mark to the title at the same index.
            updateTopTvState();
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    private void updateTopTvState() {
        for (int i = 0 ;i < headerView.size() ; i++){
            TextView textView = (TextView) headerView.get(i);
            // Only the bottom drawable is set: the mark for the title whose index equals
            // currentPos, and 0 (no drawable) for the others.
            textView.setCompoundDrawablesRelativeWithIntrinsicBounds(0,0,0,currentPos == i ? R.mipmap.ic_top_select_flag : 0);
        }
    }

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // indexOf gives -1 for a view not in headerView; the bound check also rejects a title
            // with no page, e.g. 4 titles but 3 pages.
            int index = headerView.indexOf(view);
            Logcat.e(TAG,"--------------------mOnClickListener---------------"+index);
            if(index <= -1 || index >= mAdapter.getCount()) {
                return;
            }
            // false switches without the scroll animation; onPageSelected then updates currentPos
            // and the mark.
            mViewPager.setCurrentItem(headerView.indexOf(view),false);
        }
    };

    private void refreshEnableState(){
        // The two web pages are new instances on every rebuild, while the device and local pages
        // are created once and reused.
        mAdapter.clean();
        if(JL_BluetoothRcsp.isSkillStoreEnable(mJl_bluetoothRcsp.getStateInfos().enableConfig)) {
            if(mApplication.getSpeechAiManager() instanceof SpeechAiManager){
                    mAdapter.add(SkillsWebFragment.newInstance());
            }
        }
        if(JL_BluetoothRcsp.isSkillStoreEnable(mJl_bluetoothRcsp.getStateInfos().enableConfig)) {
            if(mApplication.getSpeechAiManager() instanceof SpeechAiManager){
                    mAdapter.add(ResWebFragment.newInstance());
            }
        }
        if(JL_BluetoothRcsp.isDeviceResEnable(mJl_bluetoothRcsp.getStateInfos().enableConfig)) {
            if(defaultIndependentDeviceResMergeFragment == null){
                defaultIndependentDeviceResMergeFragment = DefaultIndependentDeviceResMergeFragment.newInstance();
            }
            mAdapter.add(defaultIndependentDeviceResMergeFragment);
        }
        if(JL_BluetoothRcsp.isLocalMusicEnable(mJl_bluetoothRcsp.getStateInfos().enableConfig)) {
            if(defaultLocalMusicFragment == null){
                defaultLocalMusicFragment = DefaultLocalMusicFragment.newInstance();
            }
            mAdapter.add(defaultLocalMusicFragment);
        }
        // Titles are rebuilt only while visible; onHiddenChanged rebuilds them when the fragment
        // is shown again.
        if(!isHidden()) initTopBar();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Showing the fragment restores its own top bar setup, since the bar belongs to the
        // activity.
        if(!hidden){
            initTopBar();
        }
    }
}
