/*
 * Shows the skills tab: a grid of device features above a list of sample voice commands. The grid
 * comes from the feature bits in the Bluetooth RCSP state. It is rebuilt whenever the callback,
 * registered in onCreate and removed in onDestroy, reports a config change or connection status 2.
 * The list comes from the skill_list array plus optional rows for replaying recorded PCM files;
 * the shared click listener detects those rows by value and hands them to playPcm. The host
 * activity's top bar is restyled on creation and whenever the fragment is shown again.
 */
package com.jieli.jl_aimate.ui.skills;

import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.jieli.ai_commonlib.ui.activitys.FragmentContainerActivity;
import com.jieli.ai_commonlib.ui.fragments.alarm.DefaultAlarmListFrament;
import com.jieli.ai_commonlib.utils.JL_MediaPlayerServiceManager;
import com.jieli.ai_commonlib.utils.ParamSettings;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcsp;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcspCallback;
import com.jieli.component.Logcat;
import com.jieli.component.audio.PlayAudio;
import com.jieli.component.audio.PlayAudioListener;
import com.jieli.component.utils.FileUtil;
import com.jieli.component.utils.StreamUtil;
import com.jieli.iflytekdeepbrain.R;
import com.jieli.jl_aimate.bean.ItemBean;
import com.jieli.jl_aimate.ui.adapter.SkillAdapter;
import com.jieli.jl_aimate.ui.base.BaseFragment;
import com.jieli.jl_aimate.ui.widget.NoScrollGridView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class SkillsFragment extends BaseFragment {

    /**
     * Refilled in place by initGridView through one reused adapter, unlike the list, which gets a
     * new adapter each build.
     */
    private NoScrollGridView mGridView;
    private ListView mListView;
    /**
     * Taken from the application in onCreate and used until onDestroy, both to read the device
     * state and to register and unregister the callback.
     */
    private JL_BluetoothRcsp mJl_bluetoothRcsp;
    private SkillAdapter mGridAdapter;
    private SkillAdapter mListAdapter;


    /**
     * Both handlers only rebuild the grid; device events never touch the list or the top bar.
     */
    private JL_BluetoothRcspCallback jl_bluetoothRcspCallback = new JL_BluetoothRcspCallback() {
        @Override
        public void onConnection(BluetoothDevice device, int status) {
            super.onConnection(device, status);
            switch (status) {
                // Only status 2 triggers a rebuild; every other connection status falls through
                // with no effect.
                case 2:
                    initGridView();
                    break;
            }
        }


        @Override
        public void onFunEnableConfigCallback(int type) {
            super.onFunEnableConfigCallback(type);
            // Any feature-config change rebuilds the grid whatever its type, because initGridView
            // re-reads enableConfig.
            initGridView();
        }
    };

    public static SkillsFragment newInstance() {
        return new SkillsFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration happens here, before any view exists, and is paired with the unregister
        // call in onDestroy.
        mJl_bluetoothRcsp = mApplication.getJl_bluetoothRcsp();
        mJl_bluetoothRcsp.registerBluetoothCallback(jl_bluetoothRcspCallback);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_skills, container, false);
        mGridView = view.findViewById(R.id.skill_grid_view);
        mListView = view.findViewById(R.id.skill_tip_view);
        // One listener serves both views; onItemClick tells them apart by comparing the parent
        // with each field.
        mGridView.setOnItemClickListener(mOnItemClickListener);
        mListView.setOnItemClickListener(mOnItemClickListener);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Grid and list are built only here, after onCreateView, since both fill views found
        // there.
        initTopBar();
        initGridView();
        initListView();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // The top bar belongs to the activity, so it is set again each time this fragment becomes
        // visible rather than only once.
        if (!hidden) {
            initTopBar();
        }
    }

    private void initGridView() {
        List<ItemBean> list = new ArrayList<>();
        // enableConfig is a feature bit set; the JL_BluetoothRcsp checks below decide from it
        // which tiles exist, so a value with neither flag gives an empty grid.
        int featureCode = mJl_bluetoothRcsp.getStateInfos().enableConfig;

        if (JL_BluetoothRcsp.isAlarmEnable(featureCode)) {
            ItemBean bean = new ItemBean();
            bean.setTitle(getString(com.jieli.ai_commonlib.R.string.alarm_manager));
            bean.setResId(com.jieli.ai_commonlib.R.mipmap.ic_default_clock_fun);
            // Type 0 marks grid tiles, against type 1 for the rows of the tip list.
            bean.setType(0);
            list.add(bean);
        }

        if (JL_BluetoothRcsp.isMapEnable(featureCode)) {
            ItemBean bean = new ItemBean();
            bean.setTitle(getString(com.jieli.ai_commonlib.R.string.map_fun));
            bean.setResId(com.jieli.ai_commonlib.R.mipmap.ic_default_map_fun);
            bean.setType(0);
            list.add(bean);
        }
        // The adapter is made once and reused, and bound again to a grid of a new view. Later calls
        // clear it before refilling, so the grid reflects the current config instead of
        // accumulating duplicates.
        if (mGridAdapter == null) {
            mGridAdapter = new SkillAdapter(getContext());
            mGridView.setAdapter(mGridAdapter);
            mGridAdapter.addAll(list);
        } else {
            if (mGridView.getAdapter() != mGridAdapter) mGridView.setAdapter(mGridAdapter);
            mGridAdapter.clear();
            mGridAdapter.addAll(list);
        }
        mGridAdapter.notifyDataSetChanged();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the callback registered in onCreate, so device events stop reaching this
        // fragment once it is destroyed.
        mJl_bluetoothRcsp.unregisterBluetoothCallback(jl_bluetoothRcspCallback);
    }

    /**
     * 初始化TopBar
     */
    private void initTopBar() {
        // Every view lookup goes through the activity, so a detached fragment returns before
        // touching anything.
        if (getActivity() == null) return;
        ImageView topLeftView = getActivity().findViewById(R.id.top_left_view);
        ImageView topRightView = getActivity().findViewById(R.id.top_right_view);
        ImageView topCenterIv = getActivity().findViewById(R.id.top_center_iv);
        final DrawerLayout mDrawerLayout = getActivity().findViewById(R.id.drawer_layout); // 左边抽屉
        LinearLayout topCenterView = getActivity().findViewById(R.id.top_center_view);
        TextView topCenterTv = getActivity().findViewById(R.id.top_center_tv);

        // Each bar view is checked for null and skipped if the host layout lacks it; here the left
        // icon is shown and made to open the start drawer.
        if (topLeftView != null) {
            if (topLeftView.getVisibility() != View.VISIBLE) {
                topLeftView.setVisibility(View.VISIBLE);
            }
            topLeftView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mDrawerLayout != null) { // 打开左边抽屉
                        mDrawerLayout.openDrawer(Gravity.START);
                    }
                }
            });
        }
        if (topCenterTv != null) {
            if (topCenterTv.getVisibility() != View.VISIBLE) {
                topCenterTv.setVisibility(View.VISIBLE);
            }
            topCenterTv.setText(getString(R.string.tab_skill));
        }
        // The right icon and the centre view are hidden, and the centre image follows the device
        // connection state at the moment of the call.
        if (topRightView != null) {
            if (topRightView.getVisibility() != View.GONE) {
                topRightView.setVisibility(View.GONE);
            }
        }
        if (topCenterView != null) {
            if (topCenterView.getVisibility() != View.GONE) {
                topCenterView.setVisibility(View.GONE);
            }
        }
        if (topCenterIv != null) {
            topCenterIv.setVisibility(mApplication.isDeviceConnected() ? View.VISIBLE : View.GONE);
        }
    }

    private void initListView() {
        String[] str_array = getResources().getStringArray(R.array.skill_list);
        List<ItemBean> list = new ArrayList<>();
        // The replay rows come first in the list when their ParamSettings flags are on. Their
        // values, 20 and 21, are what onItemClick matches to choose the recording.
        if (ParamSettings.getInstance().isPlayFile()) {
            ItemBean fileBean = new ItemBean();
            fileBean.setTitle("播放文件模式下的录音文件");
            fileBean.setType(1);
            list.add(fileBean);
            // Setting the value after add still takes effect, because the list holds a reference
            // to the same bean.
            fileBean.setValue(20);
        }
        if (ParamSettings.getInstance().isPlayStream()) {
            ItemBean streamBean = new ItemBean();
            streamBean.setTitle("播放流模式下的录音文件");
            streamBean.setType(1);
            streamBean.setValue(21);
            list.add(streamBean);
        }
        for (String str : str_array) {
            ItemBean bean = new ItemBean();
            bean.setTitle(str);
            bean.setType(1);
            // Entries matching no known skill name keep id 0 and no sample content, but are still
            // listed.
            int id = 0;
            if (getString(R.string.alarm).equals(str)) {
                id = R.mipmap.ic_alarm_round;
                bean.setContent("五分钟后提醒我起床");
            } else if (getString(R.string.weather).equals(str)) {
                id = R.mipmap.ic_weather_round;
                bean.setContent("珠海天气怎么样");
            } else if (getString(R.string.memorandum).equals(str)) {
                id = R.mipmap.ic_alarm_round;
                bean.setContent("记一下，明天是我妈的生日");
            } else if (getString(R.string.travel).equals(str)) {
                id = R.mipmap.ic_travel_round;
                bean.setContent("现在回公司的路况怎么样");
            } else if (getString(R.string.time).equals(str)) {
                id = R.mipmap.ic_time_round;
                bean.setContent("现在几点了");
            } else if (getString(R.string.listen_voice).equals(str)) {
                id = R.mipmap.ic_listen_music;
                bean.setContent("下雨的声音");
            } else if (getString(R.string.translation).equals(str)) {
                id = R.mipmap.ic_translate_round;
                bean.setContent("苹果英语怎么说");
            } else if (getString(R.string.player_control).equals(str)) {
                id = R.mipmap.ic_player_control;
                bean.setContent("声音大一点");
            } else if (getString(R.string.calculation).equals(str)) {
                id = R.mipmap.ic_calculation_round;
                bean.setContent("3加5等于几");
            } else if (getString(R.string.search).equals(str)) {
                id = R.mipmap.ic_baike_round;
                bean.setContent("比特币是什么");
            } else if (getString(R.string.music).equals(str)) {
                id = R.mipmap.ic_music_round;
                bean.setContent("播放张学友的歌");
            } else if (getString(R.string.joke).equals(str)) {
                id = R.mipmap.ic_joke_round;
                bean.setContent("讲个笑话");
            } else if (getString(R.string.radio).equals(str)) {
                id = R.mipmap.ic_radio_round;
                bean.setContent("我想听珠海的电台");
            }
            bean.setResId(id);
            list.add(bean);
        }
        // A new adapter replaces any earlier one on each call, so a rebuilt list does not keep old
        // rows.
        mListAdapter = new SkillAdapter(getContext());
        mListView.setAdapter(mListAdapter);
        mListAdapter.addAll(list);
        mListAdapter.notifyDataSetChanged();
    }

    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // For value 21 the list branch plays stream_data.pcm, and for value 20 jl_ai_data.pcm,
            // both under the package's "audio" folder. It then acts on the title; only the
            // player-control row has an action, which pauses all music players.
            if (parent == mListView) {
                if (mListAdapter != null) {
                    // Rows are read back from the adapter by position, so the bean is the one
                    // built in initListView.
                    ItemBean bean = mListAdapter.getItem(position);
                    if (bean != null) {
                        if (bean.getValue() == 21) {
                            playPcm(FileUtil.splicingFilePath(getContext().getPackageName(), "audio", null, null) + "/stream_data.pcm");
                        } else if (bean.getValue() == 20) {
                            playPcm(FileUtil.splicingFilePath(getContext().getPackageName(), "audio", null, null) + "/jl_ai_data.pcm");
                        }
                        Logcat.i(TAG, "clicked : " + bean.getTitle());
                        // Actions are keyed by title, so a replay row, whose title matches none of
                        // these names, only plays audio.
                        if (bean.getTitle().equals(getString(R.string.player_control))) {
                            JL_MediaPlayerServiceManager.getInstance().getJl_mediaPlayer().pauseAllMusicPlayer();
                        } else if (bean.getTitle().equals(getString(R.string.weather))) {

                        } else if (bean.getTitle().equals(getString(R.string.music))) {

                        } else if (bean.getTitle().equals(getString(R.string.joke))) {

                        } else if (bean.getTitle().equals(getString(R.string.radio))) {

                        }
                    }
                }

            } else if (parent == mGridView) {
                if (mGridAdapter != null) {
                    ItemBean itemBean = mGridAdapter.getItem(position);
                    // Tiles are matched by their displayed title; the alarm tile opens the default
                    // alarm list through FragmentContainerActivity, looked up by that class's
                    // simple name.
                    if (itemBean.getTitle().equals(getString(com.jieli.ai_commonlib.R.string.alarm_manager))) {
                        FragmentContainerActivity.toFragmentByTag(getContext(),
                                DefaultAlarmListFrament.class.getSimpleName());
                    } else if (itemBean.getTitle().equals(getString(com.jieli.ai_commonlib.R.string.map_fun))) {

                    } else if (itemBean.getTitle().equals(getString(com.jieli.ai_commonlib.R.string.translate_fun))) {

                    }
                }
            }

        }
    };

    /**
     * Reads the whole file into one array sized by available(), closes it, then plays the raw
     * bytes. An empty path, or a file not recorded yet, returns before anything is read.
     */
    private void playPcm(String filePath) {
        if (TextUtils.isEmpty(filePath)) return;
        InputStream inputStream = StreamUtil.getFileInputStream(filePath);
        if (inputStream == null) return;
        // Stays null only if available() throws, and then the check after the finally block
        // returns without playback.
        byte[] bytes = null;//声明一个byte数组用于读入数据
        try {
            bytes = new byte[inputStream.available()];
            inputStream.read(bytes);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closed in finally, so the stream is released whether or not reading failed.
            try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (bytes == null) return;
        // The listener ignores start, error and completion, so nothing about playback is reported
        // back to the fragment.
        PlayAudio playPcm = new PlayAudio(bytes, new PlayAudioListener() {
            @Override
            public void playAudioStart() {
            }

            @Override
            public void playAudioError(int errorCode, String errorMessage) {
            }

            @Override
            public void playAudioComplete() {
            }
        });
        playPcm.start();
    }
}
