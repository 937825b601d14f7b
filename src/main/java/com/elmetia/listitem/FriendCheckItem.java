/*
 * Shows a suggested friend with a checkbox and keeps the owning SuggestedFriendsPage's selection
 * in step with it. Each constructed item adds its profile to the page's selection, so rows start
 * out selected. bindData derives the checkbox state from page.getSelectedIds() by matching the
 * profile's user id. A tap on the container toggles both the checkbox and the page's selection and
 * sets the profile state to 1 or 0. A tap on the icon opens that user's profile page through
 * page.goNextPage.
 */
package com.elmetia.listitem;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elmetia.core.Identifiable;
import com.elmetia.core.ElmeTiaManager;
import com.elmetia.core.ListItem;
import com.elmetia.model.UserInfo;
import com.elmetia.model.UserProfile;
import com.elmetia.page.NavigablePage;
import com.elmetia.page.SuggestedFriendsPage;
import com.elmetia.page.UserProfilePage;
import com.elmetia.res.AppResources;
import com.elmetia.session.ImageCacheManager;
import com.elmetia.tools.AdapterIconLoader;

import java.util.ArrayList;

public class FriendCheckItem extends ListItem {
    protected final UserProfile model;
    /**
     * The page owns the selection list; this item only adds to it, removes from it and reads it.
     */
    private final SuggestedFriendsPage page;
    private AdapterIconLoader imageLoader;

    public FriendCheckItem(SuggestedFriendsPage page, UserProfile model) {
        this.page = page;
        this.model = model;
        imageLoader = new AdapterIconLoader(this, ImageCacheManager.getInstance().getThumbnailCache());
        imageLoader.setDefaultImage(AppResources.DrawableIds.defaultAvatar);
        // Done at construction, before any view exists, so the page's selection already holds this
        // profile when the list is first drawn.
        page.addSelected(model);
    }

    @Override
    public Identifiable getModel() {
        // Returns null rather than the profile.
        return null;
    }

    @Override
    public View getView(View view, boolean isScrolling) {
        ViewHolder holder;
        if (view == null) {
            Context mContext = ElmeTiaManager.getContext();
            view = LayoutInflater.from(mContext).inflate(AppResources.LayoutIds.friendCheckItem, null);
            holder = createHolder(view);
            view.setTag(holder);
        }
        else {
            // A recycled view must carry this class's ViewHolder as its tag, or the cast throws.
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
        holder.checkBox = (CheckBox) view.findViewById(AppResources.ViewIds.userCheckbox);
        holder.container = (LinearLayout) view.findViewById(AppResources.ViewIds.userContainer);
        return holder;
    }

    private void bindData(final ViewHolder viewHolder, boolean isScrolling) {
        // Cleared first so that a recycled view does not keep a tick from the friend it showed
        // before when the selection is empty.
        viewHolder.checkBox.setChecked(false);

        if (model == null || viewHolder == null) {
            return;
        }
        if (model.getHeadUrl() != null && !"".equals(model.getHeadUrl())) {
            imageLoader.load(AdapterIconLoader.thumbnailUrl(model.getHeadUrl(), 60, 60), viewHolder.icon, !isScrolling);
        }
        else {
            viewHolder.icon.setImageResource(AppResources.DrawableIds.defaultAvatar);
        }
        viewHolder.name.setText(model.getNickName());

        // The box ends checked only when the model's user id is in the page's selection.
        ArrayList<String> selectFriends = page.getSelectedIds();
        // The loop returns at the first match. With selected ids "a" and "b" and a model id of
        // "b", the box is cleared at i = 0, ticked at i = 1, and the method returns.
        for (int i = 0; i < selectFriends.size(); i++) {
            viewHolder.checkBox.setChecked(false);
            String userId = selectFriends.get(i);
            if (model.getUserId().equals(userId)) {
                viewHolder.checkBox.setChecked(true);
                return;
            }
        }

    }

    private void bindListeners(final ViewHolder viewHolder) {
        viewHolder.icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The profile page receives a UserInfo that carries only the user id.
                UserInfo userModel = new UserInfo();
                userModel.userId = model.getUserId();
                NavigablePage nextPage = new UserProfilePage(true, userModel);
                page.goNextPage(nextPage);

            }
        });

        viewHolder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checkbox's current state is what decides the toggle. The page's list and the
                // model state, 1 for selected and 0 for not, are then updated to match it.
                boolean ischecked = viewHolder.checkBox.isChecked();
                if (ischecked) {
                    viewHolder.checkBox.setChecked(false);
                    page.removeSelected(model);
                    model.setState(0);
                }
                else {
                    viewHolder.checkBox.setChecked(true);
                    page.addSelected(model);
                    model.setState(1);
                }
            }
        });

    }

    protected class ViewHolder {
        ImageView icon;
        TextView name;
        CheckBox checkBox;
        LinearLayout container;
    }
}
