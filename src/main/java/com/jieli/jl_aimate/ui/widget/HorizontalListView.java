/*
 * Shows adapter items side by side as consecutive children, starting at adapter position
 * mFirstPosition, with child 0's left edge tracked in mFirstLeft. A layout pass rebuilds the
 * children from that anchor when the data or the size changed. fillGap then adds and drops views
 * to cover the width, and correctEdges pins the ends. Touches go through the GestureDetector: a
 * drag calls trackScroll directly, while a fling lets the Scroller feed per-frame distances to
 * trackScroll through mFlingRunnable. Removed views go to a per-type recycler that obtainView
 * draws on.
 */
package com.jieli.jl_aimate.ui.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ScrollView;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

/**
 * A list laid out left to right. It holds views only for the visible items (scrolled-out views
 * are reused), scrolls sideways by drag and fling, and reports taps through the
 * OnItemClickListener.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {
    private ListAdapter mAdapter;
    /**
     * Adapter position of child 0 and the left edge of child 0: the layout's anchor.
     */
    private int mFirstPosition = 0;
    /**
     * Where filling starts when there are no children; offsetChildren and fillGap keep it equal to
     * child 0's left edge.
     */
    private int mFirstLeft;
    /**
     * Set by the observer or by setSelection; the next layout discards every child and rebuilds
     * from the anchor.
     */
    private boolean mDataChanged = false;
    /**
     * Views scrolled out, one list per view type.
     */
    private List<List<View>> mRecycler = new ArrayList<>();
    private ScrollView mScrollView;
    private Scroller mScroller;
    /**
     * Scroller position at the previous fling frame; the difference to the current position is the
     * step passed to trackScroll.
     */
    private int mLastFlingX;
    private GestureDetector mGestureDetector;

    private DataSetObserver mDataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            mDataChanged = true;
            requestLayout();
        }

        @Override
        public void onInvalidated() {
            mDataChanged = true;
            requestLayout();
        }
    };

    private GestureDetector.SimpleOnGestureListener mGestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            // Touching a list that is still flinging stops it, and returning true lets the
            // detector receive the rest of the gesture.
            mScroller.forceFinished(true);
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // A sideways drag belongs to this list, not to the vertical ScrollView around it.
            if (mScrollView != null && Math.abs(distanceX) > Math.abs(distanceY)) {
                mScrollView.requestDisallowInterceptTouchEvent(true);
            }
            // distanceX is positive when the finger moves left, and trackScroll then moves the
            // content left.
            trackScroll((int) distanceX);
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            mLastFlingX = 0;
            // Negating the velocity gives the Scroller the same sign as drag distances, and the
            // limits are unbounded because trackScroll detects the ends.
            mScroller.fling(0, 0, (int) -velocityX, 0, Integer.MIN_VALUE, Integer.MAX_VALUE, 0, 0);
            postOnAnimation(mFlingRunnable);
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                if (e.getX() >= child.getLeft() && e.getX() < child.getRight()
                        && e.getY() >= child.getTop() && e.getY() < child.getBottom()) {
                    // Example: with mFirstPosition 4, a tap inside child 2 reports position 6.
                    int position = mFirstPosition + i;
                    performItemClick(child, position, mAdapter.getItemId(position));
                    return true;
                }
            }
            // A tap in padding or between items selects nothing.
            return false;
        }
    };

    private Runnable mFlingRunnable = new Runnable() {
        @Override
        public void run() {
            // False once the Scroller has finished or was force-finished, which stops the chain of
            // posts.
            if (!mScroller.computeScrollOffset()) return;
            int x = mScroller.getCurrX();
            // Example: currX of 0, 40 and 70 on successive frames gives steps of 40 and 30.
            int dx = x - mLastFlingX;
            mLastFlingX = x;
            // The fling ends when the list reaches either end.
            if (trackScroll(dx)) {
                postOnAnimation(this);
            } else {
                mScroller.forceFinished(true);
            }
        }
    };

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mFirstLeft = getPaddingLeft();
        mScroller = new Scroller(context);
        mGestureDetector = new GestureDetector(context, mGestureListener);
    }

    /**
     * The vertical ScrollView this list sits in; it is kept from taking over a sideways drag.
     */
    public void setScrollView(ScrollView scrollView) {
        mScrollView = scrollView;
    }

    @Override
    public ListAdapter getAdapter() {
        return mAdapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // Unregistering the old adapter keeps its changes from triggering layouts here.
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mDataObserver);
        }
        mAdapter = adapter;
        if (mAdapter != null) {
            mAdapter.registerDataSetObserver(mDataObserver);
        }
        // Recycled views belong to the old adapter's view types, so they are discarded.
        mRecycler.clear();
        removeAllViewsInLayout();
        mFirstPosition = 0;
        mFirstLeft = getPaddingLeft();
        // The children are already removed, so no rebuild is pending.
        mDataChanged = false;
        requestLayout();
    }

    @Override
    public View getSelectedView() {
        return null;
    }

    /**
     * Shows the item at position first.
     */
    @Override
    public void setSelection(int position) {
        // Not checked here; onLayout falls back to position 0 when this is at or past the item
        // count.
        mFirstPosition = position;
        mFirstLeft = getPaddingLeft();
        mDataChanged = true;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Without a fixed height, the list is as tall as its first item.
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        // Example: a 48 px item with 8 px top and bottom padding gives 64; under AT_MOST 50 the
        // height becomes 50.
        if (heightMode != MeasureSpec.EXACTLY && mAdapter != null && mAdapter.getCount() > 0) {
            View child = obtainView(0);
            measureItem(child, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            int height = child.getMeasuredHeight() + getPaddingTop() + getPaddingBottom();
            if (heightMode == MeasureSpec.AT_MOST) {
                height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
            }
            // The measured view goes to the recycler, so the first layout can reuse it.
            recycle(0, child);
            setMeasuredDimension(getMeasuredWidth(), height);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (mAdapter == null) return;
        if (mDataChanged || changed) {
            // Rebuild the children from the anchor.
            for (int i = 0; i < getChildCount(); i++) {
                // Recycled with their positions while mFirstPosition still matches the children.
                recycle(mFirstPosition + i, getChildAt(i));
            }
            removeAllViewsInLayout();
            // When the data shrank below the anchor, filling restarts at the first item.
            if (mFirstPosition >= mAdapter.getCount()) {
                mFirstPosition = 0;
                mFirstLeft = getPaddingLeft();
            }
            mDataChanged = false;
        }
        // After a rebuild there are no children, so filling starts from mFirstLeft.
        fillGap();
        correctEdges();
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = mGestureDetector.onTouchEvent(event);
        int action = event.getActionMasked();
        // Ends onScroll's request, so the ScrollView can take later vertical gestures again.
        if (mScrollView != null && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)) {
            mScrollView.requestDisallowInterceptTouchEvent(false);
        }
        return handled || super.onTouchEvent(event);
    }

    /**
     * Moves the content dx pixels to the left (right for a negative dx). Returns whether it
     * moved; it stops at both ends.
     */
    private boolean trackScroll(int dx) {
        // With no children nothing can move, and a fling stops on this false.
        if (getChildCount() == 0) return false;
        int oldPosition = mFirstPosition;
        int oldLeft = getChildAt(0).getLeft();
        offsetChildren(-dx);
        fillGap();
        correctEdges();
        invalidate();
        // Example: at the left end, dragging right is undone by correctEdges, the anchor is
        // unchanged and the result is false.
        return mFirstPosition != oldPosition || getChildAt(0).getLeft() != oldLeft;
    }

    /**
     * Adds views for items that came into view, then drops the ones that left it (keeping at
     * least one as the anchor).
     */
    private void fillGap() {
        int count = mAdapter.getCount();
        int leftEdge = getPaddingLeft();
        int rightEdge = getWidth() - getPaddingRight();
        // Items are appended after the last child's right edge until the right padding is reached
        // or the items run out.
        int right = getChildCount() > 0 ? getChildAt(getChildCount() - 1).getRight() : mFirstLeft;
        int position = mFirstPosition + getChildCount();
        while (right < rightEdge && position < count) {
            right = addItemView(position, right, true).getRight();
            position++;
        }
        int left = getChildCount() > 0 ? getChildAt(0).getLeft() : mFirstLeft;
        // Items are prepended while a gap shows at the left and earlier items exist.
        while (left > leftEdge && mFirstPosition > 0 && getChildCount() > 0) {
            mFirstPosition--;
            left = addItemView(mFirstPosition, left, false).getLeft();
        }
        // Views lying fully left of the padding are dropped, keeping at least one child so the
        // anchor stays valid.
        while (getChildCount() > 1 && getChildAt(0).getRight() <= leftEdge) {
            recycle(mFirstPosition, getChildAt(0));
            removeViewInLayout(getChildAt(0));
            mFirstPosition++;
        }
        // Views that start at or beyond the right padding are dropped.
        while (getChildCount() > 1 && getChildAt(getChildCount() - 1).getLeft() >= rightEdge) {
            int last = getChildCount() - 1;
            recycle(mFirstPosition + last, getChildAt(last));
            removeViewInLayout(getChildAt(last));
        }
        if (getChildCount() > 0) {
            mFirstLeft = getChildAt(0).getLeft();
        }
    }

    /**
     * Keeps the first item from leaving a gap at the left and the last item from leaving a gap
     * at the right.
     */
    private void correctEdges() {
        if (getChildCount() == 0) return;
        int leftEdge = getPaddingLeft();
        int rightEdge = getWidth() - getPaddingRight();
        View first = getChildAt(0);
        View last = getChildAt(getChildCount() - 1);
        int shift = 0;
        // Example: rightEdge 300 and last item right 260 give a shift of 40 to the right, but only
        // when the last adapter item is shown.
        if (mFirstPosition + getChildCount() == mAdapter.getCount() && last.getRight() < rightEdge) {
            shift = rightEdge - last.getRight();
        }
        // At position 0 the first item may not move past the left padding; when every item fits,
        // this shift is 0 and the items stay left-aligned.
        if (mFirstPosition == 0 && first.getLeft() + shift > leftEdge) {
            shift = leftEdge - first.getLeft();
        }
        if (shift != 0) {
            offsetChildren(shift);
            // After a shift, fillGap adds any item that came into view.
            fillGap();
        }
    }

    private void offsetChildren(int offset) {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).offsetLeftAndRight(offset);
        }
        // Keeps the anchor in step with child 0.
        mFirstLeft += offset;
    }

    /**
     * Adds the item's view with its left edge at x (toRight) or its right edge at x.
     */
    private View addItemView(int position, int x, boolean toRight) {
        View child = obtainView(position);
        // Index -1 appends and 0 prepends; the final true keeps the add from requesting another
        // layout while one is running.
        addViewInLayout(child, toRight ? -1 : 0, child.getLayoutParams(), true);
        int availableHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        measureItem(child, MeasureSpec.makeMeasureSpec(availableHeight, MeasureSpec.EXACTLY));
        int width = child.getMeasuredWidth();
        int left = toRight ? x : x - width;
        // Children are top-aligned at the top padding with their own measured height.
        child.layout(left, getPaddingTop(), left + width, getPaddingTop() + child.getMeasuredHeight());
        return child;
    }

    private View obtainView(int position) {
        int type = mAdapter.getItemViewType(position);
        View convertView = null;
        // The first recycled view of the item's type is reused; for an unknown type the adapter
        // gets null and creates a view.
        if (type >= 0 && type < mRecycler.size() && !mRecycler.get(type).isEmpty()) {
            convertView = mRecycler.get(type).remove(0);
        }
        View child = mAdapter.getView(position, convertView, this);
        // measureItem reads these params, so each child must have them.
        if (child.getLayoutParams() == null) {
            child.setLayoutParams(generateDefaultLayoutParams());
        }
        return child;
    }

    private void recycle(int position, View child) {
        int type = mAdapter.getItemViewType(position);
        // Negative view types, such as AdapterView's ignore type, are never kept.
        if (type < 0) return;
        while (mRecycler.size() <= type) {
            mRecycler.add(new ArrayList<View>());
        }
        mRecycler.get(type).add(child);
    }

    /**
     * Width: the item's own width, or its content's. Height: the item's own height, the
     * available height for match_parent, at most the available height for wrap_content.
     */
    private void measureItem(View child, int parentHeightSpec) {
        ViewGroup.LayoutParams lp = child.getLayoutParams();
        // Only an explicit pixel width is exact; match_parent and wrap_content both measure to the
        // content width.
        int widthSpec = lp.width > 0
                ? MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY)
                : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        int heightSpec;
        if (lp.height > 0) {
            heightSpec = MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY);
        } else if (MeasureSpec.getMode(parentHeightSpec) == MeasureSpec.UNSPECIFIED) {
            // The UNSPECIFIED spec from onMeasure is passed on unchanged.
            heightSpec = parentHeightSpec;
        } else if (lp.height == ViewGroup.LayoutParams.MATCH_PARENT) {
            heightSpec = parentHeightSpec;
        } else {
            heightSpec = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(parentHeightSpec), MeasureSpec.AT_MOST);
        }
        child.measure(widthSpec, heightSpec);
    }
}
