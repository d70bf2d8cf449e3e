package com.lorraren.utils;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;

/**
 * The fast scroller of {@link SwipeFastScrollRecyclerview}: a handle at the right edge that follows
 * the scroll position and can be dragged. While it is dragged, the list jumps to the row at the
 * same fraction of its length, and a bubble beside the handle shows that row's section title
 * (when the adapter is a {@link ContactInfoHelper.SectionTitleProvider}).
 */
public class FastScroller {

    private final RecyclerView recyclerView;
    private final Paint handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bubblePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bubbleTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF handleRect = new RectF();

    private final float handleWidth;
    private final float handleHeight;
    private final float touchWidth;
    private final float bubbleRadius;

    private boolean enabled = true;
    private boolean dragging;
    /**
     * Where the finger holds the handle while dragging, as a fraction of the track.
     */
    private float dragFraction;
    private String sectionTitle = "";

    public FastScroller(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        float density = recyclerView.getResources().getDisplayMetrics().density;
        handleWidth = 6 * density;
        handleHeight = 48 * density;
        touchWidth = 28 * density;
        bubbleRadius = 30 * density;
        handlePaint.setColor(Color.GRAY);
        bubblePaint.setColor(Color.GRAY);
        bubbleTextPaint.setColor(Color.WHITE);
        bubbleTextPaint.setTextAlign(Paint.Align.CENTER);
        bubbleTextPaint.setTextSize(26 * density);
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        if (!enabled) {
            dragging = false;
        }
        recyclerView.invalidate();
    }

    public void setHandleColor(int color) {
        handlePaint.setColor(color);
        recyclerView.invalidate();
    }

    public void setBubbleColor(int color) {
        bubblePaint.setColor(color);
        recyclerView.invalidate();
    }

    public void setBubbleTextColor(int color) {
        bubbleTextPaint.setColor(color);
        recyclerView.invalidate();
    }

    /**
     * The row shown for a drag at the given fraction of the track (0 top, 1 bottom) in a list of
     * itemCount rows: each row owns an equal share of the track, and the bottom end is the last
     * row. -1 for an empty list.
     */
    public static int getPositionForFraction(float fraction, int itemCount) {
        if (itemCount <= 0) {
            return -1;
        }
        float clamped = Math.max(0f, Math.min(1f, fraction));
        return Math.min(itemCount - 1, (int) (clamped * itemCount));
    }

    /**
     * The section title of the row at position, or "" when the adapter gives none.
     */
    public static String getSectionTitle(RecyclerView.Adapter adapter, int position) {
        if (position < 0 || !(adapter instanceof ContactInfoHelper.SectionTitleProvider)) {
            return "";
        }
        String title = ((ContactInfoHelper.SectionTitleProvider) adapter).getSectionTitle(position);
        return title == null ? "" : title;
    }

    private boolean isScrollable() {
        return recyclerView.getAdapter() != null
                && recyclerView.computeVerticalScrollRange() > recyclerView.getHeight();
    }

    private float getScrollFraction() {
        int scrollable = recyclerView.computeVerticalScrollRange() - recyclerView.computeVerticalScrollExtent();
        return scrollable <= 0 ? 0f : (float) recyclerView.computeVerticalScrollOffset() / scrollable;
    }

    public void draw(Canvas canvas) {
        if (!enabled || !isScrollable()) {
            return;
        }
        float width = recyclerView.getWidth();
        float fraction = dragging ? dragFraction : getScrollFraction();
        float top = fraction * (recyclerView.getHeight() - handleHeight);
        handleRect.set(width - handleWidth, top, width, top + handleHeight);
        canvas.drawRoundRect(handleRect, handleWidth / 2, handleWidth / 2, handlePaint);

        if (dragging && sectionTitle.length() > 0) {
            float centerX = width - touchWidth - bubbleRadius;
            float centerY = Math.max(bubbleRadius, Math.min(recyclerView.getHeight() - bubbleRadius, top + handleHeight / 2));
            canvas.drawCircle(centerX, centerY, bubbleRadius, bubblePaint);
            float baseline = centerY - (bubbleTextPaint.descent() + bubbleTextPaint.ascent()) / 2;
            canvas.drawText(sectionTitle, centerX, baseline, bubbleTextPaint);
        }
    }

    /**
     * Returns true when the event belongs to the scroller: a touch that starts on the right edge
     * of a scrollable list, and the rest of that gesture.
     */
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (enabled && isScrollable() && event.getX() >= recyclerView.getWidth() - touchWidth) {
                    dragging = true;
                    recyclerView.stopScroll();
                    if (recyclerView.getParent() != null) {
                        recyclerView.getParent().requestDisallowInterceptTouchEvent(true);
                    }
                    scrollTo(event.getY());
                    return true;
                }
                return false;
            case MotionEvent.ACTION_MOVE:
                if (dragging) {
                    scrollTo(event.getY());
                    return true;
                }
                return false;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    recyclerView.invalidate();
                    return true;
                }
                return false;
            default:
                return dragging;
        }
    }

    private void scrollTo(float y) {
        float track = recyclerView.getHeight() - handleHeight;
        dragFraction = track <= 0 ? 0f : Math.max(0f, Math.min(1f, (y - handleHeight / 2) / track));
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        int position = getPositionForFraction(dragFraction, adapter == null ? 0 : adapter.getItemCount());
        if (position >= 0) {
            RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
            if (layoutManager instanceof LinearLayoutManager) {
                ((LinearLayoutManager) layoutManager).scrollToPositionWithOffset(position, 0);
            } else {
                recyclerView.scrollToPosition(position);
            }
        }
        sectionTitle = getSectionTitle(adapter, position);
        recyclerView.invalidate();
    }
}
