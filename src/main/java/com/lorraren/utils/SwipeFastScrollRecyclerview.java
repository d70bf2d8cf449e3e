package com.lorraren.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * The list of the contact screens: a recycler view whose rows may hold swipe menus, with a
 * {@link FastScroller} drawn over it. Fast scrolling is on until setFastScrollEnabled(false).
 */
public class SwipeFastScrollRecyclerview extends RecyclerView {

    private final FastScroller fastScroller;

    public SwipeFastScrollRecyclerview(Context context) {
        this(context, null);
    }

    public SwipeFastScrollRecyclerview(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwipeFastScrollRecyclerview(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        fastScroller = new FastScroller(this);
    }

    public void setFastScrollEnabled(boolean enabled) {
        fastScroller.setEnabled(enabled);
    }

    public void setBubbleColor(int color) {
        fastScroller.setBubbleColor(color);
    }

    public void setBubbleTextColor(int color) {
        fastScroller.setBubbleTextColor(color);
    }

    public void setHandleColor(int color) {
        fastScroller.setHandleColor(color);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        fastScroller.draw(canvas);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return fastScroller.onTouchEvent(event) || super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return fastScroller.onTouchEvent(event) || super.onTouchEvent(event);
    }
}
