/*
 * Shows Site entries by name and first street line, and sends row taps to the hosting context
 * through a RecyclerViewClickListener cast from it. setFilter swaps in a copy of a given list and
 * redraws every row. getItem reads from whichever list is current, so a position received in a
 * click maps to the site on screen, even after filtering.
 */
package com.kg.kgprotech.adapter.instructor;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.kg.kgprotech.R;
import com.kg.kgprotech.pojo.Site;
import com.kg.kgprotech.util.RecyclerViewClickListener;

import java.util.ArrayList;

/**
 * Adapter to show the list of sites
 *
 */

public class SelectSiteListAdapter extends RecyclerView.Adapter<SelectSiteListAdapter.MyViewHolder> {

    /**
     * Static, so the context of the last adapter constructed receives clicks from all instances.
     */
    private static RecyclerViewClickListener itemListener;
    private Context context;
    private ArrayList<Site> itensArray;

    public SelectSiteListAdapter(Context ctx, ArrayList<Site> list) {
        itensArray = list;
        context = ctx;
        itemListener = (RecyclerViewClickListener) ctx;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_site_listing, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, final int position) {

        holder.txtNameAtSiteListing.setText(itensArray.get(position).getName());

        holder.txtAddress1AtSiteListing.setText(itensArray.get(position).getStreet1());
    }

    @Override
    public int getItemCount() {
        return itensArray.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    // The site shown at this position of the list, filtered or not
    public Site getItem(int position) {
        return itensArray.get(position);
    }

    // Replaces the displayed sites with a filtered list
    public void setFilter(ArrayList<Site> itens){
        // Copies into a new list, so later changes to the caller's list, or to the list first
        // given to the constructor, do not alter what is shown. notifyDataSetChanged then rebinds
        // all rows. A null argument throws in addAll.
        itensArray = new ArrayList<>();
        itensArray.addAll(itens);
        notifyDataSetChanged();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

        private TextView txtNameAtSiteListing;
        private TextView txtAddress1AtSiteListing;

        public MyViewHolder(View view) {
            super(view);

            txtNameAtSiteListing = (TextView) view.findViewById(R.id.txtNameAtSiteListing);
            txtAddress1AtSiteListing= (TextView) view.findViewById(R.id.txtAddress1AtSiteListing);

            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Pair this position with getItem rather than with the unfiltered source list, since
            // they differ after setFilter; it is -1 if the row is being removed.
            itemListener.recyclerViewListClicked(v, this.getAdapterPosition());
        }
    }

}
