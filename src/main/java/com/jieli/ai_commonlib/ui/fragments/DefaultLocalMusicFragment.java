/*
 * Shows the phone's music list and plays the track the user taps. If the device is in its own
 * music mode, a tap does not play at once. It stores the track and sends a three-byte command. The
 * RCSP callback plays the stored track when a command arrives whose first and third bytes match
 * that command, then resumes playback when a second, fixed command follows. The MusicObserver
 * replaces the list data, and PlayControlCallback re-highlights the current track when the mode or
 * title changes. All three listeners are released in onDestroy.
 */
package com.jieli.ai_commonlib.ui.fragments;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.jieli.ai_commonlib.BaseSpeechAiHandler;
import com.jieli.ai_commonlib.R;
import com.jieli.ai_commonlib.playcontrol.PlayControlCallback;
import com.jieli.ai_commonlib.playcontrol.PlayControlImpl;
import com.jieli.ai_commonlib.ui.activitys.FragmentContainerActivity;
import com.jieli.ai_commonlib.ui.adapters.DefaultMusicAdapter;
import com.jieli.ai_commonlib.utils.JL_MediaPlayerServiceManager;
import com.jieli.audio.media_player.JL_MediaPlayer;
import com.jieli.audio.media_player.JL_PlayMode;
import com.jieli.audio.media_player.Music;
import com.jieli.audio.media_player.MusicObserver;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcsp;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcspCallback;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcspRespond;
import com.jieli.component.Logcat;
import com.jieli.component.base.Jl_BaseFragment;
import com.jieli.component.ui.CommonDecoration;
import com.jieli.component.utils.ToastUtil;

import java.util.List;

/**
 * @ClassName: DefaultLocalMusicFragment
 * @Description: 默认手机音乐fragment
 */

public class DefaultLocalMusicFragment extends Jl_BaseFragment {
    private RecyclerView mRecyclerView;
    private DefaultMusicAdapter mMusicAdapter;
    /**
     * Holds the track waiting for the device's reply. It is cleared when that track is played,
     * when a command starting with -96 arrives, when sending fails, when the view is created and
     * when a track is played directly.
     */
    private Music currentMucic = null;
    private MusicObserver musicObserver = new MusicObserver() {
        @Override
        public void onChange(List<Music> musics) {
            if (mMusicAdapter != null) {
                mMusicAdapter.setNewData(musics);
            }
        }
    };
    private JL_BluetoothRcspCallback mJl_bluetoothRcspCallback = new JL_BluetoothRcspCallback() {
        // Set only after the stored track has been played. The next matching follow-up command
        // then calls play() once and clears the flag.
        boolean waitPlay = false;

        @Override
        public boolean onDeviceCommand(byte[] data, byte[] value) {
            // Matches when bytes 0 and 2 equal the 152 and 2 that were sent, and only while a
            // track is stored. The track is played by its index in the adapter's list.
            if ((data[0] & 0xff) == 152 && (data[2] & 0xff) == 2 && currentMucic != null) {
                JL_MediaPlayerServiceManager.getInstance().getJl_mediaPlayer()
                        .play(mMusicAdapter.getData().indexOf(currentMucic));
                currentMucic = null;
                waitPlay = true;
            } else if ((data[0] == 1) & (data[1] == 0) & (data[2] == 2) & (data[3] == 3) && waitPlay) {
                Logcat.e(TAG, "----------------------  JL_MediaPlayerServiceManager.getInstance().getJl_mediaPlayer().play()---------------");
                JL_MediaPlayerServiceManager.getInstance().getJl_mediaPlayer().play();
                waitPlay = false;
            } else if (data[0] == -96) {
                currentMucic = null;
                waitPlay = false;
            }
            // Every command is still passed to the superclass, and its result is returned.
            return super.onDeviceCommand(data, value);
        }
    };

    private PlayControlCallback playControlCallback = new PlayControlCallback() {

        @Override
        public void onPlayStateChange(boolean isPlaying) {

        }

        @Override
        public void onModeChange(int mode) {
            refleshSelectedMusic();
        }

        @Override
        public void onPlayModeChange(JL_PlayMode mode) {

        }

        @Override
        public void onCoverChange(Bitmap coverbm) {

        }

        @Override
        public void onTitleChange(String title) {
            refleshSelectedMusic();
        }

        @Override
        public void onArtistChange(String artist) {

        }

        @Override
        public void onDurationTimeChange(int currentTime) {

        }

        @Override
        public void onCurrentTimeChange(int currentTime) {

        }

        @Override
        public void onValumeChange(int max, int current) {

        }

        @Override
        public void onDownloadStateChange(boolean complete) {

        }

        @Override
        public void onFailed(String msg) {

        }
    };

    public static DefaultLocalMusicFragment newInstance() {

        return new DefaultLocalMusicFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_default_local_music, container, false);
        // The adapter starts with the player's phone list. Later changes arrive through
        // musicObserver.setNewData.
        mMusicAdapter = new DefaultMusicAdapter(getContext(), JL_MediaPlayerServiceManager.getInstance().getJl_mediaPlayer().getPhoneMusicList());
        mRecyclerView = view.findViewById(R.id.local_music_rc);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        int lineColor = getResources().getColor(R.color.rc_decoration);
        mRecyclerView.addItemDecoration(new CommonDecoration(getContext(), LinearLayoutManager.HORIZONTAL,
                lineColor, 1));
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setAdapter(mMusicAdapter);
        mMusicAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                if (mMusicAdapter != null) {
                    JL_MediaPlayer jl_mediaPlayer = JL_MediaPlayerServiceManager.getInstance().getJl_mediaPlayer();
                    // Compared by reference. If the player is using another list, it is switched
                    // to the phone list, so position indexes the same list the adapter shows. For
                    // example, tapping position 3 plays the fourth phone track.
                    if (jl_mediaPlayer.getData() != jl_mediaPlayer.getPhoneMusicList()) {
                        jl_mediaPlayer.setData(jl_mediaPlayer.getPhoneMusicList());
                    }
                    // The highlight is set by id straight away, before playback starts or the
                    // device replies.
                    mMusicAdapter.setSelectedMusic(mMusicAdapter.getData().get(position).getId());
                    // TF mode is turned off and updateMode(false) is sent to PlayControlImpl
                    // before either play path runs.
                    if (BaseSpeechAiHandler.isTfMode()) {
                        BaseSpeechAiHandler.setTfMode(false);
                    }
                    PlayControlImpl.getInstance().updateMode(false);
                    // In device music mode, playback waits for the device: the track is stored and
                    // the command is sent. Otherwise the track plays directly and any stored track
                    // is dropped.
                    if (JL_BluetoothRcsp.instantiate(getContext()).isDeviceMusicMode()) {
                        currentMucic = mMusicAdapter.getData().get(position);
                        sendModeChangeCmdWhenAalrm(position);
                    } else {
                        currentMucic = null;
                        jl_mediaPlayer.play(position);
                    }
                }
            }
        });
        currentMucic = null;
        // These registrations are released in onDestroy, not in onDestroyView.
        JL_BluetoothRcsp.instantiate(getContext()).registerBluetoothCallback(mJl_bluetoothRcspCallback);
        JL_MediaPlayerServiceManager.getInstance().getJl_mediaPlayer().registerMusicObserver(musicObserver);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The listener is registered here, and the highlight is then synced once with the track
        // already playing.
        PlayControlImpl.getInstance().registerPlayControlListener(playControlCallback);
        refleshSelectedMusic();
    }

    @Override
    public void onDestroy() {
        // Releases the play-control listener, the RCSP callback and the music observer.
        PlayControlImpl.getInstance().unregisterPlayControlListener(playControlCallback);
        JL_BluetoothRcsp.instantiate(getContext()).unregisterBluetoothCallback(mJl_bluetoothRcspCallback);
        JL_MediaPlayerServiceManager.getInstance().getJl_mediaPlayer().unregisterMusicObserver(musicObserver);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() != null && getActivity() instanceof FragmentContainerActivity) {
            ((FragmentContainerActivity) getActivity()).updateTitle(getString(R.string.local_music));
        }
    }

    /**
     * In device music mode the highlight is cleared by passing -1. Otherwise the player's current
     * track is highlighted by id. If no track is current, the highlight is left unchanged.
     */
    public void refleshSelectedMusic() {
        if (JL_BluetoothRcsp.instantiate(getContext()).isDeviceMusicMode()) {
            mMusicAdapter.setSelectedMusic(-1);
        } else {
            Music music = JL_MediaPlayerServiceManager.getInstance().getJl_mediaPlayer().getCurrentPlayMusic();
            if (music != null) {
                mMusicAdapter.setSelectedMusic(music.getId());
            }
        }
    }

    /**
     * 手机端音频模式闹钟模式控制创建
     */
    private void sendModeChangeCmdWhenAalrm(int pos) {
        // Sends the bytes 152, 0, 2. Status 5 resends with the same position. Any other non-zero
        // status drops the stored track and shows a toast. Status 0 keeps the stored track so that
        // onDeviceCommand can play it.
        JL_BluetoothRcsp.instantiate(getContext()).sendCommandToDevice(new byte[]{(byte) 152, 0x00, 0x02}, new JL_BluetoothRcspRespond() {
            @Override
            public void onRespond(int status, int code) {
                super.onRespond(status, code);
                //设备忙时重发
                if (status == 5) {
                    sendModeChangeCmdWhenAalrm(pos);
                } else if (status != 0) {
                    currentMucic = null;
                    ToastUtil.showToastShort(R.string.play_failed);
                }
            }
        });
    }
}
