/*
 * Shows a full-screen, semi-transparent popup with a looping speech GIF over whichever activity is
 * current, and hides it again. Callers use showView and dismissView. These post startTask or
 * stopTask to the main handler after removing any still-pending copy, so repeated requests made
 * before the handler runs collapse into one. showViewAction always dismisses first, then attaches
 * the popup to the current activity's decor view and starts loadGif. The loadGif listener keeps
 * the GifDrawable so that stopAnim can halt it on dismissal. release hides the popup immediately
 * and drops a pending hide.
 */
package com.jieli.jl_aimate.ui.dialog;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.jieli.ai_commonlib.utils.ContextUtil;
import com.jieli.component.ActivityManager;
import com.jieli.component.utils.HandlerManager;
import com.jieli.iflytekdeepbrain.R;
import com.jieli.jlAI.util.Debug;

public class RadioAnimView {
    /**
     * Volatile so that the double-checked locking in getInstance sees a fully built instance.
     */
    private static volatile RadioAnimView mInstance;

    private final String TAG = "RadioAnimView";
    private final Context mContext;
    private final PopupWindow mPopupWindow;
    private final ImageView ivAnim;

    private GifDrawable gifDrawable;

    private final Runnable startTask = new Runnable() {
        @Override
        public void run() {
            showViewAction();
        }
    };

    public final Runnable stopTask = new Runnable() {
        @Override
        public void run() {
            dismissViewAction();
        }
    };

    public static RadioAnimView getInstance() {
        if (mInstance == null) {
            synchronized (RadioAnimView.class) {
                if (mInstance == null) {
                    // The shared instance is built from ContextUtil's context; the public
                    // constructor still allows separate instances with their own popups.
                    mInstance = new RadioAnimView(ContextUtil.getContext());
                }
            }
        }
        return mInstance;
    }

    public RadioAnimView(@NonNull Context context) {
        mContext = context;
        View contentView = LayoutInflater.from(context).inflate(R.layout.view_radio_anim, null);
        ivAnim = contentView.findViewById(R.id.radio_anim);
        mPopupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Not focusable, so the popup does not take input focus from the activity beneath it.
        mPopupWindow.setFocusable(false);
        int backgroundColor = context.getResources().getColor(R.color.bg_half_transparent);
        mPopupWindow.setBackgroundDrawable(new ColorDrawable(backgroundColor));
    }

    public void loadGif() {
        Debug.e(TAG, "----------loadGif  --------");
        // 使用Glide加载GIF动画
        Glide.with(mContext)
                .asGif()
                .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.ALL))
                .load(com.jieli.ai_commonlib.R.mipmap.gif_new_speech_anim)
                .listener(new RequestListener<GifDrawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<GifDrawable> target, boolean isFirstResource) {
                        Debug.e(TAG, "----------loadGif failed--------");
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(GifDrawable resource, Object model, Target<GifDrawable> target, DataSource dataSource, boolean isFirstResource) {
                        Debug.e(TAG, "----------loadGif successed--------");
                        // Kept so that stopAnim can later stop this exact drawable.
                        gifDrawable = resource;
                        // A drawable that is already running is left alone; otherwise it is set to
                        // loop forever and restarted from its first frame.
                        if (resource.isRunning()) return false;
                        resource.setLoopCount(GifDrawable.LOOP_FOREVER);
                        resource.startFromFirstFrame();
                        // Returning false lets Glide still place the drawable into ivAnim.
                        return false;
                    }
                }).into(ivAnim);
    }

    private void stopAnim() {
        Debug.e(TAG, "----------stopAnim  --------" + (gifDrawable == null));
        if (gifDrawable != null) {
            try {
                gifDrawable.stop();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Cleared in finally so that a failing stop still forgets the drawable, and later
                // stopAnim calls do nothing until a new load succeeds.
                gifDrawable = null;
            }
        }
    }

    public void showView() {
        Debug.e(TAG, "----------showView  --------" + (gifDrawable==null));
        //停止当前上次的显示命令
        HandlerManager.getInstance().getMainHandler().removeCallbacks(startTask);
        //添加新的显示命令
        HandlerManager.getInstance().getMainHandler().post(startTask);
    }
    public void showViewAction() {
        // Dismissing first stops any previous animation and hides a popup that may still be
        // showing over another activity.
        dismissViewAction();
        Activity mActivity = ActivityManager.getInstance().getCurrentActivity();
        // With no current activity there is nothing to attach to, so the popup stays hidden.
        if(mActivity == null){
            return;
        }
        Debug.e(TAG, "----------showViewAction  --------" + mActivity.getClass().getName());
        View parent =  mActivity.getWindow().getDecorView();
        if (mPopupWindow != null ) {
            int[] location = new int[2];
            parent.getLocationOnScreen(location);
            mPopupWindow.showAtLocation(parent,
                    Gravity.TOP, 0, 0);
            // The GIF is reloaded on every show because stopAnim dropped the previous drawable.
            loadGif();
        }
    }

    public void dismissView() {
        //停止当前上次的隐藏命令
        HandlerManager.getInstance().getMainHandler().removeCallbacks(stopTask);
        //添加新的隐藏命令
        HandlerManager.getInstance().getMainHandler().post(stopTask);
    }

    public void dismissViewAction() {
        if (mPopupWindow != null) {
           stopAnim();
            if (mPopupWindow.isShowing()) {
                mPopupWindow.dismiss();
            }
        }
    }

    public void release() {
        // Hides at once instead of posting, then removes a hide that was posted but has not run
        // yet.
        dismissViewAction();
        //停止当前上次的隐藏命令
        HandlerManager.getInstance().getMainHandler().removeCallbacks(stopTask);
    }
}
