/*
 * Shows Connector entries as label and description rows and forwards row taps to the hosting
 * context. That context must implement RecyclerViewClickListener, or the cast in the constructor
 * throws. MyViewHolder sets itself as each row's click listener and passes on the tapped view with
 * its current adapter position.
 */
package com.kg.kgprotech.adapter.instructor;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.kg.kgprotech.R;
import com.kg.kgprotech.pojo.Connector;
import com.kg.kgprotech.util.RecyclerViewClickListener;

import java.util.ArrayList;

/**
 * Adapter to display the connector's list
 *
 */

public class SelectConnectorListAdapter extends RecyclerView.Adapter<SelectConnectorListAdapter.MyViewHolder> {

    /**
     * Static, so each new adapter replaces the listener used by the rows of every earlier
     * instance.
     */
    private static RecyclerViewClickListener itemListener;
    private Context context;
    private ArrayList<Connector> itensArray;

    public SelectConnectorListAdapter(Context ctx, ArrayList<Connector> list) {
        itensArray = list;
        context = ctx;
        itemListener = (RecyclerViewClickListener) ctx;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_connector_listing, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, final int position) {
        holder.txtNameAtConnectorListing.setText(itensArray.get(position).getLabel());
        holder.txtDescriptionAtConnectorListing.setText(itensArray.get(position).getDescription());
    }

    @Override
    public int getItemCount() {
        return itensArray.size();
    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions, so they identify a connector only while the list order stays
        // unchanged.
        return position;
    }

    public class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

        private TextView txtNameAtConnectorListing;
        private TextView txtDescriptionAtConnectorListing;

        public MyViewHolder(View view) {
            super(view);

            txtNameAtConnectorListing = (TextView) view.findViewById(R.id.txtNameAtConnectorListing);
            txtDescriptionAtConnectorListing= (TextView) view.findViewById(R.id.txtDescriptionAtConnectorListing);

            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The position may be NO_POSITION (-1) if the row is mid-removal, and the listener
            // receives it as is.
            itemListener.recyclerViewListClicked(v, this.getAdapterPosition());
        }
    }

}
