// Stand-in for WheelView of AndroidPicker's WheelPicker (cn.qqtheme.framework), which is only on
// JitPack. Draws a vertical wheel of strings with the selected one between two divider lines;
// it scrolls by touch and fling, snaps to an item and reports the item it stops on.
package cn.qqtheme.framework.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

public class WheelView extends View {
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mDividerPaint = new Paint();
    private final Scroller mScroller;
    private final GestureDetector mGestureDetector;
    private List<String> mItems = new ArrayList<>();
    private int mTextColor = Color.BLACK;
    private int mVisibleItemCount = 5;
    private float mLineSpaceMultiplier = 2f;
    private boolean mUseWeight;
    private DividerConfig mDividerConfig = new DividerConfig();
    private OnItemSelectListener mOnItemSelectListener;
    /** Scroll position in items: 2.0 puts item 2 in the middle. */
    private float mPosition;
    private int mSelectedIndex;

    public interface OnItemSelectListener {
        void onSelected(int index);
    }

    public static class DividerConfig {
        private float ratio;
        private int color = 0xFF83CDE6;

        /** The part of the width left out of the divider lines, half on each side; 0 = full width. */
        public void setRatio(float ratio) {
            this.ratio = ratio;
        }

        public void setColor(int color) {
            this.color = color;
        }
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScroller = new Scroller(context);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        setTextSize(16);
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                mScroller.forceFinished(true);
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                mPosition = clamp(mPosition + distanceY / itemHeight());
                invalidate();
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                int h = itemHeight();
                mScroller.fling(0, (int) (mPosition * h), 0, (int) -velocityY, 0, 0, 0, (mItems.size() - 1) * h);
                invalidate();
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // A tap on an item above or below the middle turns the wheel to it.
                scrollTo(Math.round(mPosition + (e.getY() - getHeight() / 2f) / itemHeight()));
                return true;
            }
        });
    }

    public void setUseWeight(boolean useWeight) {
        mUseWeight = useWeight;
        requestLayout();
    }

    public void setTextColor(int color) {
        mTextColor = color;
        invalidate();
    }

    public void setTextSize(float sp) {
        mTextPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp,
                getResources().getDisplayMetrics()));
        requestLayout();
    }

    public void setVisibleItemCount(int count) {
        mVisibleItemCount = count;
        requestLayout();
    }

    public void setDividerConfig(DividerConfig config) {
        mDividerConfig = config;
        invalidate();
    }

    public void setLineSpaceMultiplier(float multiplier) {
        mLineSpaceMultiplier = multiplier;
        requestLayout();
    }

    public void setItems(List<String> items) {
        mItems = new ArrayList<>(items);
        mSelectedIndex = (int) clamp(mSelectedIndex);
        mPosition = mSelectedIndex;
        requestLayout();
    }

    public void setSelectedIndex(int index) {
        mScroller.forceFinished(true);
        mSelectedIndex = index;
        mPosition = mSelectedIndex;
        invalidate();
    }

    public void setOnItemSelectListener(OnItemSelectListener listener) {
        mOnItemSelectListener = listener;
    }

    private int itemHeight() {
        return Math.max(1, (int) (mTextPaint.getTextSize() * mLineSpaceMultiplier));
    }

    private float clamp(float position) {
        return Math.max(0, Math.min(position, mItems.size() - 1));
    }

    private void scrollTo(int index) {
        int h = itemHeight();
        int from = (int) (mPosition * h);
        mScroller.startScroll(0, from, 0, (int) clamp(index) * h - from, 300);
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        if (!mUseWeight && MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.EXACTLY) {
            float textWidth = 0;
            for (String item : mItems) textWidth = Math.max(textWidth, mTextPaint.measureText(item));
            width = resolveSize((int) textWidth * 2 + getPaddingLeft() + getPaddingRight(), widthMeasureSpec);
        }
        int height = resolveSize(itemHeight() * mVisibleItemCount + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = mGestureDetector.onTouchEvent(event);
        int action = event.getActionMasked();
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && mScroller.isFinished()) {
            scrollTo(Math.round(mPosition));
        }
        if (action == MotionEvent.ACTION_DOWN) getParent().requestDisallowInterceptTouchEvent(true);
        return handled || super.onTouchEvent(event);
    }

    @Override
    public void computeScroll() {
        if (mScroller.computeScrollOffset()) {
            mPosition = clamp(mScroller.getCurrY() / (float) itemHeight());
            if (mScroller.isFinished()) onScrollFinished();
            invalidate();
        }
    }

    private void onScrollFinished() {
        int index = Math.round(mPosition);
        if (mPosition != index) {
            // A fling ended between two items: snap to the nearer one.
            scrollTo(index);
            return;
        }
        if (index != mSelectedIndex) {
            mSelectedIndex = index;
            if (mOnItemSelectListener != null) mOnItemSelectListener.onSelected(index);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int h = itemHeight();
        float centerY = getHeight() / 2f;
        float centerX = getWidth() / 2f;
        Paint.FontMetrics fm = mTextPaint.getFontMetrics();
        float baseline = -(fm.ascent + fm.descent) / 2f;
        int half = mVisibleItemCount / 2 + 1;
        int first = (int) Math.floor(mPosition) - half;
        for (int i = Math.max(0, first); i <= Math.min(mItems.size() - 1, first + 2 * half + 1); i++) {
            float offset = (i - mPosition) * h;
            float fade = Math.max(0f, 1f - Math.abs(offset) / (half * h));
            mTextPaint.setColor(mTextColor);
            mTextPaint.setAlpha((int) (255 * fade));
            canvas.drawText(mItems.get(i), centerX, centerY + offset + baseline, mTextPaint);
        }
        mDividerPaint.setColor(mDividerConfig.color);
        float inset = getWidth() * mDividerConfig.ratio / 2f;
        canvas.drawLine(inset, centerY - h / 2f, getWidth() - inset, centerY - h / 2f, mDividerPaint);
        canvas.drawLine(inset, centerY + h / 2f, getWidth() - inset, centerY + h / 2f, mDividerPaint);
    }
}
