// Stands in for com.tubb.smrv.SwipeHorizontalMenuLayout (library SwipeMenuRecyclerView, served by no
// registry): a row whose content (the child with id smContentView) slides sideways to show a menu
// beside it: the begin menu (child smMenuViewLeft) when swiped right, the end menu (child
// smMenuViewRight) when swiped left. A released swipe opens the menu when more than half of it
// shows, else closes it; a tap on the content of an open row closes the menu.
package com.tubb.smrv;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.Scroller;

public class SwipeHorizontalMenuLayout extends FrameLayout {

    private static final int ANIMATION_MS = 250;

    private final Scroller scroller;
    private final int touchSlop;
    private View contentView;
    private View beginMenu;
    private View endMenu;
    private boolean swipeEnable = true;
    private boolean dragging;
    private float downX;
    private float downY;
    private float lastX;

    public SwipeHorizontalMenuLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new Scroller(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getId() == View.NO_ID) {
                continue;
            }
            String name = getResources().getResourceEntryName(child.getId());
            if ("smContentView".equals(name)) {
                contentView = child;
            } else if ("smMenuViewLeft".equals(name)) {
                beginMenu = child;
            } else if ("smMenuViewRight".equals(name)) {
                endMenu = child;
            }
        }
    }

    public void setSwipeEnable(boolean swipeEnable) {
        this.swipeEnable = swipeEnable;
    }

    /** Closes the row's menu; the row shows one menu at a time, so this is the open one. */
    public void smoothCloseBeginMenu() {
        smoothCloseMenu();
    }

    /** Closes the row's menu; the row shows one menu at a time, so this is the open one. */
    public void smoothCloseEndMenu() {
        smoothCloseMenu();
    }

    void smoothCloseMenu() {
        smoothScrollTo(0);
    }

    boolean isMenuOpen() {
        return getScrollX() != 0;
    }

    private int beginWidth() {
        return beginMenu == null ? 0 : beginMenu.getMeasuredWidth();
    }

    private int endWidth() {
        return endMenu == null ? 0 : endMenu.getMeasuredWidth();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The menus wait outside the row's edges; scrolling the row brings one into view.
        if (beginMenu != null) {
            beginMenu.layout(-beginWidth(), beginMenu.getTop(), 0, beginMenu.getBottom());
        }
        if (endMenu != null) {
            endMenu.layout(getWidth(), endMenu.getTop(), getWidth() + endWidth(), endMenu.getBottom());
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                lastX = downX;
                dragging = false;
                if (!scroller.isFinished()) {
                    scroller.abortAnimation();
                }
                // A touch on the content of an open row is the row's own: it closes the menu.
                return isMenuOpen() && contentView != null
                        && ev.getX() + getScrollX() >= contentView.getLeft()
                        && ev.getX() + getScrollX() < contentView.getRight();
            case MotionEvent.ACTION_MOVE:
                startDragIfSwiped(ev);
                break;
            default:
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // onInterceptTouchEvent has noted where the touch began.
                return true;
            case MotionEvent.ACTION_MOVE:
                startDragIfSwiped(ev);
                if (dragging) {
                    int scroll = Math.round(getScrollX() + lastX - ev.getX());
                    scrollTo(Math.max(-beginWidth(), Math.min(scroll, endWidth())), 0);
                    lastX = ev.getX();
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    int scroll = getScrollX();
                    if (scroll < 0) {
                        smoothScrollTo(-scroll > beginWidth() / 2 ? -beginWidth() : 0);
                    } else {
                        smoothScrollTo(scroll > endWidth() / 2 ? endWidth() : 0);
                    }
                } else if (isMenuOpen()) {
                    smoothCloseMenu();
                }
                dragging = false;
                return true;
            default:
                return true;
        }
    }

    /** A sideways move past the touch slop, more sideways than up or down, starts a swipe. */
    private void startDragIfSwiped(MotionEvent ev) {
        float dx = ev.getX() - downX;
        if (!dragging && swipeEnable && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(ev.getY() - downY)) {
            dragging = true;
            lastX = ev.getX();
            if (getParent() != null) {
                getParent().requestDisallowInterceptTouchEvent(true);
            }
        }
    }

    private void smoothScrollTo(int x) {
        scroller.startScroll(getScrollX(), 0, x - getScrollX(), 0, ANIMATION_MS);
        invalidate();
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), 0);
            invalidate();
        }
    }
}
