package com.kg.kgprotech.adapter.instructor;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.daimajia.swipe.SimpleSwipeListener;
import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.RecyclerSwipeAdapter;
import com.kg.kgprotech.R;
import com.kg.kgprotech.pojo.Box;
import com.kg.kgprotech.pojo.Track;

/**
 * Adapter to display and manipulate the box tracks
 * From the library documentation this adapter is responsible for
 * displaying different items using the onCreateViewHolder(ViewGroup parent, int viewType) method,
 * set values to those items through the onBindViewHolder(SimpleViewHolder viewHolder, final int position)
 * and inform the swipe library which is the layout that
 * will be partially hided for the swipes. This case is the TrashCan
 * centerLayout, its id is swipe and can be see in
 * the <i>getSwipeLayoutResourceId(int position)</i> method bellow.
 *
 */
public class ItemTrackRecyclerViewAdapter extends RecyclerSwipeAdapter<ItemTrackRecyclerViewAdapter.SimpleViewHolder> {

    /**
     * Holds only the most recently inflated row view.
     */
    private View view;
    private Context mContext;
    private Box mDataset;

    /**
     *
     * @param context Context where the box is inserted
     * @param box Box used to extract it's tracks and display them
     */
    public ItemTrackRecyclerViewAdapter(Context context, Box box) {
        mContext = context;
        mDataset = box;
    }

    // Create new views. This is invoked by the layout manager.
    @Override
    public SimpleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Inflate a new view hierarchy from the specified xml resource.
        view = LayoutInflater.from(mContext).inflate(R.layout.item_track_swipe_recyclerview, parent, false);

        // Use that view to create a SimpleViewHolder.
        return new SimpleViewHolder(view);
    }

    // Replace the contents of a view. This is invoked by the layout manager.
    @Override
    public void onBindViewHolder(final SimpleViewHolder viewHolder, final int position) {
        // Get element from your dataset at this position and replace the
        // contents of the view with that element
        viewHolder.swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut); // PullOut Mode is the how it slides
        // These listeners are added on every bind, so a recycled holder receives another instance
        // each time.
        viewHolder.swipeLayout.addSwipeListener(new SimpleSwipeListener() {
            @Override
            public void onOpen(SwipeLayout layout) {
            }
        });
        viewHolder.swipeLayout.setOnDoubleClickListener(new SwipeLayout.DoubleClickListener() {
            @Override
            public void onDoubleClick(SwipeLayout layout, boolean surface) {
            }
        });
        // A click on the swipe layout only logs the track type.
        viewHolder.swipeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(getClass().getSimpleName(), "onItemSelected: " + viewHolder.expandedListItemType.getText().toString());
            }
        });

        viewHolder.txt_delete_track.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Bound position goes stale once earlier items are removed
                int currentPosition = viewHolder.getAdapterPosition();
                // NO_POSITION means the holder is already being removed, for example on a second
                // tap during the removal animation. Ignoring it avoids removing the wrong track or
                // going out of bounds.
                if (currentPosition == RecyclerView.NO_POSITION) return;
                // The open layout is removed from the swipe manager before the data changes, so
                // the recycled view is not restored as open.
                mItemManger.removeShownLayouts(viewHolder.swipeLayout);
                // Removing from the box's own track list changes the Box passed in, so the caller
                // sees the deletion.
                mDataset.getTracks().remove(currentPosition);
                // Only the removed row is notified, so later rows shift with an animation and
                // their adapter positions update.
                notifyItemRemoved(currentPosition);
                // Closes any other opened row so a reused view does not reappear swiped open.
                mItemManger.closeAllItems();
            }
        });

        String aux="";
        // Concatenating onto a string makes the value reach setText as text.
        aux = aux+mDataset.getTracks().get(position).getIndex();
        viewHolder.expandedListItemLevel1.setText(aux);
        aux="";
        aux = mDataset.getTracks().get(position).getType();
        viewHolder.expandedListItemType.setText(aux);
        aux="";
        aux = aux+mDataset.getTracks().get(position).getDefaultValue();
        viewHolder.expandedListItemLevel2.setText(aux);

        // Lets the swipe manager restore or close this row's open state for its position. This is
        // needed because the holder may have been open for another track.
        mItemManger.bindView(viewHolder.itemView, position);
    }

    // Return the number of items in the view. This is invoked by the layout manager.
    @Override
    public int getItemCount() {
        // Row count follows the box's track list directly, so the list must not change without a
        // notify call.
        return mDataset.getTracks().size();
    }

    /**
     * Must match the SwipeLayout id in the row layout, the same id the holder looks up.
     */
    @Override
    public int getSwipeLayoutResourceId(int position) {
        return R.id.swipe;
    }

    /**
     * Provide a reference to the views for each data item
     * Complex data labels may need more than one view per item, and
     * you provide access to all the views for a data item in a view holder
     */
    public static class SimpleViewHolder extends RecyclerView.ViewHolder {
        public SwipeLayout swipeLayout;
        public TextView expandedListItemLevel1;
        public TextView expandedListItemType;
        public TextView expandedListItemLevel2;
        public TextView txt_delete_track;
        public ImageView imgTrash;

        public SimpleViewHolder(View itemView) {
            super(itemView);
            swipeLayout = (SwipeLayout) itemView.findViewById(R.id.swipe);
            expandedListItemLevel1 = (TextView) itemView.findViewById(R.id.expandedListItemLevel1);
            expandedListItemType = (TextView) itemView.findViewById(R.id.expandedListItemType);
            expandedListItemLevel2 = (TextView) itemView.findViewById(R.id.expandedListItemLevel2);
            txt_delete_track = (TextView) itemView.findViewById(R.id.txt_delete_track);
            // A tap on the row outside the swipe layout logs the track type and shows it in a
            // toast.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d(getClass().getSimpleName(), "onItemSelected: " + expandedListItemType.getText().toString());
                    Toast.makeText(v.getContext(),"onItemSelected: " + expandedListItemType.getText().toString(), Toast.LENGTH_SHORT).show();
                }
            });
        }
    }
}
