package com.lorraren.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lorraren.R;
import com.lorraren.pojo.ValuePair;

import java.util.List;

/**
 * Spinner adapter over countries (primary = dialling code, secondary = name) that shows each
 * country's code. Items are the ValuePair objects themselves.
 */
public class CountryCodeAdapter extends BaseAdapter {

    private final Context context;
    private final List<ValuePair> countries;

    public CountryCodeAdapter(Context context, List<ValuePair> countries) {
        this.context = context;
        this.countries = countries;
    }

    @Override
    public int getCount() {
        return countries.size();
    }

    @Override
    public Object getItem(int position) {
        return countries.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.spinner_country_row, parent, false);
        }
        TextView title = (TextView) convertView.findViewById(R.id.textViewSpinner);
        title.setText(getLabel(countries.get(position)));
        return convertView;
    }

    protected String getLabel(ValuePair country) {
        return country.getPrimary();
    }
}
