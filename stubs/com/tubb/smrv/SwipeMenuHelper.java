// Stands in for com.tubb.smrv.SwipeMenuHelper (library SwipeMenuRecyclerView, served by no
// registry): a list whose rows hold SwipeHorizontalMenuLayouts hands it its touch-downs; a
// touch-down on another row while a row's menu is open closes that menu, and the list keeps the
// touch so that it does nothing else.
package com.tubb.smrv;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

public class SwipeMenuHelper {

    public interface Callback {
        int getRealChildCount();

        View getRealChildAt(int index);

        /** The view to look for the row's menu layout in, for the touched child. */
        View transformTouchView(int touchingPosition, View touchingView);
    }

    private final Callback callback;
    private SwipeHorizontalMenuLayout lastTouchedRow;

    public SwipeMenuHelper(Context context, Callback callback) {
        this.callback = callback;
    }

    public boolean handleListDownTouchEvent(MotionEvent ev, boolean defaultIntercepted) {
        SwipeHorizontalMenuLayout touchedRow = null;
        for (int i = 0; i < callback.getRealChildCount(); i++) {
            View child = callback.getRealChildAt(i);
            if (child.getVisibility() == View.VISIBLE && ev.getX() >= child.getLeft() && ev.getX() < child.getRight()
                    && ev.getY() >= child.getTop() && ev.getY() < child.getBottom()) {
                touchedRow = findMenuLayout(callback.transformTouchView(i, child));
                break;
            }
        }
        boolean intercepted = defaultIntercepted;
        if (lastTouchedRow != null && lastTouchedRow != touchedRow && lastTouchedRow.isMenuOpen()) {
            lastTouchedRow.smoothCloseMenu();
            intercepted = true;
        }
        lastTouchedRow = touchedRow;
        return intercepted;
    }

    private static SwipeHorizontalMenuLayout findMenuLayout(View view) {
        if (view instanceof SwipeHorizontalMenuLayout) {
            return (SwipeHorizontalMenuLayout) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                SwipeHorizontalMenuLayout found = findMenuLayout(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
