package com.lorraren.utils;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A pager whose pages change by swiping only while paging is enabled; setCurrentItem always works.
 */
public class ViewPagerNonSwipeable extends DirectionViewPager {

    public ViewPagerNonSwipeable(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPagingEnabled(boolean enabled) {
        setAllowedSwipeDirection(enabled ? SwipeDirection.all : SwipeDirection.none);
    }
}
