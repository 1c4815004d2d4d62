// Stand-in for the phone music player of the Jieli music player library (com.jieli.audio.media_player),
// which no registry serves. Plays a list of Music on android.media.MediaPlayer, follows the play mode,
// holds audio focus, and keeps the phone's MediaStore music list. Callbacks come on the main thread.
package com.jieli.audio.media_player;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

public class JL_MediaPlayer {
    private static final String TAG = "JL_MediaPlayer";
    private static final int EVENT_PLAY = 0;
    private static final int EVENT_PAUSE = 1;
    private static final int EVENT_COMPLETION = 2;
    private static final int EVENT_CHANGED = 3;
    // Every live player, for pauseAllMusicPlayer.
    private static final List<JL_MediaPlayer> sPlayers = new CopyOnWriteArrayList<>();

    private final Context mContext;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final AudioManager mAudioManager;
    private final MediaPlayer mMediaPlayer = new MediaPlayer();
    private final Set<JL_MediaPlayerCallback> mCallbacks = new CopyOnWriteArraySet<>();
    private final Set<MusicObserver> mObservers = new CopyOnWriteArraySet<>();
    private final Random mRandom = new Random();
    private List<Music> mData;
    private int mIndex = -1;
    private Music mCurrent;
    private JL_PlayMode mPlayMode = JL_PlayMode.ALL_LOOP;
    private boolean mPrepared;
    // True while playing or while preparing a track that is to start.
    private boolean mPlaying;
    private List<Music> mPhoneMusics;

    private final ContentObserver mMediaStoreObserver = new ContentObserver(mMainHandler) {
        @Override
        public void onChange(boolean selfChange) {
            // Not scanned yet: the first getPhoneMusicList reads the new state anyway.
            if (mPhoneMusics == null) {
                return;
            }
            List<Music> musics = scanPhoneMusic();
            if (!sameMusics(musics, mPhoneMusics)) {
                mPhoneMusics = musics;
                for (MusicObserver observer : mObservers) {
                    observer.onChange(musics);
                }
            }
        }
    };

    private final AudioManager.OnAudioFocusChangeListener mFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                pause();
            }
        }
    };

    public JL_MediaPlayer(Context context) {
        mContext = context;
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mPrepared = true;
                // Paused while preparing: stay prepared until play().
                if (mPlaying) {
                    mMediaPlayer.start();
                    fire(EVENT_PLAY, mCurrent);
                }
            }
        });
        mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                onPlayCompletion();
            }
        });
        mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Log.w(TAG, "play error " + what + "," + extra + " : " + mCurrent);
                stopOnError();
                return true;
            }
        });
        context.getContentResolver().registerContentObserver(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, true,
                mMediaStoreObserver);
        sPlayers.add(this);
    }

    public List<Music> getData() {
        return mData;
    }

    /**
     * Keeps the list by reference and does not start playback. The index is that of the current
     * track in the new list, or -1.
     */
    public void setData(List<Music> data) {
        mData = data;
        mIndex = data == null ? -1 : data.indexOf(mCurrent);
    }

    public void play(int index) {
        if (mData == null || index < 0 || index >= mData.size()) {
            return;
        }
        mIndex = index;
        start(mData.get(index));
    }

    /** Plays one track, which need not be in the list. */
    public void play(Music music) {
        mIndex = mData == null ? -1 : mData.indexOf(music);
        start(music);
    }

    /** Resumes the current track, or starts the list at index 0 when there is none. */
    public void play() {
        if (mPlaying) {
            return;
        }
        if (mCurrent == null) {
            play(0);
        } else if (!mPrepared) {
            start(mCurrent);
        } else {
            requestAudioFocus();
            mPlaying = true;
            mMediaPlayer.start();
            fire(EVENT_PLAY, mCurrent);
        }
    }

    public void pause() {
        if (!mPlaying) {
            return;
        }
        mPlaying = false;
        if (mPrepared) {
            mMediaPlayer.pause();
        }
        fire(EVENT_PAUSE, mCurrent);
    }

    public boolean isPlaying() {
        return mPlaying;
    }

    public void playNext() {
        play(nextIndex(1, false));
    }

    public void playPrev() {
        play(nextIndex(-1, false));
    }

    public void seekTo(int msec) {
        if (mPrepared) {
            mMediaPlayer.seekTo(msec);
        }
    }

    /** Position in ms, 0 when no track is ready. */
    public int getCurrentPosition() {
        return mPrepared ? mMediaPlayer.getCurrentPosition() : 0;
    }

    /** Duration in ms, 0 when no track is ready. */
    public int getDuration() {
        return mPrepared ? mMediaPlayer.getDuration() : 0;
    }

    public JL_PlayMode getPlayMode() {
        return mPlayMode;
    }

    public void setPlayMode(JL_PlayMode playMode) {
        mPlayMode = playMode;
    }

    public Music getCurrentPlayMusic() {
        return mCurrent;
    }

    public String getCurrentMusicName() {
        return mCurrent == null || mCurrent.getTitle() == null ? "" : mCurrent.getTitle();
    }

    public void pauseAllMusicPlayer() {
        for (JL_MediaPlayer player : sPlayers) {
            player.pause();
        }
    }

    public void abandonAudioFocus() {
        mAudioManager.abandonAudioFocus(mFocusListener);
    }

    /** There is no caching proxy here: URLs are always played directly. */
    public void setOpenProxy(boolean open) {
    }

    /** The phone's music from MediaStore, the same list object until MediaStore changes. */
    public List<Music> getPhoneMusicList() {
        if (mPhoneMusics == null) {
            mPhoneMusics = scanPhoneMusic();
        }
        return mPhoneMusics;
    }

    public void registerMusicPlayerCallback(JL_MediaPlayerCallback callback) {
        mCallbacks.add(callback);
    }

    public void unregisterMusicPlayerCallback(JL_MediaPlayerCallback callback) {
        mCallbacks.remove(callback);
    }

    public void registerMusicObserver(MusicObserver observer) {
        mObservers.add(observer);
    }

    public void unregisterMusicObserver(MusicObserver observer) {
        mObservers.remove(observer);
    }

    public void release() {
        sPlayers.remove(this);
        mContext.getContentResolver().unregisterContentObserver(mMediaStoreObserver);
        abandonAudioFocus();
        mMainHandler.removeCallbacksAndMessages(null);
        mMediaPlayer.release();
        mPlaying = false;
        mPrepared = false;
    }

    private void start(Music music) {
        mCurrent = music;
        mPrepared = false;
        mPlaying = true;
        mMediaPlayer.reset();
        fire(EVENT_CHANGED, music);
        requestAudioFocus();
        try {
            mMediaPlayer.setDataSource(music.getUrl());
            mMediaPlayer.prepareAsync();
        } catch (Exception e) {
            // IOException, or IllegalArgumentException / IllegalStateException for a source it can't open.
            Log.w(TAG, "can't play " + music.getUrl() + " : " + e);
            stopOnError();
        }
    }

    private void stopOnError() {
        mMediaPlayer.reset();
        mPrepared = false;
        if (mPlaying) {
            mPlaying = false;
            fire(EVENT_PAUSE, mCurrent);
        }
    }

    private void onPlayCompletion() {
        mPlaying = false;
        fire(EVENT_COMPLETION, mCurrent);
        if (mPlayMode == JL_PlayMode.ONE_LOOP) {
            play();
        } else if (mIndex >= 0) {
            // A track that is not in the list ends there.
            play(nextIndex(1, mPlayMode == JL_PlayMode.SEQUENCE));
        }
    }

    /** The index after a step by the play mode, or -1 (end of a SEQUENCE list, or no list). */
    private int nextIndex(int step, boolean stopAtEnd) {
        if (mData == null || mData.isEmpty()) {
            return -1;
        }
        int size = mData.size();
        if (mPlayMode == JL_PlayMode.ALL_RANDOM) {
            return mRandom.nextInt(size);
        }
        if (mIndex < 0) {
            return 0;
        }
        int next = mIndex + step;
        if (stopAtEnd && next >= size) {
            return -1;
        }
        return (next + size) % size;
    }

    private void requestAudioFocus() {
        mAudioManager.requestAudioFocus(mFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    }

    private void fire(final int event, final Music music) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    fire(event, music);
                }
            });
            return;
        }
        for (JL_MediaPlayerCallback callback : mCallbacks) {
            switch (event) {
                case EVENT_PLAY:
                    callback.onMusicPlay();
                    break;
                case EVENT_PAUSE:
                    callback.onMusicPause();
                    break;
                case EVENT_COMPLETION:
                    callback.onMusicCompletion();
                    break;
                default:
                    callback.onMusicChanged(music);
                    break;
            }
        }
    }

    private List<Music> scanPhoneMusic() {
        List<Music> musics = new ArrayList<>();
        String[] projection = {MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.DURATION,
                MediaStore.Audio.Media.SIZE};
        Cursor cursor = mContext.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection,
                MediaStore.Audio.Media.IS_MUSIC + "!=0", null, MediaStore.Audio.Media.TITLE);
        if (cursor == null) {
            return musics;
        }
        while (cursor.moveToNext()) {
            Music music = new Music();
            music.setId(cursor.getLong(0));
            music.setTitle(cursor.getString(1));
            music.setArtist(cursor.getString(2));
            music.setAlbum(cursor.getString(3));
            music.setUrl(cursor.getString(4));
            music.setDuration(cursor.getLong(5));
            music.setSize(cursor.getLong(6));
            music.setLocal(0);
            musics.add(music);
        }
        cursor.close();
        return musics;
    }

    private static boolean sameMusics(List<Music> a, List<Music> b) {
        if (a.size() != b.size()) {
            return false;
        }
        for (int i = 0; i < a.size(); i++) {
            Music x = a.get(i);
            Music y = b.get(i);
            if (x.getId() != y.getId() || !TextUtils.equals(x.getUrl(), y.getUrl())
                    || !TextUtils.equals(x.getTitle(), y.getTitle())) {
                return false;
            }
        }
        return true;
    }
}
