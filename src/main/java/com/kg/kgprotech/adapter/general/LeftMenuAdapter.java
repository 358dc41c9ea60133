/*
 * Backs a menu list with plain strings: each position inflates an item_navigation_view row and
 * shows that position's string in its item_name text view.
 */
package com.kg.kgprotech.adapter.general;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.kg.kgprotech.R;

import java.util.ArrayList;

public class LeftMenuAdapter extends BaseAdapter {

    /**
     * Held by reference from the constructor, so changes the caller makes to the list show up on
     * the next getCount and getView.
     */
    private ArrayList<String> itensArray;
    private Context context;

    public LeftMenuAdapter(ArrayList<String> itensArray, Context context) {
        this.itensArray = itensArray;
        this.context = context;
    }

    public int getCount() {
        return itensArray.size();
    }

    public String getItem(int position) {
        return itensArray.get(position);
    }

    public long getItemId(int position) {
        // The id is just the position, so ids shift when items are inserted or removed.
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent)
    {
        View view = ((LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.item_navigation_view, parent, false);

        String itemName = itensArray.get(position);

        TextView textName = (TextView) view.findViewById(R.id.item_name);
        textName.setText(itemName);

        return view;
    }

}
