// Stands in for com.github.chrisbanes.photoview.PhotoView (library PhotoView, served by no
// registry): an ImageView whose picture can be zoomed with a pinch or a double tap, through a
// PhotoViewAttacher; setZoomable(false) shows it fitted and still.
package com.github.chrisbanes.photoview;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

public class PhotoView extends AppCompatImageView {

    private final PhotoViewAttacher attacher;

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        attacher = new PhotoViewAttacher(this);
    }

    public void setZoomable(boolean zoomable) {
        attacher.setZoomable(zoomable);
    }
}
