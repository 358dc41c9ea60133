/*
 * Binds a list of Site records to rows of the item_site_instructor_details layout, one row per
 * list entry. The RecyclerView asks onCreateViewHolder for new rows, each of which caches its four
 * text views in MyViewHolder. It then calls onBindViewHolder to fill a row with the site's name,
 * first street line, optional second street line and city. The list is kept by reference, so rows
 * change only when the RecyclerView rebinds them.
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

import java.util.ArrayList;

public class InstructorDetailsSitesItemAdapter extends RecyclerView.Adapter<InstructorDetailsSitesItemAdapter.MyViewHolder> {

    private Context context;
    private ArrayList<Site> itensArray;

    public InstructorDetailsSitesItemAdapter(Context ctx, ArrayList<Site> list) {
        itensArray = list;
        context = ctx;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_site_instructor_details, parent, false);

        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, final int position) {
        holder.txtGarageNameAtInstructorDetails.setText(itensArray.get(position).getName());

        holder.txtGarageAddress1AtInstructorDetails.setText(itensArray.get(position).getStreet1());

        // An empty second street line hides its view with GONE, so the row collapses. The else
        // branch is needed because a recycled holder keeps whatever visibility an earlier row gave
        // it. getStreet2 must not return null, or equals throws.
        if(!itensArray.get(position).getStreet2().equals("")){
            holder.txtGarageAddress2AtInstructorDetails.setVisibility(View.VISIBLE);
            holder.txtGarageAddress2AtInstructorDetails.setText(itensArray.get(position).getStreet2());
        } else {
            holder.txtGarageAddress2AtInstructorDetails.setVisibility(View.GONE);
        }

        holder.txtGarageCityAtInstructorDetails.setText(itensArray.get(position).getCity());
    }

    @Override
    public int getItemCount() {
        return itensArray.size();
    }

    @Override
    public long getItemId(int position) {
        // Row ids are just positions, so an id stays with a site only while no rows are inserted
        // or removed before it.
        return position;
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {

        private TextView txtGarageNameAtInstructorDetails;
        private TextView txtGarageAddress1AtInstructorDetails;
        private TextView txtGarageAddress2AtInstructorDetails;
        private TextView txtGarageCityAtInstructorDetails;

        /**
         * Looks up the four text views once per inflated row, so binding does not repeat
         * findViewById.
         */
        public MyViewHolder(View view) {
            super(view);

            txtGarageNameAtInstructorDetails = (TextView) view.findViewById(R.id.txtGarageNameAtInstructorDetails);
            txtGarageAddress1AtInstructorDetails = (TextView) view.findViewById(R.id.txtGarageAddress1AtInstructorDetails);
            txtGarageAddress2AtInstructorDetails = (TextView) view.findViewById(R.id.txtGarageAddress2AtInstructorDetails);
            txtGarageCityAtInstructorDetails = (TextView) view.findViewById(R.id.txtGarageCityAtInstructorDetails);

        }
    }

}
