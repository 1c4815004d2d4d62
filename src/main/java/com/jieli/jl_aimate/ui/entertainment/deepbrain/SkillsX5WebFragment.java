/*
 * Shows the skill home page, whose address comes from the speech AI manager, in the X5 web view
 * widget, and toggles it with a device-connected tip on Bluetooth events. onCreate registers a
 * media player callback and a Bluetooth callback, and onDestroy removes them. Visibility changes,
 * network recovery and onActivityCreated with a connected device all go through loadHomepage. That
 * method depends on isCreate, which onCreateView sets and onDestroyView clears. The client
 * remembers the last started URL, so an error on the home page clears the loaded flag and lets a
 * later call retry.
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

public class SkillsX5WebFragment extends BaseFragment {
    private String TAG = this.getClass().getSimpleName();
    /**
     * Its client is attached in onCreateView; this class changes none of its settings.
     */
    X5WebView mWebView;
    private boolean loadHomePage;
    private JL_MediaPlayer mJl_mediaPlayer;
    /**
     * True between onCreateView and onDestroyView; without it loadHomepage would call loadUrl on a
     * null or discarded web view.
     */
    private boolean isCreate;
    /**
     * Hides the web view and shows the tip on any connection event, without checking status, and
     * reverses that once the device licence arrives; both do nothing without a view.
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
     * Adds only a log line on pause; the other overrides defer to the parent.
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
        return new SkillsX5WebFragment();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered with the fragment rather than the view, so callbacks can arrive while no view
        // exists; the Bluetooth handlers check getView for that.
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
    public void setUserVisibleHint(boolean isVisibleToUser) {
        Logcat.e(tag,"setUserVisibleHint="+isVisibleToUser);
        super.setUserVisibleHint(isVisibleToUser);
        // Also runs on hiding, where the visibility check stops the load; showing re-installs the
        // back handler even when the page is already loaded.
        loadHomepage();
        if (isVisibleToUser) {
            setBackListener();
        }

    }


    @Override
    protected void onNetworkAvailableChange(boolean available, int type) {
        super.onNetworkAvailableChange(available, type);
        // Retries only when no load is under way or kept. Example: a failed home page load clears
        // the flag, so the page reloads when the network returns.
        if (available && !loadHomePage) {
            loadHomepage();
        }
    }

    private void loadHomepage() {
        // The page loads only once per view, only after onCreateView, and only while visible. The
        // back handler is installed here too, because the load may come from a network change or
        // onActivityCreated rather than a visibility change.
        if (loadHomePage) return;
        if (isCreate) {
            if (getUserVisibleHint()) {

                SpeechAiManager aiManager = (SpeechAiManager) mApplication.getSpeechAiManager();
                mWebView.loadUrl(aiManager.getSkillHomePage());
                // Set as soon as the load starts; only the client's error handler or onDestroyView
                // clears it.
                loadHomePage = true;
                setBackListener();
            }
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_x5web, container, false);
        mWebView = rootView.findViewById(R.id.mWebView);
        // The client is attached before any load can happen, so onPageStarted records even the
        // first URL.
        mWebView.setWebViewClient(mWebClient);
        isCreate = true;
        return rootView;
    }



    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mWebView != null) {
            // Stores the web view's state in the fragment's bundle, which onViewCreated passes
            // back to restoreState.
            mWebView.saveState(outState);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (mWebView != null && savedInstanceState != null) {
            // A recreated fragment starts with the flag false, so a later loadHomepage call loads
            // the home page over the restored state.
            mWebView.restoreState(savedInstanceState);
        }

    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Unlike visibility changes, this path loads only with a connected device, and it leaves
        // the view and tip visibility to the Bluetooth callback.
        BluetoothDevice device=mApplication.getJl_bluetoothRcsp().getConnectedDevice();
        if(device!=null){
            loadHomepage();
        }
        Logcat.i(TAG,"---------onActivityCreated----------------");
    }

    @Override
    public void onDestroyView() {
        Logcat.i(TAG, "-----------onDestroyView----------");
        // Keeps loadHomepage away from the destroyed view's WebView until the next onCreateView,
        // which then loads the home page again.
        isCreate = false;
        loadHomePage = false;
        super.onDestroyView();
    }


    /**
     * Created with the fragment, so it exists before onCreateView attaches it; one instance serves
     * every view.
     */
    private H5WebViewClient mWebClient = new H5WebViewClient();

    class H5WebViewClient extends WebViewClient {
        private String loadUrl = "";

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returns false for every URL, so this client takes over no navigation.
            return false;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            Logcat.i(TAG, "--onPageStarted--" + url);
            // Overwritten by each started page, including redirects and clicked links, so errors
            // after leaving the home page leave the flag alone.
            loadUrl = url;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            Logcat.i(TAG, "--onPageFinished--" + url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            Logcat.i(TAG, "--onReceivedError-- failingUrl\t" + failingUrl);
            SpeechAiManager aiManager = (SpeechAiManager) mApplication.getSpeechAiManager();
            // There is no frame check, so any error this callback reports while the home page is
            // the last started page clears the flag.
            if (loadHomePage && loadUrl.equals(aiManager.getSkillHomePage())) {
                loadHomePage = false;
            }

        }

    }

    /**
     * 设置回退监听
     */
    private void setBackListener() {
        // Returns without a handler before the fragment is attached. The handler steps back one
        // page and returns true, or returns false when the view has no history.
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
}
