// Stands in for com.theartofdev.edmodo.cropper.CropImageView (library Android-Image-Cropper, served
// by no registry): shows a picture with a crop window over it. Dragging inside the window moves it,
// dragging a corner resizes it (keeping the aspect ratio when one is set, and its size in picture
// pixels between the min and max crop result sizes), and a pinch resizes it when multi-touch is on.
// getCroppedImage() cuts the window's part out of the picture. With auto-zoom the view zooms in on
// a small window when the finger lifts.
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

public class CropImageView extends View {

    public enum Guidelines {
        OFF, ON_TOUCH, ON
    }

    private static final int NONE = -1;
    private static final int MOVE = 4;
    /** The first crop window takes this share of the largest one that fits. */
    private static final float INITIAL_SHARE = 0.9f;
    /** Auto-zoom makes the window take at most this share of the view... */
    private static final float WINDOW_SHARE = 0.65f;
    /** ...zooming at most this many times the fitted size. */
    private static final float MAX_ZOOM = 4f;

    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint guidelinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dimPaint = new Paint();
    private final float handleRadius;
    private final ScaleGestureDetector scaleDetector;
    private final Matrix imageMatrix = new Matrix();
    private final Matrix inverseMatrix = new Matrix();
    /** The crop window, in picture pixels. */
    private final RectF cropRect = new RectF();

    private Bitmap bitmap;
    private boolean fixedAspectRatio;
    private int aspectRatioX = 1;
    private int aspectRatioY = 1;
    private int minCropWidth;
    private int minCropHeight;
    private int maxCropWidth = Integer.MAX_VALUE;
    private int maxCropHeight = Integer.MAX_VALUE;
    private boolean autoZoomEnabled;
    private boolean multiTouchEnabled;
    private Guidelines guidelines = Guidelines.ON_TOUCH;

    private boolean touching;
    private int dragHandle = NONE;
    private float lastX;
    private float lastY;

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        handleRadius = 24 * density;
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(2 * density);
        borderPaint.setColor(Color.WHITE);
        guidelinePaint.setStyle(Paint.Style.STROKE);
        guidelinePaint.setStrokeWidth(density);
        guidelinePaint.setColor(0xAAFFFFFF);
        dimPaint.setColor(0xAA000000);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float factor = detector.getScaleFactor();
                float centerX = cropRect.centerX();
                float centerY = cropRect.centerY();
                float[] size = limitSize(cropRect.width() * factor, cropRect.height() * factor,
                        bitmap.getWidth(), bitmap.getHeight());
                cropRect.set(centerX - size[0] / 2, centerY - size[1] / 2, centerX + size[0] / 2, centerY + size[1] / 2);
                keepInsidePicture();
                invalidate();
                return true;
            }
        });
    }

    public void setAspectRatio(int aspectRatioX, int aspectRatioY) {
        this.aspectRatioX = aspectRatioX;
        this.aspectRatioY = aspectRatioY;
        fixedAspectRatio = true;
        resetCropRect();
    }

    public void setMinCropResultSize(int minCropWidth, int minCropHeight) {
        this.minCropWidth = minCropWidth;
        this.minCropHeight = minCropHeight;
        resetCropRect();
    }

    public void setMaxCropResultSize(int maxCropWidth, int maxCropHeight) {
        this.maxCropWidth = maxCropWidth;
        this.maxCropHeight = maxCropHeight;
        resetCropRect();
    }

    public void setImageBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        resetCropRect();
    }

    public void setAutoZoomEnabled(boolean autoZoomEnabled) {
        this.autoZoomEnabled = autoZoomEnabled;
        updateImageMatrix();
    }

    public void setMultiTouchEnabled(boolean multiTouchEnabled) {
        this.multiTouchEnabled = multiTouchEnabled;
    }

    public void setGuidelines(Guidelines guidelines) {
        this.guidelines = guidelines;
        invalidate();
    }

    /**
     * The part of the picture under the crop window, or null without a picture.
     */
    public Bitmap getCroppedImage() {
        if (bitmap == null) {
            return null;
        }
        int left = Math.max(0, Math.round(cropRect.left));
        int top = Math.max(0, Math.round(cropRect.top));
        int right = Math.min(bitmap.getWidth(), Math.round(cropRect.right));
        int bottom = Math.min(bitmap.getHeight(), Math.round(cropRect.bottom));
        return Bitmap.createBitmap(bitmap, left, top, right - left, bottom - top);
    }

    /**
     * Puts the crop window in the middle of the picture, as large as INITIAL_SHARE of the largest
     * window that fits, within the size limits.
     */
    private void resetCropRect() {
        if (bitmap == null) {
            return;
        }
        float width = bitmap.getWidth();
        float height = bitmap.getHeight();
        if (fixedAspectRatio) {
            float ratio = (float) aspectRatioX / aspectRatioY;
            width = Math.min(width, height * ratio);
            height = width / ratio;
        }
        float[] size = limitSize(width * INITIAL_SHARE, height * INITIAL_SHARE, bitmap.getWidth(), bitmap.getHeight());
        float left = (bitmap.getWidth() - size[0]) / 2;
        float top = (bitmap.getHeight() - size[1]) / 2;
        cropRect.set(left, top, left + size[0], top + size[1]);
        updateImageMatrix();
    }

    /**
     * Brings a wanted window size within the min and max crop sizes and the room there is, keeping
     * the aspect ratio when it is fixed. Where the room is smaller than the minimum, the room wins.
     */
    private float[] limitSize(float width, float height, float roomWidth, float roomHeight) {
        float maxWidth = Math.min(maxCropWidth, roomWidth);
        float maxHeight = Math.min(maxCropHeight, roomHeight);
        float minWidth = Math.min(minCropWidth, maxWidth);
        float minHeight = Math.min(minCropHeight, maxHeight);
        if (fixedAspectRatio) {
            float ratio = (float) aspectRatioX / aspectRatioY;
            float widthMax = Math.min(maxWidth, maxHeight * ratio);
            float widthMin = Math.min(Math.max(minWidth, minHeight * ratio), widthMax);
            float w = Math.max(widthMin, Math.min(Math.max(width, height * ratio), widthMax));
            return new float[]{w, w / ratio};
        }
        return new float[]{Math.max(minWidth, Math.min(width, maxWidth)),
                Math.max(minHeight, Math.min(height, maxHeight))};
    }

    private void keepInsidePicture() {
        float dx = Math.max(0, -cropRect.left) - Math.max(0, cropRect.right - bitmap.getWidth());
        float dy = Math.max(0, -cropRect.top) - Math.max(0, cropRect.bottom - bitmap.getHeight());
        cropRect.offset(dx, dy);
    }

    /**
     * Fits the picture to the view; with auto-zoom, zooms in so that a small crop window takes up
     * to WINDOW_SHARE of the view, centred on it as far as the picture's edges allow.
     */
    private void updateImageMatrix() {
        int viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        if (bitmap == null || viewWidth <= 0 || viewHeight <= 0) {
            return;
        }
        float fitScale = Math.min((float) viewWidth / bitmap.getWidth(), (float) viewHeight / bitmap.getHeight());
        float scale = fitScale;
        float centerX = bitmap.getWidth() / 2f;
        float centerY = bitmap.getHeight() / 2f;
        if (autoZoomEnabled && cropRect.width() > 0 && cropRect.height() > 0) {
            float windowScale = Math.min(viewWidth * WINDOW_SHARE / cropRect.width(),
                    viewHeight * WINDOW_SHARE / cropRect.height());
            scale = Math.max(fitScale, Math.min(windowScale, fitScale * MAX_ZOOM));
            centerX = cropRect.centerX();
            centerY = cropRect.centerY();
        }
        imageMatrix.setScale(scale, scale);
        imageMatrix.postTranslate(getPaddingLeft() + offset(centerX, scale, bitmap.getWidth(), viewWidth),
                getPaddingTop() + offset(centerY, scale, bitmap.getHeight(), viewHeight));
        imageMatrix.invert(inverseMatrix);
        invalidate();
    }

    private static float offset(float center, float scale, int pictureSize, int viewSize) {
        float scaled = pictureSize * scale;
        if (scaled <= viewSize) {
            return (viewSize - scaled) / 2;
        }
        return Math.max(viewSize - scaled, Math.min(0, viewSize / 2f - center * scale));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateImageMatrix();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bitmap == null) {
            return false;
        }
        if (multiTouchEnabled) {
            scaleDetector.onTouchEvent(event);
        }
        float[] point = {event.getX(0), event.getY(0)};
        inverseMatrix.mapPoints(point);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touching = true;
                dragHandle = findHandle(event.getX(), event.getY());
                lastX = point[0];
                lastY = point[1];
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (multiTouchEnabled && scaleDetector.isInProgress()) {
                    break;
                }
                if (dragHandle == MOVE) {
                    cropRect.offset(point[0] - lastX, point[1] - lastY);
                    keepInsidePicture();
                } else if (dragHandle != NONE) {
                    resizeFromCorner(point[0], point[1]);
                }
                lastX = point[0];
                lastY = point[1];
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                touching = false;
                dragHandle = NONE;
                if (autoZoomEnabled) {
                    updateImageMatrix();
                }
                break;
            default:
                break;
        }
        invalidate();
        return true;
    }

    /**
     * The corner (0 top-left, 1 top-right, 2 bottom-right, 3 bottom-left) within reach of the
     * touch, else MOVE inside the window, else NONE.
     */
    private int findHandle(float x, float y) {
        float[] corners = {cropRect.left, cropRect.top, cropRect.right, cropRect.top,
                cropRect.right, cropRect.bottom, cropRect.left, cropRect.bottom};
        imageMatrix.mapPoints(corners);
        for (int i = 0; i < 4; i++) {
            if (Math.hypot(x - corners[2 * i], y - corners[2 * i + 1]) <= handleRadius) {
                return i;
            }
        }
        RectF window = new RectF(cropRect);
        imageMatrix.mapRect(window);
        return window.contains(x, y) ? MOVE : NONE;
    }

    /**
     * Resizes the window from the dragged corner to the point, the opposite corner staying put.
     */
    private void resizeFromCorner(float x, float y) {
        boolean right = dragHandle == 1 || dragHandle == 2;
        boolean bottom = dragHandle == 2 || dragHandle == 3;
        float anchorX = right ? cropRect.left : cropRect.right;
        float anchorY = bottom ? cropRect.top : cropRect.bottom;
        float[] size = limitSize(right ? x - anchorX : anchorX - x, bottom ? y - anchorY : anchorY - y,
                right ? bitmap.getWidth() - anchorX : anchorX, bottom ? bitmap.getHeight() - anchorY : anchorY);
        float left = right ? anchorX : anchorX - size[0];
        float top = bottom ? anchorY : anchorY - size[1];
        cropRect.set(left, top, left + size[0], top + size[1]);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmap == null) {
            return;
        }
        canvas.drawBitmap(bitmap, imageMatrix, null);
        RectF window = new RectF(cropRect);
        imageMatrix.mapRect(window);
        canvas.drawRect(0, 0, getWidth(), window.top, dimPaint);
        canvas.drawRect(0, window.bottom, getWidth(), getHeight(), dimPaint);
        canvas.drawRect(0, window.top, window.left, window.bottom, dimPaint);
        canvas.drawRect(window.right, window.top, getWidth(), window.bottom, dimPaint);
        canvas.drawRect(window, borderPaint);
        if (guidelines == Guidelines.ON || (guidelines == Guidelines.ON_TOUCH && touching)) {
            for (int i = 1; i < 3; i++) {
                float x = window.left + window.width() * i / 3;
                float y = window.top + window.height() * i / 3;
                canvas.drawLine(x, window.top, x, window.bottom, guidelinePaint);
                canvas.drawLine(window.left, y, window.right, y, guidelinePaint);
            }
        }
    }
}
