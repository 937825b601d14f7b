/*
 * Shows one friend's avatar and nickname in the friend list and, on a tap, logs an analytics event
 * and opens that friend's profile page through MyFriendsPage. getView reuses a passed view unless
 * its tag holds a holder of some other class. In that case it inflates a fresh layout, so rows
 * made by other item types in the same list are not cast to this holder. When the head URL is null
 * or empty, bindData shows the default avatar.
 */
package com.elmetia.listitem;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elmetia.analytics.Analytics;
import com.elmetia.core.Identifiable;
import com.elmetia.core.ElmeTiaManager;
import com.elmetia.core.ListItem;
import com.elmetia.model.UserInfo;
import com.elmetia.model.UserProfile;
import com.elmetia.page.MyFriendsPage;
import com.elmetia.page.NavigablePage;
import com.elmetia.page.UserProfilePage;
import com.elmetia.res.AppResources;
import com.elmetia.session.ImageCacheManager;
import com.elmetia.tools.AdapterIconLoader;
import com.elmetia.widget.TouchFeedbackListener;

/**
 * List item of the friend list; opens the friend's profile when tapped.
 */
public class FriendItem extends ListItem {
    protected UserProfile model;

    /**
     * Target of goNextPage when a row is tapped.
     */
    private MyFriendsPage page;
    private AdapterIconLoader imageLoader;

    public FriendItem(MyFriendsPage page, UserProfile model) {
        this.page = page;
        this.model = model;
        imageLoader = new AdapterIconLoader(this, ImageCacheManager.getInstance().getThumbnailCache());
        imageLoader.setDefaultImage(AppResources.DrawableIds.defaultAvatar);
    }

    @Override
    public Identifiable getModel() {
        return null;
    }

    @Override
    public View getView(View view, boolean isScrolling) {
        ViewHolder holder;
        // The tag's class must be exactly this ViewHolder, so a holder of any other class,
        // subclasses included, causes a new inflate.
        if (view == null || (view.getTag() != null && !(ViewHolder.class.equals(view.getTag().getClass())))) {

            Context mContext = ElmeTiaManager.getContext();
            view = LayoutInflater.from(mContext).inflate(AppResources.LayoutIds.friendItem, null);

            holder = createHolder(view);
            view.setTag(holder);
        }
        else {
            holder = (ViewHolder) view.getTag();
        }

        bindData(holder, isScrolling);
        bindListeners(holder);
        return view;
    }

    private ViewHolder createHolder(View view) {
        ViewHolder holder = new ViewHolder();
        holder.icon = (ImageView) view.findViewById(AppResources.ViewIds.userIcon);
        holder.name = (TextView) view.findViewById(AppResources.ViewIds.userName);
        holder.container = (LinearLayout) view.findViewById(AppResources.ViewIds.userContainer);
        // Touch feedback does not depend on the bound friend, so it is attached once when the
        // holder is created. The click listener is reattached on each bind.
        holder.container.setOnTouchListener(new TouchFeedbackListener());
        return holder;
    }

    private void bindData(ViewHolder viewHolder, boolean isScrolling) {
        if (model == null || viewHolder == null) {
            return;
        }

        if (model.getHeadUrl() != null && !"".equals(model.getHeadUrl())) {
            imageLoader.load(AdapterIconLoader.thumbnailUrl(model.getHeadUrl(), 60, 60), viewHolder.icon, !isScrolling);
        }
        else {
            // Setting the default explicitly keeps a recycled view from showing the previous
            // friend's picture.
            viewHolder.icon.setImageResource(AppResources.DrawableIds.defaultAvatar);
        }
        viewHolder.name.setText(model.getNickName());
    }

    private void bindListeners(ViewHolder viewHolder) {
        // The listener reads this item's model, so it is replaced on each bind to follow whichever
        // friend the recycled view now shows.
        viewHolder.container.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                UserInfo userModel = new UserInfo();
                userModel.userId = model.getUserId();
                Analytics.logEvent(ElmeTiaManager.getContext(), "elmetia_community_friend_detail", null);

                NavigablePage nextPage = new UserProfilePage(true, userModel);
                page.goNextPage(nextPage);
            }
        });

    }

    protected class ViewHolder {
        ImageView icon;
        TextView name;
        LinearLayout container;
    }
}
