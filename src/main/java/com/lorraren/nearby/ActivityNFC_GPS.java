package com.lorraren.nearby;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;

import com.lorraren.MyApplication;
import com.lorraren.R;
import com.lorraren.carddetails.ActivityCardDetail;
import com.lorraren.mutualfriend.ActivityMutualFriendsList;
import com.lorraren.utils.AppUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The cards received nearby, as NearFieldDataStore keeps them: all of them (mode 0), those
 * received through NFC (1), through GPS (2), or the ones saved as connections (3).
 */
public class ActivityNFC_GPS extends AppCompatActivity implements ContactCardAdapter.OnCardClickListener,
        ContactCardAdapter.OnEmailClickListener, ContactCardAdapter.OnMessageClickListener,
        ContactCardAdapter.OnAddContactClickListener, ContactCardAdapter.OnSaveClickListener,
        ContactCardAdapter.OnDeleteClickListener, ContactCardAdapter.OnCallClickListener,
        ContactCardAdapter.OnMutualClickListener {

    /** The NearFieldDataStore filter of each mode; "" keeps every card. */
    private static final String[] FILTERS = {"", "Via NFC", "Via GPS", "Connections"};
    private static final String[] TITLES = {"Find Nearby", "Via NFC", "Via GPS", "Connections"};

    private ContactCardAdapter adapter;
    private RecyclerView recyclerView;
    private View emptyView;
    private MyApplication app;
    private int mode;

    public static Intent newIntent(Context context, int mode) {
        return new Intent(context, ActivityNFC_GPS.class).putExtra("mode", mode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nfc_gps);
        app = (MyApplication) getApplicationContext();
        mode = getIntent().getIntExtra("mode", 0);
        Toolbar toolbar = (Toolbar) findViewById(R.id.appbar_nfc_gps_list);
        toolbar.setTitle(TITLES[mode]);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recyclerview_nfc_gps);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        emptyView = findViewById(R.id.textview_nfc_gps_no_record);
        adapter = new ContactCardAdapter(this, null);
        adapter.setContactClickListener(this);
        adapter.setEmailClickListener(this);
        adapter.setMessageClickListener(this);
        adapter.setAddClickListener(this);
        adapter.setSaveClickListener(this);
        adapter.setDeleteClickListener(this);
        adapter.setCallClickListener(this);
        adapter.setMutualClickListener(this);
        recyclerView.setAdapter(adapter);
        loadCards();
    }

    private void loadCards() {
        List<String> parentIds = new ArrayList<>();
        Cursor ids = NearFieldDataStore.getInstance().searchCards(FILTERS[mode], "");
        while (ids.moveToNext()) {
            if (!TextUtils.isEmpty(ids.getString(0))) {
                parentIds.add(ids.getString(0));
            }
        }
        ids.close();
        Cursor cards = NearFieldDataStore.getInstance().getCardsByParentIds(parentIds.toArray(new String[0]));
        boolean hasCards = cards != null && cards.getCount() > 0;
        if (hasCards) {
            adapter.swapCursor(cards);
        }
        recyclerView.setVisibility(hasCards ? View.VISIBLE : View.GONE);
        emptyView.setVisibility(hasCards ? View.GONE : View.VISIBLE);
    }

    private String column(int position, String name) {
        Cursor cursor = adapter.getCursor();
        cursor.moveToPosition(position);
        return cursor.getString(cursor.getColumnIndex(name));
    }

    @Override
    public void onCardClick(int position) {
        startActivity(new Intent(this, ActivityCardDetail.class)
                .putExtra("FromFragmentToDetail", "MyContacts")
                .putExtra("ParentCardId", column(position, "parentcardid"))
                .putExtra("CardId", column(position, "cardid")));
    }

    @Override
    public void onEmailClick(int position) {
        String email = column(position, "email");
        if (!TextUtils.isEmpty(email)) {
            AppUtils.sendEmail(this, new String[]{email}, "", "");
        } else {
            app.showPrivateEmailMessage(this);
        }
    }

    /** -1: the row has no number that may be used. */
    @Override
    public void onMessageClick(int position) {
        if (position == -1) {
            app.showNumberPrivateMessage(this);
        } else {
            AppUtils.sendSms(this, column(position, "number"), "");
        }
    }

    @Override
    public void onCallClick(int position) {
        if (position == -1) {
            app.showNumberPrivateMessage(this);
        } else {
            AppUtils.callNumber(this, column(position, "number"));
        }
    }

    @Override
    public void onAddContactClick(int position) {
        if (position == -1) {
            app.showNumberPrivateMessage(this);
        } else {
            AppUtils.addContactFromCursor(this, adapter.getCursor(), position);
        }
    }

    @Override
    public void onSaveClick(int position) {
        AppUtils.saveCardToContacts(this, column(position, "parentcardid"), null);
    }

    @Override
    public void onDeleteClick(int position) {
        NearFieldDataStore.getInstance().deleteByParentId(column(position, "parentcardid"));
        loadCards();
    }

    @Override
    public void onMutualClick(int position) {
        startActivity(new Intent(this, ActivityMutualFriendsList.class)
                .putExtra("userparentcardid", column(position, "parentcardid")));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
