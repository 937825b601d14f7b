/*
 * Shows one Topic in a list: the author's avatar and nickname, the content, how long ago it was
 * created, and a formatted reply count. getView inflates or reuses the row, caches its views in a
 * TopicHolder tag, and fills every field on each call so recycled rows don't keep old data.
 * Content is clipped to three lines in portrait or two in landscape. Tapping the avatar opens the
 * author's UserProfilePage through page, using one listener per item that is created on first use.
 */
package com.elmetia.listitem;

import android.content.Context;
import android.content.res.Configuration;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elmetia.core.Identifiable;
import com.elmetia.core.ElmeTiaManager;
import com.elmetia.core.ListItem;
import com.elmetia.model.Topic;
import com.elmetia.page.NavigablePage;
import com.elmetia.page.UserProfilePage;
import com.elmetia.res.AppResources;
import com.elmetia.session.ImageCacheManager;
import com.elmetia.tools.AdapterIconLoader;
import com.elmetia.tools.Tools;

public class TopicListItem extends ListItem {

    class TopicHolder {
        public ImageView avatar;
        public TextView nameText;
        public TextView titleText;
        public TextView timeText;
        public TextView replyCountText;
    }

    private AdapterIconLoader imageLoader;
    private Topic model;
    private NavigablePage page;
    /**
     * Static and overwritten by every constructor with the same resource string, so all rows share
     * one format, which getView applies to the reply count.
     */
    private static String replyFormat;
    /**
     * Created on first use by getClickListener and reused across binds.
     */
    private View.OnClickListener clickListener;

    /**
     * Leaves model null while getView dereferences model, so rows must be built with the
     * two-argument constructor.
     */
    public TopicListItem() {
    }

    public TopicListItem(NavigablePage page, Topic model) {
        this();
        this.page = page;
        this.model = model;
        Context context = ElmeTiaManager.getContext();
        imageLoader = new AdapterIconLoader(this, ImageCacheManager.getInstance()
                .getThumbnailCache());
        imageLoader.setDefaultImage(AppResources.DrawableIds.defaultAvatar);
        replyFormat = context.getString(AppResources.StringIds.replyCount);
    }

    @Override
    public View getView(View convertView, boolean isScrolling) {
        Context context = ElmeTiaManager.getContext();
        TopicHolder viewHolder = null;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(AppResources.LayoutIds.topicListItem, null);
            viewHolder = new TopicHolder();
            viewHolder.avatar = (ImageView) convertView.findViewById(AppResources.ViewIds.topicAvatar);
            viewHolder.nameText = (TextView) convertView.findViewById(AppResources.ViewIds.topicNickname);
            viewHolder.titleText = (TextView) convertView.findViewById(AppResources.ViewIds.topicContent);
            viewHolder.timeText = (TextView) convertView.findViewById(AppResources.ViewIds.topicTime);
            viewHolder.replyCountText = (TextView) convertView
                    .findViewById(AppResources.ViewIds.topicReplyCount);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (TopicHolder) convertView.getTag();
        }
        // When there is an author, the avatar is fetched as a 60 x 60 thumbnail, or reset to the
        // default when there is no head URL.
        if (model.getCreator() != null) {
            if (!TextUtils.isEmpty(model.getCreator().headUrl)) {
                imageLoader.load(AdapterIconLoader.thumbnailUrl(model.getCreator().headUrl, 60, 60),
                    viewHolder.avatar, !isScrolling);
            } else {
                viewHolder.avatar.setImageResource(AppResources.DrawableIds.defaultAvatar);
            }
            viewHolder.nameText.setText(model.getCreator().nickname);
        } else {
            // A recycled row may still show another topic's author.
            viewHolder.avatar.setImageResource(AppResources.DrawableIds.defaultAvatar);
            viewHolder.nameText.setText("");
        }
        viewHolder.titleText.setText(model.getContent());
        // Checked on every bind, so rows bound again after a rotation pick up the new line limit.
        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            viewHolder.titleText.setMaxLines(3);
        } else {
            viewHolder.titleText.setMaxLines(2);
        }
        viewHolder.timeText.setText(Tools.formatTimeAgo(context, model.getCreateTime()));
        // replyFormat must accept the reply count as its single argument.
        viewHolder.replyCountText
                .setText(String.format(replyFormat, model.getReplyCount()));
        // Setting null when there is no author also removes a listener left on a recycled avatar.
        viewHolder.avatar.setOnClickListener(model.getCreator() != null ? getClickListener() : null);
        return convertView;
    }

    private View.OnClickListener getClickListener() {
        if (this.clickListener == null) {
            // The listener reads model at click time, so it opens the author of the topic this
            // item holds when tapped.
            this.clickListener = new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    UserProfilePage nextPage = new UserProfilePage(true, TopicListItem.this.model.getCreator());
                    TopicListItem.this.page.goNextPage(nextPage);
                }
            };
        }
        return clickListener;
    }

    @Override
    public Identifiable getModel() {
        return model;
    }

}
