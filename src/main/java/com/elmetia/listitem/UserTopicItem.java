/*
 * Shows one topic in a list and opens it on click. The constructor sizes one thumbnail loader and
 * one listener slot per image URL. getView inflates or reuses a view tagged with a ViewHolder,
 * then calls bindData to fill the text, badge and thumbnails and bindListeners to attach the
 * cached listeners. Both bind steps take their image count from the same capped length, so only
 * shown slots get loaded and clickable. A row click copies the model into a Topic and pushes a
 * TopicDetailPage through previousPage. An image click opens a preview page through PageStack.
 */
package com.elmetia.listitem;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvotec.util.Persistence;
import com.elmetia.core.Identifiable;
import com.elmetia.core.ElmeTiaManager;
import com.elmetia.core.ListItem;
import com.elmetia.core.UserStatusPuller;
import com.elmetia.model.Topic;
import com.elmetia.model.TopicModel;
import com.elmetia.page.NavigablePage;
import com.elmetia.page.PageStack;
import com.elmetia.page.ScreenshotPreviewPage;
import com.elmetia.page.TopicDetailPage;
import com.elmetia.res.AppResources;
import com.elmetia.session.ImageCacheManager;
import com.elmetia.tools.AdapterIconLoader;
import com.elmetia.widget.NoClickStateImageView;

/**
 * List row for one topic. It builds or recycles a view showing the text, author, latest reply, an
 * update badge and a strip of five thumbnail slots.
 */
public class UserTopicItem extends ListItem {

    /**
     * Only passed on to the TopicDetailPage that a row click opens.
     */
    com.elmetia.callback.Callback callback;
    private NavigablePage previousPage;
    private TopicModel model;
    /**
     * Indexed like itemImageLoaders. Each slot stays null until the first bind that shows that
     * image.
     */
    private View.OnClickListener[] imageClickListeners;
    private AdapterIconLoader imageLoader;
    /**
     * One loader per image URL index, so index i always loads URL i into slot i.
     */
    private AdapterIconLoader[] itemImageLoaders;

    /**
     * Stored as the row view's tag. Its fields are set once in createHolder and reused on every
     * later bind of that view.
     */
    class ViewHolder {
        View root;
        ImageView icon;
        ImageView updateIcon;
        TextView titleText;
        TextView userText;
        TextView latestReplyText;
        LinearLayout repliesLayout;
        ViewGroup imageContainer;
        ImageView[] images;
    }

    /**
     * The loader and click-listener arrays are sized once from the image URL list, and a null list
     * gives length 0. Later binds use that same count, and each image gets its own loader so its
     * request stays separate.
     */
    public UserTopicItem(NavigablePage previousPage, TopicModel model, com.elmetia.callback.Callback callback) {
        this.previousPage = previousPage;
        this.model = model;
        this.callback = callback;
        imageLoader = new AdapterIconLoader(this, ImageCacheManager.getInstance().getThumbnailCache());
        imageLoader.setDefaultImage(AppResources.DrawableIds.topic_image_default);
        int len = model.getDetail().getImageUrls() == null ? 0 : model.getDetail().getImageUrls().size();
        itemImageLoaders = new AdapterIconLoader[len];
        imageClickListeners = new View.OnClickListener[len];
        // Only the loaders are created here. The click listeners are built on demand in
        // imageClickListener.
        for (int i = 0; i < len; ++i) {
            itemImageLoaders[i] = new AdapterIconLoader(this, ImageCacheManager.getInstance().getThumbnailCache());
        }
    }

    @Override
    public View getView(View mView, boolean isScrolling) {
        ViewHolder holder = null;
        // Inflate anew when there is no view to reuse or when the recycled view's tag belongs to
        // another class, so the ViewHolder cast below only sees this item's holder.
        if (mView == null || (mView.getTag() != null && !ViewHolder.class.equals(mView.getTag().getClass()))) {
            Context mContext = ElmeTiaManager.getContext();
            mView = LayoutInflater.from(mContext).inflate(AppResources.LayoutIds.topic_list_item, null);
            // A holder is built only for a freshly inflated view, so createHolder's five added
            // slots exist exactly once per view.
            holder = createHolder(mView);
            mView.setTag(holder);
        } else {
            holder = (ViewHolder)mView.getTag();
        }
        // Each bind rewrites the text, visibility and listeners, because a reused view may still
        // show another topic.
        bindData(holder, isScrolling);
        bindListeners(holder);
        return mView;
    }

    /**
     * Looks up the child views and adds exactly five thumbnail image views to the container.
     * bindData shows only as many as the topic has images.
     */
    private ViewHolder createHolder(View view) {
        ViewHolder holder = new ViewHolder();
        holder.root = view;
        Context mContext = ElmeTiaManager.getContext();
        holder.repliesLayout = (LinearLayout) view.findViewById(AppResources.ViewIds.topic_replies_layout);
        holder.updateIcon = (ImageView) view.findViewById(AppResources.ViewIds.topic_update_icon);
        holder.icon = (ImageView) view.findViewById(AppResources.ViewIds.topic_icon);
        holder.titleText = (TextView) view.findViewById(AppResources.ViewIds.topic_title);
        holder.userText = (TextView) view.findViewById(AppResources.ViewIds.topic_user_name);
        holder.latestReplyText = (TextView) view.findViewById(AppResources.ViewIds.topic_latest_reply);
        holder.imageContainer = (ViewGroup) view.findViewById(AppResources.ViewIds.topic_image_container);
        int btnSize = mContext.getResources().getDimensionPixelSize(AppResources.DimenIds.topic_button_size);

        // There are always five slots, whatever the topic's image count. bindData and
        // bindListeners never index past this array.
        holder.images = new ImageView[5];

        // This runs only for a freshly inflated layout. Recycled rows keep their five views, so
        // running it on reuse would keep growing the container.
        for (int i = 0; i < 5; ++i) {
            int imageSize = mContext.getResources().getDimensionPixelSize(AppResources.DimenIds.topic_image_size);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(imageSize, imageSize);
            NoClickStateImageView imageview = new NoClickStateImageView(mContext);
            imageview.setBackgroundResource(AppResources.DrawableIds.topic_image_background);
            imageview.setLayoutParams(lp);
            // FIT_XY stretches every thumbnail to the square imageSize, whatever its aspect ratio.
            imageview.setScaleType(ImageView.ScaleType.FIT_XY);
            holder.imageContainer.addView(imageview);
            holder.images[i] = imageview;
        }
        return holder;
    }

    private void bindData(ViewHolder holder, boolean isScrolling) {
        // With a null model nothing is updated, and the view keeps whatever it showed before.
        if (model != null) {
            holder.titleText.setText(model.getContent());
            // getDetail is never null, because TopicModel always holds a Detail, even before or
            // without parsing.
            holder.userText.setText(model.getDetail().getNickname());

            if (model.getDetail().getLatestReply() == null) {
                holder.latestReplyText.setVisibility(View.GONE);
            } else {
                // The format string is read from the current activity, so one must be current
                // while the row binds.
                Activity activity = NavigablePage.getCurrentActivity();
                // The reply author's nickname is put into the localized format.
                String latestReply = String.format(activity.getString(AppResources.StringIds.latest_reply_format), model.getDetail().getLatestReply().author);
                holder.latestReplyText.setText(latestReply);
                holder.latestReplyText.setVisibility(View.VISIBLE);
            }

            // A count of zero hides the replies layout entirely.
            if (model.getReplyCount() > 0) {
                holder.repliesLayout.setVisibility(View.VISIBLE);
            } else {
                holder.repliesLayout.setVisibility(View.GONE);
            }

            // The time is stored as a string and defaults to "0" when never saved. In that case
            // any positive update time counts as newer.
            String time = Persistence.loadString(ElmeTiaManager.getContext(), "rms_community_datacache_type",
                    "rms_community_datacache_name_change_time_topic", "0");
            // The badge appears only when the puller reports a topic update and this topic changed
            // strictly after the stored time.
            if (UserStatusPuller.getInstance().getChangeFlags().isTopicChanged() && (model.getUpdateTime() - Long.parseLong(time)) > 0) {
                holder.updateIcon.setVisibility(View.VISIBLE);
            } else {
                holder.updateIcon.setVisibility(View.GONE);
            }
            // The image count comes from the loader array built in the constructor, not from the
            // live URL list, and is capped at the five slots.
            int len = itemImageLoaders == null ? 0 : Math.min(itemImageLoaders.length, holder.images.length);
            if (len > 0) {
                holder.imageContainer.setVisibility(View.VISIBLE);
            } else {
                holder.imageContainer.setVisibility(View.GONE);
            }

            for (int i = 0; i < len; ++i) {
                holder.images[i].setVisibility(View.VISIBLE);
                // Requests a 60x60 thumbnail URL. The last argument is false while the list is
                // scrolling.
                itemImageLoaders[i].load(AdapterIconLoader.thumbnailUrl(model.getDetail().getImageUrls().get(i), 60, 60), holder.images[i], !isScrolling);
            }
            // Hide the remaining slots up to the fifth, so a recycled row does not show images
            // left over from another topic.
            for (int i = len; i < 5; ++i) {
                holder.images[i].setVisibility(View.GONE);
            }

        }
    }

    /**
     * Listeners are cached per item but reattached on every bind, because a recycled view may
     * still carry another item's listeners.
     */
    private void bindListeners(final ViewHolder holder) {
        // The cap matches bindData. Slots past len are GONE there, so any listener a reused view
        // left on them cannot fire.
        int len = itemImageLoaders == null ? 0 : Math.min(itemImageLoaders.length, holder.images.length);
        for (int i = 0; i < len; ++i) {
            holder.images[i].setOnClickListener(imageClickListener(holder, i));
        }
        holder.root.setOnClickListener(topicClickListener());
    }

    /**
     * Created lazily and kept for the item's lifetime. A click opens a preview of the full image
     * URL at this index, not the thumbnail.
     */
    private View.OnClickListener imageClickListener(final ViewHolder holder, final int index) {
        // index is always below len, which is no larger than this array's length.
        if (imageClickListeners[index] == null) {
            imageClickListeners[index] = new View.OnClickListener() {
                public void onClick(View view) {
                    ScreenshotPreviewPage page = new ScreenshotPreviewPage(false, null, model.getDetail().getImageUrls().get(index));
                    // Unlike a row click, this goes through PageStack.open and does not use
                    // previousPage.
                    PageStack.open(page);
                }
            };
        }
        return imageClickListeners[index];
    }

    @Override
    public Identifiable getModel() {
        return model;
    }

    /**
     * Built on the first bind and reused for every later bind of this item.
     */
    private View.OnClickListener topicClickListener;

    /**
     * Copies the list model into a Topic for the detail page. model.getId() must be a numeric
     * string, or parseLong throws NumberFormatException on click.
     */
    private View.OnClickListener topicClickListener() {
        if (topicClickListener == null) {
            topicClickListener = new View.OnClickListener() {
                public void onClick(View v) {
                    // Only the top-level fields are copied. The Detail data (nickname, image URLs,
                    // latest reply) is not passed to the detail page, and the times stay in
                    // milliseconds.
                    Topic mModel = new Topic();
                    mModel.setTitle(model.getTitle());
                    mModel.setContent(model.getContent());
                    mModel.setCreator(model.getAuthor());
                    mModel.setCategory(model.getCategory());
                    mModel.setCreateTime(model.getCreateTime());
                    // TopicModel.getId formats its long topicId, so this parse round-trips. For
                    // example, 42 becomes "42" and then 42 again.
                    mModel.setTopicId(Long.parseLong(model.getId()));
                    mModel.setLockStatus(model.getStatus());
                    mModel.setModifyTime(model.getUpdateTime());
                    mModel.setReplyCount(model.getReplyCount());
                    mModel.setLikeCount(model.getLikeCount());
                    mModel.setLabels(model.getLabels());
                    // The detail page is opened through previousPage, so that page must be
                    // non-null when the row is clicked.
                    TopicDetailPage mPage = new TopicDetailPage(true, mModel, callback, false);
                    previousPage.goNextPage(mPage);
                }
            };
        }
        return topicClickListener;
    }
}
