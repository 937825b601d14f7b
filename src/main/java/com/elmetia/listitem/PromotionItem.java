/*
 * Turns a promoted Topic into a clickable row in the cross-promotion layout. getView reuses or
 * inflates the row, loads the first image as a 60×60 thumbnail, and sets the title and content as
 * name and description. It also hooks both the icon and the action image to openLink. openLink
 * logs an analytics event carrying the item's position, then opens the topic's URL when there is
 * one.
 */
package com.elmetia.listitem;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elmetia.analytics.Analytics;
import com.elmetia.core.ElmeTiaManager;
import com.elmetia.core.Identifiable;
import com.elmetia.core.ListItem;
import com.elmetia.model.Topic;
import com.elmetia.page.NavigablePage;
import com.elmetia.res.AppResources;
import com.elmetia.session.ImageCacheManager;
import com.elmetia.tools.AdapterIconLoader;
import com.elmetia.widget.TouchFeedbackListener;

import java.util.HashMap;

/**
 * A game promoted among the topics of a category, drawn like a cross promotion row: the title as
 * the name, the content as the description and the first image as the icon.
 */
public class PromotionItem extends ListItem {

    /**
     * The promoted topic; its title, content, first image and URL fill the row.
     */
    private Topic model;
    /**
     * The position in the server's list, reported as "at" in the analytics event.
     */
    private int index;
    /**
     * Loads thumbnails from the shared cache; the default game icon is set for it at construction.
     */
    private AdapterIconLoader imageLoader;

    /**
     * Caches the four looked-up views on the row's tag, so a recycled row skips findViewById.
     */
    class ViewHolder {
        ImageView icon;
        TextView nameView, descView;
        ImageView actionView;
    }

    public PromotionItem(NavigablePage page, Topic model, int index) {
        this.model = model;
        this.index = index;
        imageLoader = new AdapterIconLoader(this, ImageCacheManager.getThumbnailCache());
        imageLoader.setDefaultImage(AppResources.DrawableIds.defaultGameIcon);
    }

    @Override
    public Identifiable getModel() {
        return model;
    }

    @Override
    public View getView(View view, boolean isScrolling) {
        ViewHolder holder;
        // A recycled view whose tag is not this ViewHolder comes from another item type and is
        // inflated again instead of being cast.
        if (view == null || !(view.getTag() instanceof ViewHolder)) {
            view = LayoutInflater.from(ElmeTiaManager.getContext()).inflate(AppResources.LayoutIds.crossPromotionItem, null);
            holder = new ViewHolder();
            holder.icon = (ImageView) view.findViewById(AppResources.ViewIds.gameIcon);
            holder.nameView = (TextView) view.findViewById(AppResources.ViewIds.gameName);
            holder.descView = (TextView) view.findViewById(AppResources.ViewIds.gameDescription);
            holder.actionView = (ImageView) view.findViewById(AppResources.ViewIds.gameAction);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        // Only the first image is used; a null or empty list shows the default game icon.
        if (model.getImageUrls() != null && !model.getImageUrls().isEmpty()) {
            imageLoader.load(AdapterIconLoader.thumbnailUrl(model.getImageUrls().get(0), 60, 60), holder.icon, !isScrolling);
        } else {
            holder.icon.setImageResource(AppResources.DrawableIds.defaultGameIcon);
        }
        holder.nameView.setText(model.getTitle());
        holder.descView.setText(model.getContent());

        // A new listener is made on every bind, so a recycled row always opens the link of the
        // item bound to it last.
        View.OnClickListener open = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openLink();
            }
        };
        // Only the icon and the action image open the link; the name and description are not
        // clickable.
        holder.icon.setOnClickListener(open);
        holder.actionView.setOnClickListener(open);
        // Touch feedback goes on the action image only.
        holder.actionView.setOnTouchListener(new TouchFeedbackListener());
        return view;
    }

    /**
     * Logs the click with its position, then opens the link in whatever handles ACTION_VIEW. A
     * promotion without a link only logs.
     */
    private void openLink() {
        HashMap<String, String> params = new HashMap<String, String>();
        // "download" is always "browser"; "at" is the server-list position, so the third item
        // (index 2) logs "2".
        params.put("download", "browser");
        params.put("at", index + "");
        Context context = ElmeTiaManager.getContext();
        Analytics.logEvent(context, "elmetia_cross_promotion_topic", params);
        // The event is logged before this check, so a promotion without a URL still counts as a
        // click.
        if (!TextUtils.isEmpty(model.getUrl())) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(model.getUrl())));
        }
    }
}
