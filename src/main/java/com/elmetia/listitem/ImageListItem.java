/*
 * Renders a single GameItem row. getView inflates or reuses the row, keeps its ImageView in an
 * ImageHolder tag, and asks the item's loader for a 60 x 60 thumbnail of the icon URL. The loader
 * is an AdapterIconLoader subclass whose showBitmap override rounds the corners with radius 7
 * before display, with the default icon as its fallback.
 */
package com.elmetia.listitem;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.lanvotec.util.bitmap.BitmapUtil;
import com.elmetia.core.Identifiable;
import com.elmetia.core.ElmeTiaManager;
import com.elmetia.core.ListItem;
import com.elmetia.model.GameItem;
import com.elmetia.res.AppResources;
import com.elmetia.session.ImageCacheManager;
import com.elmetia.tools.AdapterIconLoader;

/**
 * List item showing the icon of a GameItem with rounded corners.
 */
public class ImageListItem extends ListItem {

    protected GameItem model;

    protected class ImageHolder {
        ImageView image;
    }

    private AdapterIconLoader imageLoader;

    public ImageListItem(GameItem model) {
        this.model = model;
        // showBitmap casts the target view to ImageView, so this loader must only be handed
        // ImageViews, as loadImage does.
        imageLoader = new AdapterIconLoader(this, ImageCacheManager.getInstance().getThumbnailCache()) {
            @Override
            protected void showBitmap(View convertView, Bitmap bitmap) {
                ImageView iv = (ImageView) convertView;
                iv.setImageBitmap(BitmapUtil.getRoundedCornerBitmap(bitmap, 7.0F));
            }
        };
        imageLoader.setDefaultImage(AppResources.DrawableIds.defaultIcon);
    }

    @Override
    public View getView(View convertView, boolean isScrolling) {
        ImageHolder viewHolder = null;
        if (convertView == null) {
            Context context = ElmeTiaManager.getContext();
            // Inflated with no parent, so layout_ attributes on the layout's root are not turned
            // into LayoutParams.
            convertView = LayoutInflater.from(context).inflate(AppResources.LayoutIds.imageListItem, null);

            viewHolder = createHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ImageHolder) convertView.getTag();
        }
        this.loadImage(viewHolder, isScrolling);
        this.bindEmpty(viewHolder);
        return convertView;
    }

    private ImageHolder createHolder(View convertView) {
        ImageHolder viewHolder;
        viewHolder = new ImageHolder();

        viewHolder.image = (ImageView) convertView.findViewById(AppResources.ViewIds.imageListItemImage);
        return viewHolder;
    }

    private void loadImage(ImageHolder viewHolder, boolean isScrolling) {
        // Binding is skipped when there is no model or no holder.
        if (model == null || viewHolder == null) {
            return;
        }
        // With no icon URL nothing is requested, and the image keeps what it showed before.
        if (model.getIconUrl() == null || "".equals(model.getIconUrl())) {
            return;
        }
        imageLoader.load(AdapterIconLoader.thumbnailUrl(model.getIconUrl(), 60, 60), viewHolder.image,
                !isScrolling);
    }

    private void bindEmpty(ImageHolder viewHolder) {
    }

    @Override
    public Identifiable getModel() {
        return model;
    }
}
