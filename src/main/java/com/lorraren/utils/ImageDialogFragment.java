/*
 * Shows an image in a dialog whose content is a PhotoView. newInstance writes the full URL,
 * thumbnail URL and circular flag into both the fields and the argument bundle. onCreateDialog
 * reloads them from the arguments, because only the bundle survives the system re-creating the
 * fragment. It then takes one of three display paths: a Glide load with a thumbnail preview, a
 * fallback drawable, or the default placeholder.
 */
package com.lorraren.utils;

import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.content.res.AppCompatResources;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.github.chrisbanes.photoview.PhotoView;
import com.lorraren.R;

/**
 * Image values are set by newInstance and kept in the fragment arguments.
 */
public class ImageDialogFragment extends DialogFragment {

    private String imageUrl;
    private String thumbnailUrl;
    private boolean circular;
    /**
     * Consulted only when imageUrl is null or empty; it is shown as-is with zoom turned off.
     */
    private Drawable fallbackDrawable;

    public static ImageDialogFragment newInstance(String url, String thumbUrl, boolean circular) {
        ImageDialogFragment imageDialogFragment = new ImageDialogFragment();
        imageDialogFragment.imageUrl = url;
        imageDialogFragment.thumbnailUrl = thumbUrl;
        imageDialogFragment.circular = circular;
        Bundle args = new Bundle();
        args.putString("imageUrl", url);
        args.putString("thumbnailUrl", thumbUrl);
        args.putBoolean("circular", circular);
        imageDialogFragment.setArguments(args);
        return imageDialogFragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        // Without arguments, the fields keep whatever newInstance assigned to them.
        if (args != null) {
            imageUrl = args.getString("imageUrl");
            thumbnailUrl = args.getString("thumbnailUrl");
            circular = args.getBoolean("circular");
        }
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflated with a null parent because the dialog, not a view group, hosts this view.
        View v = inflater.inflate(R.layout.image_dialog, null);
        PhotoView photoView = v.findViewById(R.id.imageViewDialog);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // TextUtils.isEmpty is true for both null and empty strings, so a missing URL falls
        // through to the fallback or placeholder paths.
        if (!TextUtils.isEmpty(imageUrl)) {
            // The same default drawable serves as the placeholder while loading and as the error
            // image if the load fails.
            Drawable dr = AppCompatResources.getDrawable(getActivity(), R.drawable.ic_vector_default_profile_pic);

            // circular picks DiskCacheStrategy.NONE, else DATA. This later diskCacheStrategy call
            // overrides the preceding diskCacheStrategy(DiskCacheStrategy.DATA).
            DiskCacheStrategy diskCacheStrategy = circular ? DiskCacheStrategy.NONE : DiskCacheStrategy.DATA;
            // skipMemoryCache(circular) means circular images also bypass the memory cache, so
            // they are fetched fresh every time. Other images keep memory caching, and centerCrop
            // fills the view and crops the overflow.
            RequestOptions loadImageOptions = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.DATA)
                    .diskCacheStrategy(diskCacheStrategy).placeholder(dr).skipMemoryCache(circular).error(dr).centerCrop();
            RequestOptions thumbnailOptions = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.DATA);

            // The thumbnail request uses its own options, with only the DATA cache strategy.
            Glide.with(getActivity())
                    .load(imageUrl)
                    .thumbnail(Glide.with(getActivity())
                            .load(thumbnailUrl)
                            .apply(thumbnailOptions)
                    )
                    .apply(loadImageOptions).into(photoView);
            // Zoom is enabled only on this path, where a real URL is loaded; both other paths turn
            // it off.
            photoView.setZoomable(true);
        } else if (fallbackDrawable != null) {
            photoView.setImageDrawable(fallbackDrawable);
            photoView.setZoomable(false);
        } else {
            // With no URL and no fallback, the default drawable is set as both placeholder and
            // error image, with disk caching off.
            Drawable dr = AppCompatResources.getDrawable(getActivity(), R.drawable.ic_vector_default_profile_pic);
            RequestOptions loadImageOptions = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE).placeholder(dr).error(dr).centerCrop();
            Glide.with(getActivity())
                    .load("")
                    .apply(loadImageOptions)
                    .into(photoView);
            photoView.setZoomable(false);
        }
        // The inflated layout holding the PhotoView becomes the entire dialog content.
        builder.setView(v);
        builder.setCancelable(true);
        return builder.create();
    }
}
