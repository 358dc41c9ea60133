/*
 * Binds a list of BasicTrack entries to read-only summary rows, each showing the entry's index,
 * action name and, for action codes above 3, its value. onCreateViewHolder inflates the
 * summary-call row layout. onBindViewHolder fills the three text views from the list held by
 * reference, and nothing in this adapter changes that list.
 */
package com.kg.kgprotech.adapter.instructor;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.kg.kgprotech.R;
import com.kg.kgprotech.pojo.BasicTrack;

import java.util.ArrayList;

public class SummaryCallActivityDropListAdapter extends RecyclerView.Adapter<SummaryCallActivityDropListAdapter.MyViewHolder> {

    /**
     * Kept by reference, so getItemCount and each bind see the caller's current contents.
     */
    private ArrayList<BasicTrack> mArray;
    private Context mContext;

    public SummaryCallActivityDropListAdapter(Context context, ArrayList<BasicTrack> itensArray) {
        this.mContext = context;
        this.mArray = itensArray;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_track_drop_summary_call, parent, false);
        return new SummaryCallActivityDropListAdapter.MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(SummaryCallActivityDropListAdapter.MyViewHolder holder, final int position) {

        String txtExpandedListItemIndex;
        String txtExpandedListItemAction;
        String txtExpandedListItemValue;
        // Read once so the value rule below tests the same action code. For example, action 5 with
        // value 30 shows "30", while action 3 leaves the value column blank.
        int action = mArray.get(position).getAction();

        txtExpandedListItemIndex    = "" + mArray.get(position).getIndex();
        txtExpandedListItemAction   = "" + mArray.get(position).getActionName(mContext);
        txtExpandedListItemValue    = (action > 3)?   "" + mArray.get(position).getValue() : "";

       // Every bind sets all three texts, so a recycled row never keeps text from the entry it
       // showed before.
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
        // Ids are the row positions, not values taken from the entries.
        return position;
    }


    // define view holder;
    public class MyViewHolder extends RecyclerView.ViewHolder {

        /**
         * txt_delete_track is looked up but receives no text and no listener in this adapter.
         */
        TextView expandedListItemLevel1, expandedListItemType, expandedListItemLevel2, txt_delete_track;

        public MyViewHolder(View view) {
            super(view);

            expandedListItemLevel1  = (TextView) view.findViewById(R.id.expandedListItemLevel1);
            expandedListItemType    = (TextView) view.findViewById(R.id.expandedListItemType);
            expandedListItemLevel2  = (TextView) view.findViewById(R.id.expandedListItemLevel2);
            txt_delete_track        = (TextView) view.findViewById(R.id.txt_delete_track);

        }

    }
}
