/*
 * Shows OptionItem suggestions in a ListView through SuggestionAdapter, which also receives the
 * selection listener. selectSuggestion rewrites the checked flags on the list given to the
 * constructor and then refreshes the adapter if one is attached.
 */
package com.lorraren.social;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.lorraren.R;
import com.lorraren.listeners.LorraRenSelectListener;
import com.lorraren.myreward.SuggestionAdapter;
import com.lorraren.pojo.OptionItem;

import java.util.ArrayList;
import java.util.List;

/**
 * A simple {@link Fragment} subclass.
 */
public class SuggestionFragment extends Fragment {

    /**
     * Starts empty, so a fragment built with the no-argument constructor, as the framework does on
     * recreation, shows no adapter.
     */
    private List<OptionItem> suggestions = new ArrayList<>();
    private LorraRenSelectListener listener;
    private ListView listView;

    public SuggestionFragment() {
    }

    @SuppressLint("ValidFragment")
    public SuggestionFragment(List<OptionItem> suggestions, LorraRenSelectListener listener) {
        this.suggestions = suggestions;
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View convertView = inflater.inflate(R.layout.fragment_lorraren_suggestion, container, false);
        listView = (ListView) convertView.findViewById(R.id.listView);
        // With no suggestions no adapter is set, which is why selectSuggestion checks getAdapter
        // for null.
        if (suggestions.size() > 0) {
            listView.setAdapter(new SuggestionAdapter(getActivity(),
                    suggestions, listener));
        }
        return convertView;
    }

    /**
     * Only suggestions whose title equals the selected one's become checked, and all others are
     * unchecked. No match unchecks them all.
     */
    public void selectSuggestion(OptionItem selected) {
        for (int i=0; i<suggestions.size(); i++) {
            if(suggestions.get(i).getTitle().equals(selected.getTitle())) {
                suggestions.get(i).setChecked(true);
            } else {
                suggestions.get(i).setChecked(false);
            }
        }

        // isAdded guards calls made before the fragment is attached, because listView is assigned
        // only in onCreateView.
        if(isAdded() && listView.getAdapter() != null) {
            ((BaseAdapter)listView.getAdapter()).notifyDataSetChanged();
        }
    }
}
