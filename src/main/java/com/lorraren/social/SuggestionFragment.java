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
import com.lorraren.adapter.PlanOptionAdapter;
import com.lorraren.listener.PlanSelectionListener;
import com.lorraren.pojo.UserSettings;

import java.util.List;

/**
 * A simple {@link Fragment} subclass.
 */
public class SuggestionFragment extends Fragment {

    private List<UserSettings> suggestions;
    private PlanSelectionListener listener;
    private ListView listView;

    public SuggestionFragment() {
    }

    /**
     * The list and listener are held by reference, so selectSuggestion changes the caller's
     * objects.
     */
    @SuppressLint("ValidFragment")
    public SuggestionFragment(List<UserSettings> suggestions, PlanSelectionListener listener) {
        this.suggestions = suggestions;
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View convertView = inflater.inflate(R.layout.fragment_lorraren_suggestion, container, false);
        listView = (ListView) convertView.findViewById(R.id.listView);
        // An empty list leaves the ListView without an adapter.
        if (suggestions.size() > 0) {
            listView.setAdapter(new PlanOptionAdapter(getActivity(),
                    suggestions, listener));
        }
        return convertView;
    }

    /**
     * Only suggestions whose name equals lorraRen become visible, and all others are hidden. No
     * match hides them all.
     */
    public void selectSuggestion(String lorraRen) {
        for (int i=0; i<suggestions.size(); i++) {
            if(suggestions.get(i).getName().equals(lorraRen)) {
                suggestions.get(i).setVisible(true);
            } else {
                suggestions.get(i).setVisible(false);
            }
        }

        // Refreshes only while attached. When detached, the flags still change and show once the
        // view is created again.
        if(isAdded()) {
            ((BaseAdapter)listView.getAdapter()).notifyDataSetChanged();
        }
    }
}
