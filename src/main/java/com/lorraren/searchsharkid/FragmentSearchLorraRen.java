package com.lorraren.searchsharkid;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorraren.MainActivity;
import com.lorraren.MyApplication;
import com.lorraren.R;
import com.lorraren.carddetails.ActivityBrandDetail;
import com.lorraren.carddetails.ActivityCardDetail;
import com.lorraren.groups.ActivityGroupDetail;
import com.lorraren.groups.GroupRepository;
import com.lorraren.pojo.Card;
import com.lorraren.pojo.CardDataResponse;
import com.lorraren.pojo.CompanyData;
import com.lorraren.utils.AppUtils;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The home screen's search by LorraRen id: the id typed (with or without its leading ~) is kept in
 * the search history and looked up on the server, whose answer lists the person holding it (a tap
 * opens their cards, kept in tempCard), the groups (a tap opens the group detail from tempGroups)
 * and the company offices (a tap opens the office from tempCompanyOffices, the call button dials
 * its landline).
 */
public class FragmentSearchLorraRen extends Fragment implements GroupAdapter.OnGroupClickListener,
        BrandCursorAdapter.OnBrandActionListener {

    private View rootView;
    private EditText searchEdit;
    private LinearLayout historyLayout;
    private TextView personText;
    private final List<CompanyData.GroupItem> groups = new ArrayList<>();
    private GroupAdapter groupAdapter;
    private BrandCursorAdapter brandAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_search_lorraren, container, false);
        searchEdit = rootView.findViewById(R.id.edittext_search_lorraren);
        historyLayout = rootView.findViewById(R.id.linear_search_lorraren_history);
        personText = rootView.findViewById(R.id.textview_search_lorraren_person);

        RecyclerView groupList = rootView.findViewById(R.id.recyclerview_search_lorraren_groups);
        groupList.setLayoutManager(new LinearLayoutManager(getActivity()));
        groupAdapter = new GroupAdapter(getActivity(), groups, this);
        groupList.setAdapter(groupAdapter);
        RecyclerView brandList = rootView.findViewById(R.id.recyclerview_search_lorraren_brands);
        brandList.setLayoutManager(new LinearLayoutManager(getActivity()));
        brandAdapter = new BrandCursorAdapter(getActivity(), null, this);
        brandList.setAdapter(brandAdapter);

        rootView.findViewById(R.id.button_search_lorraren).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                search(searchEdit.getText().toString());
            }
        });
        showHistory();
        return rootView;
    }

    /** The searches kept, newest first: a tap searches again, the cross drops it. */
    private void showHistory() {
        historyLayout.removeAllViews();
        for (final String tag : SearchCardStore.getInstance().getSearchHistory()) {
            View row = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_search_lorraren_history_row, historyLayout, false);
            TextView tagText = row.findViewById(R.id.textview_search_lorraren_history);
            tagText.setText(getString(R.string.tilt_sign) + tag);
            tagText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    searchEdit.setText(tag);
                    search(tag);
                }
            });
            row.findViewById(R.id.imageview_search_lorraren_history_remove).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SearchCardStore.getInstance().removeSearchTag(tag);
                    showHistory();
                }
            });
            historyLayout.addView(row, 0);
        }
    }

    private void search(String query) {
        final String lorraRen = AppUtils.stripPrefix(query.trim(), getString(R.string.tilt_sign));
        if (TextUtils.isEmpty(lorraRen)) {
            AppUtils.showToast(getActivity(), getString(R.string.message_seach_msg));
            return;
        }
        SearchCardStore.getInstance().saveSearchTag(lorraRen);
        showHistory();

        // The offices and their addresses of an earlier search are dropped before this one's.
        SearchCardStore.getInstance().clearTempTables();
        personText.setVisibility(View.GONE);
        groups.clear();
        groupAdapter.notifyDataSetChanged();
        Cursor shown = brandAdapter.swapCursor(null);
        if (shown != null)
            shown.close();

        SharedPreferences prefs = getActivity().getSharedPreferences(getString(R.string.pref_name), Context.MODE_PRIVATE);
        ((MyApplication) getActivity().getApplicationContext()).getApiService().searchSharkId(
                prefs.getString(getString(R.string.pref_device_id), ""),
                prefs.getString(getString(R.string.pref_device_app_id), ""), "searchsharkid",
                AppUtils.serverJson("lorraren", lorraRen), "1.0.6", prefs.getString(getString(R.string.pref_device_token), ""))
                .enqueue(new Callback<CardDataResponse>() {
                    @Override
                    public void onResponse(Call<CardDataResponse> call, Response<CardDataResponse> response) {
                        if (!isAdded()) return;
                        CardDataResponse body = response.body();
                        if (!response.isSuccessful() || body == null || body.getMessageData() == null) {
                            AppUtils.showToast(getActivity(), getString(R.string.message_something_wrong));
                        } else if (!"1".equals(body.getResultFlag())) {
                            // The server's own message where it gives one.
                            AppUtils.showToast(getActivity(), !TextUtils.isEmpty(body.getMessageData().getMessage())
                                    ? body.getMessageData().getMessage()
                                    : getString(R.string.message_no_search_found_1) + " \"" + lorraRen + "\" " + getString(R.string.message_no_search_found_2));
                        } else {
                            showResults(body.getMessageData(), lorraRen);
                        }
                    }

                    @Override
                    public void onFailure(Call<CardDataResponse> call, Throwable t) {
                        if (isAdded())
                            AppUtils.showToast(getActivity(), getString(R.string.message_something_wrong));
                    }
                });
    }

    private void showResults(CompanyData data, String lorraRen) {
        if (data.getCards() != null && data.getCards().size() > 0) {
            // A card found before is replaced, as tempCard keeps one row a card.
            for (Card card : data.getCards()) {
                MyApplication.getDatabase().deleteFromTable("tempCard", card.getCardId());
                SearchCardStore.getInstance().insertCard(card);
            }
            final Card card = data.getCards().get(0);
            personText.setText((card.getName() + " " + card.getLastName()).trim());
            personText.setVisibility(View.VISIBLE);
            personText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(getActivity(), ActivityCardDetail.class)
                            .putExtra("FromFragmentToDetail", "Search").putExtra("ParentCardId", card.getParentCardId()));
                }
            });
        }
        if (data.getGroup() != null) {
            groups.addAll(data.getGroup());
            groupAdapter.notifyDataSetChanged();
        }
        if (data.getBrand() != null) {
            for (CompanyData.OfficeInfo office : data.getBrand())
                SearchCardStore.getInstance().insertCompanyOffice(office, lorraRen);
            brandAdapter.changeCursor(MyApplication.getDatabase().db.rawQuery("SELECT o.rowid AS rowid, * FROM tempCompanyOffices o"
                    + " LEFT JOIN tempAddress a ON a.cardid = o.officeid WHERE o.lorraren = ? GROUP BY o.officeid", new String[]{lorraRen}));
        }
    }

    @Override
    public void onGroupClick(int position) {
        CompanyData.GroupDetails group = groups.get(position).getGroupDetails();
        GroupRepository.getInstance().saveTempGroup(groups.get(position));
        startActivityForResult(new Intent(getActivity(), ActivityGroupDetail.class)
                .putExtra("key_groupId", group.getId())
                .putExtra("key_from_activity_to_group_detail", true)
                .putExtra("CreatedBy", group.getCreatorName())
                .putExtra("CreateDate", group.getCreatedDate()), position);
    }

    /** The group detail answers RESULT_OK once the user asked to join the group at that position. */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK)
            groups.get(requestCode).getGroupDetails().setRequestSend(true);
    }

    @Override
    public void onItemClick(int position) {
        startActivity(new Intent(getActivity(), ActivityBrandDetail.class).putExtra("officeId", officeColumn(position, "officeid")));
    }

    @Override
    public void onCallClick(int position) {
        ((MainActivity) getActivity()).startCall(officeColumn(position, "landlineNumber"));
    }

    private String officeColumn(int position, String column) {
        Cursor cursor = brandAdapter.getCursor();
        cursor.moveToPosition(position);
        return cursor.getString(cursor.getColumnIndex(column));
    }
}
