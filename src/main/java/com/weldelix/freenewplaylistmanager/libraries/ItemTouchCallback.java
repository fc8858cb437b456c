/*
 * Adapts RecyclerView's ItemTouchHelper to a SelectionListener. A finished swipe reports the
 * item's adapter position through onSelect, and each move over an item of the same view type
 * reports the source and target positions through canSelect. View holders that implement
 * ActionCallback get onStop when a drag or swipe selects them and onStart when clearView ends the
 * interaction. Grid layouts allow dragging in every direction and no swipe, while other layouts
 * allow vertical drag and horizontal swipe. During a swipe onChildDraw fades and shifts the row
 * itself, and clearView restores full opacity.
 */
package com.weldelix.freenewplaylistmanager.libraries;

import android.graphics.Canvas;
import android.util.Log;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class ItemTouchCallback extends androidx.recyclerview.widget.ItemTouchHelper.Callback {

    /**
     * Returned by isLongPressDragEnabled() and isItemViewSwipeEnabled() respectively.
     */
    protected boolean longPressDragEnabled = true;
    protected boolean swipeEnabled = true;
    /**
     * isItemViewSwipeEnabled returns this flag, not swipeEnabled. While it is false,
     * ItemTouchHelper starts no swipe from a touch on the item view, so a swipe has to be started
     * explicitly for onSwiped to run.
     */
    protected boolean itemViewSwipeEnabled = false;



    /**
     * Gets onSelect from onSwiped and canSelect from onMove; both calls use it without a null
     * check, so it must be non-null.
     */
    private final SelectionListener touchListener;

    public ItemTouchCallback(SelectionListener listener) {
        touchListener = listener;
    }

  /**
   * Log tag shared by every message this callback writes.
   */
  String tag="SimpleItemTouchHelperCallback";

    // Selection state of a view holder changed
    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // 0: idle
        if (actionState != 0) {
            // This onStop pairs with the onStart in clearView, so a holder implementing
            // ActionCallback hears once when it is picked up and once when the interaction ends.
            if (viewHolder instanceof ActionCallback) {
                ActionCallback actionCallback = (ActionCallback) viewHolder;
                actionCallback.onStop();
                Log.d(tag,"onSelectedChanged viewHolder instanceof ItemTouchHelperViewHolder - Let the view holder know that this item is being moved or dragged");
            }

            //  If swiping
            if (actionState==1){
                Log.d(tag,"onSelectedChanged action state ACTION_STATE_SWIPE ");
            }
            //  If dragging
            if(actionState==2){
                Log.d(tag,"onSelectedChanged action state ACTION_STATE_DRAG ");

            }
            // If no action it is idle
            if(actionState==0){
                Log.d(tag,"onSelectedChanged action state ACTION_STATE_IDLE ");
            }

            if(actionState==4){
                Log.d(tag,"onSelectedChanged action state ACTION_STATE_SWIPE_CANCEL ");
            }

            if(actionState==2){
                Log.d(tag,"onSelectedChanged action state ACTION_STATE_DOWN ");
            }

            if(actionState==1){
                Log.d(tag,"onSelectedChanged action state ACTION_STATE_UP ");
            }

            if(actionState==4){
                Log.d(tag,"onSelectedChanged action state ACTION_STATE_LEFT ");
            }
            if(actionState==8){
                Log.d(tag,"onSelectedChanged action state ACTION_STATE_RIGHT ");
            }
        }




        Log.i(tag,"onSelectedChanged action state ACTION_STATE_IDLE");
        super.onSelectedChanged(viewHolder, actionState);
    }

    // An item was swiped away
    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        Log.i(tag,"onSwiped");
        // The listener gets the position as it is, which can be RecyclerView.NO_POSITION when the
        // holder no longer has an adapter position.
        touchListener.onSelect(viewHolder.getAdapterPosition());
    }

    // The interaction with an item is over
    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        // Restore full opacity and let the view holder know the interaction is over
        viewHolder.itemView.setAlpha(1.0f);

        if (viewHolder instanceof ActionCallback) {
            ActionCallback actionCallback = (ActionCallback) viewHolder;
            actionCallback.onStart();
        }
    }

    // Movement flags: drag in all directions on grids, otherwise vertical drag and horizontal swipe
    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Any other layout manager, or none at all, takes the else branch.
        if (recyclerView.getLayoutManager() instanceof GridLayoutManager) {
            Log.i(tag, "getMovementFlags: ");
            final int dragFlags = 15; // up | down | left | right
            final int swipeFlags = 0;
            return makeMovementFlags(dragFlags, swipeFlags);
        } else {
            Log.i(tag, "getMovementFlags else clause");
            final int dragFlags = 3; // up | down
            final int swipeFlags = 48; // start | end
            return makeMovementFlags(dragFlags, swipeFlags);
        }
    }


    // Whether swiping is enabled on the item view
    @Override
    public boolean isItemViewSwipeEnabled() {
        return itemViewSwipeEnabled;
    }

    // Whether dragging starts on long press
    @Override
    public boolean isLongPressDragEnabled() {
        return longPressDragEnabled;
    }

    // Draws the child; a swiped item fades out with its horizontal offset
    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {



        if (actionState == 1) {
            Log.i(tag, "onChildDraw action state ACTION_STATE_SWIPE  float dX: " + dX + " float dY: " + dY + " currently active = " + isCurrentlyActive);
            // Alpha falls linearly with the horizontal offset: for a 400 px wide row, dX of -100
            // gives 0.75 and dX of 400 or -400 gives 0. The base onChildDraw is not called for
            // swipes, so the translation is applied here by hand.
            float alpha = 1.0f - Math.abs(dX) / (float) viewHolder.itemView.getWidth();
            viewHolder.itemView.setAlpha(alpha);
            viewHolder.itemView.setTranslationX(dX);
            Log.i(tag,"onChildDraw actionState == ItemTouchHelper.ACTION_STATE_SWIPE");
        } else {
            if(actionState==2){
                Log.i(tag, "onChildDraw action state ACTION_STATE_DRAG  float dX: " + dX + " float dY: " + dY + " currently active " + isCurrentlyActive);

            }
            if(actionState==0){
                Log.i(tag, "onChildDraw action state ACTION_STATE_IDLE  float dX: " + dX + " float dY: " + dY + " currently active " + isCurrentlyActive);
            }
            if(actionState==4){
                Log.i(tag, "onChildDraw action state ACTION_STATE_SWIPE_CANCEL  float dX: " + dX + " float dY: " + dY + " currently active " + isCurrentlyActive);
            }

            if(actionState==2){
                Log.i(tag, "onChildDraw action state ACTION_STATE_DOWN  float dX: " + dX + " float dY: " + dY + " currently active " + isCurrentlyActive);
            }
            if(actionState==1){
                Log.i(tag, "onChildDraw action state ACTION_STATE_UP  float dX: " + dX + " float dY: " + dY + " currently active " + isCurrentlyActive);
            }
            if(actionState==4){
                Log.i(tag, "onChildDraw action state ACTION_STATE_LEFT  float dX: " + dX + " float dY: " + dY + " currently active " + isCurrentlyActive);
            }

            if(actionState==8){
                Log.i(tag, "onChildDraw action state ACTION_STATE_RIGHT  float dX: " + dX + " float dY: " + dY + " currently active " + isCurrentlyActive);
            }

            // Every non-swipe state, including drag, keeps the base drawing, which offsets the
            // view by dX and dY.
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        }
    }

    // An item was dragged over another one; only items of the same view type are swapped
    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        // Returning false rejects the move, so the listener is never asked to reorder across view
        // types.
        if (viewHolder.getItemViewType() != target.getItemViewType()) {
            Log.i(tag,"onMove if clause");
            return false;
        }
        try{
            // Any exception from the listener is logged and swallowed, and the move is still
            // reported as accepted by returning true.
            touchListener.canSelect(viewHolder.getAdapterPosition(), target.getAdapterPosition());
        }catch (Exception e){
            e.printStackTrace();

        }

        return true;
    }


}
