/*
 * Feeds a fixed array of country names to a list or spinner, one text row per entry. The array is
 * cloned on construction, so later changes to the caller's array do not show here. getView reuses
 * a recycled row when one is given and inflates the spinner_country_row layout only when there is
 * none.
 */
package com.lorraren.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lorraren.R;

public class CountryArrayAdapter extends BaseAdapter {

    private final String[] countries;
    private Activity      activity  = null;

    public CountryArrayAdapter(Activity activity, String[] countries)
    {
        this.activity = activity;
        // Copies the array; this throws a NullPointerException when countries is null.
        this.countries = countries.clone();
    }

    @Override
    public int getCount() {
        return countries.length;
    }

    @Override
    public Object getItem(int position) {
        return countries[position];
    }

    @Override
    public long getItemId(int position) {
        // The id is simply the position.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        if(convertView == null)
        {
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if(inflater != null){
                // The row is inflated without a parent, so layout parameters from the row's root
                // element are not applied.
                convertView = inflater.inflate(R.layout.spinner_country_row, null);
            }
        }
        // If no inflater was available, null is returned for this row.
        if(convertView != null) {
            TextView title = (TextView) convertView.findViewById(R.id.textViewSpinner);
            title.setText(countries[position]);
        }
        return convertView;
    }
}
