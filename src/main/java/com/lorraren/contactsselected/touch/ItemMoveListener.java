/*
 * Receives row moves from ItemTouchCallback as source and target adapter positions.
 */
package com.lorraren.contactsselected.touch;

public interface ItemMoveListener {
        boolean onItemMove(int fromPosition, int toPosition);
    }
