/*
 * Shows one requesting user's avatar in a gallery cell. It inflates the small avatar layout, loads
 * a 60×60 thumbnail through the shared thumbnail cache when the user has a head URL, and otherwise
 * shows the default avatar.
 */
package com.elmetia.listitem;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.elmetia.core.ElmeTiaManager;
import com.elmetia.core.Identifiable;
import com.elmetia.core.ListItem;
import com.elmetia.model.UserInfo;
import com.elmetia.res.AppResources;
import com.elmetia.session.ImageCacheManager;
import com.elmetia.tools.AdapterIconLoader;

/**
 * The avatar of a user who sent a friend request, a cell of the latest-requests gallery.
 */
public class FriendRequestAvatarItem extends ListItem {

    private UserInfo model;
    private AdapterIconLoader imageLoader;

    public FriendRequestAvatarItem(UserInfo model) {
        this.model = model;
        imageLoader = new AdapterIconLoader(this, ImageCacheManager.getThumbnailCache());
        // The default avatar is set on the loader as well, not only in the empty-URL branch of
        // getView.
        imageLoader.setDefaultImage(AppResources.DrawableIds.defaultAvatar);
    }

    @Override
    public Identifiable getModel() {
        return model;
    }

    @Override
    public View getView(View convertView, boolean isScrolling) {
        if (convertView == null) {
            // Inflated with no parent; recycled views are reused without a holder, so the image
            // view is looked up on every bind.
            convertView = LayoutInflater.from(ElmeTiaManager.getContext()).inflate(AppResources.LayoutIds.avatar_item, null);
        }
        ImageView avatar = (ImageView) convertView.findViewById(AppResources.ViewIds.avatar_image);
        if (!TextUtils.isEmpty(model.headUrl)) {
            // The last argument is true only when the list is not scrolling.
            imageLoader.load(AdapterIconLoader.thumbnailUrl(model.headUrl, 60, 60), avatar, !isScrolling);
        } else {
            // An empty or null URL shows the default avatar at once, with no request made.
            avatar.setImageResource(AppResources.DrawableIds.defaultAvatar);
        }
        return convertView;
    }
}
