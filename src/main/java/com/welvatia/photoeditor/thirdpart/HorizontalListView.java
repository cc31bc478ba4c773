/*
 * Shows every adapter item in one horizontal row, built and placed entirely in onLayout. A
 * data-set change or a new adapter only sets the rebind flag and requests layout. The next layout
 * then asks the adapter for the views again, re-adds them as children and places them left to
 * right, shifted by the scroll offset. Drags seen by the gesture detector move that offset and
 * request layout, and a tap is matched to a child's hit rectangle and reported through
 * performItemClick.
 */
package com.welvatia.photoeditor.thirdpart;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;

/**
 * Lays its adapter's views side by side, scrolls them by dragging and reports taps as item
 * clicks.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

    private ListAdapter mAdapter;
    private View[] mViews = new View[0];
    /**
     * Set when the adapter's data changed, so the next layout rebinds every view even if the item
     * count is unchanged.
     */
    private boolean mRebind;
    /**
     * Pixel offset of the row's left edge, kept in 0..(total width − view width) by onLayout.
     */
    private int mScrollX;
    private final GestureDetector mGesture;

    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            mRebind = true;
            requestLayout();
        }

        @Override
        public void onInvalidated() {
            onChanged();
        }
    };

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mGesture = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Claiming the down event makes the view consume it, so the later move and up
                // events of the gesture reach the detector.
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // distanceX is positive when the finger moves left, so the content shifts left;
                // the new offset is clamped at the next layout.
                mScrollX += (int) distanceX;
                requestLayout();
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                Rect rect = new Rect();
                for (int i = 0; i < getChildCount(); i++) {
                    View child = getChildAt(i);
                    child.getHitRect(rect);
                    if (rect.contains((int) e.getX(), (int) e.getY())) {
                        // Children are added in adapter order, so child index i is also the
                        // adapter position.
                        performItemClick(child, i, mAdapter.getItemId(i));
                        return true;
                    }
                }
                return false;
            }
        });
    }

    @Override
    public ListAdapter getAdapter() {
        return mAdapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mObserver);
        }
        mAdapter = adapter;
        if (mAdapter != null) {
            mAdapter.registerDataSetObserver(mObserver);
        }
        // Dropping the cached views keeps the new adapter from getting the old adapter's views as
        // convertViews.
        mViews = new View[0];
        mRebind = true;
        mScrollX = 0;
        removeAllViewsInLayout();
        requestLayout();
    }

    @Override
    public View getSelectedView() {
        return null;
    }

    @Override
    public void setSelection(int position) {
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (mAdapter == null) {
            return;
        }
        int count = mAdapter.getCount();
        if (mRebind || mViews.length != count) {
            View[] views = new View[count];
            for (int i = 0; i < count; i++) {
                // The old view at the same position is passed as convertView, so the adapter can
                // reuse it.
                views[i] = mAdapter.getView(i, i < mViews.length ? mViews[i] : null, this);
            }
            mViews = views;
            mRebind = false;
        }
        // Every child is removed and re-added on each layout, including the layouts that scrolling
        // asks for.
        removeAllViewsInLayout();
        int height = bottom - top;
        int total = 0;
        for (View child : mViews) {
            LayoutParams lp = child.getLayoutParams();
            addViewInLayout(child, -1, lp == null ? new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT) : lp, true);
            child.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
            total += child.getMeasuredWidth();
        }
        // Clamp example: a total of 500 in a 300-wide view allows 0..200; if the items total 200,
        // the upper bound is −100 and the outer max makes the offset 0.
        mScrollX = Math.max(0, Math.min(mScrollX, total - (right - left)));
        int x = -mScrollX;
        for (View child : mViews) {
            child.layout(x, 0, x + child.getMeasuredWidth(), child.getMeasuredHeight());
            x += child.getMeasuredWidth();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mGesture.onTouchEvent(event);
    }
}
