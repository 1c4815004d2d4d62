/*
 * Draws a thin horizontal progress bar with a thumb and turns touches into progress values.
 * Progress is kept in mProgress on a 0..mMax scale, and onDraw converts it to a pixel position
 * from the current width on every draw, replacing any mCurrentPos set earlier by setProgress or a
 * touch. When touchable, each touch maps its x coordinate to a clamped progress, reports the
 * start, change or stop of the drag to an OnProgressChange listener, and requests a redraw.
 */
package com.jieli.ai_commonlib.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.jieli.ai_commonlib.R;
import com.jieli.component.utils.ValueUtil;

public class DefaultMusicSeekBar extends View {


    //最大进度
    private int mMax = 100;
    //当前位置
    private int mCurrentPos = 0;

    private Paint mPaint;
    private Paint mBgPaint;
    /**
     * Sets both the height of the track and progress bars and the width of the thumb; it is 4dp
     * converted to pixels.
     */
    private int thumbWidth;
    private Rect thumbItem;
    private Rect progressItem;
    private Rect background;
    private boolean touchable = true;
    private OnProgressChange onProgressChange;
    /**
     * The value that gets drawn and reported to the listener.
     */
    private int mProgress;


    public void setTouchable(boolean touchable) {
        this.touchable = touchable;
    }

    public boolean isTouchable() {
        return touchable;
    }

    public int getMax() {
        return mMax;
    }

    public int getProgress() {
        return mProgress;
    }

    public void setProgress(int progress) {
        this.mProgress = progress;
        // Float division keeps the fraction. For example, 25/100 in int math would be 0. With
        // width 400, progress 25 and max 100, the position is 100.
        this.mCurrentPos = (int) (getWidth() * (progress * 1.0f / mMax));
        invalidate();
    }

    public void setMax(int max) {
        // A negative max is ignored and the old one kept; the current progress is not rescaled to
        // the new max.
        if (max < 0) return;
        this.mMax = max;
        invalidate();
    }

    public DefaultMusicSeekBar(Context context) {
        this(context, null);
    }

    public DefaultMusicSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DefaultMusicSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Every constructor reaches this call, so the paints, the empty rects and the touch
        // listener are always set up.
        init(context);
    }

    private void init(Context context) {
        mCurrentPos = 0;
        mMax = 100;
        mPaint = new Paint();
        mPaint.setColor(context.getResources().getColor(R.color.default_music_seek_bar));
        mBgPaint = new Paint();
        mBgPaint.setColor(Color.GRAY);
        thumbWidth = ValueUtil.dp2px(context, 4);
        thumbItem = new Rect(0, 0, 0, 0);
        progressItem = new Rect(0, 0, 0, 0);
        background = new Rect(0, 0, 0, 0);
        setOnTouchListener(onTouchListener);
    }

    @Override
    public void onDraw(Canvas canvas) {
        // A progress above max is reset to 0 rather than clamped, so progress 120 with max 100
        // draws an empty bar.
        if (mProgress > mMax) mProgress = 0;
        mCurrentPos = (int) (getWidth() * (mProgress * 1.0f / mMax));
        progressItem.set(0, 0, mCurrentPos, thumbWidth);
        background.set(0, 0, getWidth(), thumbWidth);
        // Near the edges the thumb is pinned inside the view. With width 400 and thumbWidth 8,
        // position 4 gives a thumb at 0..8, position 396 gives 392..400, and position 200 gives
        // 196..204.
        if (mCurrentPos <= thumbWidth) {
            thumbItem.set(0, 0, thumbWidth, getHeight());
        } else if (mCurrentPos >= getWidth() - thumbWidth) {
            thumbItem.set(getWidth() - thumbWidth, 0, getWidth(), getHeight());
        } else {
            thumbItem.set(mCurrentPos - (thumbWidth / 2), 0, mCurrentPos + (thumbWidth / 2), getHeight());
        }
        // Draw order matters: the grey track goes first, then the progress bar over it, and the
        // thumb last so it stays on top.
        canvas.drawRect(background, mBgPaint);
        canvas.drawRect(progressItem, mPaint);
        canvas.drawRect(thumbItem, mPaint);
    }

    private OnTouchListener onTouchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Returning false lets the event pass on to other handlers, and progress stays
            // unchanged.
            if (!isTouchable()) return false;

            mCurrentPos = (int) (event.getX());
            // For example, x 200 with width 400 and max 100 gives 50. Dragging past an edge
            // gives 0 or max.
            mProgress = Math.max(0, Math.min(mMax, (int) ((event.getX() / getWidth()) * mMax)));
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (null != onProgressChange) {
                    onProgressChange.onStartMove(mProgress);
                }
            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                if (null != onProgressChange) {
                    onProgressChange.onChange(mProgress);
                }
            } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                if (null != onProgressChange) {
                    onProgressChange.onStopMove(mProgress);
                }
            } else {
                // Any other action returns here without a redraw and is not consumed.
                return false;
            }
            invalidate();
            // Returning true on ACTION_DOWN is what lets this view receive the MOVE and UP events
            // that follow.
            return true;
        }
    };

    public void setOnProgressChange(OnProgressChange onProgressChange) {
        this.onProgressChange = onProgressChange;
    }

    public OnProgressChange getOnProgressChange() {
        return onProgressChange;
    }

    /**
     * onStartMove fires on touch down, onChange on each move, and onStopMove on release or cancel,
     * each with the clamped progress.
     */
    public interface OnProgressChange {
        void onStartMove(int progress);

        void onChange(int progress);

        void onStopMove(int progress);
    }

}
