/*
 * A ViewPager that can refuse touch drags in one horizontal direction, or all drags, by filtering
 * events before the pager sees them. The touch-down position is saved in startX and compared with
 * each move.
 */
package com.lorraren.utils;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class DirectionViewPager extends ViewPager {

    private SwipeDirection allowedSwipeDirection = SwipeDirection.all;

    private float startX ;

    public DirectionViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (isSwipeAllowed(event)) {
            return super.onTouchEvent(event);
        }

        // A refused event is reported unhandled and the pager never receives it.
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (isSwipeAllowed(event)) {
            return super.onInterceptTouchEvent(event);
        }

        return false;
    }

    private boolean isSwipeAllowed(MotionEvent event) {
        if (allowedSwipeDirection == SwipeDirection.all) {
            return true;
        }

        if (allowedSwipeDirection == SwipeDirection.none) {
            return false;
        }

        if(event.getAction() == MotionEvent.ACTION_DOWN)
        {
            startX = event.getX();
            return true;
        }

        if(event.getAction() == MotionEvent.ACTION_MOVE)
        {
            try {
                float diff = event.getX() - startX;
                // Example: down at x = 100 and a move to x = 140 give diff 40; with right set this
                // move is refused, while with left it passes.
                if ((diff > 0 && allowedSwipeDirection == SwipeDirection.right)
                        || (diff < 0 && allowedSwipeDirection == SwipeDirection.left)) {
                    return false;
                }
            }catch(Exception e){
                e.printStackTrace();
            }
        }

        // Up, cancel and any other actions always pass.
        return true;
    }

    public void setAllowedSwipeDirection(SwipeDirection direction) {
        this.allowedSwipeDirection = direction;
    }
}
