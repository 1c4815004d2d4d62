/*
 * Hosts one fragment picked by a string tag carried in the launching intent; toFragmentByTag
 * builds that intent with the "fragment_tag" and "bundle_data" extras. A top-right icon animates
 * while the shared music player is playing, and clicking it opens another GenericActivity showing
 * MusicDetailFragment. The player callback is registered from onStart to onStop. A Bluetooth RCSP
 * callback is registered from onCreate to onDestroy and closes the page on disconnect when a tag
 * was given.
 */
package com.jieli.jl_aimate.ui;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.jieli.audio.media_player.JL_MediaPlayer;
import com.jieli.audio.media_player.JL_MediaPlayerCallback;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcsp;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcspCallback;
import com.jieli.component.Logcat;
import com.jieli.component.base.Jl_BaseFragment;
import com.jieli.component.utils.SystemUtil;
import com.jieli.iflytekdeepbrain.R;
import com.jieli.jl_aimate.MainApplication;
import com.jieli.jl_aimate.ui.base.BaseActivity;
import com.jieli.jl_aimate.ui.base.BaseFragment;
import com.jieli.jl_aimate.ui.entertainment.MusicDetailFragment;
import com.jieli.jl_aimate.ui.entertainment.deepbrain.SkillsWebFragment;
import com.jieli.jl_aimate.ui.entertainment.oldtree.AlbumFragment;
import com.jieli.jl_aimate.ui.entertainment.oldtree.AlbumListFragment;
import com.jieli.jl_aimate.ui.settings.AboutFragment;
import com.jieli.jl_aimate.ui.skills.SkillSubFragment;

/**
 * 通用页
 */
public class GenericActivity extends BaseActivity {
    private String TAG = "GenericActivity";
    private ImageView rightIv;
    /**
     * Tag read from the launching intent. When it is null or empty, no fragment was requested, and
     * a device disconnect leaves the activity open.
     */
    private String fragmentTag;

    /**
     * Registered from onCreate to onDestroy on the application context's RCSP instance, so a
     * disconnect also finishes a stopped page.
     */
    private JL_BluetoothRcspCallback callback = new JL_BluetoothRcspCallback() {
        @Override
        public void onConnection(BluetoothDevice device, int status) {
            super.onConnection(device, status);
            // 2: device disconnected
            if (status == 2) {
                onDeviceDisconnect();
            }
        }
    };

    /**
     * Active only between onStart and onStop. Each play, pause or completion event re-reads
     * isPlaying before calling the base method, then starts or stops the icon animation.
     */
    private JL_MediaPlayerCallback mediaPlayerCallback = new JL_MediaPlayerCallback() {
        @Override
        public void onMusicPlay() {
            Logcat.i(TAG, "play music. zzz");
            updateRightIvAnim();
            super.onMusicPlay();
        }

        @Override
        public void onMusicPause() {
            Logcat.i(TAG, "pause music >> ooo");
            updateRightIvAnim();
            super.onMusicPause();
        }

        @Override
        public void onMusicCompletion() {
            updateRightIvAnim();
            super.onMusicCompletion();
        }
    };

    public static void toFragmentByTag(Context context, String fragmentTag) {
        toFragmentByTag(context, fragmentTag, null);
    }

    /**
     * Both extras are always set, and the bundle may be null; onCreate reads them back under the
     * same keys.
     */
    public static void toFragmentByTag(Context context, String fragmentTag, Bundle bundle) {
        Intent intent = new Intent(context, GenericActivity.class);
        intent.putExtra("fragment_tag", fragmentTag);
        intent.putExtra("bundle_data", bundle);
        context.startActivity(intent);
    }

    private JL_MediaPlayer mJL_MusicPlayer;

    @Override
    protected void onStart() {
        // The player is fetched on every start and the callback registered until the stop, so the
        // right icon's animation follows the play state. If there is no player, nothing is
        // registered.
        mJL_MusicPlayer = MainApplication.getApplication().getJL_MusicPlayer();
        if (mJL_MusicPlayer != null) {
            mJL_MusicPlayer.registerMusicPlayerCallback(mediaPlayerCallback);
            updateRightIvAnim();
        }
        super.onStart();
    }

    @Override
    protected void onStop() {
        // Unregisters only when onStart found a player, and uses the same callback instance, so
        // registration and removal match.
        if (mJL_MusicPlayer != null) {
            mJL_MusicPlayer.unregisterMusicPlayerCallback(mediaPlayerCallback);
        }
        super.onStop();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_generic);
        SystemUtil.setImmersiveStateBar(getWindow(), false);
        rightIv = findViewById(R.id.top_right_iv);
        // The icon starts visible; the public updateRightIvStatus can hide it later.
        updateRightIvStatus(true);
        Intent intent = getIntent();
        // Without an intent, no fragment is placed and fragmentTag stays null.
        if (intent != null) {
            fragmentTag = intent.getStringExtra("fragment_tag");
            Bundle bundle = intent.getBundleExtra("bundle_data");
            switchFragmentByTag(fragmentTag, bundle);
        }
        rightIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toMusicDetailFragment();
            }
        });
        JL_BluetoothRcsp.instantiate(getApplicationContext()).registerBluetoothCallback(callback);
    }

    @Override
    protected void onDestroy() {
        JL_BluetoothRcsp.instantiate(getApplicationContext()).unregisterBluetoothCallback(callback);
        super.onDestroy();
    }

    private void onDeviceDisconnect() {
        if (!TextUtils.isEmpty(fragmentTag)) {
            finish();
        }
    }

    private void switchFragmentByTag(String tag, Bundle bundle) {
        // Reuses a fragment already attached under the tag, and the cast requires any such
        // fragment to be a BaseFragment. Six class names are recognised; an unknown tag with
        // nothing attached shows nothing, so a tag like "Foo" leaves the container empty.
        Jl_BaseFragment fragment = (BaseFragment) getSupportFragmentManager().findFragmentByTag(tag);
        if (MusicDetailFragment.class.getSimpleName().equals(tag)) {
            if (fragment == null) {
                fragment = MusicDetailFragment.newInstance();
            }
        } else if (SkillSubFragment.class.getSimpleName().equals(tag)) {
            if (fragment == null) {
                fragment = SkillSubFragment.newInstance();
            }
        } else if (AboutFragment.class.getSimpleName().equals(tag)) {
            if (fragment == null) {
                fragment = AboutFragment.newInstance();
            }
        } else if (SkillsWebFragment.class.getSimpleName().equals(tag)) {
            if (fragment == null) {
                fragment = SkillsWebFragment.newInstance();
            }
        } else if (AlbumFragment.class.getSimpleName().equals(tag)) {
            if (fragment == null) {
                fragment = AlbumFragment.newInstance();
            }
        } else if (AlbumListFragment.class.getSimpleName().equals(tag)) {
            if (fragment == null) {
                fragment = AlbumListFragment.newInstance();
            }
        }
        // The tag is passed to changeFragment so the lookup above can find this fragment later. A
        // null bundle skips setBundle, so the fragment keeps whatever bundle it already had.
        if (fragment != null) {
            if (bundle != null) fragment.setBundle(bundle);
            changeFragment(R.id.generic_container, fragment, tag);
        }
    }

    public void updateTopBar(String s) {
        TextView topBarTv = findViewById(R.id.top_bar_tv);
        // Null or empty text leaves the current title in place. The view is looked up again on
        // each call.
        if (topBarTv != null && !TextUtils.isEmpty(s)) {
            topBarTv.setSelected(true);
            topBarTv.setText(s);
        }
    }

    public void updateRightIvStatus(boolean enable) {
        if (rightIv != null) {
            rightIv.setVisibility(enable ? View.VISIBLE : View.GONE);
        }
    }

    public void updateRightIvAnim() {
        // The icon animates only when a player exists and reports playing; in every other case the
        // animation is stopped.
        boolean isStart = (mJL_MusicPlayer != null && mJL_MusicPlayer.isPlaying());
        if (rightIv != null) {
            // The cast throws if the drawable is not an AnimationDrawable. The catch prints the
            // error and leaves the icon unchanged.
            try {
                AnimationDrawable animationDrawable = (AnimationDrawable) rightIv.getDrawable();
                if (animationDrawable != null) {
                    if (isStart) {
                        animationDrawable.start();
                    } else
                        animationDrawable.stop();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void toMusicDetailFragment() {
        // Opens a new GenericActivity with the music detail tag and no bundle, instead of
        // switching this activity's fragment.
        Intent intent = new Intent(GenericActivity.this, GenericActivity.class);
        intent.putExtra("fragment_tag", MusicDetailFragment.class.getSimpleName());
        startActivity(intent);
    }
}
