/*
 * Renders one leaderboard entry: a rank badge or rank number, a nickname, a score and an avatar.
 * getView ignores any view passed for reuse and inflates a fresh layout on each call. The
 * ViewHolder it builds therefore serves only that call's binding, even though it is also stored as
 * the tag. The row gets no listeners. getModel returns the RankEntry itself, unlike the other list
 * items here, which return null.
 */
package com.elmetia.listitem;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvotec.util.KTLog;
import com.elmetia.core.Identifiable;
import com.elmetia.core.ElmeTiaManager;
import com.elmetia.core.ListItem;
import com.elmetia.model.RankEntry;
import com.elmetia.res.AppResources;
import com.elmetia.session.ImageCacheManager;
import com.elmetia.tools.AdapterIconLoader;

/**
 * List item showing one leaderboard entry.
 */
public class LeaderboardItem extends ListItem {

    /**
     * Supplies friendRank for the badge, plus nickname, score and headUrl; getModel hands it out
     * as the row's identity.
     */
    private RankEntry model;
    private AdapterIconLoader imageLoader;

    public LeaderboardItem(RankEntry model) {
        this.model = model;
        imageLoader = new AdapterIconLoader(this, ImageCacheManager.getInstance().getThumbnailCache());
        imageLoader.setDefaultImage(AppResources.DrawableIds.defaultAvatar);
    }

    @Override
    public View getView(View mView, boolean isScrolling) {
        // The braces form a plain block that runs on every call, so the passed mView is always
        // replaced.
        ViewHolder holder = null;
        {
            Context mContext = ElmeTiaManager.getContext();
            mView = LayoutInflater.from(mContext).inflate(AppResources.LayoutIds.leaderboardItem, null);
            holder = createHolder(mView);
            
            mView.setTag(holder);
        }

        bindData(holder, isScrolling);
        bindListeners(holder);
        
        return mView;
    }

    class ViewHolder {
        View itemView;
        TextView rankView;
        ImageView avatar;
        TextView nickView;
        TextView scoreView;
    }

    private ViewHolder createHolder(View view) {
        ViewHolder holder = new ViewHolder();

        holder.itemView = view;
        holder.rankView = (TextView) view.findViewById(AppResources.ViewIds.rankText);
        holder.avatar = (ImageView) view.findViewById(AppResources.ViewIds.rankAvatar);
        holder.nickView = (TextView) view.findViewById(AppResources.ViewIds.rankNickname);
        holder.scoreView = (TextView) view.findViewById(AppResources.ViewIds.rankScore);
        return holder;
    }

    private void bindData(ViewHolder holder, boolean isScrolling) {
        if (model == null || holder == null)
            return;
        // Both the text and the background are reset, so only the badge or only the number ends up
        // showing.
        holder.rankView.setText("");
        holder.rankView.setBackgroundDrawable(null);

        // The logged rank is model.rank, while the badge below uses model.friendRank.
        KTLog.d("YpLeaderboardAdapterItem", "@@@enter YpLeaderboardAdapterItem  model.getFriend_rank()=" + model.rank + ";model.getNick_name()="
                + model.nickname);

        // The badges and the fallback text all use friendRank, the rank among friends that this
        // list shows. For example, rank "5" with friendRank "2" shows the second badge.
        // parseInt throws on a null or non-numeric value.
        if (Integer.parseInt(model.friendRank) == 1)
            holder.rankView.setBackgroundResource(AppResources.DrawableIds.rankFirstBadge);
        else if (Integer.parseInt(model.friendRank) == 2)
            holder.rankView.setBackgroundResource(AppResources.DrawableIds.rankSecondBadge);
        else if (Integer.parseInt(model.friendRank) == 3)
            holder.rankView.setBackgroundResource(AppResources.DrawableIds.rankThirdBadge);
        else
            holder.rankView.setText(model.friendRank);

        holder.nickView.setText(model.nickname);

        holder.scoreView.setText(model.score);
        // TextUtils.isEmpty covers both null and "", and either one shows the default avatar.
        if (!TextUtils.isEmpty(model.headUrl)) {
            imageLoader.load(AdapterIconLoader.thumbnailUrl(model.headUrl, 60, 60), holder.avatar, !isScrolling);
        }
        else {
            holder.avatar.setImageResource(AppResources.DrawableIds.defaultAvatar);
        }
    }

    /**
     * Empty, so leaderboard rows do not react to taps.
     */
    private void bindListeners(ViewHolder holder) {

    }

    @Override
    public Identifiable getModel() {
        return model;
    }
}
