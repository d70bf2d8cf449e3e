/*
 * A LinearLayout that shows a title and subtitle in two child text views found by id once
 * inflation ends, hiding either one whose text is missing.
 */
package com.lorraren.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorraren.R;

public class HeaderView extends LinearLayout{
    private TextView titleView;
    private TextView subTitleView;

    public HeaderView(Context context) {
        super(context);
    }

    public HeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HeaderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public HeaderView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // These lookups run only after inflation, so setTitles must not be called before then or
        // it will fail on null views.
        titleView = (TextView) findViewById(R.id.header_view_title);
        subTitleView = (TextView) findViewById(R.id.header_view_sub_title);
    }

    public void setTitles(String title,String subTitle) {
        setViewText(titleView,title);
        setViewText(subTitleView, subTitle);
    }

    private void setViewText(TextView view,String value){
        // Null or empty text hides the view; other text is set but does not change the view's
        // visibility.
        if(value==null||value.equals("")){
            view.setVisibility(View.GONE);
        }else{
            view.setText(value);
        }
    }
}
