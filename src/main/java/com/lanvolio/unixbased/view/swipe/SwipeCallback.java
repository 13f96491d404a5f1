package com.lanvolio.unixbased.view.swipe;

import android.graphics.Canvas;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.f;

/**
 * Touch callback whose swipe and long-press drag stay off until the public flags are set to true.
 */
public class SwipeCallback extends f.f_2 {

    private final SwipeActionListener listener;
    public boolean swipeEnabled = false;
    public boolean longPressDragEnabled = false;

    public SwipeCallback(SwipeActionListener listener) {
        this.listener = listener;
    }

    @Override
    public void a(@NonNull Canvas c, @NonNull RecyclerView recyclerView, @NonNull RecyclerView.d0 viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        if (actionState == 1) { // swipe state
            // Fade out the view as it is swiped out of the parent's bounds
            final float alpha = 1 - Math.abs(dX) / (float)viewHolder.a.getWidth();
            // Example: width 400 and dX -100 give alpha 0.75; at |dX| equal to the width the view
            // is fully transparent.
            viewHolder.a.setAlpha(alpha);
            viewHolder.a.setTranslationX(dX);
        } else {
            super.a(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        }
    }

    @Override
    public boolean b() {
        return swipeEnabled;
    }

    @Override
    public boolean c() {
        return longPressDragEnabled;
    }

    @Override
    public boolean b(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.d0 source, @NonNull RecyclerView.d0 target) {
        // Items whose j() values differ are never reordered, and the listener is not called for
        // them.
        if (source.j() != target.j()) {
            return false;
        }
        // The listener's result is ignored; true is returned whenever the j() values match.
        listener.onItemMoved(source.h(), target.h());
        return true;
    }

    @Override
    public int c(final @NonNull RecyclerView recyclerView, final @NonNull  RecyclerView.d0 viewHolder) {
        // Grid layouts pass 0 as the second argument, so swipeEnabled has no effect there.
        if(recyclerView.getLayoutManager() instanceof GridLayoutManager){
            // Drag in all four directions, no swipe
            return f.f_2.d(15, 0);
        }else{
            // Drag up/down (1|2), swipe start/end (16|32)
            return f.f_2.d(3, 48);
        }
    }

    @Override
    public void b(@NonNull RecyclerView.d0 viewHolder, int direction) {
        listener.onItemSwiped(viewHolder.h());
    }

    @Override
    public void a(RecyclerView.d0 viewHolder, int actionState) {
        if (actionState != 0) { // not idle
            if (viewHolder instanceof DragStateListener) {
                ((DragStateListener)viewHolder).onDragStarted();
            }
        }
        super.a(viewHolder, actionState);
    }

    @Override
    public void a(RecyclerView recyclerView, RecyclerView.d0 viewHolder) {
        super.a(recyclerView, viewHolder);
        // Restores the alpha lowered while swiping so the view does not stay faded after the
        // gesture ends.
        viewHolder.a.setAlpha(1.0f);
        if (viewHolder instanceof DragStateListener) {
            ((DragStateListener)viewHolder).onDragEnded();
        }
    }
}
