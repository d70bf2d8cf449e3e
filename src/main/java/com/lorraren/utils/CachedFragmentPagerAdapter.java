/*
 * Extends the state-saving fragment pager adapter with a position-keyed map of the fragments that
 * are currently attached, so callers can fetch a live page by index. instantiateItem records each
 * fragment as the pager creates or restores it. destroyItem drops it before the base class tears
 * it down, and getFragment reads the map.
 */
package com.lorraren.utils;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

abstract public class CachedFragmentPagerAdapter extends FragmentStatePagerAdapter {
    private final SparseArray fragments;

    public CachedFragmentPagerAdapter(FragmentManager fm) {
        super(fm);
        this.fragments = new SparseArray();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        this.fragments.put(position, fragment);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        this.fragments.remove(position);
        super.destroyItem(container, position, object);
    }

    /**
     * Returns null for a position that was never instantiated or has since been destroyed.
     */
    public Fragment getFragment(int position) {
        return (Fragment) this.fragments.get(position);
    }

    @Override
    public int getItemPosition(Object object) {
        return super.getItemPosition(object);
    }
}
