/*
 * Shows one user as a list row with avatar, nickname, city, gender, a time since their last like,
 * and a badge for entries newer than a stored change time; tapping the row opens that user's
 * profile. The constructor keeps the page and user and prepares an avatar loader on the thumbnail
 * cache. getView inflates or reuses a row through a tagged ViewHolder, binds the data, then sets
 * the row click listener, which is created once per item.
 */
package com.elmetia.listitem;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elmetia.core.Identifiable;
import com.elmetia.core.ElmeTiaManager;
import com.elmetia.core.ListItem;
import com.elmetia.core.PullerManager;
import com.elmetia.model.UserInfo;
import com.elmetia.page.NavigablePage;
import com.elmetia.page.UserLikedListPage;
import com.elmetia.page.UserProfilePage;
import com.elmetia.res.AppResources;
import com.elmetia.session.ImageCacheManager;
import com.elmetia.tools.AdapterIconLoader;
import com.elmetia.tools.Tools;

/**
 * 用户信息条目，包括头像、昵称、地区和时间
 */
public class UserInfoItem extends ListItem {

    private UserInfo model;
    private AdapterIconLoader avatarLoader;
    /**
     * Page used to push the profile page when the row is tapped.
     */
    private NavigablePage page;

    public UserInfoItem(NavigablePage page, UserInfo user) {
        super();
        model = user;
        this.page = page;
        avatarLoader = new AdapterIconLoader(this, ImageCacheManager.getInstance().getThumbnailCache());
        avatarLoader.setDefaultImage(AppResources.DrawableIds.default_avatar);
    }

    @Override
    public Identifiable getModel() {
        return model;
    }

    class ViewHolder {
        View rootView;
        ImageView avatarView;
        TextView nicknameView;
        TextView cityView;
        TextView timeView;
        TextView genderView;
        TextView cityHintView ;
        ImageView newBadge ;
    }

    @Override
    public View getView(View convertView, boolean isFling) {
        ViewHolder holder = null;
        View view = convertView;
        if (view == null) {
            Context context = ElmeTiaManager.getContext();
            LayoutInflater inflater = LayoutInflater.from(context);
            view = inflater.inflate(AppResources.LayoutIds.user_info_item, null);
            holder = createHolder(view);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        bindData(holder, isFling);
        bindListeners(holder);
        return view;
    }

    private ViewHolder createHolder(View view) {
        ViewHolder viewHolder = new ViewHolder();
        // The root view is kept so the click listener covers the whole row.
        viewHolder.rootView = view;
        viewHolder.newBadge = (ImageView) view.findViewById(AppResources.ViewIds.user_new_badge) ;
        viewHolder.avatarView = (ImageView) view
                .findViewById(AppResources.ViewIds.user_avatar);
        viewHolder.nicknameView = (TextView) view
                .findViewById(AppResources.ViewIds.user_nickname);
        viewHolder.cityView = (TextView) view
                .findViewById(AppResources.ViewIds.user_city);
        viewHolder.timeView = (TextView) view
                .findViewById(AppResources.ViewIds.user_time);
        viewHolder.genderView = (TextView) view
                .findViewById(AppResources.ViewIds.user_gender);
        viewHolder.cityHintView = (TextView) view
                .findViewById(AppResources.ViewIds.user_city);
        return viewHolder;
    }

    private void bindData(ViewHolder viewHolder, boolean isFling) {
        // Without a model the row keeps what it showed before.
        if (model == null) {
            return;
        }
        Context context = ElmeTiaManager.getContext();
        String city = model.city;
        viewHolder.cityView.setText(city);
        viewHolder.nicknameView.setText(model.nickname);
        // When the gender label equals the unknown-gender string the field is cleared, so only a
        // known gender is shown.
        if (model.getGenderLabel(context).equals(context.getString(AppResources.StringIds.gender_unknown))) {
            viewHolder.genderView.setText("");
        } else {
            viewHolder.genderView.setText(model.getGenderLabel(context));
        }
        if(TextUtils.isEmpty(model.city)){
            viewHolder.cityHintView.setText("") ;
        }else{
            viewHolder.cityHintView.setText(model.city);
        }
        // The badge shows only when pulling is enabled and lastLikeDate is strictly greater than
        // the stored lastChangeTime parsed as a long. For example, 1005 against "1000" gives 5 > 0
        // and the badge shows, while equal values hide it.
        if(PullerManager.isPullingEnabled() && model.lastLikeDate-Long.parseLong(UserLikedListPage.lastChangeTime)>0){
            
            viewHolder.newBadge.setVisibility(View.VISIBLE);
        }else{
            // Hiding the badge explicitly matters for recycled rows that showed it before.
            viewHolder.newBadge.setVisibility(View.GONE);
        }
        
        // The time shown is relative to the user's last like date, not to any profile date.
        viewHolder.timeView.setText(""
                + Tools.formatTimeAgo(context, model.lastLikeDate));
        // An empty head URL sets the default avatar directly, so a recycled row does not show the
        // previous user's avatar.
        if (!TextUtils.isEmpty(model.headUrl)) {
            avatarLoader
                    .load(
                            AdapterIconLoader.thumbnailUrl(model.headUrl, 60,
                                    60), viewHolder.avatarView,
                            (!isFling));
        } else {
            viewHolder.avatarView.setImageResource(AppResources.DrawableIds.default_avatar);
        }
    }

    private void bindListeners(ViewHolder viewHolder) {
        viewHolder.rootView.setOnClickListener(getClickListener());
    }

    private View.OnClickListener clickListener;

    /**
     * Created on first use and reused on later binds. It reads this item's model when clicked, so
     * it always opens this user's profile.
     */
    private View.OnClickListener getClickListener() {
        if (clickListener == null) {
            clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NavigablePage nextPage = new UserProfilePage(true, model, false);
                    page.goNextPage(nextPage);
                }
            };
        }
        return clickListener;
    }

}
