/*
 * Base activity whose onCreate makes sure one JL_BluetoothRcsp instance exists for every activity
 * of this type. It also takes the PlayControlImpl singleton, but only once the media player
 * exists. The other overrides only call the superclass.
 */
package com.jieli.ai_commonlib.ui.base;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.KeyEvent;

import com.jieli.ai_commonlib.playcontrol.PlayControlImpl;
import com.jieli.ai_commonlib.utils.JL_MediaPlayerServiceManager;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcsp;
import com.jieli.component.base.Jl_BaseActivity;

/**
 * @ClassName: CommonActivity
 * @Description: 灵智语音Activity基类
 */

public class CommonActivity extends Jl_BaseActivity {
    protected String tag = getClass().getSimpleName();
    /**
     * Static, so one instance is shared across all CommonActivity instances and subclasses. It is
     * created from the application context, which keeps it independent of any single activity's
     * lifetime.
     */
    protected static JL_BluetoothRcsp mJL_BluetoothRcsp = null;

    private PlayControlImpl mPlayControl;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (mJL_BluetoothRcsp == null) {
            mJL_BluetoothRcsp = JL_BluetoothRcsp.instantiate(getApplicationContext());
        }
        // Taken only when the service manager already holds a player. Otherwise it stays null for
        // this activity instance.
        if (mPlayControl == null && JL_MediaPlayerServiceManager.getInstance().getJl_mediaPlayer() != null) {
            this.mPlayControl = PlayControlImpl.getInstance();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
