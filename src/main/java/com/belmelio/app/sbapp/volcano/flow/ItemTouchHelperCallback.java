package com.belmelio.app.sbapp.volcano.flow;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A callback that informs {@link ItemTouchHelper} about user interactions with a {@link RecyclerView}
 */
public class ItemTouchHelperCallback extends ItemTouchHelper.Callback {

    private ItemTouchHelperAdapter adapter;

    public ItemTouchHelperCallback(ItemTouchHelperAdapter adapter){
        this.adapter = adapter;
    }

    /**
     * Drag stays off until setPressDragEnabled(true) is called.
     */
    private boolean isPressDragEnabled = false;

    /**
     * Set whether long press should be used to drag (vertically) or not
     * @param newValue - flag controlling whether long press should drag the items
     */
    public void setPressDragEnabled(boolean newValue){
        isPressDragEnabled = newValue;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return isPressDragEnabled;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        // While this returns false, the swipe flags below and onSwiped are never used by
        // ItemTouchHelper.
        return false;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN ;
        int swipeFlags = ItemTouchHelper.START | ItemTouchHelper.END;
        return makeMovementFlags(dragFlags, swipeFlags);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder related) {
        // The adapter may refuse the move, yet true is still returned; the adapter itself notifies
        // only actual swaps.
        adapter.onItemMove(source.getAdapterPosition(), related.getAdapterPosition(), source, related);
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        // The position may be -1 here, and removeFlowDef ignores it.
        adapter.onItemDismiss(viewHolder.getAdapterPosition());
    }

}
