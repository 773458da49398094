/*
 * Callbacks through which the touch helper callback forwards dragged item moves and swipe
 * dismissals to the list adapter.
 */
package com.belmelio.app.sbapp.volcano.flow;

import androidx.recyclerview.widget.RecyclerView;

public interface ItemTouchHelperAdapter {

    void onItemMove(int fromPosition, int toPosition, RecyclerView.ViewHolder source, RecyclerView.ViewHolder related);


    void onItemDismiss(int position);
}
