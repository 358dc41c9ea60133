/*
 * Stand-in for RecyclerSwipeAdapter of the AndroidSwipeLayout library (com.daimajia.swipe), which
 * no Maven registry serves: a RecyclerView adapter whose item manager remembers which rows are
 * swiped open, so a recycled row is not shown open at another position.
 */
package com.daimajia.swipe.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.daimajia.swipe.SimpleSwipeListener;
import com.daimajia.swipe.SwipeLayout;

import java.util.HashSet;
import java.util.Set;

public abstract class RecyclerSwipeAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    public final ItemManager mItemManger = new ItemManager();

    /** The id of the SwipeLayout in the row at this position. */
    public abstract int getSwipeLayoutResourceId(int position);

    public class ItemManager {
        private final Set<Integer> openPositions = new HashSet<>();
        private final Set<SwipeLayout> shownLayouts = new HashSet<>();

        /** Keeps the row's SwipeLayout open only if the row at this position was left open. */
        public void bindView(View view, final int position) {
            final SwipeLayout swipeLayout = (SwipeLayout) view.findViewById(getSwipeLayoutResourceId(position));
            swipeLayout.setTag(position);
            if (!openPositions.contains(position)) {
                swipeLayout.close();
                shownLayouts.remove(swipeLayout);
            }
            if (swipeLayout.getTag(getSwipeLayoutResourceId(position)) == null) {
                swipeLayout.setTag(getSwipeLayoutResourceId(position), this);
                swipeLayout.addSwipeListener(new SimpleSwipeListener() {
                    @Override
                    public void onOpen(SwipeLayout layout) {
                        openPositions.add((Integer) layout.getTag());
                        shownLayouts.add(layout);
                    }
                });
            }
        }

        public void removeShownLayouts(SwipeLayout layout) {
            shownLayouts.remove(layout);
        }

        public void closeAllItems() {
            openPositions.clear();
            for (SwipeLayout layout : shownLayouts) {
                layout.close();
            }
            shownLayouts.clear();
        }
    }
}
