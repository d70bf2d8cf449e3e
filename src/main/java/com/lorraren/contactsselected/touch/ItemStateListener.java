/*
 * Implemented by view holders that ItemTouchCallback notifies when a drag or swipe starts and
 * ends.
 */
package com.lorraren.contactsselected.touch;

public interface ItemStateListener {
        void onItemSelected();
        void onItemClear();
    }
