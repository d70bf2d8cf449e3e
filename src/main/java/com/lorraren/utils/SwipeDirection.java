package com.lorraren.utils;

/**
 * The swipe directions a {@link DirectionViewPager} lets through.
 */
public enum SwipeDirection {
    all, none, left, right
}
