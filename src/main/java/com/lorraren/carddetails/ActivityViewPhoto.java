/*
 * Shows a single image, passed as a string extra, full screen with pinch zoom. While Glide loads
 * it, a separate thumbnail view stays visible; a listener hides the thumbnail when the full image
 * is ready and refreshes the zoom attacher for the new drawable.
 */
package com.lorraren.carddetails;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.github.chrisbanes.photoview.PhotoViewAttacher;
import com.lorraren.R;

//Activity to view user profile photo
public class ActivityViewPhoto extends AppCompatActivity {

    private ImageView thumbnail;
    /**
     * Wraps the main image view to add zoom and pan; its bounds must be refreshed whenever the
     * drawable changes.
     */
    private PhotoViewAttacher photoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_photo);

        //Set up view
        initViews();
    }

    //Initialize views
    private void initViews() {

        ImageView picture = (ImageView) findViewById(R.id.imageview_view_photo);
        thumbnail = (ImageView) findViewById(R.id.imageview_profile_pic_thumb);
        photoView = new PhotoViewAttacher(picture);

        // This string is handed straight to Glide, so it can be any model Glide loads from a
        // String.
        String profilePic = getIntent().getStringExtra("key_intent_pic");

        setupToolbar();

        com.bumptech.glide.request.RequestOptions options = new com.bumptech.glide.request.RequestOptions()
                .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.DATA);

        com.bumptech.glide.request.RequestListener requestListener = new com.bumptech.glide.request.RequestListener() {

            @Override
            public boolean onResourceReady(Object resource, Object model, com.bumptech.glide.request.target.Target target,
                                           DataSource dataSource, boolean isFirstResource) {

                // The loaded drawable is set on the view first, so update() recomputes the zoom
                // bounds for it rather than for the old one.
                thumbnail.setVisibility(View.GONE);
                picture.setImageDrawable((Drawable) resource);
                photoView.update();

                // Returning false lets Glide still deliver the drawable to the target as usual.
                return false;
            }

            @Override
            public boolean onLoadFailed(GlideException e, Object model, com.bumptech.glide.request.target.Target target, boolean isFirstResource) {
                // On failure nothing is hidden, so the thumbnail stays on screen.
                return false;
            }
        };

        //Display image
        Glide.with(this)
                .load(profilePic)
                .apply(options)
                .listener(requestListener)
                .into(picture);
    }

    //Setup tollbar
    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.appbar_view_photo);
        toolbar.setTitle(getString(R.string.text_profile_picture));

        toolbar.setTitleTextColor(ContextCompat.getColor(this, android.R.color.white));

        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // Called outside the null check above, so this relies on setSupportActionBar having
        // installed the toolbar.
        getSupportActionBar().setDisplayShowHomeEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
