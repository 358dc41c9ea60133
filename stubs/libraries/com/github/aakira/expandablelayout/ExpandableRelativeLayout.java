/*
 * Stand-in for ExpandableRelativeLayout of the aakira ExpandableLayout library
 * (com.github.aakira.expandablelayout), which no Maven registry serves. Written from this app's
 * calls: a RelativeLayout that starts collapsed and whose toggle() animates it open or shut. A
 * toggle made while the layout is still moving is ignored.
 */
package com.github.aakira.expandablelayout;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class ExpandableRelativeLayout extends RelativeLayout {

    private static final long DURATION = 300;

    private boolean expanded;
    private boolean animating;
    /** The shown part of the full height, from 0 (collapsed) to 1 (expanded). */
    private float shown;

    public ExpandableRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void toggle() {
        if (animating) {
            return;
        }
        expanded = !expanded;
        ValueAnimator animator = ValueAnimator.ofFloat(shown, expanded ? 1 : 0);
        animator.setDuration(DURATION);
        animator.setInterpolator(Utils.createInterpolator(Utils.LINEAR_INTERPOLATOR));
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                shown = (Float) animation.getAnimatedValue();
                requestLayout();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                animating = false;
            }
        });
        animating = true;
        animator.start();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(getMeasuredWidth(), Math.round(getMeasuredHeight() * shown));
    }
}
