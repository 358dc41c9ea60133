/*
 * Lists student Account entries with a profile picture, a name and a site name, and sends row taps
 * to the listener passed to the constructor. Pictures load through Picasso. The site name comes
 * from a database lookup through DataBaseController.readSite with the account's site ids, made
 * during every bind. setFilter and getItem work as a pair, so click positions index the list
 * currently shown, filtered or not.
 */
package com.kg.kgprotech.adapter.instructor;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.kg.kgprotech.R;
import com.kg.kgprotech.controller.DataBaseController;
import com.kg.kgprotech.pojo.Account;
import com.kg.kgprotech.pojo.Site;
import com.kg.kgprotech.util.RecyclerViewClickListener;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * Populated with students, their images and sites
 *
 */

public class SelectStudentListAdapter extends RecyclerView.Adapter<SelectStudentListAdapter.MyViewHolder> {

    /**
     * Each adapter keeps the listener it was built with, so clicks go to that adapter's screen.
     */
    private RecyclerViewClickListener itemListener;
    private Context context;
    private ArrayList<Account> itensArray;

    public SelectStudentListAdapter(Context ctx, ArrayList<Account> list, RecyclerViewClickListener item) {
        itensArray = list;
        context = ctx;
        itemListener = item;
    }

    @Override
    public SelectStudentListAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_student_listing, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(SelectStudentListAdapter.MyViewHolder holder, final int position) {

        String url = itensArray.get(position).getPictureUrl();
        // Picasso is called only for a non-empty URL. A null URL throws at equals.
        if(!url.equals("")){
            Picasso.with(context).load(url).into(holder.profileImageAtStudentListing);
        }
        holder.txtNameStudentListing.setText(itensArray.get(position).getName());

        // A new controller is built for each bind. The name shown is the Site.NAME column of the
        // first row of the returned cursor.
        DataBaseController db = new DataBaseController(context);
        Cursor cursor = db.readSite(itensArray.get(position).getSiteIds());

        // A null cursor and an empty one both clear the text. This is needed because a recycled
        // holder would otherwise keep the previous student's site name.
        if(cursor != null){
            if (cursor.getCount() > 0){
                cursor.moveToFirst();
                holder.txtGarageAtStudentListing.setText(cursor.getString(cursor.getColumnIndex(Site.NAME)));
            } else {
                holder.txtGarageAtStudentListing.setText("");
            }
        } else {
            holder.txtGarageAtStudentListing.setText("");
        }
        // Every non-null cursor is closed once it has been read, so no cursor stays open from one
        // bind to the next.
        if (cursor != null) {
            cursor.close();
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

    // The account shown at this position of the list, filtered or not
    public Account getItem(int position) {
        return itensArray.get(position);
    }

    /**
     * Shows a copy of the given list and rebinds every row. After this call, getItem and click
     * positions refer to the filtered list, and a null argument throws in addAll.
     */
    public void setFilter(ArrayList<Account> itens){
        itensArray = new ArrayList<>();
        itensArray.addAll(itens);
        notifyDataSetChanged();
    }

    // Forwards item clicks to the listener
    public class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

        private ImageView profileImageAtStudentListing;
        private TextView txtNameStudentListing;
        private TextView txtGarageAtStudentListing;

        public MyViewHolder(View view) {
            super(view);

            profileImageAtStudentListing = (ImageView) view.findViewById(R.id.profileImageAtStudentListing);
            txtNameStudentListing = (TextView) view.findViewById(R.id.txtNameAtStudentListing);
            txtGarageAtStudentListing = (TextView) view.findViewById(R.id.txtGarageAtStudentListing);

            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Uses the position at tap time, or -1 if the row is mid-removal.
            itemListener.recyclerViewListClicked(v, this.getAdapterPosition());
        }
    }

}
