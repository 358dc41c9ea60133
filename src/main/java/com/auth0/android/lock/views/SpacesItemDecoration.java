/*
 * Spaces RecyclerView items by filling each child's offset rectangle from a fixed space and the
 * orientation given at construction; RecyclerView calls getItemOffsets for each child during
 * layout.
 */
package com.auth0.android.lock.views;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

class SpacesItemDecoration extends RecyclerView.ItemDecoration {
    private final int space;
    private final int orientation;

    public SpacesItemDecoration(int space, int orientation) {
        this.space = space;
        this.orientation = orientation;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Horizontal lists give each side half the space, so neighbours sit a full space apart:
        // space 16 gives 8 + 8, while an odd 15 gives 7 + 7 by integer division.
        if (orientation == RecyclerView.HORIZONTAL) {
            outRect.left = space / 2;
            outRect.right = space / 2;
        } else {
            final boolean firstItem = parent.getChildAdapterPosition(view) == 0;
            final boolean lastItem = parent.getChildAdapterPosition(view) == parent.getChildCount() - 1;
            outRect.top = firstItem ? 0 : space / 2;
            outRect.bottom = lastItem ? 0 : space / 2;
        }
    }
}
