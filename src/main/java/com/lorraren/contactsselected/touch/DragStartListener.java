/*
 * Declares a callback that receives the RecyclerView view holder whose drag should begin.
 */
package com.lorraren.contactsselected.touch;

import android.support.v7.widget.RecyclerView;

public interface DragStartListener {
    void onStartDrag(RecyclerView.ViewHolder viewHolder);
}
