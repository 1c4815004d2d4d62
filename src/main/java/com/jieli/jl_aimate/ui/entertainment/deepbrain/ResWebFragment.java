/*
 * Loads the speech AI manager's home page into a WebView, but only once the view exists, the
 * fragment is visible and the URL has not already been requested. onActivityCreated,
 * setUserVisibleHint and network recovery all go through loadHomepage, whose loadHomePage flag
 * blocks repeat loads. The inner WebViewClient clears that flag when the home page fails, so the
 * next trigger retries. A Bluetooth callback swaps the WebView for a connection tip, and a back
 * handler on the activity walks the WebView history first.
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
 * 资源版H5主页
 */
public class ResWebFragment extends BaseFragment {
    WebView mWebView;
    private String TAG = getClass().getSimpleName();
    /**
     * Set once the home page URL has been requested. It is cleared by the error handlers when that
     * load fails, so a later network or visibility change tries again, and when the view goes, so a
     * new view loads it again.
     */
    private boolean loadHomePage;
    /**
     * True from onActivityCreated until onDestroyView, so loadHomepage never calls loadUrl before
     * the view is built or after it is torn down.
     */
    private boolean isCreate;

    /**
     * All three must hold: not yet requested, view created, and visible. For example,
     * setUserVisibleHint(true) arriving before onCreateView finds isCreate false and returns, and
     * the load then happens from onActivityCreated. The back listener is installed here too,
     * because an earlier hint may have come while getActivity was null.
     */
    private void loadHomepage() {
        if (loadHomePage) {
            return;
        }
        if (isCreate && getUserVisibleHint()) {
            Logcat.e(tag, "------------loadHomepage--------------");
            SpeechAiManager speechAiManager = (SpeechAiManager) mApplication.getSpeechAiManager();
            mWebView.loadUrl(speechAiManager.getResHomePage());
            loadHomePage = true;
            setBackListener();
        }

    }

    /**
     * A network that comes back retries the home page if it was never requested or its load failed.
     */
    @Override
    protected void onNetworkAvailableChange(boolean isAvailable, int count) {
        super.onNetworkAvailableChange(isAvailable, count);
        if (isAvailable && !loadHomePage) {
            loadHomepage();
        }
    }

    /**
     * The client and settings are set before returning, so they are in place before
     * onActivityCreated can start a load.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_web, container, false);
        mWebView = view.findViewById(R.id.mWebView);
        initView();
        return view;
    }

    /**
     * Writes the WebView back/forward history into the fragment's bundle; onViewCreated restores
     * it when the view is rebuilt.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mWebView != null)
            mWebView.saveState(outState);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (mWebView != null && savedInstanceState != null)
            mWebView.restoreState(savedInstanceState);
    }

    /**
     * isCreate is set before the device check, so later visibility hints or network changes can
     * load the page even when no device was connected here. Inside the check a device is known to
     * be present, so the WebView is always shown and the tip hidden.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        isCreate = true;

        if (mApplication.getJl_bluetoothRcsp().getConnectedDevice() != null) {
            mWebView.setVisibility(mApplication.getJl_bluetoothRcsp().getConnectedDevice() != null ? View.VISIBLE : View.INVISIBLE);
            if (getView() != null)
                getView().findViewById(R.id.tv_device_connected_tip).setVisibility(mApplication.getJl_bluetoothRcsp().getConnectedDevice() != null ? View.INVISIBLE : View.VISIBLE);
            loadHomepage();
        }
        Logcat.e(tag, "----------onActivityCreated------------");
    }

    /**
     * Clearing both flags makes a rebuilt view start unloaded, so loadHomepage will request the
     * home page again.
     */
    @Override
    public void onDestroyView() {
        Logcat.i(TAG, "-----------onDestroyView----------");
        isCreate = false;
        loadHomePage = false;
        super.onDestroyView();
    }

    /**
     * loadHomepage runs on every hint, including false; its own visibility check makes that call
     * do nothing while hidden.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        Logcat.e(tag, "setUserVisibleHint=" + isVisibleToUser);
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            setBackListener();
        }
        loadHomepage();
    }

    /**
     * 设置回退监听
     */
    private void setBackListener() {
        MainActivity activity = (MainActivity) getActivity();
        if (activity == null) return;
        activity.setCustomBackPress(new Jl_BaseActivity.CustomBackPress() {
            @Override
            public boolean onBack() {
                Logcat.i(TAG, "-----------mWebView.canGoBack----------" + mWebView.canGoBack());
                // Returning true consumes the back press only while the WebView has history; false
                // leaves back to the activity.
                if (mWebView != null && mWebView.canGoBack()) {
                    mWebView.goBack();
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        Logcat.e(tag, "onHiddenChanged" + hidden);
        super.onHiddenChanged(hidden);
    }


    /**
     * Remembers the last started URL so the error callbacks can tell a home page failure from any
     * other failure.
     */
    class H5WebViewClient extends WebViewClient {
        private String loadUrl = "";

        /**
         * Below Android O the URL is loaded into this same WebView and true is returned; from O
         * on, false lets the WebView load it itself. Either way, links stay inside the WebView.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Logcat.i(TAG, "--shouldOverrideUrlLoading--" + url);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                view.loadUrl(url);
                return true;
            } else {
                return false;
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap bitmap) {
            super.onPageStarted(view, url, bitmap);
            Logcat.i(TAG, "--onPageStarted--" + url);
            // Example: after loadHomepage, loadUrl equals the home page URL. If the user then
            // follows a link, loadUrl changes, and a later error no longer clears the flag.
            loadUrl = url;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            Logcat.i(TAG, "--onPageFinished--" + url);
        }

        /**
         * This overload also fires for subresources. The flag is cleared only when the home page
         * itself, the last started page, failed.
         */
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            Logcat.i(TAG, "--onReceivedError--  \t" + request.getUrl());
            SpeechAiManager speechAiManager = (SpeechAiManager) mApplication.getSpeechAiManager();
            if (loadHomePage && request.isForMainFrame() && loadUrl.equals(speechAiManager.getResHomePage())) {
                loadHomePage = false;
            }
        }

        /**
         * Unlike the newer overload, this one has no main-frame check; the flag is cleared
         * whenever the last started page is the home page.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            Logcat.i(TAG, "--onReceivedError-- failingUrl\t" + failingUrl);
            SpeechAiManager speechAiManager = (SpeechAiManager) mApplication.getSpeechAiManager();
            if (loadHomePage && loadUrl.equals(speechAiManager.getResHomePage())) {
                loadHomePage = false;
            }
        }

        @Override
        public void onPageCommitVisible(WebView view, String url) {
            super.onPageCommitVisible(view, url);
            Logcat.i(TAG, "--onPageCommitVisible--  \t" + url);
        }
    }

    private H5WebViewClient mWebClient = new H5WebViewClient();

    /**
     * Enables JavaScript plus DOM and database storage for the pages. From Lollipop on, mixed
     * content is blocked, so an HTTPS page cannot load plain-HTTP resources.
     */
    private void initView() {
        mWebView.setWebViewClient(mWebClient);
        WebSettings ws = mWebView.getSettings();
        // 启用JavaScript支持
        ws.setJavaScriptEnabled(true);
        // 启用DOM Storage API
        ws.setDomStorageEnabled(true);
        ws.setDatabaseEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ws.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
    }


    /**
     * Any connection event, whatever its status, hides the WebView and shows the tip; the WebView
     * comes back only when a device license arrives. The getView checks matter because this
     * callback outlives the view. Neither handler starts a load.
     */
    private JL_BluetoothRcspCallback jl_bluetoothRcspCallback = new JL_BluetoothRcspCallback() {
        @Override
        public void onConnection(BluetoothDevice device, int status) {
            super.onConnection(device, status);
            if (mWebView != null && getView() != null) {
                mWebView.setVisibility(View.INVISIBLE);
                getView().findViewById(R.id.tv_device_connected_tip).setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onDeviceLicenseCallback(String license) {
            super.onDeviceLicenseCallback(license);

            if (mWebView != null && getView() != null) {
                mWebView.setVisibility(View.VISIBLE);
                getView().findViewById(R.id.tv_device_connected_tip).setVisibility(View.INVISIBLE);
            }
        }
    };


    public static BaseFragment newInstance() {
        return new ResWebFragment();
    }

    private JL_MediaPlayer mJl_mediaPlayer;

    /**
     * Both callbacks are registered once per fragment instance, not per view, and unregistered in
     * onDestroy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mJl_mediaPlayer = MainApplication.getApplication().getJL_MusicPlayer();
        mJl_mediaPlayer.registerMusicPlayerCallback(mJl_mediaPlayerCallback);
        mApplication.getJl_bluetoothRcsp().registerBluetoothCallback(jl_bluetoothRcspCallback);
    }

    /**
     * Unregisters the same objects that onCreate registered, so the shared player and Bluetooth
     * manager stop calling into a destroyed fragment.
     */
    @Override
    public void onDestroy() {
        mJl_mediaPlayer.unregisterMusicPlayerCallback(mJl_mediaPlayerCallback);
        mApplication.getJl_bluetoothRcsp().unregisterBluetoothCallback(jl_bluetoothRcspCallback);
        super.onDestroy();
    }

    /**
     * Only onMusicPause adds anything, a log line; the other overrides just call super.
     */
    private JL_MediaPlayerCallback mJl_mediaPlayerCallback = new JL_MediaPlayerCallback() {
        @Override
        public void onMusicPlay() {
            super.onMusicPlay();
        }

        @Override
        public void onMusicPause() {
            super.onMusicPause();
            Logcat.i(TAG, "---------onMusicPause----------------");
        }

        @Override
        public void onMusicChanged(Music music) {
            super.onMusicChanged(music);
        }

        @Override
        public void onMusicCompletion() {
            super.onMusicCompletion();
        }
    };
}
