/*
 * Builds one cell of a horizontal image gallery from a TopicImage: a cover thumbnail, the
 * creator's avatar and the image's text. getView inflates a cell or reuses one, and keeps the
 * cell's child views in a GalleryHolder tag. bindItem then fills those views from the model, and
 * bindClick makes the avatar open the creator's profile through previousPage. getModel gives
 * callers a Topic rebuilt from the TopicImage fields, not the TopicImage itself.
 */
package com.elmetia.listitem;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.elmetia.core.Identifiable;
import com.elmetia.core.ElmeTiaManager;
import com.elmetia.core.ListItem;
import com.elmetia.model.TopicImage;
import com.elmetia.model.Topic;
import com.elmetia.model.UserInfo;
import com.elmetia.page.NavigablePage;
import com.elmetia.page.UserProfilePage;
import com.elmetia.res.AppResources;
import com.elmetia.session.ImageCacheManager;
import com.elmetia.tools.AdapterIconLoader;
import com.elmetia.widget.HorizontalListView;

import java.util.ArrayList;

public class ImageGalleryItem extends ListItem {

    private TopicImage model;
    /**
     * Page that pushes the creator's UserProfilePage when the avatar is tapped, so it must be
     * non-null before any avatar click.
     */
    NavigablePage previousPage;
    private ViewGroup parentView;// parent the item views are inflated into
    private int itemWidth;
    private int itemHeight;
    /**
     * Both loaders are bound to this item. Avatars go through the thumbnail cache with the default
     * avatar as fallback; covers go through the middle-size image cache.
     */
    private AdapterIconLoader avatarLoader, coverLoader;

    /**
     * Child views are looked up once per inflated cell and kept as the cell's tag, so recycled
     * cells skip findViewById.
     */
    class GalleryHolder {
        public ImageView cover;
        public ImageView avatar;
        public TextView nameText;

    }

    public ImageGalleryItem() {
    }

    public ImageGalleryItem(TopicImage model, NavigablePage previousPage, ViewGroup parentView, int itemW) {
        this();
        this.model = model;
        this.parentView = parentView;
        this.previousPage = previousPage;

        // Splits the parent's current width into three cells after a 16 px margin; for example, a
        // 496 px parent gives (496 - 16) / 3 = 160.
        this.itemWidth = (parentView.getWidth() - 16) / 3;

        avatarLoader = new AdapterIconLoader(this, ImageCacheManager.getInstance()
                .getThumbnailCache());
        avatarLoader.setDefaultImage(AppResources.DrawableIds.defaultAvatar);
        coverLoader = new AdapterIconLoader(this, ImageCacheManager.getInstance().getMiddleImageCache());
    }

    public ImageGalleryItem(TopicImage model, NavigablePage previousPage, HorizontalListView parentView,
            int itemW, int itemH) {
        // Runs the width derivation above, then replaces it with the explicit itemW and sets the
        // height.
        this(model, previousPage, parentView, itemW);

        itemHeight = itemH;
        itemWidth = itemW;
    }

    @Override
    public View getView(View convertView, boolean isScrolling) {
        GalleryHolder viewHolder = null;
        if (convertView == null) {
            Context context = ElmeTiaManager.getContext();
            // Inflating against parentView with attachToRoot false gives the root LayoutParams
            // from the parent without adding it, so the width and height assignments below have
            // params to change.
            convertView = LayoutInflater.from(context).inflate(AppResources.LayoutIds.imageGalleryItem, parentView,
                    false);
            convertView.getLayoutParams().width = this.itemWidth;
            convertView.getLayoutParams().height = this.itemHeight;
            viewHolder = new GalleryHolder();
            viewHolder.cover = (ImageView) convertView.findViewById(AppResources.ViewIds.galleryCover);
            viewHolder.avatar = (ImageView) convertView.findViewById(AppResources.ViewIds.galleryAvatar);
            viewHolder.nameText = (TextView) convertView.findViewById(AppResources.ViewIds.galleryText);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (GalleryHolder) convertView.getTag();
        }
        bindItem(viewHolder, isScrolling);
        bindClick(viewHolder);
        return convertView;
    }

    private void bindItem(GalleryHolder viewHolder, boolean isScrolling) {
        if (model != null) {
            if (model.getUrl() != null && !"".equals(model.getUrl())) {
                // Requests a 120 x 120 thumbnail of the image URL. A null or empty URL skips the
                // load and leaves the cover showing whatever it had.
                coverLoader.load(AdapterIconLoader.thumbnailUrl(model.getUrl(), 120, 120), viewHolder.cover,
                    !isScrolling);
            }
            if (model.getCreator() != null && !TextUtils.isEmpty(model.getCreator().headUrl)) {
                avatarLoader.load(
                    AdapterIconLoader.thumbnailUrl(model.getCreator().headUrl, 60, 60), viewHolder.avatar,
                    !isScrolling);
            } else {
                // Reset explicitly so a recycled cell never keeps the previous creator's avatar.
                viewHolder.avatar.setImageResource(AppResources.DrawableIds.defaultAvatar);
            }
            viewHolder.nameText.setText(model.getContent());
        }
    }

    private void bindClick(GalleryHolder viewHolder) {
        // The listener is attached on every bind and reads model only when tapped, so a recycled
        // cell opens the profile of the item it currently shows. Before the profile page is
        // pushed, scrolling of HorizontalListView is switched off through its static setter.
        viewHolder.avatar.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                HorizontalListView.setScrollEnabled(false);
                UserInfo user = model.getCreator();
                UserProfilePage nextPage = new UserProfilePage(true, user);
                previousPage.goNextPage(nextPage);
            }
        });
    }

    @Override
    public Identifiable getModel() {
        // Each call builds a new Topic that copies the shared fields. Its imageUrls holds exactly
        // one entry, the gallery URL, which may be null.
        Topic t2 = new Topic();
        t2.setContent(model.getContent());
        t2.setLikeCount(model.getLikeCount());
        t2.setCreator(model.getCreator());
        t2.setTopicId(model.getTopicId());
        t2.setReplyCount(model.getReplyCount());
        t2.setCreateTime(model.getCreateTime());
        t2.setModifyTime(model.getModifyTime());
        ArrayList<String> urls = new ArrayList<String>();
        urls.add(model.getUrl());
        t2.setImageUrls(urls);
        return t2;
    }

}
