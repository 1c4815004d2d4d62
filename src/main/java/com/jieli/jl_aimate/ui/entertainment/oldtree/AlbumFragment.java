/*
 * Shows one album, which arrives as JSON in the fragment's bundle, and loads its songs page by
 * page into a list the shared media player can play. Each page is fetched on a background thread
 * and posted to a Handler, which turns the SongInfo array into Music objects and appends them to
 * the adapter; scrolling to the end asks for the next page the same way. Tapping a row gives the
 * adapter's list to the player and plays that position, and the player's track-change callback
 * moves the highlight. A network-mode broadcast starts a few delayed network checks that redraw
 * the header and retry a failed page. onCreateView must run before onActivityCreated, which fills
 * the views, and the adapter must exist before the first page is requested.
 */
package com.jieli.jl_aimate.ui.entertainment.oldtree;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.loadmore.SimpleLoadMoreView;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.jieli.audio.media_player.JL_MediaPlayer;
import com.jieli.audio.media_player.JL_MediaPlayerCallback;
import com.jieli.audio.media_player.Music;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcspCallback;
import com.jieli.component.Logcat;
import com.jieli.component.network.NetWorkUtil;
import com.jieli.component.ui.CommonDecoration;
import com.jieli.component.utils.ToastUtil;
import com.jieli.component.utils.ValueUtil;
import com.jieli.iflytekdeepbrain.R;
import com.jieli.jl_aimate.ui.GenericActivity;
import com.jieli.jl_aimate.ui.adapter.oldtree.MusicAdapter;
import com.jieli.jl_aimate.ui.base.BaseFragment;
import com.oldtree.talk.AlbumInfo;
import com.oldtree.talk.MusicResource;
import com.oldtree.talk.SongInfo;
import com.oldtree.talk.SongListResult;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 描述 专辑界面
 */
public class AlbumFragment extends BaseFragment {

    private static final int LIMIT_COUNT = 5;//尝试连接的次数限制

    private static final int MSG_CHECK_NETWORK = 9685;

    /**
     * Shared player from the application; may be null, so every use below checks it first.
     */
    private JL_MediaPlayer jl_mediaPlayer;

    private AlbumReceiver mReceiver;

    /**
     * Page count reported by the last song-list result; 0 means no result has arrived yet, so no
     * upper bound is applied.
     */
    private int maxPage = 0;

    /**
     * Page last requested; starts at 0, so the first request in onActivityCreated asks for page 1.
     */
    private int cPage = 0;

    private AlbumInfo mAlbumInfo;

    private ImageView ivAlbumCover, mCollectAlbum;

    private TextView tvAlbumTitle, tvAlbumAuther, tvAlbumIntro;

    private RecyclerView mRecyclerView;

    private MusicAdapter mMusicAdapter;

    public static AlbumFragment newInstance() {
        return new AlbumFragment();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with unregisterReceiver in onDetach, not onStop.
        registerReceiver();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The callback registered here is removed in onDestroy.
        this.jl_mediaPlayer = mApplication.getJL_MusicPlayer();
        Logcat.e(TAG, String.valueOf(jl_mediaPlayer == null));
        if (jl_mediaPlayer != null) {
            jl_mediaPlayer.registerMusicPlayerCallback(mJl_mediaPlayerCallback);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mView = inflater.inflate(R.layout.fragment_album, container, false);
        ivAlbumCover = mView.findViewById(R.id.album_cover);
        tvAlbumTitle = mView.findViewById(R.id.album_title);
        tvAlbumAuther = mView.findViewById(R.id.album_author);
        tvAlbumIntro = mView.findViewById(R.id.album_intro);
        mCollectAlbum = mView.findViewById(R.id.collect_icon);
        mRecyclerView = mView.findViewById(R.id.album_view);
        return mView;
    }

    @Override
    public void onDestroyView() {
        // Undoes the Bluetooth callback registration made at the end of onActivityCreated.
        mApplication.getJl_bluetoothRcsp().unregisterBluetoothCallback(jl_bluetoothRcspCallback);
        super.onDestroyView();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle mBundle = getBundle();
        if (mBundle != null) {
            Gson gson = new GsonBuilder().create();
            String json = mBundle.getString("albuminfo_json");
            if (!TextUtils.isEmpty(json)) {
                mAlbumInfo = gson.fromJson(json, AlbumInfo.class);
            }
        }
        // Order matters: mAlbumInfo must be parsed first, and initRecycleView must create the
        // adapter before updateTrackList, which returns at once while the adapter is null.
        updateAlbumMsg(mAlbumInfo);
        initRecycleView();
        updateTrackList(1);
        mApplication.getJl_bluetoothRcsp().registerBluetoothCallback(jl_bluetoothRcspCallback);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        if (jl_mediaPlayer != null) {
            jl_mediaPlayer.unregisterMusicPlayerCallback(mJl_mediaPlayerCallback);
        }
        // Drops pending song results and delayed network checks so none are handled after the
        // fragment is destroyed.
        if (mHandler != null) mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        unregisterReceiver();
        super.onDetach();
    }

    private void updateAlbumMsg(AlbumInfo albumInfo) {
        Logcat.e(TAG, "----------------updateAlbumMsg----------");
        if (albumInfo == null) return;
        // The host activity must be a GenericActivity, or this cast throws.
        if (getActivity() != null)
            ((GenericActivity) getActivity()).updateTopBar(albumInfo.getTitle());
        // The same default image serves as placeholder, load-error image and fallback for a null
        // cover URL; the bitmap is sized to 130 dp square.
        RequestOptions options = new RequestOptions()
                .placeholder(R.mipmap.bg_default_short)
                .error(R.mipmap.bg_default_short)
                .fallback(R.mipmap.bg_default_short)
                .override(ValueUtil.dp2px(getContext(), 130), ValueUtil.dp2px(getContext(), 130));

        Glide.with(getContext()).asBitmap().apply(options).load(albumInfo.getCoverUrl()).into(ivAlbumCover);
        tvAlbumTitle.setText(albumInfo.getTitle());
        tvAlbumAuther.setText(albumInfo.getAuthor());
        tvAlbumIntro.setText(albumInfo.getInfo());
    }

    private void initRecycleView() {
        mMusicAdapter = new MusicAdapter(getContext(), new ArrayList<>());
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        mRecyclerView.addItemDecoration(new CommonDecoration(getContext(), 0, Color.GRAY, 1));
        mRecyclerView.setLayoutManager(layoutManager);
        mMusicAdapter.setLoadMoreView(new SimpleLoadMoreView());
        // Binds load-more to this RecyclerView; reaching the end calls mRequestLoadMoreListener,
        // which requests the next page.
        mMusicAdapter.setOnLoadMoreListener(mRequestLoadMoreListener, mRecyclerView);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setAdapter(mMusicAdapter);
        mMusicAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                if (mMusicAdapter == null || jl_mediaPlayer == null) return;
                // This is a reference comparison, so the player's list is replaced only when it
                // does not already hold this exact list object.
                if (jl_mediaPlayer.getData() != mMusicAdapter.getData()) {
                    jl_mediaPlayer.setData(mMusicAdapter.getData());
                }
                jl_mediaPlayer.play(position);
                mMusicAdapter.setSelectedMusic(position);
            }
        });
    }

    private void loadMusicListFailed() {
        // Set before the activity check, so a failure that lands while detached is still retried
        // when the network comes back.
        pageFailed = true;
        if (getActivity() == null) return;
        ToastUtil.showToastShort(getString(com.chad.library.R.string.load_failed));
        if (mMusicAdapter != null)
            mMusicAdapter.loadMoreEnd();
    }

    private void loadMusicListSuccess(List<Music> musicList) {
        if (getActivity() == null) return;
        if (mMusicAdapter != null) {
            mMusicAdapter.addData(musicList);
            // Turns load-more back on after a possible earlier failure, and loadMoreComplete lets
            // the next scroll to the end request another page.
            mMusicAdapter.setEnableLoadMore(true);
            mMusicAdapter.loadMoreComplete();
        }
    }

    private static final int MSG_UPDATE_SONG_LIST = 0xE40;

    /**
     * Built without a Looper, so messages run on the thread that creates the fragment; this is
     * where background results are brought back to touch views.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg == null) return false;
            switch (msg.what) {
                case MSG_UPDATE_SONG_LIST:
                    SongListResult songListResult = (SongListResult) msg.obj;
                    // A null result is what requestSongsTask posts when getSongList gives no
                    // result.
                    if (songListResult == null) {
                        loadMusicListFailed();
                        break;
                    }
                    // Stored before the song check, so even an empty page updates the bound used
                    // by updateTrackList.
                    maxPage = songListResult.pageSum;
                    SongInfo[] songInfos = songListResult.songInfo;
                    if (songInfos == null || songInfos.length <= 0) {
                        loadMusicListFailed();
                        break;
                    }
                    List<Music> musicList = new ArrayList<>();
                    for (SongInfo songInfo : songInfos) {
                        Music music = new Music();
                        music.setId(Long.valueOf(songInfo.getId()));
                        music.setTitle(songInfo.getTitle());
                        music.setLocal(1);
                        music.setUrl(songInfo.getUrl());
                        music.setSize(songInfo.getSize());
                        music.setDuration(songInfo.getTimeLen());
                        // Cover and artist come from the album, not the song, so every track
                        // shares them.
                        music.setCoverUrl(mAlbumInfo.getCoverUrl());
                        music.setArtist(mAlbumInfo.getAuthor());
                        musicList.add(music);
                    }
                    if (musicList.size() > 0) {
                        loadMusicListSuccess(musicList);
                    } else {
                        loadMusicListFailed();
                    }
                    break;
                // Fired by the network-mode broadcast. When the network is up, this reloads the
                // album header and re-requests the current page without advancing, if it failed.
                case MSG_CHECK_NETWORK:
                    if (NetWorkUtil.checkNetworkIsAvailable()) {
                        failedNum = 0;
                        if (mAlbumInfo != null) {
                            updateAlbumMsg(mAlbumInfo);//获取数据
                            if (pageFailed) updateTrackList(0);
                        }
                    } else {
                        if (mHandler != null){
                            // With LIMIT_COUNT at 5, this makes at most five checks one second
                            // apart. After that, or once the network is up, the counter resets to
                            // 0, so a later broadcast starts a new round.
                            failedNum++;
                            if (failedNum < LIMIT_COUNT) mHandler.sendEmptyMessageDelayed(MSG_CHECK_NETWORK, 1000L);
                            else failedNum = 0;
                        }
                    }
                    break;
                default:
                    break;
            }
            return false;
        }
    });

    private int failedNum;

    /**
     * Set when the current page fails to load and cleared when it is asked for again, so only a
     * failed page is fetched again when the network comes back.
     */
    private boolean pageFailed;

    private JL_BluetoothRcspCallback jl_bluetoothRcspCallback = new JL_BluetoothRcspCallback() {
        @Override
        public void onConnection(BluetoothDevice device, int newStatus) {
            super.onConnection(device, newStatus);
            if (getActivity() == null) return;
            // close the page when the connection status becomes 2
            if (newStatus == 2) {
                getActivity().finish();
            }
        }
    };

    private void updateTrackList(int state) {
        if (mMusicAdapter == null || mAlbumInfo == null) return;
        // State 1 moves to the next page; any other value, as in the network retry with 0,
        // requests cPage again unchanged.
        if (state == 1) {
            cPage++;
            // Example: with maxPage 3 and cPage 3, another load-more makes cPage 4, which is
            // clamped back to 3 and ends load-more without a request.
            if (maxPage > 0 && cPage > maxPage) {
                cPage = maxPage;
                mMusicAdapter.loadMoreEnd();
                return;
            }
        }
        // Cleared before the request starts; a failed result sets it again in loadMusicListFailed.
        pageFailed = false;
        new Thread(requestSongsTask, "加载专辑的歌曲列表").start();
    }

    private Runnable requestSongsTask = new Runnable() {
        @Override
        public void run() {
            if (mAlbumInfo == null) return;
            MusicResource resource = new MusicResource();
            // Network call made off the main thread; it reads cPage as it stands when the thread
            // runs.
            SongListResult result = resource.getSongList(mAlbumInfo.getId(), 50000, 3, cPage, 20, "asc");
            // The result is sent even when null, so the Handler can report the failure.
            if (mHandler != null) mHandler.sendMessage(mHandler.obtainMessage(MSG_UPDATE_SONG_LIST, result));
        }
    };

    private JL_MediaPlayerCallback mJl_mediaPlayerCallback = new JL_MediaPlayerCallback() {
        @Override
        public void onMusicPlay() {
            super.onMusicPlay();
        }

        @Override
        public void onMusicPause() {
            super.onMusicPause();
        }

        @Override
        public void onMusicChanged(Music music) {
            super.onMusicChanged(music);
            Logcat.e(TAG, "onMusicChanged");
            // Re-highlights the playing track only if it is among the rows this adapter has
            // loaded.
            if (mMusicAdapter != null) reflesheSelectedMusic(mMusicAdapter.getData());
        }
    };

    private BaseQuickAdapter.RequestLoadMoreListener mRequestLoadMoreListener = new BaseQuickAdapter.RequestLoadMoreListener() {
        @Override
        public void onLoadMoreRequested() {
            // Always a forward step; the end-of-pages check in updateTrackList stops it past
            // maxPage.
            updateTrackList(1);
        }
    };

    /**
     * 注册广播
     */
    private void registerReceiver() {
        if (getContext() == null) {
            return;
        }

        // Registered once until it is unregistered, so a restart adds no second registration.
        if (this.mReceiver != null) {
            return;
        }
        this.mReceiver = new AlbumReceiver();

        IntentFilter mIntentFilter = new IntentFilter();
        mIntentFilter.addAction("com.jieli.aimate.change_network_mode");
        this.getContext().registerReceiver(this.mReceiver, mIntentFilter);
    }

    /**
     * 注销广播
     */
    private void unregisterReceiver() {
        if (getContext() == null) {
            return;
        }

        if (this.mReceiver != null) {
            this.getContext().unregisterReceiver(this.mReceiver);
            this.mReceiver = null;
        }
    }

    public void reflesheSelectedMusic(List<Music> musicList) {
        if (jl_mediaPlayer == null || musicList == null || mMusicAdapter == null) return;
        Music curPlayMusic = jl_mediaPlayer.getCurrentPlayMusic();
        if (curPlayMusic == null) return;
        for (Music music : musicList) {
            // A row matches only when both title and id equal the playing track's, and only the
            // first match is selected.
            if (music.getTitle().equals(curPlayMusic.getTitle()) && music.getId() == curPlayMusic.getId()) {
                mMusicAdapter.setSelectedMusic(music);
                break;
            }
        }
    }

    private class AlbumReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (context == null || intent == null) {
                return;
            }

            final String action = intent.getAction();
            if (TextUtils.isEmpty(action)) {
                return;
            }

            switch (action) {
                case "com.jieli.aimate.change_network_mode":
                    if (mHandler != null) {
                        // The check runs on the Handler, so the receiver itself does no network
                        // test.
                        mHandler.sendEmptyMessage(MSG_CHECK_NETWORK);
                    }
                    break;
                default:
                    break;
            }
        }
    }
}
