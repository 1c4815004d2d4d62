/*
 * Hosts the main screen: a navigation drawer, a bottom bar with music and skills tabs around a
 * record button, and a container whose fragment changes by tag. onCreate builds the views, opens
 * the skills tab, then registers listeners for Bluetooth RCSP, voice interaction, play control,
 * SCO state and media player binding; onDestroy removes the same listeners, releases the
 * application and ends the process. Voice and recording events show or hide the shared
 * RadioAnimView overlay. Play state drives the top bar's center icon animation. lastFragment holds
 * the fragment now shown and is handed to each later switch.
 */
package com.jieli.jl_aimate.ui;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.jieli.ai_commonlib.communicaion.AiRcspManager;
import com.jieli.ai_commonlib.communicaion.InputInfo;
import com.jieli.ai_commonlib.communicaion.VoiceInteractionCallback;
import com.jieli.ai_commonlib.playcontrol.PlayControlCallback;
import com.jieli.ai_commonlib.playcontrol.PlayControlImpl;
import com.jieli.ai_commonlib.sco.OnScoStatsListener;
import com.jieli.ai_commonlib.sco.ScoManager;
import com.jieli.ai_commonlib.ui.activitys.FragmentContainerActivity;
import com.jieli.ai_commonlib.ui.activitys.ParamSettingActivity;
import com.jieli.ai_commonlib.ui.fragments.DefaultBluetoothFragment;
import com.jieli.ai_commonlib.ui.fragments.DefaultSpeechFragment;
import com.jieli.ai_commonlib.ui.fragments.alarm.DefaultAlarmListFrament;
import com.jieli.ai_commonlib.utils.AsrQueue;
import com.jieli.ai_commonlib.utils.CommonlibUtil;
import com.jieli.ai_commonlib.utils.JL_MediaPlayerServiceManager;
import com.jieli.audio.media_player.JL_MediaPlayer;
import com.jieli.audio.media_player.JL_PlayMode;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcsp;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcspCallback;
import com.jieli.component.ActivityManager;
import com.jieli.component.Logcat;
import com.jieli.component.base.Jl_BaseActivity;
import com.jieli.component.base.Jl_BaseFragment;
import com.jieli.component.callbacks.OnFragmentLifeCircle;
import com.jieli.component.network.NetWorkUtil;
import com.jieli.component.utils.SystemUtil;
import com.jieli.component.utils.ToastUtil;
import com.jieli.iflytekdeepbrain.R;
import com.jieli.jlAI.util.IStatus;
import com.jieli.jl_aimate.MainApplication;
import com.jieli.jl_aimate.ui.base.BaseActivity;
import com.jieli.jl_aimate.ui.dialog.RadioAnimView;
import com.jieli.jl_aimate.ui.entertainment.MusicDetailFragment;
import com.jieli.jl_aimate.ui.entertainment.MusicFragment;
import com.jieli.jl_aimate.ui.settings.AboutFragment;
import com.jieli.jl_aimate.ui.skills.SkillsFragment;
import com.jieli.jl_aimate.ui.widget.RecordImageButton;

/**
 * 主界面
 */
public class MainActivity extends BaseActivity implements IStatus {
    private static final String TAG = "MainActivity_jl_aimate";
    private DrawerLayout mDrawerLayout;
    private NavigationView navigationView;
    private TextView tabMusic;
    private TextView tabSkill;
    private ImageView ivCenter;
    private RecordImageButton mSpeechBtn;
    /**
     * Time of the last back press that only showed the exit toast; together with TIME_INTERVAL it
     * makes a second press within 2000 ms close the activity.
     */
    private long mBackPressedTimes;
    private static final int TIME_INTERVAL = 2000;

    /**
     * Created during field initialisation, so it posts to the thread that builds the activity;
     * used only for btReconnectTask and cleared in onDestroy.
     */
    private Handler mHandler = new Handler();

    /**
     * Registered with AiRcspManager in onCreate; each end, cancel or exit of voice input dismisses
     * the overlay, and starting input shows it only when a device license is present.
     */
    private VoiceInteractionCallback mVoiceInteractionCallback = new VoiceInteractionCallback() {
        @Override
        public void onStartInput(byte state) {

        }

        @Override
        public void onStartInput(InputInfo inputInfo) {
            // An empty or null license blocks the overlay and shows a toast instead.
            if (!TextUtils.isEmpty(mApplication.getDevLicense())) {
                showRadioAnim(mSpeechBtn);
            } else {
                ToastUtil.showToastShort("设备没有授权license");
            }
        }

        @Override
        public void onEndInput() {
            dismissRadioAnim();
        }

        @Override
        public void onCancelInput() {
            // Besides hiding the overlay, a cancel also stops any recording the button is still
            // doing.
            dismissRadioAnim();
            if(mSpeechBtn != null) {
                mSpeechBtn.stopRecording();
            }
        }

        @Override
        public void onExitChatMode() {
            dismissRadioAnim();
        }

        @Override
        public void onSpeexDataReceive(byte[] bytes) {

        }
    };

    /**
     * Shared by both tabs and the top center icon; views are matched by identity, so only these
     * three views take effect.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == null) return;
            if (v == tabMusic) {
                // The music tab needs a connected device; without one only a toast appears and the
                // current tab stays.
                if (mJL_BluetoothRcsp.getConnectedDevice() == null) {
                    ToastUtil.showToastShort(R.string.bt_not_connect_device);
                } else {
                    switchSubFragment("music");
                    showMusicDetailBtn();
                }

            } else if (v == tabSkill) {
                switchSubFragment("skills");
                hideMusicDetailBtn();
            } else if (v == ivCenter) {
                toMusicDetailFragment();
            }
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
        // Brings the center icon animation back in line with the player's current play state each
        // time the activity becomes visible.
        updateCenterIvAnim();
    }

    /**
     * Drawer menu handler; every selection, known or not, closes the drawer and returns true to
     * mark the item handled.
     */
    private NavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener = new NavigationView.OnNavigationItemSelectedListener() {
        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item) {
            switch (item.getItemId()) {
                case R.id.connect_device:
                    goToConnect();
                    break;
                case R.id.about:
                    goToAbout();
                    break;
                case R.id.alarm:
                    gotoAlarmList();
                    break;
                case R.id.param:
                    // The parameter screen opens only with a connected device.
                    if (mJL_BluetoothRcsp.getConnectedDevice() != null) {
                        Intent intent = new Intent(MainActivity.this, ParamSettingActivity.class);
                        // Request code 546 is the one onActivityResult checks to reinitialise
                        // speech after the parameter screen returns.
                        startActivityForResult(intent, 546);
                    } else {
                        ToastUtil.showToastShort("未连接设备");
                    }
                    break;
                default:
                    break;
            }
            mDrawerLayout.closeDrawer(GravityCompat.START);
            return true;
        }
    };
    /**
     * The fragment currently in the container; switchSubFragment passes it as the one to replace,
     * and null means nothing has been added yet.
     */
    private Fragment lastFragment;
    private JL_MediaPlayerServiceManager.OnBindStateChangeListener onBindStateChangeListener = new JL_MediaPlayerServiceManager.OnBindStateChangeListener() {
        @Override
        public void onSuccess(JL_MediaPlayer jlMediaPlayer, ComponentName componentName) {
            // Once the media player service binds, the play control listener is registered and the
            // icon animation is refreshed against the new player.
            PlayControlImpl.getInstance().registerPlayControlListener(playControlCallback);
            updateCenterIvAnim();
        }

        @Override
        public void onFailed(ComponentName componentName) {

        }
    };

    /**
     * Attached only to speech fragments that switchSubFragment creates; onActivityCreated forwards
     * to onShow so the top bar is set up on first creation as well as on later shows.
     */
    private OnFragmentLifeCircle mOnFragmentLifeCircle = new OnFragmentLifeCircle() {
        @Override
        public void onActivityCreated(Fragment fragment, Activity mActivity) {
            super.onActivityCreated(fragment, mActivity);
            Logcat.e(tag, "---------------------onActivityCreated--------------");
            if (fragment instanceof DefaultSpeechFragment) {
                onShow(fragment, mActivity);
            }
        }

        @Override
        public void onShow(Fragment willShowfragment, Activity mActivity) {
            super.onShow(willShowfragment, mActivity);
            Logcat.e(tag, "---------------------onShow--------------");
            if (mActivity == null) return;
            if (willShowfragment instanceof DefaultSpeechFragment) {
                // The top bar views are looked up in the host activity; if any of the three is
                // missing, the bar is left untouched.
                ImageView left = mActivity.findViewById(R.id.top_left_view);
                TextView tvCenter = mActivity.findViewById(R.id.top_center_tv);
                if (left != null && mDrawerLayout != null && tvCenter != null) {
                    left.setVisibility(View.VISIBLE);
                    // The left icon opens the drawer from the start edge.
                    left.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mDrawerLayout.openDrawer(GravityCompat.START);
                        }
                    });
                    tvCenter.setVisibility(View.VISIBLE);
                    tvCenter.setText(getString(R.string.speech_record));
                    // On the speech page only the left icon and the title are shown; the right
                    // view and center view are hidden.
                    mActivity.findViewById(R.id.top_right_view).setVisibility(View.GONE);
                    mActivity.findViewById(R.id.top_center_view).setVisibility(View.GONE);
                }
            }

        }
    };
    /**
     * Set through setCustomBackPress; onBackPressed asks it first and stops there if it returns
     * true.
     */
    private Jl_BaseActivity.CustomBackPress mCustomBackPress;
    /**
     * Only play state changes have an effect here (they restart or stop the center icon
     * animation); title and artist changes are just logged.
     */
    private PlayControlCallback playControlCallback = new PlayControlCallback() {
        @Override
        public void onPlayStateChange(boolean isPlaying) {
            updateCenterIvAnim();
        }

        @Override
        public void onModeChange(int mode) {

        }

        @Override
        public void onTitleChange(String title) {
            Logcat.i(TAG, "----------------------onTitleChange----------" + title);
        }

        @Override
        public void onArtistChange(String artist) {
            Logcat.i(TAG, "----------------------onTitleChange----------" + artist);
        }

        @Override
        public void onPlayModeChange(JL_PlayMode jl_playMode) {

        }

        @Override
        public void onCurrentTimeChange(int value) {

        }

        @Override
        public void onDurationTimeChange(int value) {

        }

        @Override
        public void onValumeChange(int value, int max) {

        }

        @Override
        public void onCoverChange(Bitmap bitmap) {

        }

        @Override
        public void onFailed(String message) {

        }

        @Override
        public void onDownloadStateChange(boolean isDownloaded) {

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        //获取PowerManager.WakeLock对象,最后的是LogCat里用的Tag
        final PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // Builds a screen-dim wake lock object from the power service; the returned lock is not
        // stored.
        pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "My Tag");
        super.onCreate(savedInstanceState);
        // The application is initialised before the layout is set and before any view or Bluetooth
        // object is used below.
        mApplication.init();
        setContentView(R.layout.activity_main);
        SystemUtil.setImmersiveStateBar(getWindow(), false);
        Log.e(TAG, "------------------onCreate  deepbrain ---------------------");
        // initView must run before setupDrawerContent and initTopBar, and all three before the
        // click below, because the click listener reads the views they assign.
        initView();
        setupDrawerContent();
        initTopBar();
        // Simulates a tap on the skills tab, so the first fragment is added through the same path
        // as a user tap: switchSubFragment("skills") then hideMusicDetailBtn.
        tabSkill.performClick();
        mJL_BluetoothRcsp.registerBluetoothCallback(mJL_BluetoothRcspCallback);
        NetWorkUtil.checkNetworkIsAvailable(new NetWorkUtil.NetStateCheckCallcack() {
            @Override
            public void onBack(boolean netIsAvailable) {
                // The network check result is forwarded with a net type of 1.
                onNetworkAvailableChange(netIsAvailable, 1);
            }

        });
        String cacheDeviceAddress = mApplication.getCacheDeviceAddress();
        // With a device already connected or a cached device address, the app scans and reconnects
        // itself; with neither, it opens the device connection screen.
        if (MainApplication.getApplication().getJl_bluetoothRcsp().getConnectedDevice() != null || !TextUtils.isEmpty(cacheDeviceAddress)) {
            mApplication.scanDevice();//扫描并连接设备
        } else {
            goToConnect();

        }
        // These four registrations are removed one by one in onDestroy.
        JL_MediaPlayerServiceManager.getInstance().registerOnBindStateChangeListener(onBindStateChangeListener);
        AiRcspManager.getInstance().registerVoiceInteractionCallback(mVoiceInteractionCallback);
        PlayControlImpl.getInstance().registerPlayControlListener(playControlCallback);
        ScoManager.getInstance().registerOnScoStatsListener(mOnScoStatsListener);
    }

    /**
     * Applies the device's function enable config: the drawer menu is initialised with a fixed 0,
     * and only the record button uses enableConfig.
     */
    private void initEnableConfig(int enableConfig) {
        Logcat.e(TAG, "------------------initEnableConfig 1---------------------");
        if (navigationView != null) {
            CommonlibUtil.initMune(navigationView.getMenu(), 0);
        }
        if (mSpeechBtn != null) {
            // When the phone microphone is not enabled for this config, the button is marked as
            // not needing to record.
            mSpeechBtn.setNotNeedRecord(!JL_BluetoothRcsp.isPhoneMicEnabel(enableConfig));
            Logcat.e(TAG, "------------------mSpeechBtn---------------------" + mSpeechBtn.isNotNeedRecord());
        }

    }

    @Override
    protected void onDestroy() {
        // Listeners are removed first, so no callback reaches this activity while Bluetooth is
        // torn down below.
        PlayControlImpl.getInstance().unregisterPlayControlListener(playControlCallback);
        JL_MediaPlayerServiceManager.getInstance().unregisterOnBindStateChangeListener(onBindStateChangeListener);
        AiRcspManager.getInstance().unregisterVoiceInteractionCallback(mVoiceInteractionCallback);
        ScoManager.getInstance().unregisterOnScoStatsListener(mOnScoStatsListener);
        // Drops any pending btReconnectTask so it cannot run after the activity is gone.
        mHandler.removeCallbacksAndMessages(null);
        mApplication.disconnectBluetooth();
        mJL_BluetoothRcsp.unregisterBluetoothCallback(mJL_BluetoothRcspCallback);
        MainApplication.getApplication().release();
        lastFragment = null;
        super.onDestroy();
        // Ends the whole process after cleanup, so closing this screen also stops the app.
        System.exit(0);
    }


    //--------------------------------------架构部分--------------------------------------

    @Override
    public void onBackPressed() {
        // A custom back handler that returns true consumes the press entirely, skipping the
        // double-tap exit.
        if (mCustomBackPress != null && mCustomBackPress.onBack()) {
            return;
        }

        // Example: a first press at 10000 ms stores 10000; a second at 11500 ms gives 12000 >
        // 11500, so the activity finishes; a second at 12500 ms shows the toast again and stores
        // 12500.
        if ((mBackPressedTimes + TIME_INTERVAL) > System.currentTimeMillis()) {
            Logcat.e(TAG, "exit app, main activity finished.");
            finish();
        } else {
            ToastUtil.showToastShort(R.string.double_tap_to_exit);
            mBackPressedTimes = System.currentTimeMillis();
        }
    }

    private void initTopBar() {
        // The center icon may be absent from the layout; with no view found, no listener or
        // animation is set up.
        ivCenter = findViewById(R.id.top_center_iv);
        if (ivCenter != null) {
            ivCenter.setOnClickListener(mOnClickListener);
            updateCenterIvAnim();
        }
    }

    private void initView() {
        mDrawerLayout = findViewById(R.id.drawer_layout);
        navigationView = findViewById(R.id.nav_view);
        tabMusic = findViewById(R.id.tab_music);
        tabSkill = findViewById(R.id.tab_skill);
        mSpeechBtn = findViewById(R.id.bottom_center);
        tabMusic.setOnClickListener(mOnClickListener);
        mSpeechBtn.setRecordButtonListener(mRecordButtonListener);
        tabSkill.setOnClickListener(mOnClickListener);
        // Applies the enable config that the RCSP state holds at creation time; later changes
        // arrive through the Bluetooth callback.
        initEnableConfig(mJL_BluetoothRcsp.getStateInfos().enableConfig);
    }

    /**
     * Sets the drawer's item handler and then adjusts the menu items through refreshNav.
     */
    private void setupDrawerContent() {
        if (navigationView != null) {
            navigationView.refreshDrawableState();
            navigationView.setNavigationItemSelectedListener(mOnNavigationItemSelectedListener);
            refreshNav();
        }
    }

    /**
     * Resets the first menu item's title and hides the item at index 3, so the menu must hold at
     * least four items.
     */
    private void refreshNav() {
        if (navigationView != null) {
            Menu menu = navigationView.getMenu();
            MenuItem mi = menu.getItem(0);
            mi.setTitle(getString(R.string.device_connection));
            mi = menu.getItem(3);
            mi.setVisible(false);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Runs for request 546 whatever the result code; a non-empty license reinitialises the
        // speech AI manager and then asks the device for its function enable config with a null
        // callback.
        if (requestCode == 546) {
            Log.e(tag, "----------onActivityResult---------");
            MainApplication application = (MainApplication) getApplication();
            if (!TextUtils.isEmpty(application.getDevLicense())) {
                application.initSpeechAiManager(application.getDevLicense());
                mApplication.getJl_bluetoothRcsp().getFunEnableConfig(null);
            } else {
                ToastUtil.showToastShort("license长度为空");
            }
        }
    }

    private void gotoAlarmList() {
        // Opens the alarm list inside FragmentContainerActivity, selected by the fragment class's
        // simple name.
        FragmentContainerActivity.toFragmentByTag(this, DefaultAlarmListFrament.class.getSimpleName());
    }

    @Override
    public void setCustomBackPress(Jl_BaseActivity.CustomBackPress customBackPress) {
        mCustomBackPress = customBackPress;
    }

//--------------------------------------业务逻辑--------------------------------------

    //切换Fragment
    private void switchSubFragment(String tag) {
        // An empty or null tag does nothing at all, not even a bottom bar update.
        if (!TextUtils.isEmpty(tag)) {
            Fragment fragmentByTag = getSupportFragmentManager().findFragmentByTag(tag);
            Fragment addFragment;
            switch (tag) {
                case "music":
                    // A fragment found under the tag is reused only if it has the expected type;
                    // otherwise a new instance is created. For example, the first "skills" call
                    // finds nothing and creates a SkillsFragment, while a later call reuses it.
                    if (fragmentByTag == null || !(fragmentByTag instanceof MusicFragment)) {
                        addFragment = MusicFragment.newInstance();
                    } else {
                        addFragment = fragmentByTag;
                    }
                    break;
                case "speech":
                    if (fragmentByTag == null || !(fragmentByTag instanceof DefaultSpeechFragment)) {
                        // The lifecycle hook is attached only to a newly created speech fragment;
                        // a reused one keeps whatever hook it already had.
                        addFragment = DefaultSpeechFragment.newInstance();
                        ((Jl_BaseFragment) addFragment).setOnFragmentLifeCircle(mOnFragmentLifeCircle);
                    } else {
                        addFragment = fragmentByTag;
                    }
                    break;
                case "skills":
                    if (fragmentByTag == null || !(fragmentByTag instanceof SkillsFragment)) {
                        addFragment = SkillsFragment.newInstance();

                    } else {
                        addFragment = fragmentByTag;

                    }
                    break;
                default:
                    // An unknown tag reuses whatever fragment carries that tag; if none exists,
                    // nothing is changed in the container.
                    addFragment = fragmentByTag;
                    break;
            }
            if (addFragment != null) {
                // With a previous fragment the container swaps from it to the new one; on the very
                // first switch the fragment is simply added.
                if (lastFragment != null) {
                    changeFragment(R.id.container, lastFragment, addFragment, tag);
                } else {
                    changeFragment(R.id.container, addFragment, tag);
                }
                // Updated only when a fragment was placed, so an unknown tag with no fragment
                // keeps the old lastFragment.
                lastFragment = addFragment;
            }
            updateBottomBar(tag);//切换tab状态
        }
    }

    /**
     * Each known tag sets both tab icons and the record button's selected image, so exactly one of
     * the three shows as selected; any other tag changes nothing.
     */
    private void updateBottomBar(String tag) {
        if (!TextUtils.isEmpty(tag)) {
            switch (tag) {
                case "music":
                    showMusicDetailBtn();
                    tabMusic.setCompoundDrawablesRelativeWithIntrinsicBounds(0, R.mipmap.ic_music_selected, 0, 0);
                    updateSpeechBtnStatues(false);

                    tabSkill.setCompoundDrawablesRelativeWithIntrinsicBounds(0, R.mipmap.ic_skills, 0, 0);
                    break;
                case "speech":
                    hideMusicDetailBtn();
                    tabMusic.setCompoundDrawablesRelativeWithIntrinsicBounds(0, R.mipmap.ic_music, 0, 0);
                    updateSpeechBtnStatues(true);

                    tabSkill.setCompoundDrawablesRelativeWithIntrinsicBounds(0, R.mipmap.ic_skills, 0, 0);
                    break;
                case "skills":
                    hideMusicDetailBtn();
                    tabMusic.setCompoundDrawablesRelativeWithIntrinsicBounds(0, R.mipmap.ic_music, 0, 0);
                    updateSpeechBtnStatues(false);

                    tabSkill.setCompoundDrawablesRelativeWithIntrinsicBounds(0, R.mipmap.ic_skills_selected, 0, 0);
                    break;
            }

        }

    }

    private void updateSpeechBtnStatues(boolean isSelected) {
        // The button shows its selected image only on the speech page.
        mSpeechBtn.setImageResource(isSelected ? R.mipmap.ic_speech_yichan_selected : R.mipmap.ic_speech_yichan_unselect);
    }

    private void goToConnect() {
        // Opens the Bluetooth connection fragment inside FragmentContainerActivity, chosen by
        // class simple name.
        FragmentContainerActivity.toFragmentByTag(this, DefaultBluetoothFragment.class.getSimpleName());
    }

    private void toMusicDetailFragment() {
        // Music detail opens in GenericActivity, which picks its fragment from the "fragment_tag"
        // extra.
        Intent intent = new Intent(this, GenericActivity.class);
        intent.putExtra("fragment_tag", MusicDetailFragment.class.getSimpleName());
        startActivity(intent);
    }

    private void updateCenterIvAnim() {
        try {
            if (ivCenter != null) {
                // The cast assumes the icon's drawable is an AnimationDrawable; any other drawable
                // throws a ClassCastException that the catch below logs, leaving the icon as it
                // is.
                AnimationDrawable animationDrawable = (AnimationDrawable) ivCenter.getDrawable();
                if (animationDrawable != null) {
                    // The animation runs while the player reports playing and is stopped
                    // otherwise.
                    if (PlayControlImpl.getInstance().isPlay()) {
                        animationDrawable.start();
                    } else {
                        animationDrawable.stop();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles connection state reports; whatever the status, it dismisses the overlay, refreshes
     * the drawer and returns to the skills tab.
     */
    private JL_BluetoothRcspCallback mJL_BluetoothRcspCallback = new JL_BluetoothRcspCallback() {
        @Override
        public void onConnection(BluetoothDevice bluetoothDevice, int status) {
            super.onConnection(bluetoothDevice, status);
            dismissRadioAnim();
            // A non-zero status reapplies the enable config and pauses speech audio; status 0
            // schedules btReconnectTask instead.
            if (status != 0) {
                initEnableConfig(mJL_BluetoothRcsp.getStateInfos().enableConfig);
                if (MainApplication.getApplication() != null && MainApplication.getApplication().getSpeechAiHandler() != null) {
                    MainApplication.getApplication().getSpeechAiHandler().pauseAudioPlay();
                }
            } else {
                // Removing before posting means repeated zero-status reports within a second
                // restart the 1000 ms delay instead of queuing several tasks.
                mHandler.removeCallbacks(btReconnectTask);
                mHandler.postDelayed(btReconnectTask, 1000);
            }
            refreshNav();
            switchSubFragment("skills");
            if (status == 2) {
                dismissRadioAnim();
            }
        }

        @Override
        public void onFunEnableConfigCallback(int enableConfig) {
            super.onFunEnableConfigCallback(enableConfig);
            // The passed value is not used; the config is read again from the RCSP state infos.
            initEnableConfig(mJL_BluetoothRcsp.getStateInfos().enableConfig);
        }
    };

    /**
     * One second after a zero-status connection report, clears pending speech recognition entries
     * and resumes speech playback, but only if the application still has a speech AI handler.
     */
    private Runnable btReconnectTask = new Runnable() {
        @Override
        public void run() {
            if (mApplication != null && mApplication.getSpeechAiHandler() != null) {
                AsrQueue.getInstance().clear();
                mApplication.getSpeechAiHandler().resumePlay();
            }
        }
    };

    /**
     * Events from the record button; a short click opens the speech page, and recording start and
     * end drive the overlay and speech recognition.
     */
    private RecordImageButton.RecordButtonListener mRecordButtonListener = new RecordImageButton.RecordButtonListener() {
        @Override
        public void onClick() {
            // The speech page opens only with a connected device; otherwise a toast is shown.
            if(mApplication.isDeviceConnected()){
                hideMusicDetailBtn();
                switchSubFragment("speech");
            }else {
                ToastUtil.showToastShort(R.string.bt_not_connect_device);
            }
        }

        @Override
        public void onLongClick() {
            Logcat.i(TAG, "onLongClick -- > " );
        }

        @Override
        public void onLongClickFinish() {
            // Releasing a long press hides the overlay and stops any recognition in progress.
            dismissRadioAnim();
            if(MainApplication.getApplication().getSpeechAiManager() != null){
                MainApplication.getApplication().getSpeechAiManager().stopAsr();
            }
        }

        @Override
        public void onRecordStart() {
            Logcat.i(TAG, "onRecordStart -- > path : ");
            // Without a speech AI manager recording gives only a toast, and the overlay is not
            // shown.
            if (mApplication.getSpeechAiManager() == null) {
                ToastUtil.showToastShort("请连接设备！");
                return;
            }
            showRadioAnim(mSpeechBtn);
            // A lost link releases the handler while the manager stays.
            if (mApplication.getSpeechAiHandler() != null)
                MainApplication.getApplication().getSpeechAiHandler().pauseAudioPlay();
        }

        @Override
        public void onRecordEnd(String path) {
            Logcat.i(TAG, "onRecordEnd -- > path : " + path);
            // An empty path, or no speech manager, skips recognition; the radar view is still dismissed.
            if(!TextUtils.isEmpty(path) && mApplication.getSpeechAiManager() != null){
                // Any recognition still running is cancelled before the new file is submitted, and
                // the same path is added to the ASR queue.
                MainApplication.getApplication().getSpeechAiManager().cancelAsr();
                MainApplication.getApplication().getSpeechAiManager().startAsr(path);
                AsrQueue.getInstance().put(path);
            }
            dismissRadioAnim();
        }

        @Override
        public void onRecordError(int code, String message) {
            // The error code and message are joined into one text, then logged and shown as a
            // toast.
            String msg = "错误码："+code+",错误描述: "+message;
            Logcat.i(TAG, "onRecordError -- >  "+msg);
            ToastUtil.showToastShort(msg);
            dismissRadioAnim();
        }
    };

//--------------------------------------雷达效果View--------------------------------------

    private void showRadioAnim(View child) {
        // The view is only checked for null; the overlay is shown only while ActivityManager
        // reports a current activity.
        if (child == null) return;
        if (ActivityManager.getInstance().getCurrentActivity() == null) return;
        RadioAnimView.getInstance().showView();
    }

    /**
     * When the SCO link reports it has stopped, the recording overlay is hidden.
     */
    private OnScoStatsListener mOnScoStatsListener = new OnScoStatsListener() {
        @Override
        public void onStoped() {
            super.onStoped();
            dismissRadioAnim();
        }
    };

    private void dismissRadioAnim() {
        // Hides the shared overlay; called from every path that ends or cancels voice input.
        RadioAnimView.getInstance().dismissView();
    }

    @Override
    protected void onNetworkAvailableChange(boolean isAvailable, int netType) {
        // Only passes the change on to the base activity.
        super.onNetworkAvailableChange(isAvailable, netType);
    }

    private void goToAbout() {
        // The about page is opened in GenericActivity through its "fragment_tag" extra, as music
        // detail is.
        Intent intent = new Intent(this, GenericActivity.class);
        intent.putExtra("fragment_tag", AboutFragment.class.getSimpleName());
        startActivity(intent);
    }

    public void showMusicDetailBtn() {
        Logcat.e(TAG, "----------------" + (ivCenter.getTag() != null ? ivCenter.getTag().toString() : "") + "------------");
        if (ivCenter != null) {
            // If the icon's tag equals the music_lib string, the button is hidden instead of
            // shown.
            if (ivCenter.getTag() != null && ivCenter.getTag().equals(getString(R.string.music_lib))) {
                hideMusicDetailBtn();
            } else {
                ivCenter.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Only logs; the center icon's visibility is not changed here, so it keeps whatever state it
     * had.
     */
    public void hideMusicDetailBtn() {
        Logcat.e(TAG, "---------hideMusicDetailBtn-----");
    }


}
