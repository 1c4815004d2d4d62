/*
 * Application object that builds and tears down the speech stack for the connected device. When
 * the base class delivers a license, initSpeechAiManager releases any existing manager and
 * handler. It then picks the NLP platform, 0 or 1, and builds a matching factory, manager and
 * handler, choosing Baidu or iFlytek recognition and synthesis. Each setting comes from local
 * ParamSettings when the app test parameter is on, otherwise from the device config read over
 * RCSP. The music player arrives later through a service bind listener, and pushed song lists are
 * played on it.
 */
package com.jieli.jl_aimate;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.multidex.MultiDex;
import android.support.v4.content.PermissionChecker;
import android.util.Log;

import com.baidu.tts.client.SpeechSynthesizer;
import com.jieli.ai.deepbrain.mpush.android.MPushService;
import com.jieli.ai.deepbrain.mpush.jieli.MPushCallback;
import com.jieli.ai_commonlib.BaseSpeechAiHandler;
import com.jieli.ai_commonlib.BluetoothApplication;
import com.jieli.ai_commonlib.ui.activitys.DeviceConnectActivity;
import com.jieli.ai_commonlib.utils.JL_MediaPlayerServiceManager;
import com.jieli.ai_commonlib.utils.ParamSettings;
import com.jieli.audio.media_player.JL_MediaPlayer;
import com.jieli.audio.media_player.Music;
import com.jieli.component.ActivityManager;
import com.jieli.component.Logcat;
import com.jieli.component.network.WifiHelper;
import com.jieli.component.utils.ToastUtil;
import com.jieli.iflytekdeepbrain.R;
import com.jieli.jlAI.bean.JL_Music;
import com.jieli.jlAI.impl.baidu.asr.BaiduAsrActionImpl;
import com.jieli.jlAI.impl.baidu.tts.BaiduTtsActionImpl;
import com.jieli.jlAI.impl.baidu.tts.BaiduTtsConfig;
import com.jieli.jlAI.impl.ifly.IFlyConfig;
import com.jieli.jlAI.impl.ifly.IflyAsrActionImpl;
import com.jieli.jlAI.impl.ifly.IflyTtsActionImpl;
import com.jieli.jlAI.interfaces.Config;
import com.jieli.jlAI.interfaces.ISpeechAiFunc;
import com.jieli.jlAI.interfaces.asr.AsrAction;
import com.jieli.jlAI.interfaces.tts.TtsAction;
import com.jieli.jlAI.util.Debug;
import com.tencent.bugly.crashreport.CrashReport;
import com.tencent.smtt.sdk.QbSdk;

import java.util.ArrayList;
import java.util.List;

public class MainApplication extends BluetoothApplication {
    /**
     * Set in onCreate and returned by getApplication; code running before onCreate sees null.
     */
    private static MainApplication sMyApplication;
    private ISpeechAiFunc mSpeechAiManager;
    private BaseSpeechAiHandler mSpeechAiHandler;
    private JL_MediaPlayer mJL_MusicPlayer;
    /**
     * Holds the last license passed in, or the test key when test parameters are enabled.
     */
    private String license;

    private MPushCallback mMPushCallback = new MPushCallback() {
        @Override
        public void onMusicPush(List<JL_Music> jl_musics) {
            Logcat.e("mainApplication", "-------------MPushCallback-------------");
            super.onMusicPush(jl_musics);
            // Each pushed JL_Music becomes a player Music carrying only title, URL and id, with
            // the local flag set to 1.
            List<Music> musics = new ArrayList<>();
            for (JL_Music jl_music : jl_musics) {
                Music music = new Music();
                music.setTitle(jl_music.getTitle());
                music.setUrl(jl_music.getUrl());
                music.setId(Long.valueOf(jl_music.getId()));
                music.setLocal(1);
                musics.add(music);
            }

            // The player exists only once its service has bound.
            if (mJL_MusicPlayer == null) return;
            mJL_MusicPlayer.setData(musics);
            // The pushed list replaces the current playlist and playback starts at index 0.
            mJL_MusicPlayer.play(0);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        ActivityManager.init(this);
        WifiHelper.getInstance(this).registerBroadCastReceiver(this);
        sMyApplication = this;
        ToastUtil.init(this);
        initX5WebView();
        Debug.setIsLog(false);
        MPushService.NOTIFY_ICON = R.mipmap.ic_logo_yichan;
        // Without write permission to external storage the default uncaught-exception handling
        // stays in place.
        if (PermissionChecker.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            Thread.setDefaultUncaughtExceptionHandler(new DefaultUncaughtExceptionHandler());
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex must be installed here, before onCreate, so that classes in secondary dex files
        // can load.
        MultiDex.install(this);
    }

    private void initX5WebView() {
        QbSdk.PreInitCallback callback = new QbSdk.PreInitCallback() {
            @Override
            public void onViewInitFinished(boolean isX5Core) {
                // x5內核初始化完成的回调，true表示x5内核加载成功
                Log.e("app", " onViewInitFinished is " + isX5Core);
            }

            @Override
            public void onCoreInitFinished() {
                Log.e("app", " onCoreInitFinished ");
            }
        };
        QbSdk.initX5Environment(getApplicationContext(), callback);
    }

    @Override
    protected void onLicenseReceive(String license) {
        super.onLicenseReceive(license);
        this.license = license;
        // Each received license rebuilds the whole speech stack.
        initSpeechAiManager(this.license);
    }

    @Override
    public void init() {
        super.init();
        CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", false);
        key_device = "KEY_JIELI_AI_DEEPBRAIN";
        // Until this listener's onSuccess runs, mJL_MusicPlayer stays null and pushed songs are
        // not played.
        JL_MediaPlayerServiceManager.getInstance().registerOnBindStateChangeListener(onBindStateChangeListener);
    }

    public static MainApplication getApplication() {
        return sMyApplication;
    }

    public void initSpeechAiManager(String license) {
        // The old manager and handler are released first so they are not left running beside the
        // new ones.
        if (mSpeechAiManager != null) {
            mSpeechAiManager.release();
            mSpeechAiManager = null;
        }

        if (mSpeechAiHandler != null) {
            mSpeechAiHandler.release();
            mSpeechAiHandler = null;
        }
        // Only 0 and 1 are handled; any other platform value leaves both manager and handler null.
        int type = getPlatformType();
        if (type == 0) {
            creatOldtreeSpeechAiManager(license);
        } else if (type == 1) {
            createDeepbrainSpeechAiManager(license);
        }
    }

    private void creatOldtreeSpeechAiManager(String key) {
        boolean isTest = ParamSettings.getInstance().isEnableAppParam();
        // In test mode the passed key is replaced and license is overwritten, so getDevLicense
        // then returns the test key.
        if (isTest) {
            key = "YOUR_OLDTREE_LICENSE";
            license = key;
        }

        com.jieli.jl_ai_oldtree.SpeechAiFactory speechAiFactory = new com.jieli.jl_ai_oldtree.SpeechAiFactory(this, createAsrImpl(), createTtsImpl());
        mSpeechAiManager = new com.jieli.jl_ai_oldtree.SpeechAiManager(getApplication(), key, speechAiFactory);
        mSpeechAiHandler = new OldtreeSpeechAiHandler(mSpeechAiManager);
        // Registering the handler as listener routes the manager's speech events to it.
        mSpeechAiManager.registerSpeechAiListener(mSpeechAiHandler);
    }

    private void createDeepbrainSpeechAiManager(String key) {
        boolean isTest = ParamSettings.getInstance().isEnableAppParam();
        if (isTest) {
            key = "YOUR_DEEPBRAIN_LICENSE";
            license = key;
        }

        com.jieli.ai.deepbrain.SpeechAiFactory speechAiFactory = new com.jieli.ai.deepbrain.SpeechAiFactory(this, createAsrImpl(), createTtsImpl());
        mSpeechAiManager = new com.jieli.ai.deepbrain.SpeechAiManager(getApplication(), key, key, speechAiFactory);
        // The Deepbrain handler gets its own robot name, and only this platform registers the
        // MPush callback, which release later unregisters.
        mSpeechAiHandler = new DeepbrainSpeechAiHandler(mSpeechAiManager, "一禅");
        mSpeechAiManager.registerSpeechAiListener(mSpeechAiHandler);
        ((com.jieli.ai.deepbrain.SpeechAiManager) mSpeechAiManager).registerMPushCallback(mMPushCallback);
    }

    private AsrAction createAsrImpl() {
        if (isBaiImpl()) {
            return new BaiduAsrActionImpl();
        }
        return new IflyAsrActionImpl();
    }

    private TtsAction createTtsImpl() {
        int ttsType = getTtsType();
        TtsAction ttsAction;
        if (isBaiImpl()) {
            ttsAction = new BaiduTtsActionImpl();
            Config config = BaiduTtsConfig.createDefaultConfig();
            // For the Baidu speaker, types 2 and 3 both map to 4: ttsType 3 sends speaker "4",
            // while 0 and 1 pass through unchanged.
            if (ttsType == 2 || ttsType == 3) {
                ttsType = 4;
            }
            config.setParam(SpeechSynthesizer.PARAM_SPEAKER, ttsType + "");
            ttsAction.setParams(config);
        } else {
            ttsAction = new IflyTtsActionImpl();
            Config config = IFlyConfig.createDefaultConfig();
            String[] voiceNames = {"vixy", "vixf", "nannan", "xiaoxin"};
            // Out-of-range types fall back to the first voice: ttsType 5 or -1 both select index
            // 0.
            config.setParam("voice_name", voiceNames[(ttsType < 0 || ttsType >= voiceNames.length ? 0 : ttsType)]);
            ttsAction.setParams(config);
        }
        return ttsAction;
    }

    public boolean isBaiImpl() {
        boolean isTest = ParamSettings.getInstance().isEnableAppParam();
        // A platform value of 0 selects Baidu; any other value selects iFlytek.
        return (isTest ? ParamSettings.getInstance().getAsrAnaTtsPlatform()
                == 0 : (getJl_bluetoothRcsp().getStateInfos().configInfo
                .getAsrAndTtsPlatform() == 0));
    }

    private int getTtsType() {
        boolean isTest = ParamSettings.getInstance().isEnableAppParam();
        int ttsType;
        if (isTest) {
            ttsType = ParamSettings.getInstance().getTtsType();
        } else {
            ttsType = getJl_bluetoothRcsp().getStateInfos().configInfo.getTtsType();
        }

        return ttsType;
    }

    private int getPlatformType() {
        boolean isTest = ParamSettings.getInstance().isEnableAppParam();
        int platformType;
        if (isTest) {
            platformType = ParamSettings.getInstance().getNlpPlatform();
        } else {
            platformType = getJl_bluetoothRcsp().getStateInfos().configInfo.getNlpPlatform();
        }

        return platformType;
    }

    public ISpeechAiFunc getSpeechAiManager() {
        return mSpeechAiManager;
    }

    public BaseSpeechAiHandler getSpeechAiHandler() {
        return mSpeechAiHandler;
    }

    public JL_MediaPlayer getJL_MusicPlayer() {
        return mJL_MusicPlayer;
    }

    @Override
    public void release() {
        // Teardown runs in order: activities, handler, player, then manager. The MPush callback is
        // removed before the manager is released.
        ActivityManager.getInstance().popAllActivity();
        if (mSpeechAiHandler != null) {
            mSpeechAiHandler.release();
            mSpeechAiHandler = null;
        }

        if (mJL_MusicPlayer != null) {
            mJL_MusicPlayer.pause();
            mJL_MusicPlayer.release();
        }

        if (mSpeechAiManager != null) {
            if (mSpeechAiManager instanceof com.jieli.ai.deepbrain.SpeechAiManager) {
                ((com.jieli.ai.deepbrain.SpeechAiManager) mSpeechAiManager).unregisterMPushCallback(mMPushCallback);
            }
            mSpeechAiManager.release();
            mSpeechAiManager = null;
        }
        JL_MediaPlayerServiceManager.getInstance().unregisterOnBindStateChangeListener(onBindStateChangeListener);
    }

    @Override
    protected void onConnectFailed(BluetoothDevice bluetoothDevice) {
        // The base class's reaction to a failed connection or a disconnect is skipped while
        // DeviceConnectActivity is on top.
        if (!(ActivityManager.getInstance().getTopActivity() instanceof DeviceConnectActivity)) {
            super.onConnectFailed(bluetoothDevice);
        }
    }

    @Override
    protected void onDisconnected(BluetoothDevice bluetoothDevice) {
        if (!(ActivityManager.getInstance().getTopActivity() instanceof DeviceConnectActivity)) {
            super.onDisconnected(bluetoothDevice);
        }
        Logcat.e("sen", "蓝牙断开连接--->释放AiManager");
        // A disconnect releases only the handler; the manager is kept until a new license rebuilds
        // it or the app is released.
        if (mSpeechAiHandler != null) {
            mSpeechAiHandler.release();
            mSpeechAiHandler = null;
        }
    }

    private JL_MediaPlayerServiceManager.OnBindStateChangeListener onBindStateChangeListener = new JL_MediaPlayerServiceManager.OnBindStateChangeListener() {
        @Override
        public void onSuccess(JL_MediaPlayer jl_musicPlayer, ComponentName name) {
            // Each successful bind replaces the stored player and turns its proxy off.
            mJL_MusicPlayer = jl_musicPlayer;
            mJL_MusicPlayer.setOpenProxy(false);
        }

        @Override
        public void onFailed(ComponentName name) {

        }
    };

    public String getDevLicense() {
        return license;
    }
}
