/*
 * Stand-in for SwipeLayout of the AndroidSwipeLayout library (package com.daimajia.swipe), which
 * no Maven registry serves. Written from this app's calls: a row whose first child (the bottom
 * view, aligned to the end) is revealed when the last child (the surface) is swiped sideways.
 */
package com.daimajia.swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class SwipeLayout extends FrameLayout {

    /** PullOut slides the bottom view in beside the surface; LayDown uncovers it in place. */
    public enum ShowMode { LayDown, PullOut }

    public interface DoubleClickListener {
        void onDoubleClick(SwipeLayout layout, boolean surface);
    }

    private ShowMode showMode = ShowMode.PullOut;
    private final List<SimpleSwipeListener> swipeListeners = new ArrayList<>();
    private DoubleClickListener doubleClickListener;
    private final GestureDetector gestureDetector;
    private final int touchSlop;
    private float downX, downOffset, offset;
    private boolean dragging;

    public SwipeLayout(Context context) {
        this(context, null);
    }

    public SwipeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (doubleClickListener != null) {
                    doubleClickListener.onDoubleClick(SwipeLayout.this, offset == 0);
                }
                return true;
            }
        });
    }

    public void setShowMode(ShowMode mode) {
        showMode = mode;
        setOffset(offset);
    }

    public void addSwipeListener(SimpleSwipeListener listener) {
        swipeListeners.add(listener);
    }

    public void setOnDoubleClickListener(DoubleClickListener listener) {
        doubleClickListener = listener;
    }

    /** Shows the whole bottom view. */
    public void open() {
        setOffset(-bottomWidth());
        for (SimpleSwipeListener listener : new ArrayList<>(swipeListeners)) {
            listener.onOpen(this);
        }
    }

    /** Covers the bottom view with the surface again. */
    public void close() {
        setOffset(0);
    }

    private View surface() {
        return getChildAt(getChildCount() - 1);
    }

    private int bottomWidth() {
        return getChildCount() < 2 ? 0 : getChildAt(0).getWidth();
    }

    private void setOffset(float value) {
        // Only a leftward swipe that uncovers the end-aligned bottom view is handled here, with
        // offset kept between minus its width and 0, while the library's SwipeLayout can also drag
        // from other edges chosen with DragEdge.
        offset = Math.max(-bottomWidth(), Math.min(0, value));
        if (getChildCount() < 2) {
            return;
        }
        surface().setTranslationX(offset);
        getChildAt(0).setTranslationX(showMode == ShowMode.PullOut ? bottomWidth() + offset : 0);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        setOffset(offset);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        track(event);
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        gestureDetector.onTouchEvent(event);
        track(event);
        if (dragging) {
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_MOVE) {
                setOffset(downOffset + event.getX() - downX);
            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                dragging = false;
                if (-offset > bottomWidth() / 2f) {
                    open();
                } else {
                    close();
                }
            }
            return true;
        }
        super.onTouchEvent(event);
        return true;
    }

    /** Starts a drag once the finger has moved sideways further than the touch slop. */
    private void track(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downOffset = offset;
            dragging = false;
        } else if (!dragging && event.getActionMasked() == MotionEvent.ACTION_MOVE
                && Math.abs(event.getX() - downX) > touchSlop) {
            dragging = true;
            getParent().requestDisallowInterceptTouchEvent(true);
        }
    }
}
