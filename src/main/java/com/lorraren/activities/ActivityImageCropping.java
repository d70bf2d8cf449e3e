/*
 * Lets the user crop an image to a square. The image is loaded from the file path held in
 * ConstantCodes.userEmail, rotated to match its EXIF orientation, and decoded at half size when it
 * is taller than 1000 pixels. When the user confirms, the cropped bitmap is stored in the static
 * ConstantCodes.userPhotoThumb and the activity returns RESULT_OK with an empty intent, so the
 * caller must read the image from that field. Cancelling returns RESULT_CANCELED and leaves that
 * field unchanged.
 */
package com.lorraren.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.support.media.ExifInterface;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;

import com.lorraren.R;
import com.lorraren.utils.ConstantCodes;
import com.lorraren.utils.Logger;
import com.theartofdev.edmodo.cropper.CropImageView;

public class ActivityImageCropping extends AppCompatActivity {

    private CropImageView cropView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_cropping);

        cropView = (CropImageView) findViewById(R.id.cropImageView);

        // The crop frame is square and the result is kept between 400 and 3600 pixels on each
        // side.
        cropView.setAspectRatio(1, 1);
        cropView.setMinCropResultSize(400,400);
        cropView.setMaxCropResultSize(3600,3600);

        // Passes null here when the file could not be decoded.
        cropView.setImageBitmap(loadRotatedBitmap());
        cropView.setAutoZoomEnabled(true);
        cropView.setMultiTouchEnabled(false);
        cropView.setGuidelines(CropImageView.Guidelines.ON_TOUCH);

        ImageView done = (ImageView) findViewById(R.id.imageview_image_cropping_yes);
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The result is handed over only through this static field; the intent below
                // carries no data.
                ConstantCodes.userPhotoThumb = cropView.getCroppedImage();              // Sending the cropped image result back to the parent activity
                Intent intent = new Intent();
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        // cancel image cropping operation
        ImageView cancel = (ImageView) findViewById(R.id.imageview_image_cropping_no);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED, new Intent());
                finish();
            }
        });
    }

    // Get the rotated bitmap
    private Bitmap loadRotatedBitmap() {

        // Read the image orientation
        int orientation = 0;
        try {
            // If the file cannot be read, the error is logged and orientation stays 0, which means
            // no rotation.
            ExifInterface exif = new ExifInterface(ConstantCodes.userEmail);
            // Reads the standard EXIF Orientation tag; 0 is returned when the tag is absent.
            orientation = exif.getAttributeInt("Orientation", 0);
        } catch (Exception e) {
            Logger.logError(getClass().getSimpleName() + " applyRotationCondition", e.toString());
        }

        // Rotate the bitmap as per the orientation
        int rotationAngle = 0;
        // Orientation values 6, 3 and 8 map to 90, 180 and 270 degrees clockwise. The mirrored
        // values and any unknown value leave the angle at 0.
        switch (orientation) {
            case 8:
                rotationAngle = 270;
                break;
            case 6:
                rotationAngle = 90;
                break;
            case 3:
                rotationAngle = 180;
                break;
            default:
                break;
        }

        // Load the bitmap from the given file path
        Bitmap originalImage;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        // The bitmap from this first decode is thrown away; only options.outHeight, which it fills
        // in, is used.
        BitmapFactory.decodeFile(ConstantCodes.userEmail, options);

        // For example, a 3000-pixel-high image is decoded at 1500 pixels with a quarter of the
        // pixels; an image exactly 1000 pixels high is decoded at full size.
        if (options.outHeight > 1000) { // Tall image, so halve the sample size
            options.inSampleSize = 2;
            originalImage = BitmapFactory.decodeFile(ConstantCodes.userEmail, options);
        } else {
            options.inSampleSize = 1;
            originalImage = BitmapFactory.decodeFile(ConstantCodes.userEmail, options);
        }

        //Rotate the given bitmap
        Matrix matrix = new Matrix();
        // An angle of 0 leaves the matrix as identity, so the copy below is unrotated; the true
        // argument turns on filtering while rotating.
        matrix.postRotate(rotationAngle);
        // Decoding gives null when the file is missing or unreadable, and then null is returned.
        if (originalImage != null) {
            return Bitmap.createBitmap(originalImage, 0, 0, originalImage.getWidth(), originalImage.getHeight(), matrix, true);
        } else {
            return null;
        }
    }
}
