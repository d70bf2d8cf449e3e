/*
 * Base for RecyclerView adapters that read rows from a Cursor. It reports the item count, takes
 * ids from the "rowid" column, and binds a position by moving the cursor there and calling the
 * subclass's bindView. A DataSetObserver on the current cursor sets dataValid and refreshes the
 * list when the cursor changes or is invalidated. swapCursor moves the observer to the new cursor
 * and returns the old one without closing it. The base onCreateViewHolder returns null, so
 * subclasses supply their own.
 */
package com.lorraren.adapter;

import android.content.Context;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

/**
 *  Base class for adapters that populate RecyclerViews using cursor data, similar to CursorAdapter.
 *
 *  The implementation is *not* thread safe
 */
public abstract class CursorRecyclerAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    protected final DataSetObserver changeObserver;
    protected final Context context;
    private Cursor cursor;
    private int rowIdColumn;
    private boolean dataValid;

    protected CursorRecyclerAdapter(Context context, Cursor c){
        this.context = context;
        cursor = c;
        dataValid = (c != null);
        // getColumnIndex gives -1 when there is no "rowid" column, while swapCursor uses
        // getColumnIndexOrThrow, which throws in that case.
        this.rowIdColumn = dataValid ? cursor.getColumnIndex("rowid") : -1;
        changeObserver = new CursorObserver(this);

        if(cursor != null)
            cursor.registerDataSetObserver(changeObserver);
    }

    public Cursor getCursor() {
        return cursor;
    }

    @Override
    public int getItemCount(){
        // A null or invalidated cursor counts as zero items.
        return (dataValid && cursor != null) ? cursor.getCount() : 0;
    }

    @Override
    public long getItemId(int position){
        // Returns 0 while the data is invalid or the position is outside the cursor.
        if (dataValid && cursor != null && cursor.moveToPosition(position)) {
            return cursor.getLong(rowIdColumn);
        }
        return 0;
    }

    /**
     * The old cursor returned by swapCursor is dropped here without being closed.
     */
    public void changeCursor(Cursor cursor){
        swapCursor(cursor);
    }

    public Cursor swapCursor(Cursor newCursor){
        // Passing the current cursor again changes nothing and returns null rather than the
        // cursor.
        if(newCursor == cursor)
            return null;

        final Cursor oldCursor = cursor;
        if (oldCursor != null && changeObserver != null)
            oldCursor.unregisterDataSetObserver(changeObserver);
        cursor = newCursor;
        if (cursor != null){
            if(changeObserver != null)
                cursor.registerDataSetObserver(changeObserver);
            rowIdColumn = newCursor.getColumnIndexOrThrow("rowid");
            dataValid = true;
            // Every swap refreshes the whole list.
            notifyDataSetChanged();
        }
        else {
            rowIdColumn = -1;
            dataValid = false;
            notifyDataSetChanged();
        }
        // The caller owns the returned cursor and decides whether to close it.
        return oldCursor;
    }


    private void setDataValid(boolean newDataValid) {
        dataValid = newDataValid;
    }


    @Override
    public VH onCreateViewHolder(ViewGroup viewGroup, int i) {
        return null;
    }

    @Override
    public void onBindViewHolder(VH viewHolder, int i){
        // While the data is invalid, getItemCount reports 0, so the list should not ask for a
        // binding.
        if (!dataValid)
            throw new IllegalStateException("this should only be called when the cursor is valid");

        if (!cursor.moveToPosition(i))
            throw new IllegalStateException("couldn't move cursor to position " + i);

        bindView(viewHolder, cursor);
    }

    /**
     *  Bind an existing view to the data pointed to by cursor
     */
    protected abstract void bindView(VH holder, Cursor cursor);



    /**
     * Holds its adapter as the generic type and casts it back to CursorRecyclerAdapter to reach
     * the private setDataValid.
     */
    private class CursorObserver extends DataSetObserver {

        private final RecyclerView.Adapter adapter;
        public CursorObserver(RecyclerView.Adapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public void onChanged() {
            super.onChanged();
            ((CursorRecyclerAdapter)adapter).setDataValid(true);
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            super.onInvalidated();
            ((CursorRecyclerAdapter)adapter).setDataValid(false);
            adapter.notifyDataSetChanged();
        }

    }
}
