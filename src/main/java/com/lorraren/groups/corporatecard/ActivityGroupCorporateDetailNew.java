package com.lorraren.groups.corporatecard;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.lorraren.R;
import com.lorraren.utils.AppUtils;

/**
 * {@link ActivityGroupCorporateDetailNew} shows a company from the corporate groups: its employee
 * and ex-employee counts and its offices. An office opens its employees, the counts open all
 * employees or ex-employees of the company, and a company admin can add colleagues.
 */
public class ActivityGroupCorporateDetailNew extends AppCompatActivity implements OfficesAdapter.OfficeActionListener {

    private Context context;
    private OfficesAdapter adapter;

    private String companyId = "";
    private String companyName = "";
    private String companyPicture = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_corporate_detail);
        context = this;

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            companyId = bundle.getString("companyid", "");
            companyName = bundle.getString("companyname", "");
            companyPicture = bundle.getString("companyPicture", "");
        }

        Toolbar toolbar = findViewById(R.id.appbar_corporate_detail);
        toolbar.setTitle(AppUtils.toTitleCase("" + companyName));
        toolbar.setTitleTextColor(ContextCompat.getColor(context, android.R.color.white));
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        if (!TextUtils.isEmpty(companyPicture)) {
            RequestOptions options = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.DATA)
                    .placeholder(R.drawable.profile_photo).error(R.drawable.profile_photo).circleCrop();
            Glide.with(context).load("https://cards.example/assets/dp/thumb/" + companyPicture).apply(options)
                    .into((ImageView) findViewById(R.id.imageview_corporate_detail_picture));
        }

        final int totalEmployees = CorporateGroupStore.getInstance().getTotalEmployees(companyId);
        TextView employeesText = findViewById(R.id.textview_corporate_detail_employees);
        employeesText.setText(getString(R.string.text_employees) + " (" + totalEmployees + ")");
        employeesText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(context, ActivityGroupCorporateDetailEmployees.class)
                        .putExtra("companyid", companyId).putExtra("all_employees", true));
            }
        });
        TextView xEmployeesText = findViewById(R.id.textview_corporate_detail_x_employees);
        xEmployeesText.setText(getString(R.string.text_x_employee) + " (" + CorporateGroupStore.getInstance().getTotalXEmployees(companyId) + ")");
        xEmployeesText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(context, ActivityGroupCorporateDetailEmployees.class)
                        .putExtra("companyid", companyId).putExtra("all_x_employees", true));
            }
        });

        FloatingActionButton addButton = findViewById(R.id.fab_corporate_detail_add_colleagues);
        addButton.setVisibility(CorporateGroupStore.getInstance().isCompanyAdmin(context, companyId) ? View.VISIBLE : View.GONE);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(context, ActivityCorporateAddCollegues.class)
                        .putExtra("companyid", companyId).putExtra("TotalMembers", totalEmployees));
            }
        });

        RecyclerView recyclerView = findViewById(R.id.recyclerview_corporate_detail_offices);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        adapter = new OfficesAdapter(context, companyPicture);
        adapter.setListener(this);
        recyclerView.setAdapter(adapter);
        Cursor offices = CorporateGroupStore.getInstance().getCompanyOffices(companyId);
        adapter.swapCursor(offices);
        TextView noRecordText = findViewById(R.id.textview_corporate_detail_no_record);
        noRecordText.setText(getString(R.string.text_no_offices));
        noRecordText.setVisibility(offices != null && offices.getCount() > 0 ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onRowClick(int position) {
        Cursor cursor = adapter.getCursor();
        cursor.moveToPosition(position);
        startActivity(new Intent(context, ActivityGroupCorporateDetailEmployees.class)
                .putExtra("companyid", companyId)
                .putExtra("officeid", cursor.getString(cursor.getColumnIndex("officeid"))));
    }

    @Override
    public void onCallClick(int position) {
        Cursor cursor = adapter.getCursor();
        cursor.moveToPosition(position);
        String landline = cursor.getString(cursor.getColumnIndex("landlineNumber"));
        if (!TextUtils.isEmpty(landline)) {
            AppUtils.dialNumber(context, landline);
        } else {
            AppUtils.showSnackBar(this, getString(R.string.no_number_available_add_friend_to_access_card));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }
}
