/*
 * A dialer list that shows the inherited recent-calls list until a search runs, then swaps in a
 * contact cursor adapter. onViewCreated builds that adapter and registers this fragment for its
 * call, content and mutual-friend clicks. Each click handler reads columns from the adapter's
 * current cursor at the clicked position. Call clicks start a call through MainActivity and record
 * the card ids, and the other clicks open the card detail or mutual-friends screens. switchAdapter
 * decides which adapter the list shows.
 */
package com.lorraren.dialer;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.lorraren.MainActivity;
import com.lorraren.MyApplication;
import com.lorraren.R;
import com.lorraren.carddetails.ActivityCardDetail;
import com.lorraren.homelisting.ContactCursorAdapter;
import com.lorraren.mutualfriend.ActivityMutualFriendsList;
import com.lorraren.recentcalls.RecentCallsAdapter;
import com.lorraren.recentcalls.RecentCallsFragment;
import com.lorraren.utils.AppUtils;

public class DialerContactsFragment  extends RecentCallsFragment implements ContactCursorAdapter.CallClickListener, ContactCursorAdapter.ContentClickListener,ContactCursorAdapter.MutualClickListener{
    /**
     * Holds the search-result cursor. It is null until onViewCreated runs, so the click handlers
     * depend on it having been created.
     */
    private ContactCursorAdapter adapter;
    /**
     * Kept so saveCallCardIds still gets a context from inside the click callbacks.
     */
    private Context activity;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        activity = getActivity();
        adapter = new ContactCursorAdapter(getActivity());
        adapter.setMutualListener(this);
        adapter.setCallListener(this);
        adapter.setContentClickListener(this);

        // Runs after the search adapter exists. Through the override below it also puts the
        // recent-calls adapter back on the list.
        reloadRecentCalls();
    }

    @Override
    protected void reloadRecentCalls() {
        // Switches back before the parent reloads, so the list shows callAdapter while it
        // refreshes.
        switchAdapter(false);

        super.reloadRecentCalls();
    }

    @Override
    public void searchCalls(String name) {
        Cursor c = MyApplication.getDatabase().searchContacts(name, false, getString(R.string.all_contacts));
        if ((c != null) && (c.getCount() > 0)) {
            if (c.getCount() > 0) {
                // swapCursor returns the previous cursor, which is closed here. When nothing is
                // found, the old cursor stays in the adapter but the list is hidden.
                Cursor old = adapter.swapCursor(c);
                if (old != null) {
                    old.close();
                }
            }
            emptyText.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        } else {
            emptyText.setVisibility(View.VISIBLE);
            // The message reads as the first string, the query in quotes, then the second string,
            // for example: <msg1> "ann" <msg2>.
            emptyText.setText(getString(R.string.message_no_search_found_1) + " " + "\"" + name + "\"" + " " + getString(R.string.message_no_search_found_2));
            listView.setVisibility(View.GONE);
        }
        // Runs in both branches, so the contact adapter is attached even when the list is hidden.
        switchAdapter(true);
    }

    @Override
    public void onMutualClick(int position) {
        // The parent card id takes priority over the number. If both are empty the click does
        // nothing.
        Cursor cursor = adapter.getCursor();
        cursor.moveToPosition(position);
        String parentcardid = cursor.getString(cursor.getColumnIndex("parentcardid"));
        String number = cursor.getString(cursor.getColumnIndex("number"));
        if(!TextUtils.isEmpty(parentcardid)) {
            Intent intent = new Intent(getActivity(), ActivityMutualFriendsList.class);
            intent.putExtra("userparentcardid", parentcardid);
            startActivity(intent);
        }else if(!TextUtils.isEmpty(number))
        {
            Intent intent = new Intent(getActivity(), ActivityMutualFriendsList.class);
            intent.putExtra("number", number);
            intent.putExtra("isNumber", true);
            startActivity(intent);
        }
    }

    @Override
    public void onContentClick(int position) {
        SharedPreferences pref = getActivity().getSharedPreferences(getString(R.string.pref_name), Context.MODE_PRIVATE);
        AppUtils.hideKeyboard(getActivity());
        Cursor cursor = adapter.getCursor();
        cursor.moveToPosition(position);
        String cardid = cursor.getString(cursor.getColumnIndex("cardid"));
        String parentcardid = cursor.getString(cursor.getColumnIndex("parentcardid"));
        // The isBlocked column must hold an integer string, because Integer.parseInt throws on
        // null or non-numeric text.
        int isAccountPrivate =Integer.parseInt(cursor.getString(cursor.getColumnIndex("isBlocked")));

        // Rows with no card id or with a positive isBlocked value do not open any detail screen.
        if (TextUtils.isEmpty(cardid)||isAccountPrivate>0 ) {
            return;
        }

        String currentParentcardId = pref.getString(getActivity().getResources().getString(R.string.prefParentCardId), "");
        // A parent id equal to the one saved in preferences opens the detail as "MyCards". Any
        // other parent id opens it as "MyContacts".
        if(parentcardid.equalsIgnoreCase(currentParentcardId)) {
            startActivity(new Intent(getActivity(), ActivityCardDetail.class)
                    .putExtra("FromFragmentToDetail", "MyCards")
                    .putExtra("ParentCardId", parentcardid));
        }else{
            startActivity(new Intent(getActivity(), ActivityCardDetail.class)
                    .putExtra("FromFragmentToDetail", "MyContacts")
                    .putExtra("ParentCardId", parentcardid));
        }
    }

    @Override
    public void onCallClick(int position) {

        AppUtils.hideKeyboard(getActivity());
        Cursor cursor = adapter.getCursor();
        // Position -1 shows the private-number message without touching the cursor.
        if(position == -1)
        {
            ((MyApplication)getActivity().getApplicationContext()).showNumberPrivateMessage(getActivity());

        }else {
            cursor.moveToPosition(position);
            String cardId = cursor.getString(cursor.getColumnIndex("cardid"));
            String parentCardId = cursor.getString(cursor.getColumnIndex("parentcardid"));

            // With a non-empty nativeName only number is dialled. Otherwise callingnumber is tried
            // first and number second. Each successful call saves both card ids, and having no
            // usable number shows the private-number message.
            String isRegistered = (cursor.getString(cursor.getColumnIndex("nativeName")));
            if (!TextUtils.isEmpty(isRegistered)) {
                String number = (cursor.getString(cursor.getColumnIndex("number")));
                if (!TextUtils.isEmpty(number)) {
                    ((MainActivity) getActivity()).startCall(number);
                    AppUtils.saveCallCardIds(activity, cardId, parentCardId);
                }else{
                    ((MyApplication)getActivity().getApplicationContext()).showNumberPrivateMessage(getActivity());
                }

            } else {
                String callingNumber = (cursor.getString(cursor.getColumnIndex("callingnumber")));
                if (!TextUtils.isEmpty(callingNumber)) {
                    ((MainActivity) getActivity()).startCall(callingNumber);
                    AppUtils.saveCallCardIds(activity, cardId, parentCardId);
                } else {
                    String number = (cursor.getString(cursor.getColumnIndex("number")));
                    if (!TextUtils.isEmpty(number)) {
                        ((MainActivity) getActivity()).startCall(number);
                        AppUtils.saveCallCardIds(activity, cardId, parentCardId);
                    } else {

                        ((MyApplication) getActivity().getApplicationContext()).showNumberPrivateMessage(getActivity());
                    }
                }
            }
        }
    }
    /**
     * setAdapter is called only when the list does not already hold an adapter of the wanted type,
     * so repeated searches or reloads do not reset the list. callAdapter comes from
     * RecentCallsFragment.
     */
    private void switchAdapter(boolean showSearchAdapter) {
        if (showSearchAdapter) {
            if (!(listView.getAdapter() instanceof ContactCursorAdapter))
                listView.setAdapter(adapter);
        } else {
            if (!(listView.getAdapter() instanceof RecentCallsAdapter))
                listView.setAdapter(callAdapter);
        }
    }

}
