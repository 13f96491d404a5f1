/*
 * Drives a RecyclerView's ItemTouchHelper: grid layouts allow dragging in four directions and no
 * swipe, other layouts allow vertical dragging and horizontal swipes. Moves between items of the
 * same view type, and swipes, go to the listener by adapter position. Two public flags gate
 * swiping and long-press dragging, and both start off. Swiped views fade with their offset, and
 * clearView restores full alpha and tells DragStateListener holders that the gesture ended.
 */
package com.lanvolio.unixbased.view.swipe;

import android.graphics.Canvas;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.ItemTouchHelper;

public class SwipeCallback extends ItemTouchHelper.Callback {

    /**
     * Gets every same-type move and every swipe; onMove and onSwiped call it without a null check.
     */
    private final SwipeActionListener listener;
    /**
     * Read through isItemViewSwipeEnabled; while false, no swipe starts, whatever getMovementFlags
     * allows.
     */
    public boolean swipeEnabled = false;
    public boolean longPressDragEnabled = false;

    public SwipeCallback(SwipeActionListener listener) {
        this.listener = listener;
    }

    @Override
    public void onChildDraw(@NonNull Canvas c, @NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
            // Fade out the view as it is swiped out of the parent's bounds
            final float alpha = 1 - Math.abs(dX) / (float)viewHolder.itemView.getWidth();
            // Example: a dX of -150 on a view 600 pixels wide gives alpha 1 - 150/600 = 0.75, and
            // a full-width offset gives 0.
            viewHolder.itemView.setAlpha(alpha);
            // The view is moved here by hand, so the default drawing in super.onChildDraw is
            // skipped for swipes.
            viewHolder.itemView.setTranslationX(dX);
        } else {
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        }
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return swipeEnabled;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return longPressDragEnabled;
    }

    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder source, @NonNull RecyclerView.ViewHolder target) {
        // Items whose view types differ are never reordered, and the listener is not called for
        // them.
        if (source.getItemViewType() != target.getItemViewType()) {
            return false;
        }
        // The listener's result is ignored; true is returned whenever the view types match.
        listener.onItemMoved(source.getAdapterPosition(), target.getAdapterPosition());
        return true;
    }

    @Override
    public int getMovementFlags(final @NonNull RecyclerView recyclerView, final @NonNull  RecyclerView.ViewHolder viewHolder) {
        if(recyclerView.getLayoutManager() instanceof GridLayoutManager){
            // Drag in all four directions, no swipe
            return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT, 0);
        }else{
            // Drag up/down, swipe start/end
            return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, ItemTouchHelper.START | ItemTouchHelper.END);
        }
    }

    @Override
    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
        // Only the position is passed on; the swipe direction is dropped.
        listener.onItemSwiped(viewHolder.getAdapterPosition());
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // Any non-idle state, whether drag or swipe, counts as a start; the final idle call is
        // passed on silently, and the end is reported from clearView.
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
            if (viewHolder instanceof DragStateListener) {
                ((DragStateListener)viewHolder).onDragStarted();
            }
        }
        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        // Undoes the fade from onChildDraw, so a view that was swiped or returned shows fully
        // again.
        viewHolder.itemView.setAlpha(1.0f);
        if (viewHolder instanceof DragStateListener) {
            ((DragStateListener)viewHolder).onDragEnded();
        }
    }
}
