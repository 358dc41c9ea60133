/*
 * Shows a list of BasicTrack entries as swipeable RecyclerView rows, each with an index, an action
 * name and, for some actions, a value. onBindViewHolder fills a row from the shared list and wires
 * its click listeners. Tapping the delete text removes that entry from the list and redraws every
 * row. getItemCount reads the same list, so the row count follows each removal.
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

public class BoxHomeActivityDropListAdapter extends RecyclerView.Adapter<BoxHomeActivityDropListAdapter.MyViewHolder> {

    private Context mContext;
    private ArrayList<BasicTrack> mArray;

    public class MyViewHolder extends RecyclerView.ViewHolder {
        /**
         * Views are looked up once per inflated row and reused whenever RecyclerView recycles the
         * holder.
         */
        SwipeLayout swipeLayout;
        TextView expandedListItemLevel1,expandedListItemType,expandedListItemLevel2;
        TextView txt_delete_track;

        public MyViewHolder(View view) {
            super(view);
            swipeLayout = (SwipeLayout) view.findViewById(R.id.swipe);
            expandedListItemLevel1 = (TextView) view.findViewById(R.id.expandedListItemLevel1);
            expandedListItemType = (TextView) view.findViewById(R.id.expandedListItemType);
            expandedListItemLevel2 = (TextView) view.findViewById(R.id.expandedListItemLevel2);
            txt_delete_track = (TextView) view.findViewById(R.id.txt_delete_track);

        }

    }

    public BoxHomeActivityDropListAdapter(Context context,ArrayList<BasicTrack> mArray) {
        mContext = context;
        this.mArray = mArray;

    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_track_drop_swipe_at_box_home, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, final int position) {

        // PullOut mode slides the hidden bottom view in alongside the surface as the row is
        // swiped.
        holder.swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
        holder.swipeLayout.addSwipeListener(new SimpleSwipeListener() {
            @Override
            public void onOpen(SwipeLayout layout) {

            }
        });

        holder.swipeLayout.setOnDoubleClickListener(new SwipeLayout.DoubleClickListener() {
            @Override
            public void onDoubleClick(SwipeLayout layout, boolean surface) {

            }
        });

        holder.swipeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(getClass().getSimpleName(), "onItemSelected: " + position);
            }
        });

        // The list passed to the constructor is modified in place, so the caller's list loses the
        // entry too; notifyDataSetChanged then rebinds all rows instead of animating a single
        // removal.
        holder.txt_delete_track.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mArray.remove(position);
                notifyDataSetChanged();
            }
        });


        int action = mArray.get(position).getAction();

        // Appending "" turns the index into text, and would turn a null into "null".
        String txtExpandedListItemIndex = mArray.get(position).getIndex()+"";
        String txtExpandedListItemAction = mArray.get(position).getActionName(mContext)+"";
        // Starts empty and is always set below, so a recycled row that once showed a value is
        // cleared when the new entry has none.
        String txtExpandedListItemValue = "";

        // Only actions above 3 show a value: action 5 shows getValue() as text, while action 3
        // leaves the third field empty.
        if (action > 3){
            txtExpandedListItemValue = mArray.get(position).getValue()+"";
        }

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
        return position;
    }
}
