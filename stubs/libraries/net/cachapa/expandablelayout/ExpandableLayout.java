/*
 * Stand-in for ExpandableLayout of the cachapa ExpandableLayout library
 * (net.cachapa.expandablelayout), which no Maven registry serves. Written from this app's calls:
 * a FrameLayout that shows its children when expanded and takes no height when collapsed.
 */
package net.cachapa.expandablelayout;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ExpandableLayout extends FrameLayout {

    private boolean expanded = true;

    public ExpandableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void collapse() {
        expanded = false;
        requestLayout();
    }

    public void toggle() {
        expanded = !expanded;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (!expanded) {
            setMeasuredDimension(getMeasuredWidth(), 0);
        }
    }
}
