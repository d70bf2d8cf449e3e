/*
 * Sets up ItemTouchHelper drag-and-drop for a RecyclerView, where rows start dragging on a long
 * press. Grid layouts allow drags in four directions and other layouts allow them only vertically.
 * Each accepted move between rows of the same view type goes as adapter positions to the
 * ItemMoveListener given at construction, which must apply the reorder itself. Holders that
 * implement ItemStateListener are told when they become the active item and when the interaction
 * ends.
 */
package com.lorraren.contactsselected.touch;

import android.graphics.Canvas;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

public class ItemTouchCallback extends ItemTouchHelper.Callback {

    private final ItemMoveListener moveListener;

    public ItemTouchCallback(ItemMoveListener moveListener) {
        this.moveListener = moveListener;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return true;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        int dragFlags = 0;
        int swipeFlags = 0;
        // Grid cells can move sideways into neighbouring cells, so all four drag directions apply,
        // while linear lists reorder only up and down.
        if(recyclerView.getLayoutManager() instanceof GridLayoutManager) {
            // grid does not support swipe to dismiss
            dragFlags = ItemTouchHelper.LEFT | ItemTouchHelper.UP | ItemTouchHelper.RIGHT | ItemTouchHelper.DOWN;
            return makeMovementFlags(dragFlags, swipeFlags);
        } else {
            dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
            swipeFlags = ItemTouchHelper.START | ItemTouchHelper.END;
            return makeMovementFlags(dragFlags, swipeFlags);
        }
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        // Returning false rejects the drop, so rows of different view types never swap and
        // onItemMove is not called for them.
        if (source.getItemViewType() != target.getItemViewType()) {
            return false;
        }

        moveListener.onItemMove(source.getAdapterPosition(), target.getAdapterPosition());

        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) { }

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
            // Fades the row as it slides: a dX of 150 on a 600 px wide row gives alpha 1 - 0.25 =
            // 0.75, reaching 0 at a full-width swipe.
            final float alpha = 1 - Math.abs(dX) / (float) viewHolder.itemView.getWidth();
            viewHolder.itemView.setAlpha(alpha);
            viewHolder.itemView.setTranslationX(dX);
        } else {
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        }
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
            if(viewHolder instanceof ItemStateListener) {
                ItemStateListener itemViewHolder = (ItemStateListener) viewHolder;
                itemViewHolder.onItemSelected();
            }
        }

        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);

        // Restores the opacity that onChildDraw may have lowered during a swipe, so a reused row
        // view does not keep the fade.
        viewHolder.itemView.setAlpha(1.0f);

        if (viewHolder instanceof ItemStateListener) {
            ItemStateListener itemViewHolder = (ItemStateListener) viewHolder;
            itemViewHolder.onItemClear();
        }
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return false;
    }

}
