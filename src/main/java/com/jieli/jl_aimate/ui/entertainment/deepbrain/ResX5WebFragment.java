/*
 * Loads the speech AI manager's home page into an X5 WebView from com.tencent.smtt.sdk. The first
 * load comes from onActivityCreated when a device is connected and the fragment is visible.
 * Network recovery retries while loadHomePage is false, and the client's error callback clears
 * that flag when the home page fails. loadHomepage itself checks nothing, so every caller triggers
 * a new request. A Bluetooth callback toggles between the WebView and a connection tip, and a back
 * handler walks the WebView history.
 */
package com.jieli.jl_aimate.ui.entertainment.deepbrain;

import android.bluetooth.BluetoothDevice;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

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
import com.jieli.jl_aimate.ui.widget.X5WebView;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

public class ResX5WebFragment extends BaseFragment {
    X5WebView mWebView;
    private String TAG = getClass().getSimpleName();
    /**
     * Set by every loadHomepage call and cleared only by the error callback. onDestroyView does
     * not reset it, so it keeps its value across a rebuilt view of the same instance.
     */
    private boolean loadHomePage;

    /**
     * Retries when the network comes back and the home page was not requested or failed. This
     * path does not check visibility or a connected device.
     */
    @Override
    protected void onNetworkAvailableChange(boolean isAvailable, int count) {
        super.onNetworkAvailableChange(isAvailable, count);
        if (isAvailable && !loadHomePage) {
            Logcat.e(tag, "loadHomePage----------------1");
            loadHomepage();
        }
    }

    /**
     * Always issues a request, even when the page is already showing, and needs mWebView to exist;
     * the callers decide when to call it.
     */
    private void loadHomepage() {
        SpeechAiManager speechAiManager = (SpeechAiManager) mApplication.getSpeechAiManager();
        mWebView.loadUrl(speechAiManager.getResHomePage());
        loadHomePage = true;
    }

    /**
     * Only the client is attached here; this class changes no WebSettings.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_x5web, container, false);
        mWebView = view.findViewById(R.id.mWebView);
        mWebView.setWebViewClient(mWebClient);
        return view;
    }

    /**
     * Saves the WebView history into the bundle; onViewCreated restores it when the view is
     * rebuilt.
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
     * Installs the same back handler as setBackListener, so back works even if no visibility hint
     * arrived. The first load needs both a connected device and visibility. It ignores
     * loadHomePage, so a rebuilt view reloads whenever those two conditions hold.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        MainActivity activity = (MainActivity) getActivity();
        if (activity == null) return;
        activity.setCustomBackPress(new Jl_BaseActivity.CustomBackPress() {
            @Override
            public boolean onBack() {
                Logcat.i(TAG, "-----------mWebView.canGoBack----------" + mWebView.canGoBack());
                if (mWebView != null && mWebView.canGoBack()) {
                    mWebView.goBack();
                    return true;
                }
                return false;
            }
        });
        if (mApplication.getJl_bluetoothRcsp().getConnectedDevice() != null && getUserVisibleHint()) {
            Logcat.e(tag, "loadHomePage----------------2");
            loadHomepage();
        }
        Logcat.e(tag, "----------onActivityCreated------------");
    }

    @Override
    public void onDestroyView() {
        Logcat.i(TAG, "-----------onDestroyView----------");
        super.onDestroyView();
    }

    /**
     * Only installs the back handler and never loads. A fragment that was hidden at
     * onActivityCreated therefore waits for a network change to load the page.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        Logcat.e(tag, "setUserVisibleHint=" + isVisibleToUser);
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            setBackListener();
        }
    }

    /**
     * Returns true, consuming back, only while the WebView has history; false leaves back to the
     * activity.
     */
    private void setBackListener() {
        MainActivity activity = (MainActivity) getActivity();
        if (activity == null) return;
        activity.setCustomBackPress(new Jl_BaseActivity.CustomBackPress() {
            @Override
            public boolean onBack() {
                Logcat.i(TAG, "-----------mWebView.canGoBack----------" + mWebView.canGoBack());
                if (mWebView != null && mWebView.canGoBack()) {
                    mWebView.goBack();
                    return true;
                }
                return false;
            }
        });
    }


    /**
     * Remembers the last started URL so the error callback can tell a home page failure from any
     * other failure.
     */
    class H5WebViewClient extends WebViewClient {
        private String loadUrl = "";

        /**
         * Returning false lets the WebView load every link itself rather than handing it
         * elsewhere.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return false;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap bitmap) {
            super.onPageStarted(view, url, bitmap);
            Logcat.i(TAG, "--onPageStarted--" + url);
            loadUrl = url;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            Logcat.i(TAG, "--onPageFinished--" + url);
        }

        /**
         * Example: the home page starts and loadUrl becomes its URL. The load fails, the flag
         * drops to false, and the next available network calls loadHomepage again. If another page
         * started in between, the flag stays set.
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
    }

    private H5WebViewClient mWebClient = new H5WebViewClient();

    /**
     * Any connection event hides the WebView and shows the tip; a license callback shows the
     * WebView again. The getView checks matter because this callback lives from onCreate to
     * onDestroy, longer than the view.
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
        return new ResX5WebFragment();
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
     * Unregisters what onCreate registered, so the shared player and Bluetooth manager stop
     * calling this fragment.
     */
    @Override
    public void onDestroy() {
        mJl_mediaPlayer.unregisterMusicPlayerCallback(mJl_mediaPlayerCallback);
        mApplication.getJl_bluetoothRcsp().unregisterBluetoothCallback(jl_bluetoothRcspCallback);
        super.onDestroy();
    }

    /**
     * Only onMusicPause adds a log line; the other overrides just call super.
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
