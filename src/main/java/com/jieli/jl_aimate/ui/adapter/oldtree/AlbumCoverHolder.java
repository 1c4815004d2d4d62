package com.jieli.jl_aimate.ui.adapter.oldtree;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.jieli.component.utils.ValueUtil;
import com.jieli.iflytekdeepbrain.R;
import com.jieli.jl_aimate.MainApplication;
import com.jieli.jl_aimate.ui.widget.FastBlur;
import com.oldtree.talk.AlbumInfo;
import com.zhouwei.mzbanner.holder.MZViewHolder;

import java.util.HashSet;
import java.util.Set;

/**
 * Binds an album's title, shortened description and cover into a banner page, and fills the page
 * background with a scaled-down, blurred copy of the cover. Glide loads the cover as a bitmap.
 * Once it arrives, a background task blurs it and posts the result to the background view. Tasks
 * are kept in a bounded set so cancelTaskSet can stop running ones, and a new blur starts only
 * while the blurImageTask field is null.
 */
class AlbumCoverHolder implements MZViewHolder<AlbumInfo> {
    private ImageView ivCoverBg;
    private ImageView ivAlbumCover;
    private TextView tvAlbumTitle;
    private TextView tvAlbumDesc;
    private BlurImageTask blurImageTask;
    /**
     * Each side is divided by 5 before blurring, e.g. a 300x300 cover becomes 60x60, which makes
     * the blur far cheaper.
     */
    private int scaleRatio = 5;
    /**
     * Blur radius passed to FastBlur; it applies to the downscaled bitmap.
     */
    private int blurRadius = 10;
    private Set<BlurImageTask> taskSet = null;

    @Override
    public View createView(Context context) {
        // Inflated without a parent, so layout_ attributes on the XML root element are not
        // applied.
        View view = LayoutInflater.from(context).inflate(R.layout.item_recommend_cover, null);
        ivCoverBg = view.findViewById(R.id.item_cover_bg);
        ivAlbumCover = view.findViewById(R.id.item_album_cover);
        tvAlbumTitle = view.findViewById(R.id.item_album_name);
        tvAlbumDesc = view.findViewById(R.id.item_album_desc);
        return view;
    }

    @SuppressLint("CheckResult")
    @Override
    public void onBind(Context context, int position, AlbumInfo data) {
        if (data != null) {
            tvAlbumTitle.setText(data.getTitle());
            String info = data.getInfo();
            // Descriptions longer than 32 characters are cut to 32 and suffixed with "...", e.g. a
            // 40-character text shows 35 characters.
            if (info.length() > 32) info = info.substring(0, 32) + "...";
            tvAlbumDesc.setText(info);
            ivCoverBg.setTag(position);
            String coverUrl = data.getCoverUrl();
            RequestOptions options = new RequestOptions()
                    .override(ValueUtil.dp2px(context, 100), ValueUtil.dp2px(context, 100))
                    .fallback(R.mipmap.bg_default_short)
                    .error(R.mipmap.bg_default_short);
            // Glide loads through the application context, so the request follows the app's
            // lifetime instead of an Activity's.
            Glide.with(MainApplication.getApplication())
                    .asBitmap()
                    .apply(options)
                    .load(coverUrl)
                    .into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                            if (resource != null) {
                                ivAlbumCover.setImageBitmap(resource);
                                // While a blur is still pending for this holder, no new blur task
                                // is started.
                                if (blurImageTask == null) {
                                    blurImageTask = new BlurImageTask();
                                    // If the set refuses the task, the task is never executed.
                                    if (addTask(blurImageTask)) {
                                        blurImageTask.execute(resource);
                                    }
                                }
                            }
                        }
                    });
        }

    }

    public boolean addTask(BlurImageTask task) {
        if (task != null) {
            if (taskSet == null) {
                taskSet = new HashSet<>();
            }
            // The size is checked before adding, so the set can reach 7 tasks: with 6 present the
            // check passes and a seventh is added. A duplicate makes add return false.
            if (taskSet.size() <= 6) {
                return taskSet.add(task);
            }
        }
        return false;
    }

    public void cancelTaskSet() {
        if (taskSet != null) {
            for (BlurImageTask task : taskSet) {
                if (task != null) task.cancel(true);
            }
            // Cleared after cancelling, so later addTask calls start from empty. A cancelled task
            // never reaches onPostExecute, so its slot is freed here.
            taskSet.clear();
            blurImageTask = null;
        }
    }

    @SuppressLint("StaticFieldLeak")
    private class BlurImageTask extends AsyncTask<Bitmap, Void, Bitmap> {

        @Override
        protected Bitmap doInBackground(Bitmap... params) {
            Bitmap sourceBitmap = params[0];
            Bitmap bitmap = null;
            if (sourceBitmap != null) {
                // The bitmap is scaled down first and FastBlur runs on the smaller copy.
                bitmap = FastBlur.doBlur(Bitmap.createScaledBitmap(sourceBitmap,
                        sourceBitmap.getWidth() / scaleRatio,
                        sourceBitmap.getHeight() / scaleRatio, false), blurRadius, true);
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // On completion, the task the blurImageTask field points to is removed from the set
            // and the field is cleared, so the next loaded cover can start a blur.
            if (taskSet != null) {
                taskSet.remove(blurImageTask);
            }
            blurImageTask = null;
            super.onPostExecute(bitmap);
            if (bitmap != null) {
                // A null result leaves whatever background the view already shows.
                ivCoverBg.setImageBitmap(bitmap);
            }
        }
    }
}
