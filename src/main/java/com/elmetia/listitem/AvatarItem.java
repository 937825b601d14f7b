/*
 * Shows one game's icon as a rounded-corner thumbnail in a list row. The constructor builds an
 * icon loader on the shared thumbnail cache whose showBitmap override rounds every delivered
 * bitmap. getView inflates a row or reuses a recycled one, keeping the ImageView in a ViewHolder
 * stored as the view's tag. bindData then asks the loader for a 60x60 thumbnail of the game's icon
 * URL.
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

public class AvatarItem extends ListItem {

    /** 缩略图载入工具 */
    private AdapterIconLoader imageLoader;
    protected GameItem model;

    public AvatarItem(GameItem game) {
        super();
        model = game;
        // The anonymous subclass changes only how a loaded bitmap reaches the view: it casts the
        // target to ImageView and passes the bitmap through BitmapUtil with a corner radius of 7
        // before setting it.
        imageLoader = new AdapterIconLoader(this, ImageCacheManager.getInstance().getThumbnailCache()){
            @Override
            protected void showBitmap(View view, Bitmap bitmap) {
                ImageView iv = (ImageView) view;
                int cornerRadius = 7;
                iv.setImageBitmap(BitmapUtil.getRoundedCornerBitmap(bitmap, cornerRadius));
            }
        };

        // Placeholder drawable given to the loader.
        imageLoader.setDefaultImage(AppResources.DrawableIds.default_icon);
    }

    @Override
    public Identifiable getModel() {
        return model;
    }

    protected class ViewHolder{
        ImageView imageView;
    }

    @Override
    public View getView(View convertView, boolean isFling) {
        ViewHolder holder = null;
        // A null convertView means a fresh row, so the layout is inflated and the holder is
        // attached as its tag. Otherwise the tag set here on an earlier call is read back, which
        // avoids repeating the findViewById lookups.
        if (convertView == null) {
            Context context = ElmeTiaManager.getContext();
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(AppResources.LayoutIds.avatar_item, null);
            holder = createHolder(convertView);
            convertView.setTag(holder);
        }else{
            holder = (ViewHolder) convertView.getTag();
        }
        bindData(holder, isFling);
        bindListeners(holder);
        return convertView;
    }

    private ViewHolder createHolder(View view) {
        ViewHolder holder = new ViewHolder();
        holder.imageView = (ImageView) view.findViewById(AppResources.ViewIds.avatar_image);
        return  holder;
    }

    private void bindData(ViewHolder viewHolder, boolean isFling) {
        // A missing model or holder leaves the row as it is.
        if (model == null || viewHolder == null) {
            return;
        }
        // With a null or empty icon URL no load is started and nothing is set, so a recycled row
        // keeps whatever image it showed before.
        if(model.getIconUrl() != null && !"".equals(model.getIconUrl())){
            // The last argument is true only when the list is not flinging.
            imageLoader.load(
                    AdapterIconLoader.thumbnailUrl(model.getIconUrl(), 60, 60), viewHolder.imageView, 
                    (!isFling));
        }
    }

    private void bindListeners(ViewHolder viewHolder) {
    }

}
