/*
 * Declares the callbacks the recent-calls screen offers to the code driving it: refreshing and
 * scrolling the list, binding cursor rows, removing or updating items, showing messages and
 * counts, and opening number or call details.
 */
package com.lorraren.recentcalls;

import android.database.Cursor;
import android.widget.TextView;

interface RecentCallsView {
    void refresh();

    void scrollToPosition(int size);

    void bindCursor(Cursor mCursor, int position);

    void showMessage(String msg);

    void showCountFor(String param, final int count);

    void setLabelText(String param, TextView textView);

    void showNumberDetails(String name, String number, String cardId);

    void showCallDetails(String name, String number, boolean isLorraRenNumber, String callId);

    void removeItem(int position);

    void removeByNumber(String nativeNumber);

    void updateItem(String localId, String commonCount, String nativeNumberId);

    void showNumber(String nativeNumber);
}
