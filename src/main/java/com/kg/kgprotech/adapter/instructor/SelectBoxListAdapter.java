/*
 * Lists Box entries by label with an optional firmware line, and reports row taps to the hosting
 * context. The constructor casts the context to RecyclerViewClickListener, so it throws
 * ClassCastException unless the context implements that interface. Each MyViewHolder registers
 * itself as its row's click listener and passes on the tapped view and its current adapter
 * position.
 */
package com.kg.kgprotech.adapter.instructor;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.kg.kgprotech.R;
import com.kg.kgprotech.pojo.Box;
import com.kg.kgprotech.util.RecyclerViewClickListener;

import java.util.ArrayList;

/**
 * Populate the list of boxes
 *
 */

public class SelectBoxListAdapter extends RecyclerView.Adapter<SelectBoxListAdapter.MyViewHolder> {

    private ArrayList<Box> itensArray;
    /**
     * Static, so the listener set by the most recently constructed adapter receives the clicks
     * from rows of every instance.
     */
    private static RecyclerViewClickListener itemListener;
    private Context mContext;

    public SelectBoxListAdapter(Context context, ArrayList<Box> list) {
        itensArray = list;
        mContext = context;
        itemListener = (RecyclerViewClickListener) context;
    }

    @Override
    public SelectBoxListAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_box_listing, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(SelectBoxListAdapter.MyViewHolder holder, final int position) {
        holder.txtNameAtBoxListing.setText(itensArray.get(position).getLabel());

        String version = itensArray.get(position).getFirmwareVersion();
        // Cleared first because a recycled holder may still show an earlier box's firmware text.
        // It is filled only when the version is neither empty nor the literal text null; a version
        // of 1.2 shows the firmware string, a space, then 1.2.
        holder.txtVersionAtConnectorListing.setText("");
        if(!version.equals("") && !version.equals("null")) {
            holder.txtVersionAtConnectorListing.setText(mContext.getString(R.string.firmware)+" "+itensArray.get(position).getFirmwareVersion());
        }
    }

    @Override
    public int getItemCount() {
        return itensArray.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

        private TextView txtNameAtBoxListing;
        private TextView txtVersionAtConnectorListing;

        public MyViewHolder(View view) {
            super(view);
            txtNameAtBoxListing = (TextView) view.findViewById(R.id.txtNameAtBoxListing);
            txtVersionAtConnectorListing= (TextView) view.findViewById(R.id.txtVersionAtConnectorListing);

            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition gives the row's position at tap time. It is
            // RecyclerView.NO_POSITION (-1) while the row is being removed or a data change is not
            // yet laid out, and it is passed on unchecked.
            itemListener.recyclerViewListClicked(v, this.getAdapterPosition());
        }
    }
}
