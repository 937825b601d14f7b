/*
 * Specializes the shared image loader for the case where the view being loaded into is itself an
 * ImageView: the placeholder, the final bitmap and the image lookup all cast the given view
 * directly. It also builds size-suffixed thumbnail URLs whose width and height are swapped when
 * the device is in landscape.
 */
package com.elmetia.tools;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.elmetia.core.ElmeTiaManager;
import com.elmetia.core.ListItem;
import com.elmetia.image.ImageLoader;

public class AdapterIconLoader extends ImageLoader {

    public AdapterIconLoader(ImageView imageView, WifiImageLoader iconsLoader) {
        super(imageView, iconsLoader);
    }

    public AdapterIconLoader(ListItem adapterItem, WifiImageLoader iconsLoader) {
        super(adapterItem, iconsLoader);
    }

    @Override
    protected void showLoading(View view) {
        // The cast assumes the loader was bound to an ImageView; any other view type throws
        // ClassCastException.
        ImageView iv = (ImageView) view;
        // A resource id of 0 or less means there is no placeholder, so the previous image is
        // cleared instead of staying visible while the new one loads.
        if (getPlaceholderResId() > 0) {
            // Resolves the drawable through ElmeTiaManager's context rather than through the
            // view's own context.
            Drawable defaultdrawable = ElmeTiaManager.getContext().getResources().getDrawable(getPlaceholderResId());
            iv.setImageDrawable(defaultdrawable);
        } else {
            iv.setImageDrawable(null);
        }
    }

    @Override
    protected int getPlaceholderResId() {
        // Returns the placeholderResId field inherited from ImageLoader unchanged.
        return placeholderResId;
    }

    @Override
    protected void showBitmap(View view, Bitmap bm) {
        ((ImageView) view).setImageBitmap(bm);
    }

    /**
     * The container is the ImageView itself, so there is no loading view to switch.
     */
    @Override
    protected void setLoadingState(View view, boolean cached) {
    }

    @Override
    protected ImageView findImageView(View view) {
        return (ImageView) view;
    }

    /**
     * Appends a "_WIDTHxHEIGHT" size suffix to the url, swapping the sizes in landscape.
     */
    public final static String thumbnailUrl(String baseUrl, int maxWidth, int maxHeight) {
        // For baseUrl "pic.jpg" with 200 by 100, this gives "pic.jpg_200x100" in portrait and
        // "pic.jpg_100x200" in landscape; a null or empty baseUrl is returned as is.
        if (!TextUtils.isEmpty(baseUrl)) {
            Configuration cfg = ElmeTiaManager.getContext().getResources().getConfiguration();
            boolean isLandscape = cfg.orientation == Configuration.ORIENTATION_LANDSCAPE;

            StringBuffer suffix = new StringBuffer();
            suffix.append('_');
            suffix.append(isLandscape ? maxHeight : maxWidth);
            suffix.append('x');
            suffix.append(isLandscape ? maxWidth : maxHeight);

            return baseUrl + suffix.toString();
        }

        return baseUrl;
    }
}
