/*
 * Lists student Account entries with picture, name and the name of their site from the local
 * database, and opens the student details screen for a tapped row. onBindViewHolder loads the
 * picture with Picasso. It then passes the account's site ids to DataBaseController.readSite and
 * reads the NAME column of the first row. setFilter replaces the list with a copy and rebinds
 * every row, and clicks read whichever list is current.
 */
package com.kg.kgprotech.adapter.student;

import android.content.Context;
import android.content.Intent;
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
import com.kg.kgprotech.ui.instructor.ActivityStudentDetails;
import com.squareup.picasso.Picasso;

import java.io.Serializable;
import java.util.ArrayList;

public class StudentListingActivityItemAdapter extends RecyclerView.Adapter<StudentListingActivityItemAdapter.MyViewHolder> {

    /**
     * Starts as the caller's list, but setFilter replaces it with a private copy.
     */
    private ArrayList<Account> mItens;
    private Context context;

    public StudentListingActivityItemAdapter(Context context, ArrayList<Account> itensArray) {
        this.mItens     = itensArray;
        this.context    = context;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_student_listing, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {

        // With an empty URL Picasso is skipped and the image view is left untouched by this bind.
        if (!mItens.get(position).getPictureUrl().equals("")) {
            Picasso.with(context)
                    .load(mItens.get(position).getPictureUrl())
                    .into(holder.profileImageAtStudentListing);
        }

        holder.txtNameStudentListing.setText(mItens.get(position).getName());

        // A new DataBaseController is built on every bind, and the cursor it returns is closed
        // below whichever branch runs.
        DataBaseController db = new DataBaseController(context);

        Cursor cursor = db.readSite(mItens.get(position).getSiteIds());
        if (cursor != null) {
            // A null or empty result sets the site text to empty, so a recycled row does not keep
            // the previous account's site.
            if (cursor.getCount() > 0){
                cursor.moveToFirst();
                holder.txtGarageAtStudentListing.setText(cursor.getString(cursor.getColumnIndex(Site.NAME)));
            } else {
                holder.txtGarageAtStudentListing.setText("");
            }
        } else {
            holder.txtGarageAtStudentListing.setText("");
        }
        if (cursor != null) {
            cursor.close();
        }


    }

    @Override
    public int getItemCount() {
        return mItens.size();
    }

    @Override
    public long getItemId(int position) {
        // Ids equal row positions, so they shift whenever setFilter changes the list.
        return position;
    }

    // innerviews
    public  class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TextView txtNameStudentListing, txtGarageAtStudentListing;
        private ImageView profileImageAtStudentListing;

        public MyViewHolder(View view) {
            super(view);
            profileImageAtStudentListing    = (ImageView) view.findViewById(R.id.profileImageAtStudentListing);
            txtNameStudentListing           = (TextView) view.findViewById(R.id.txtNameAtStudentListing);
            txtGarageAtStudentListing       = (TextView) view.findViewById(R.id.txtGarageAtStudentListing);
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            Intent it = new Intent(context, ActivityStudentDetails.class);
            // getAdapterPosition gives the row's index at click time, and that Account is passed
            // as a Serializable extra under Account.EXTRA.
            it.putExtra(Account.EXTRA, (Serializable) mItens.get(getAdapterPosition()));
            context.startActivity(it);

        }
    }

    /**
     * Copies the given entries into a fresh list so later changes to the argument do not reach the
     * adapter, then redraws every row.
     */
    public void setFilter(ArrayList<Account> itens){
        mItens = new ArrayList<>();
        mItens.addAll(itens);
        notifyDataSetChanged();

    }
}
