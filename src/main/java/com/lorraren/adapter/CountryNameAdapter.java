package com.lorraren.adapter;

import android.content.Context;

import com.lorraren.pojo.ValuePair;

import java.util.List;

/**
 * Spinner adapter over countries that shows each country's name.
 */
public class CountryNameAdapter extends CountryCodeAdapter {

    public CountryNameAdapter(Context context, List<ValuePair> countries) {
        super(context, countries);
    }

    @Override
    protected String getLabel(ValuePair country) {
        return country.getSecondary();
    }
}
