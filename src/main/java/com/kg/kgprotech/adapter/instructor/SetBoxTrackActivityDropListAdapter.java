/*
 * Binds a list of BasicTrack entries to swipeable rows. Each row shows the entry's index, its
 * action name and, for action codes above 3, its value. The RecyclerView asks onCreateViewHolder
 * for a row inflated from the drop-swipe layout, and onBindViewHolder fills it from mArray and
 * attaches its listeners. The list passed to the constructor is kept by reference, so the delete
 * control removes entries from the caller's list too.
 */
package com.kg.kgprotech.adapter.instructor;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.daimajia.swipe.SimpleSwipeListener;
import com.daimajia.swipe.SwipeLayout;
import com.kg.kgprotech.R;
import com.kg.kgprotech.pojo.BasicTrack;

import java.util.ArrayList;

public class SetBoxTrackActivityDropListAdapter extends RecyclerView.Adapter<SetBoxTrackActivityDropListAdapter.MyViewHolder>{

    /**
     * Shared with the caller. Removals made by the delete control change that list, and
     * getItemCount reads its current size.
     */
    private ArrayList<BasicTrack> mArray;
    private Context context;

    public SetBoxTrackActivityDropListAdapter(Context context, ArrayList<BasicTrack> itensArray){
        this.context = context;
        this.mArray = itensArray;
    }

    @Override
    public SetBoxTrackActivityDropListAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_track_drop_swipe_at_box_track, parent, false);
        return new SetBoxTrackActivityDropListAdapter.MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(SetBoxTrackActivityDropListAdapter.MyViewHolder holder, final int position) {
        // PullOut mode slides the hidden view in alongside the surface as the row is swiped, which
        // exposes the delete text.
        holder.swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);

        // Handling different events when swiping
        holder.swipeLayout.addSwipeListener(new SimpleSwipeListener() {
            @Override
            public void onOpen(SwipeLayout layout) {
            }
        });

        // Open and double-click events are accepted but do nothing. Only a plain click, which
        // logs, and the delete text, which changes data, have an effect.
        holder.swipeLayout.setOnDoubleClickListener(new SwipeLayout.DoubleClickListener() {
            @Override
            public void onDoubleClick(SwipeLayout layout, boolean surface) {
            }
        });

        holder.swipeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // position is the value captured when this row was last bound, not one looked up
                // at click time.
                Log.d(getClass().getSimpleName(), "onItemSelected: " + position);
            }
        });

        holder.txt_delete_track.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Removing by index shifts later entries down by one. notifyDataSetChanged then
                // rebinds every visible row so each one picks up its new position and captured
                // index.
                mArray.remove(position);
                notifyDataSetChanged();
            }
        });


        // get data
        String txtExpandedListItemIndex     = "" + mArray.get(position).getIndex();
        String txtExpandedListItemAction    = "" + mArray.get(position).getActionName(context);

        // The value column is filled only for action codes above 3. For example, action 4 with
        // value 12 shows "12", and action 2 shows blank.
        String txtExpandedListItemValue     = (mArray.get(position).getAction() > 3) ? "" + mArray.get(position).getValue() : "";


        holder.expandedListItemLevel1.setText(txtExpandedListItemIndex);
        holder.expandedListItemType.setText(txtExpandedListItemAction);
        holder.expandedListItemLevel2.setText(txtExpandedListItemValue);
    }

    @Override
    public int getItemCount() {
        return mArray.size();
    }

    @Override
    public long getItemId(int position) {
        // Item ids equal row positions, so an entry's id changes when entries before it are
        // removed.
        return position;
    }

    // innerviews
    public class MyViewHolder extends RecyclerView.ViewHolder{

        /**
         * Only txt_delete_track gets a listener; the other three receive text in onBindViewHolder.
         */
        TextView expandedListItemLevel1, expandedListItemType, expandedListItemLevel2, txt_delete_track;
        SwipeLayout swipeLayout;

        public MyViewHolder(View view){
            super(view);
            swipeLayout                 = (SwipeLayout) view.findViewById(R.id.swipe);
            expandedListItemLevel1      = (TextView) view.findViewById(R.id.expandedListItemLevel1);
            expandedListItemType        = (TextView) view.findViewById(R.id.expandedListItemType);
            expandedListItemLevel2      = (TextView) view.findViewById(R.id.expandedListItemLevel2);

            txt_delete_track            = (TextView) view.findViewById(R.id.txt_delete_track);


        }

    }
}
