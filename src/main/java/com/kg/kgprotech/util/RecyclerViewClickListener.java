/*
 * Callback reporting a tapped list row's view and its position.
 */
package com.kg.kgprotech.util;

import android.view.View;

public interface RecyclerViewClickListener {
    void recyclerViewListClicked(View v, int position);
}
