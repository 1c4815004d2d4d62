/*
 * Hosts the skill home page, whose address comes from the speech AI manager, in a platform
 * WebView, and swaps that view with a device-connected tip as Bluetooth events arrive. onCreate
 * registers a media player callback and a Bluetooth callback, and onDestroy removes them;
 * onCreateView inflates and configures the WebView. Every home page load goes through
 * loadHomepage, which visibility changes, network recovery and onActivityCreated with a connected
 * device all call. The custom client records each started URL, so an error on the home page lets a
 * later call retry. A back handler on the activity steps back through the web history first.
 */
package com.jieli.jl_aimate.ui.entertainment.deepbrain;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.jieli.ai.deepbrain.SpeechAiManager;
import com.jieli.audio.media_player.JL_MediaPlayer;
import com.jieli.audio.media_player.JL_MediaPlayerCallback;
import com.jieli.audio.media_player.Music;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcspCallback;
import com.jieli.component.Logcat;
import com.jieli.component.base.Jl_BaseActivity;
import com.jieli.iflytekdeepbrain.R;
import com.jieli.jl_aimate.MainApplication;
import com.jieli.jl_aimate.ui.MainActivity;
import com.jieli.jl_aimate.ui.base.BaseFragment;

/**
 * Shows the skill home page in a platform WebView. The page loads at most once per view:
 * loadHomePage stays true after a load starts, and only a failure of the home page itself, or the
 * end of the view, clears it, so a later network or visibility change, or a new view, can load it
 * again.
 */
public class SkillsWebFragment extends BaseFragment {
    private String TAG = this.getClass().getSimpleName();
    /**
     * Assigned in onCreateView; loadHomepage relies on isCreated, not on a null check, before
     * using it.
     */
    WebView mWebView;
    private boolean loadHomePage;
    private JL_MediaPlayer mJl_mediaPlayer;
    /**
     * True from onCreateView until onDestroyView; it makes visibility calls that arrive before the
     * view exists do nothing.
     */
    private boolean isCreated;
    /**
     * Hides the page and shows the tip on any connection event, whatever its status, and reverses
     * that when the device licence arrives; both do nothing while the fragment has no view.
     */
    private JL_BluetoothRcspCallback jl_bluetoothRcspCallback = new JL_BluetoothRcspCallback(){
        @Override
        public void onConnection(BluetoothDevice bluetoothDevice, int status) {
            super.onConnection(bluetoothDevice, status);
            if(mWebView != null && getView() != null){
                mWebView.setVisibility(View.INVISIBLE);
                getView().findViewById(R.id.tv_device_connected_tip).setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onDeviceLicenseCallback(String deviceLicense) {
            super.onDeviceLicenseCallback(deviceLicense);
            if(mWebView != null && getView() != null){
                mWebView.setVisibility(View.VISIBLE);
                getView().findViewById(R.id.tv_device_connected_tip).setVisibility(View.INVISIBLE);
            }
        }
    };

    /**
     * Only onMusicPause adds anything, a log line; the other overrides defer to the parent
     * callback.
     */
    private JL_MediaPlayerCallback mJl_mediaPlayerCallback = new JL_MediaPlayerCallback() {
        //播放器状态
        @Override
        public void onMusicPause() {
            super.onMusicPause();
            Logcat.i(TAG,"---------onMusicPause----------------");
        }

        @Override
        public void onMusicCompletion() {
            super.onMusicCompletion();
            if(mJl_mediaPlayer == null){
                return;
            }

        }

        @Override
        public void onMusicPlay() {
            super.onMusicPlay();

        }

        @Override
        public void onMusicChanged(Music music) {
            super.onMusicChanged(music);

        }
    };

    public static BaseFragment newInstance(){
        return new SkillsWebFragment();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered with the fragment rather than the view, so events keep arriving while no view
        // exists; the Bluetooth handlers check getView for that case.
        mJl_mediaPlayer = MainApplication.getApplication().getJL_MusicPlayer();
        mJl_mediaPlayer.registerMusicPlayerCallback(mJl_mediaPlayerCallback);
        mApplication.getJl_bluetoothRcsp().registerBluetoothCallback(jl_bluetoothRcspCallback);

    }

    @Override
    public void onDestroy() {
        // Both callbacks registered in onCreate go here.
        mJl_mediaPlayer.unregisterMusicPlayerCallback(mJl_mediaPlayerCallback);
        mApplication.getJl_bluetoothRcsp().unregisterBluetoothCallback(jl_bluetoothRcspCallback);
        super.onDestroy();
    }

    @Override
    protected void onNetworkAvailableChange(boolean available, int type) {
        super.onNetworkAvailableChange(available, type);
        // A network that comes back only retries when no home page load has been started or kept;
        // loadHomepage checks the flag again itself.
        if (available && !loadHomePage) {
            loadHomepage();
        }
    }

    /**
     * Needs three conditions in order: no load started, a view from onCreateView, and the visible
     * hint set. Example: the pager marks the page visible before its view exists, so this call
     * returns without loading; onActivityCreated, with a device connected, calls again and the
     * load starts.
     */
    private void loadHomepage() {
        if (loadHomePage) return;
        if (isCreated) {
            if (getUserVisibleHint()) {
                SpeechAiManager aiManager = (SpeechAiManager) mApplication.getSpeechAiManager();
                mWebView.loadUrl(aiManager.getSkillHomePage());
                // Set as soon as the load starts, not when it finishes; only the client's error
                // handlers or onDestroyView clear it.
                loadHomePage = true;
            }
        }

    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Runs on hiding too, where the visibility check stops it; hiding never clears the flag.
        loadHomepage();
        if (isVisibleToUser) {
            // Re-installs the back handler each time the page is shown, so back presses walk this
            // WebView's history while it is on screen.
            setBackListener();
        }

    }

    /**
     * 设置回退监听
     */
    private void setBackListener() {
        // Before attachment getActivity is null and no handler is set. The handler returns true
        // after stepping back one page and false when there is no history to go back to.
        MainActivity activity = (MainActivity) getActivity();
        if (activity == null) return;
        activity.setCustomBackPress(new Jl_BaseActivity.CustomBackPress() {
            @Override
            public boolean onBack() {
                Logcat.i(TAG,"-----------mWebView.canGoBack----------"+mWebView.canGoBack());
                if (mWebView != null && mWebView.canGoBack()) {
                    mWebView.goBack();
                    return true;
                }else{
                    return false;
                }

            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_web, container, false);
        mWebView = rootView.findViewById(R.id.mWebView);
        // Set before initView, but nothing loads here; loading waits for onActivityCreated or a
        // later visibility or network event.
        isCreated = true;
        initView();
        return rootView;
    }



    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mWebView != null) {
            // Stores the WebView's state in the fragment's bundle; onViewCreated passes it back to
            // restoreState.
            mWebView.saveState(outState);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (mWebView != null && savedInstanceState != null) {
            // The flag is still false on a recreated fragment, so a later loadHomepage call loads
            // the home page over the restored history.
            mWebView.restoreState(savedInstanceState);
        }

    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The same handler as setBackListener, installed here because setUserVisibleHint may have
        // run while getActivity was still null.
        MainActivity activity = (MainActivity) getActivity();
        if (activity == null) return;
        activity.setCustomBackPress(new Jl_BaseActivity.CustomBackPress() {
            @Override
            public boolean onBack() {
                Logcat.i(TAG,"-----------mWebView.canGoBack----------"+mWebView.canGoBack());
                if (mWebView != null && mWebView.canGoBack()) {
                    mWebView.goBack();
                    return true;
                }else{
                    return false;
                }

            }
        });

        // Only with a connected device is the page shown and loaded; otherwise the views keep the
        // layout's visibility until a Bluetooth callback changes them.
        BluetoothDevice device=mApplication.getJl_bluetoothRcsp().getConnectedDevice();
        if(device!=null){
            mWebView.setVisibility(mApplication.getJl_bluetoothRcsp().getConnectedDevice()!=null?View.VISIBLE:View.INVISIBLE);
            if(getView()!=null){
                getView().findViewById(R.id.tv_device_connected_tip).setVisibility(mApplication.getJl_bluetoothRcsp().getConnectedDevice()!=null?View.INVISIBLE:View.VISIBLE);
            }
            loadHomepage();
        }

    }

    @Override
    public void onDestroyView() {
        Logcat.i(TAG, "-----------onDestroyView----------");
        // Keeps loadHomepage from touching the WebView of a destroyed view until the next
        // onCreateView, which then loads the home page again.
        isCreated = false;
        loadHomePage = false;
        super.onDestroyView();
    }

    /**
     * Created with the fragment itself, so it already exists when initView runs, and one client
     * serves every view the fragment builds.
     */
    private H5WebViewClient mWebClient = new H5WebViewClient();

    private void initView() {

        mWebView.setWebViewClient(mWebClient);
        WebSettings mWebSettings = mWebView.getSettings();
        //必须设置，否则页面显示空白，让其支持JavaScript
        mWebSettings.setJavaScriptEnabled(true);
        mWebSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        //设置webview支持缓存
        mWebSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        //启用DOM storage API功能
        mWebSettings.setDomStorageEnabled(true);
        //启用数据库
        mWebSettings.setDatabaseEnabled(true);
        //开启application Cache功能
        mWebSettings.setAppCacheEnabled(true);
        //设置可访问文件
        mWebSettings.setAllowFileAccess(true);
        //设置支持缩放
        mWebSettings.setSupportZoom(true);
        //设置是否启动内置缩放机制
        mWebSettings.setBuiltInZoomControls(true);
        mWebSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        mWebSettings.setUseWideViewPort(true);
        mWebSettings.setAllowContentAccess(true);
        mWebSettings.setMediaPlaybackRequiresUserGesture(false);

        // setMixedContentMode exists only from API 21, hence the guard; compatibility mode lets an
        // HTTPS page load some HTTP content.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mWebSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
    }


    /**
     * loadUrl starts empty and holds the last started URL, which the error handlers compare with
     * the home page address.
     */
    class H5WebViewClient extends WebViewClient {
        private String loadUrl = "";

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Logcat.i(TAG, "--shouldOverrideUrlLoading--" + url);
            // Below Android O the client loads each link itself in the same view and returns true;
            // from O on, returning false lets the WebView follow the link itself.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                view.loadUrl(url);
                return true;
            }
            return false;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            Logcat.i(TAG, "--onPageStarted--" + url);
            // Redirects and clicked links overwrite this, so once the user leaves the home page
            // its errors no longer clear the flag.
            loadUrl = url;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            Logcat.i(TAG, "--onPageFinished--" + url);
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            Logcat.i(TAG, "--onReceivedError--  \t" + request.getUrl());

            SpeechAiManager aiManager = (SpeechAiManager) mApplication.getSpeechAiManager();
            // This overload also fires for subresources, so only a failure of the page itself,
            // while the home page is the last started page, clears the flag.
            if (loadHomePage && request.isForMainFrame() && loadUrl.equals(aiManager.getSkillHomePage())) {
                loadHomePage = false;
            }

        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            Logcat.i(TAG, "--onReceivedError-- failingUrl\t" + failingUrl);
            SpeechAiManager aiManager = (SpeechAiManager) mApplication.getSpeechAiManager();
            if (loadHomePage && loadUrl.equals(aiManager.getSkillHomePage())) {
                loadHomePage = false;
            }

        }

        @Override
        public void onPageCommitVisible(WebView view, String url) {
            super.onPageCommitVisible(view, url);
            Logcat.i(TAG, "--onPageCommitVisible--  \t" + url);
        }

    }

}
