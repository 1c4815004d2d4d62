/*
 * Drives music playback on a device reached over the RCSP Bluetooth link and mirrors the device's
 * state into a PlayControlCallback. Each control call either hands off to AiRcspManager when
 * BaseSpeechAiHandler reports TF mode, clearing that flag first, or sends an RCSP command. That
 * command's response resends it on status 5, reports failure on any other non-zero status, and on
 * success sometimes calls refresh. A registered RCSP callback pushes title, volume, mode, times
 * and play state back to the UI callback. A Handler-driven runnable advances a local millisecond
 * clock once a second, and only while onStart has set the foreground flag.
 */
package com.jieli.ai_commonlib.playcontrol;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

import com.jieli.ai_commonlib.BaseSpeechAiHandler;
import com.jieli.ai_commonlib.R;
import com.jieli.ai_commonlib.communicaion.AiRcspManager;
import com.jieli.audio.media_player.JL_PlayMode;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcsp;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcspCallback;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcspRespond;
import com.jieli.component.Logcat;
import com.jieli.component.utils.ToastUtil;

/**
 * Description: 手表本地资源播放控制接口实现
 */
class BluetoothPlayControlImpl implements PlayControl {
    /**
     * Receiver for all UI updates; every path checks it for null first, so device events that
     * arrive before setPlayControlCallback are dropped.
     */
    private PlayControlCallback mPlayControlCallback;
    private Context mContext;
    /**
     * The RCSP callback is registered on this object in the constructor, so release must be called
     * to unregister it.
     */
    private JL_BluetoothRcsp mJl_bluetoothRcsp;
    private String tag = getClass().getSimpleName();
    /**
     * 时间
     */
    private int currentTime;

    /**
     * 是否处于前台
     */
    private boolean onFrontdesk = false;
    /**
     * Static, so it is shared by every instance: after one successful volume set, volume calls on
     * any instance return early until refresh, a volume callback or a connection event clears it.
     */
    private static boolean isSetVolume = false;

    /**
     * Field initializers, including mHandler, mRunnable and the RCSP callback, run before this
     * body, so the callback registered here is already built.
     */
    public BluetoothPlayControlImpl(JL_BluetoothRcsp bluetoothRcsp, Context context) {
        this.mJl_bluetoothRcsp = bluetoothRcsp;
        this.mJl_bluetoothRcsp.registerBluetoothCallback(mJl_bluetoothRcspCallback);
        mContext = context.getApplicationContext();
    }



    /**
     * Created with the no-argument constructor, so it binds to the Looper of the thread that
     * constructs this object, and mRunnable runs on that thread.
     */
    private Handler mHandler = new Handler();

    /**
     * Local playback clock: each run adds 1000 ms and reschedules itself one second later.
     * Example: after the device reports 12 s, currentTime goes 12000, 13000, 14000 until stopped.
     */
    private Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            // Once onPause has cleared the flag, the next tick ends the loop without reporting a
            // time.
            if (!onFrontdesk) {
                mHandler.removeCallbacks(mRunnable);
                return;
            }
            currentTime += 1000;
            // Removing before posting keeps at most one pending tick even when the runnable is
            // also posted from elsewhere.
            mHandler.removeCallbacks(mRunnable);
            mHandler.postDelayed(mRunnable, 1000);
            if (mPlayControlCallback != null) {
                mPlayControlCallback.onCurrentTimeChange(currentTime);
            }
        }
    };

    @Override
    public void playNext() {
        // The TF flag is cleared before delegating, so the following control call goes over RCSP
        // instead.
        if (BaseSpeechAiHandler.isTfMode()){//TF卡播放
            BaseSpeechAiHandler.setTfMode(false);//播放TF mode结束
            AiRcspManager.recoverModeAndNext();
        }else {
            mJl_bluetoothRcsp.deviceMusicPlayNext(new JL_BluetoothRcspRespond() {
                @Override
                public void onRespond(int status, int error) {
                    super.onRespond(status, error);
                    // Status 5 resends the same command from inside its own response, with no
                    // retry limit.
                    if (status == 5) {
                        playNext();
                    } else if (status != 0) {
                        if (mPlayControlCallback != null)
                            mPlayControlCallback.onFailed(mContext.getResources().getString(R.string.play_tf_res_failed));
                    } else {
                        Logcat.e("playNext","--------------------------------------------");
                        // On success, refresh pushes the new track's title, mode, volume and play
                        // state to the UI.
                        refresh();



                    }
                }
            });
        }

    }

    @Override
    public void playOrPause() {
        // Chooses by the play state cached by the RCSP library, not by anything tracked in this
        // class.
        if (mJl_bluetoothRcsp.isDeviceMusicPlay()) {
            pause();
        } else {
            play();
        }
    }

    @Override
    public void playPre() {
        if (BaseSpeechAiHandler.isTfMode()){//TF卡播放
            BaseSpeechAiHandler.setTfMode(false);//播放TF mode结束
            AiRcspManager.recoverModeAndPrev();
        }else {
            mJl_bluetoothRcsp.deviceMusicPlayPrev(new JL_BluetoothRcspRespond() {
                @Override
                public void onRespond(int status, int error) {
                    super.onRespond(status, error);
                    if (status == 5) {
                        playPre();
                    } else if (status != 0) {
                        if (mPlayControlCallback != null)
                            mPlayControlCallback.onFailed(mContext.getResources().getString(R.string.play_tf_res_failed));
                    } else {
                        refresh();
                    }
                }
            });
        }

    }

    @Override
    public void play() {
        if (BaseSpeechAiHandler.isTfMode()){//TF卡播放
            BaseSpeechAiHandler.setTfMode(false);//播放TF mode结束
            AiRcspManager.recoverModeAndPlay();
        }else {
            // Unlike next and previous, success does not refresh; the new play state arrives
            // through onDeviceCommand.
            mJl_bluetoothRcsp.deviceMusicPlay(new JL_BluetoothRcspRespond() {
                @Override
                public void onRespond(int status, int error) {
                    super.onRespond(status, error);
                    if (status == 5) {
                        play();
                    } else if (status != 0) {
                        if (mPlayControlCallback != null)
                            mPlayControlCallback.onFailed(mContext.getResources().getString(R.string.play_tf_res_failed));
                    }
                }
            });
        }
    }

    @Override
    public void pause() {
        if (BaseSpeechAiHandler.isTfMode()){//TF卡播放
            BaseSpeechAiHandler.setTfMode(false);//播放TF mode结束
            AiRcspManager.recoverModeAndPause();
        }else {
            mJl_bluetoothRcsp.deviceMusicPause(new JL_BluetoothRcspRespond() {
                @Override
                public void onRespond(int status, int error) {
                    super.onRespond(status, error);
                    if (status == 5) {
                        pause();
                    } else if (status != 0) {
                        // Any non-zero status other than 5 is reported with the same TF-resource
                        // failure text used by the other playback commands.
                        if (mPlayControlCallback != null && mContext != null)
                            mPlayControlCallback.onFailed(mContext.getResources().getString(R.string.play_tf_res_failed));
                    }
                }
            });
        }
    }

    @Override
    public void setVolume(final int value) {
        // Once a set has succeeded, further calls return quietly with no callback until the static
        // flag is cleared.
        if (isSetVolume) return;
        // With no connected device, nothing is sent and no failure is reported.
        if (mJl_bluetoothRcsp.getConnectedDevice() != null) {
            mJl_bluetoothRcsp.setVolume(value, new JL_BluetoothRcspRespond() {
                @Override
                public void onRespond(int status, int error) {
                    super.onRespond(status, error);
                    if (status == 5) {
                        // The retry passes the guard again because isSetVolume is still false
                        // after a status-5 response.
                        setVolume(value);
                    } else if (status != 0) {
                        if (mPlayControlCallback != null)
                            mPlayControlCallback.onFailed(mContext.getResources().getString(R.string.set_volume_failed));
                    } else {
                        // The toast shows the requested value, not a value read back from the
                        // device.
                        isSetVolume = true;
                        ToastUtil.showToastTop("当前音量：" + value, Toast.LENGTH_SHORT);
                    }
                }
            });
        }
    }

    /**
     * Steps from the cached current volume and caps at maxVolume. Example: current 10, max 15,
     * step 6 gives target 16, so 15 is sent.
     */
    private void volumeUp(int value) {
        // Logs before the guard, so calls blocked by isSetVolume still appear in the log.
        Logcat.i("zzc", "volumeUp : " + mJl_bluetoothRcsp.getStateInfos().currentVolume);
        if (isSetVolume) return;
        if (mJl_bluetoothRcsp.getConnectedDevice() != null) {
            final int currentVolume = mJl_bluetoothRcsp.getStateInfos().currentVolume;
            // At exactly the maximum, only a toast is shown and no command is sent.
            if (currentVolume == mJl_bluetoothRcsp.getStateInfos().maxVolume) {
                //音量已经到达最大值
                ToastUtil.showToastTop("当前音量：" + currentVolume, Toast.LENGTH_SHORT);
                return;
            }

            int targetVolume = currentVolume + value;
            int newVolume = targetVolume > mJl_bluetoothRcsp.getStateInfos().maxVolume ? mJl_bluetoothRcsp.getStateInfos().maxVolume : targetVolume;

            setVolume(newVolume);
        }
    }

    @Override
    public void volumeUp() {
        // Button presses step by 6; the ByHand variants step by 1.
        volumeUp(6);
    }

    @Override
    public void volumeDown() {
        volumeDown(6);
    }

    /**
     * Steps down from the cached current volume and floors at 0. Example: current 4, step 6 gives
     * target -2, so 0 is sent.
     */
    private void volumeDown(int value) {
        Logcat.i("zzc", "volumeDown : " + mJl_bluetoothRcsp.getStateInfos().currentVolume);
        if (isSetVolume) return;
        if (mJl_bluetoothRcsp.getConnectedDevice() != null) {
            int currentVolume = mJl_bluetoothRcsp.getStateInfos().currentVolume;

            // Only an exact zero counts as the floor; any positive volume still sends a command.
            if (currentVolume == 0) {
                //音量已经到达最小值
                ToastUtil.showToastTop("当前音量：" + currentVolume, Toast.LENGTH_SHORT);
                return;
            }

            int targetVolume = currentVolume - value;
            int newVolume = targetVolume < 0 ? 0 : targetVolume;
            setVolume(newVolume);
        }
    }

    @Override
    public void volumeDownByHand() {
        volumeDown(1);
    }

    @Override
    public void volumeUpByHand() {
        volumeUp(1);
    }


    @Override
    public void setPlaymode(final JL_PlayMode playmode) {
        mJl_bluetoothRcsp.deviceMusicSetPlayMode(playmode.getValue(), new JL_BluetoothRcspRespond() {
            @Override
            public void onRespond(int status, int error) {
                super.onRespond(status, error);
                if (status == 5) {
                    setPlaymode(playmode);
                } else if (status != 0) {
                    if (mPlayControlCallback != null)
                        mPlayControlCallback.onFailed(mContext.getResources().getString(R.string.set_play_mode_failed));
                }
            }
        });
    }

    @Override
    public void setNextPlaymode() {
        // Play modes are single-bit codes (1, 2, 4, 8, 16, as in getPlayMode), so shifting left by
        // one picks the next mode. Example: 4 becomes 8; 16 becomes 32, which is above 16 and
        // wraps to 1.
        int currentPlayMode = mJl_bluetoothRcsp.getStateInfos().currentPlayMode << 1;
        int value = currentPlayMode > 16 ? 1 : currentPlayMode;

        mJl_bluetoothRcsp.deviceMusicSetPlayMode(value, new JL_BluetoothRcspRespond() {
            @Override
            public void onRespond(int status, int error) {
                super.onRespond(status, error);
                if (status == 5) {
                    // The retry recomputes the next mode from the current state info rather than
                    // resending value.
                    setNextPlaymode();
                } else if (status != 0) {
                    if (mPlayControlCallback != null)
                        mPlayControlCallback.onFailed(mContext.getResources().getString(R.string.set_play_mode_failed));
                }
            }
        });
    }

    @Override
    public void seekTo(int msec) {
        //拖动进度暂时未处理
    }

    @Override
    public void setPlayControlCallback(PlayControlCallback cb) {
        this.mPlayControlCallback = cb;
    }

    @Override
    public void refresh() {

        // Does nothing until both the RCSP object and a UI callback exist.
        if (mJl_bluetoothRcsp != null && mPlayControlCallback != null) {
            mPlayControlCallback.onDownloadStateChange(false);
            //手表目前没有下载
            if (isPlay()) {
                // Asks for current and total time only while the device is playing.
                requestMusicStartPosition();
            }
            mPlayControlCallback.onPlayStateChange(mJl_bluetoothRcsp.isDeviceMusicPlay());
            mPlayControlCallback.onTitleChange(mJl_bluetoothRcsp.getStateInfos().fileNmae);
            mPlayControlCallback.onPlayModeChange(getPlayMode(mJl_bluetoothRcsp.getStateInfos().currentPlayMode));
            mPlayControlCallback.onValumeChange(mJl_bluetoothRcsp.getStateInfos().currentVolume, mJl_bluetoothRcsp.getStateInfos().maxVolume);
            // Cover art is always cleared to null, and the download state is always reported as
            // false.
            mPlayControlCallback.onCoverChange(null);
            // Each refresh clears the volume guard, so another volume change is allowed
            // afterwards.
            isSetVolume = false;
        }
    }

    private void requestMusicStartPosition() {
        // Requests the current-time and total-time attributes of the device's music mode. This
        // response only looks at status: 5 calls refresh again, which re-requests while playing; 0
        // only logs; any other status stops the ticker.
        int[] value = new int[]{JL_BluetoothRcsp.ATTR_CURRENT_TIME, JL_BluetoothRcsp.ATTR_TOTAL_TIME};
        mJl_bluetoothRcsp.getModeAttributeValue(
                value,
                mJl_bluetoothRcsp.getDeviceMusicModeIndex(),
                new JL_BluetoothRcspRespond() {
                    @Override
                    public void onRespond(int status, int error) {
                        super.onRespond(status, error);
                        if (status == 5) {
                            refresh();
                        } else if (status == 0) {
                            Logcat.e("getModeAttributeValue","----------------------------------------------");

                        } else {
                            mHandler.removeCallbacks(mRunnable);
                        }
                    }
                }
        );
    }

    @Override
    public void release() {
        // Stops the ticker and unregisters from RCSP, so device events no longer reach this
        // object.
        mHandler.removeCallbacks(mRunnable);
        mJl_bluetoothRcsp.unregisterBluetoothCallback(mJl_bluetoothRcspCallback);
    }

    @Override
    public boolean isPlay() {
        return mJl_bluetoothRcsp.isDeviceMusicPlay();
    }

    private JL_BluetoothRcspCallback mJl_bluetoothRcspCallback = new JL_BluetoothRcspCallback() {
        @Override
        public boolean onDeviceCommand(byte[] cmd, byte[] executeParam) {
            // Without a UI callback, returns false at once and skips the superclass handling.
            if (mPlayControlCallback == null)
                return false;
            // A command for the music mode index with cmd[2] equal to 3 carries play state in
            // cmd[3]; 0 means playing.
            if ((cmd[1] & 0xFF) == mJl_bluetoothRcsp.getDeviceMusicModeIndex()
                    && cmd.length > 4 && (cmd[2] & 0xff) == 3) {
                boolean isPlay = (cmd[3] & 0xff) == 0x00;
                if (isPlay) {
                    // Playing refetches the times, whose arrival restarts the ticker; any other
                    // state stops the ticker straight away.
                    requestMusicStartPosition();
                } else {
                    mHandler.removeCallbacks(mRunnable);
                }
                mPlayControlCallback.onPlayStateChange(isPlay);
            } else if (cmd[0] == (byte) 0x84 && cmd[1] == (byte) 0x00) {
                mHandler.removeCallbacks(mRunnable);
            }
            return super.onDeviceCommand(cmd, executeParam);
        }

        @Override
        public void onMaxVolumeCallback(int maxVolume) {
            // A device volume report clears the static guard, so the next user volume change is
            // sent.
            isSetVolume = false;
            super.onMaxVolumeCallback(maxVolume);
            if (mPlayControlCallback == null) return;
            mPlayControlCallback.onValumeChange(mJl_bluetoothRcsp.getStateInfos().currentVolume, maxVolume);
        }

        @Override
        public void onCurrentVolumeCallback(int volume) {
            isSetVolume = false;
            super.onCurrentVolumeCallback(volume);
            if (mPlayControlCallback == null) return;
            mPlayControlCallback.onValumeChange(volume, mJl_bluetoothRcsp.getStateInfos().maxVolume);
        }

        @Override
        public void onDeviceMusicPlayFileNameCallback(String name) {
            super.onDeviceMusicPlayFileNameCallback(name);
            if (mPlayControlCallback == null) return;
            mPlayControlCallback.onTitleChange(name);
            mPlayControlCallback.onArtistChange("");
            mPlayControlCallback.onCoverChange(null);
        }

        @Override
        public void onDeviceMusicCurrentPlayTimeCallback(int seconds) {
            super.onDeviceMusicCurrentPlayTimeCallback(seconds);
            if (mPlayControlCallback == null) return;
            // The device reports seconds, converted to ms, which resyncs the local clock. The tick
            // is posted with no delay and adds 1000 at once, so a report of 12 s shows 12000 and
            // then 13000 soon after, while in the foreground.
            currentTime = seconds * 1000;
            if (mJl_bluetoothRcsp.isDeviceMusicPlay()) {
                mHandler.removeCallbacks(mRunnable);
                // Posted even in the background; the runnable itself then stops on the onFrontdesk
                // check.
                mHandler.post(mRunnable);
            }
            mPlayControlCallback.onCurrentTimeChange(currentTime);
        }

        @Override
        public void onDeviceMusicStartTimeCallback(int msec) {
            super.onDeviceMusicStartTimeCallback(msec);
            //暂时不设置开始时间
        }

        @Override
        public void onDeviceMusicTotalTimeCallback(int seconds) {
            super.onDeviceMusicTotalTimeCallback(seconds);
            if (mPlayControlCallback == null) return;
            // Total time arrives in seconds and is passed on in milliseconds.
            mPlayControlCallback.onDurationTimeChange(seconds * 1000);
        }

        @Override
        public void onDeviceMusicCurrentPlayModeCallback(int mode) {
            super.onDeviceMusicCurrentPlayModeCallback(mode);
            Logcat.e(tag,"-------------onDeviceMusicCurrentPlayModeCallback---------------"+mode);
            if (mPlayControlCallback == null) return;
            mPlayControlCallback.onPlayModeChange(getPlayMode(mode));
        }

        @Override
        public void onConnection(BluetoothDevice device, int status) {
            super.onConnection(device, status);
            // A connection event clears the volume guard, so a new connection starts with volume
            // changes allowed.
            isSetVolume = false;
        }
    };

    @Override
    public void onStart() {
        // The ticker starts here only if the device is already playing; otherwise a later time
        // report starts it.
        onFrontdesk = true;
        if (isPlay()) {
            mHandler.post(mRunnable);
        }
    }

    @Override
    public void onPause() {
        onFrontdesk = false;
        // Clearing the flag alone would stop the loop only at its next tick; removing callbacks
        // stops it at once.
        mHandler.removeCallbacks(mRunnable);
    }

    /**
     * Maps the device's single-bit mode codes to JL_PlayMode; any other code, including 0 or a
     * combination of bits, gives NONE.
     */
    private JL_PlayMode getPlayMode(int mode) {
        switch (mode) {
            case 1:
                return JL_PlayMode.ALL_LOOP;
            case 2:
                return JL_PlayMode.DEVICE_LOOP;
            case 4:
                return JL_PlayMode.ONE_LOOP;
            case 8:
                return JL_PlayMode.ALL_RANDOM;
            case 16:
                return JL_PlayMode.FOLDER_LOOP;
            default:
                return JL_PlayMode.NONE;
        }
    }
}
