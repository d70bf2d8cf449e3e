/*
 * A ListView that lets a SwipeMenuHelper decide whether a new touch opens or closes a row's swipe
 * menu, while ignoring extra fingers. It hands itself to the helper as the callback, exposing its
 * visible children unchanged.
 */
package com.lorraren.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.tubb.smrv.SwipeMenuHelper;

public class CustomListView extends ListView implements SwipeMenuHelper.Callback {

    private SwipeMenuHelper swipeHelper;

    public CustomListView(Context context) {
        super(context);
        initSwipeHelper();
    }

    public CustomListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initSwipeHelper();
    }

    public CustomListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initSwipeHelper();
    }

    private void initSwipeHelper() {
        swipeHelper = new SwipeMenuHelper(getContext(), this);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            // Returning true marks a second finger's down as handled without passing it to the
            // list.
            case MotionEvent.ACTION_POINTER_DOWN:
                // consume secondary pointers
                return true;
            default:
                return super.dispatchTouchEvent(event);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The list's own intercept logic runs first for every event so its touch state stays
        // current, even when the result is then overridden.
        boolean oldHandled = super.onInterceptTouchEvent(ev);
        if (ev.getActionIndex() != 0) {
            return true;
        }

        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // On a first-finger down the helper receives the list's own decision and returns
                // the final one.
                return swipeHelper.handleListDownTouchEvent(ev, oldHandled);
        }

        return oldHandled;
    }

    @Override
    public int getRealChildCount() {
        return getChildCount();
    }

    @Override
    public View getRealChildAt(int position) {
        return this.getChildAt(position);
    }

    @Override
    public View transformTouchView(int position, View view) {
        return view;
    }
}
