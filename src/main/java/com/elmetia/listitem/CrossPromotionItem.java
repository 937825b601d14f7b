/*
 * Renders one promoted game as a list row and sends the user to the game's download link when the
 * action button or the icon is tapped. getView inflates a layout only when no view is passed for
 * reuse, and keeps the child views in a ViewHolder stored as the view's tag. It then binds the
 * name, description and icon and attaches click listeners on every call. openStoreLink logs an
 * analytics event carrying the row's position before it starts a view intent for the model's
 * download URL.
 */
package com.elmetia.listitem;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elmetia.analytics.Analytics;
import com.elmetia.core.ElmeTiaManager;
import com.elmetia.model.GameItem;
import com.elmetia.res.AppResources;
import com.elmetia.session.ImageCacheManager;
import com.elmetia.tools.AdapterIconLoader;
import com.elmetia.widget.TouchFeedbackListener;

import java.util.HashMap;

/**
 * Cross promotion item.
 */
public class CrossPromotionItem extends AvatarItem {

    /**
     * Created once in the constructor and kept for the item's life, so repeated getView calls for
     * this row use the same loader.
     */
    private AdapterIconLoader gameIconLoader;
    /**
     * The position given at construction; openStoreLink sends it as the "at" analytics value, so
     * index 3 becomes "3".
     */
    private int index;

    class ViewHolder extends AvatarItem.ViewHolder {
        TextView nameView, descView;
        ImageView actionView;
    }

    public CrossPromotionItem(GameItem model, int index) {
        super(model);
        this.index = index;

        gameIconLoader = new AdapterIconLoader(this, ImageCacheManager.getInstance().getThumbnailCache());
        gameIconLoader.setDefaultImage(AppResources.DrawableIds.defaultGameIcon);
    }

    @Override
    public View getView(View view, boolean isScrolling) {
        ViewHolder holder;
        // A null view means there is nothing to recycle. A recycled view must already carry this
        // class's ViewHolder as its tag, or the cast throws.
        if (view == null) {
            Context mContext = ElmeTiaManager.getContext();
            view = LayoutInflater.from(mContext).inflate(AppResources.LayoutIds.crossPromotionItem, null);
            holder = createHolder(view);
            view.setTag(holder);
        }
        else {
            holder = (ViewHolder) view.getTag();
        }
        bindData(holder, isScrolling);
        // Listeners are attached on every bind because a recycled view may still hold listeners
        // that point at the item it showed before.
        bindListeners(holder);
        return view;

    }

    private ViewHolder createHolder(View view) {
        ViewHolder holder = new ViewHolder();

        holder.imageView = (ImageView) view.findViewById(AppResources.ViewIds.gameIcon);
        holder.nameView = (TextView) view.findViewById(AppResources.ViewIds.gameName);
        holder.descView = (TextView) view.findViewById(AppResources.ViewIds.gameDescription);
        holder.actionView = (ImageView) view.findViewById(AppResources.ViewIds.gameAction);

        return holder;
    }

    private void bindData(ViewHolder viewHolder, boolean isScrolling) {
        if (model != null && viewHolder != null) {
            if (model.getIconUrl() != null && !"".equals(model.getIconUrl())) {
                // Asks for a 60 by 60 thumbnail of the icon URL, and the last argument is false
                // while the list scrolls. With a null or empty URL no load starts, so a recycled
                // image view keeps its old picture.
                gameIconLoader.load(AdapterIconLoader.thumbnailUrl(model.getIconUrl(), 60, 60), viewHolder.imageView, !isScrolling);
            }

            // Concatenating with "" turns a null name or description into the text "null".
            viewHolder.nameView.setText("" + model.getName());
            viewHolder.descView.setText("" + model.getDescription());
        }
    }

    private void bindListeners(ViewHolder viewHolder) {
        if (viewHolder != null) {
            viewHolder.actionView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    openStoreLink();
                }
            });
            viewHolder.actionView.setOnTouchListener(new TouchFeedbackListener());

            viewHolder.imageView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    openStoreLink();
                }
            });
        }
    }

    public void openStoreLink() {
        if (model != null) {
            HashMap<String, String> mapAt = new HashMap<String, String>();
            mapAt.put("download", "browser");
            mapAt.put("at", index + "");
            Analytics.logEvent(ElmeTiaManager.getContext(), "elmetia_cross_promotion_more_game", mapAt);
            String url = model.getDownloadUrl();
            Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            ElmeTiaManager.getContext().startActivity(it);
        }

    }
}
