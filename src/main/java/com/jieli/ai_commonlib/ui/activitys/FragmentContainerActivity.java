/*
 * Hosts one fragment below a shared top bar and picks that fragment from the "fragment_tag" extra
 * that toFragmentByTag puts in the start intent. onCreate finds the bar views, wires the back
 * button to onBackPressed, then resolves the tag to one of four default fragments. Hosted
 * fragments can change the bar through updateTitle, updateRightViewIcon and setRightClickListener
 * once onCreate has run.
 */
package com.jieli.ai_commonlib.ui.activitys;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.jieli.ai_commonlib.R;
import com.jieli.ai_commonlib.ui.fragments.DefaultBluetoothFragment;
import com.jieli.ai_commonlib.ui.fragments.DefaultLocalMusicFragment;
import com.jieli.ai_commonlib.ui.fragments.alarm.DefaultAlarmListFrament;
import com.jieli.ai_commonlib.ui.fragments.alarm.DefaultAlarmSettingFragment;
import com.jieli.component.base.Jl_BaseActivity;

/**
 * 通用Fragment容器页：顶部栏（返回、标题、右侧按钮）加一个Fragment
 */
public class FragmentContainerActivity extends Jl_BaseActivity {
    /**
     * Null until onCreate has found it, which is why onTitleChanged checks it.
     */
    private TextView tvTitle;
    private ImageView ivRight;

    /**
     * Opens the container showing the fragment whose simple class name is fragmentTag.
     */
    public static void toFragmentByTag(Context context, String fragmentTag) {
        Intent intent = new Intent(context, FragmentContainerActivity.class);
        // This key must match the one read back in onCreate.
        intent.putExtra("fragment_tag", fragmentTag);
        // Starting from a context that is not an activity needs a new task.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_container);
        tvTitle = findViewById(R.id.container_top_title);
        ivRight = findViewById(R.id.container_top_right);
        findViewById(R.id.container_top_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // A null or unknown tag matches no branch, so the page shows only the top bar.
        switchFragmentByTag(getIntent().getStringExtra("fragment_tag"));
    }

    private void switchFragmentByTag(String tag) {
        // A fragment already added under this tag (after recreation) is reused.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
        // Building a new fragment only when none is found avoids adding a second copy after the
        // activity is recreated.
        if (fragment == null) {
            if (DefaultBluetoothFragment.class.getSimpleName().equals(tag)) {
                fragment = DefaultBluetoothFragment.newInstance();
            } else if (DefaultAlarmListFrament.class.getSimpleName().equals(tag)) {
                fragment = DefaultAlarmListFrament.newInstance();
            } else if (DefaultAlarmSettingFragment.class.getSimpleName().equals(tag)) {
                fragment = DefaultAlarmSettingFragment.newInstance();
            } else if (DefaultLocalMusicFragment.class.getSimpleName().equals(tag)) {
                fragment = DefaultLocalMusicFragment.newInstance();
            }
        }
        if (fragment != null) {
            // The tag is passed along with the fragment so the lookup above can find it later.
            changeFragment(R.id.fragment_container, fragment, tag);
        }
    }

    /**
     * Goes through setTitle, so the activity title and the top bar stay the same.
     */
    public void updateTitle(String title) {
        setTitle(title);
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        // A title change that arrives before onCreate has found the view only changes the activity
        // title.
        if (tvTitle != null) {
            tvTitle.setText(title);
        }
    }

    /**
     * ivRight is set in onCreate, so this and setRightClickListener must be called after it; the
     * button is made visible here together with its icon.
     */
    public void updateRightViewIcon(int resId) {
        ivRight.setImageResource(resId);
        ivRight.setVisibility(View.VISIBLE);
    }

    public void setRightClickListener(View.OnClickListener listener) {
        ivRight.setOnClickListener(listener);
    }
}
