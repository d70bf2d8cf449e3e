/*
 * An ExpandableListView that, when its height is not fixed, measures itself as tall as its first
 * 99 rows plus dividers, so it can sit inside another scrolling view. It registers itself as its
 * own scroll and touch listener, and those handlers only act when the adapter has more than 99
 * rows.
 */
package com.lorraren.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;

public class NestedExpandableListView extends ExpandableListView implements AbsListView.OnScrollListener, View.OnTouchListener {
    private final AbsListView.LayoutParams childLayoutParams;
    private final int scrollState = -1;

    public NestedExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setOnScrollListener(this);
        this.setOnTouchListener(this);
        childLayoutParams = new AbsListView.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void onScroll(AbsListView view, final int first, final int visible, final int total) {
        //noinspection StatementWithEmptyBody
        if (this.getAdapter() == null || this.getAdapter().getCount() <=99) {
            // nothing to adjust for up to 99 items
        }else if(this.scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
            this.scrollBy(0, -1);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        final int expandSpec;
        // widthMode holds the mode of the height spec, and every branch below tests the height
        // mode.
        final int widthMode = MeasureSpec.getMode(heightMeasureSpec);
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        if (widthMode != MeasureSpec.EXACTLY) {
            // sum up the heights of at most 99 items
            int totalChildHeight = 0;
            final ListAdapter listAdapter = getAdapter();
            // getAdapter returns the list's flat row adapter, so rows of expanded groups are
            // counted along with group rows.
            if (listAdapter != null && !listAdapter.isEmpty()) {
                int i = 0;
                for (; i < listAdapter.getCount(); i++) {
                    // Measurement stops after 99 rows, so i ends at the smaller of the row count
                    // and 99.
                    if(i >= 99){
                        break;
                    }
                    // Each row view is built fresh with no convert view and measured with this
                    // list's own specs.
                    View v = listAdapter.getView(i, null, this);
                    if (v instanceof ViewGroup) {
                        // Row groups get wrap-content list params before measuring; one shared
                        // params object is reused for all of them.
                        v.setLayoutParams(childLayoutParams);
                    }
                    v.measure(widthMeasureSpec, heightMeasureSpec);
                    totalChildHeight = totalChildHeight + v.getMeasuredHeight();
                }

                // add in the dividers
                totalChildHeight = totalChildHeight + getDividerHeight() * i;

            }

            // An unspecified height takes the full total, while an at-most height caps it; e.g. 3
            // rows of 48 px with 2 px dividers total 150, limited to 120 by an at-most 120 spec.
            if (widthMode != MeasureSpec.AT_MOST || totalChildHeight <= heightSize) {
                // use totalChildHeight
                expandSpec = totalChildHeight;
            } else {
                expandSpec = heightSize;
            }
        } else {
            // an exact spec keeps the measured height
            expandSpec = getMeasuredHeight();
        }

        // Only the height is replaced; the width the superclass measured is kept.
        setMeasuredDimension(getMeasuredWidth(), expandSpec);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        //noinspection StatementWithEmptyBody
        if (this.getAdapter() == null || this.getAdapter().getCount() <= 99) {
            // list items is <= 99
        }else if(this.scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
            this.scrollBy(0, 1);
        }
        // Returning false leaves the touch to the list's own handling.
        return false;
    }
}
