/*
 * Renders one SNS friend with avatar, nickname and a check mark, and keeps the selection in a list
 * shared by all rows. getView binds the name and avatar, then picks the icon and tap behaviour
 * from the model's state. A tap flips the state on the model and updates selectedItems. It then
 * tells the owning SnsFriendPage whether inviting is possible and asks the adapter to rebind. The
 * rebind shows the row through its new state branch.
 */
package com.elmetia.listitem;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.elmetia.core.Identifiable;
import com.elmetia.core.ElmeTiaManager;
import com.elmetia.core.ListItem;
import com.elmetia.model.SnsAccount;
import com.elmetia.page.NavigablePage;
import com.elmetia.page.SnsFriendPage;
import com.elmetia.res.AppResources;
import com.elmetia.session.ImageCacheManager;
import com.elmetia.tools.AdapterIconLoader;
import com.elmetia.widget.TouchFeedbackListener;

import java.util.ArrayList;

/**
 * A selectable social-network friend row. State 0 is unselected, 1 is selected and 2 is disabled.
 */
public class SnsFriendCheckItem extends ListItem{

    /** 缩略图载入工具 */
    private AdapterIconLoader loader;
    /**
     * The selection state lives on the model, not on the view, so it survives row recycling.
     */
    protected SnsAccount model;
    /**
     * Static, so it is shared by every item and outlives any one page. Selections from earlier
     * pages stay in it.
     */
    public static ArrayList<SnsAccount> selectedItems = new ArrayList<SnsAccount>();
    /**
     * Told after every toggle whether inviting is enabled.
     */
    private SnsFriendPage page;
    
    public SnsFriendCheckItem(SnsAccount model, SnsFriendPage page) {
        super();
        this.model = model;
        this.page = page;
        loader = new AdapterIconLoader(this, ImageCacheManager.getInstance().getThumbnailCache());
        loader.setDefaultImage(AppResources.DrawableIds.default_avatar);
    }

    @Override
    public Identifiable getModel() {
        // No identifiable model is exposed for this row.
        return null;
    }

    /**
     * Holds the row's four views; it is stored as the view's tag.
     */
    protected class ViewHolder{
        ImageView avatar;
        TextView nameView;
        ImageView selectView;
        TextView disabledView; 
    }

    @Override
    public View getView(View convertView, boolean isScrolling) {
        ViewHolder holder;
        if (convertView == null) {
            Context context = ElmeTiaManager.getContext();
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(AppResources.LayoutIds.sns_friend_item, null);
            holder = createHolder(convertView);
            convertView.setTag(holder);
        }else{
            // The tag is cast without a type check, so the adapter must only pass back rows from
            // this layout.
            holder = (ViewHolder) convertView.getTag();
        }
        bindData(holder, isScrolling);
        // The disabled label is reset on every bind because rows are recycled. Only state 2 shows
        // it.
        holder.disabledView.setVisibility(View.GONE);
        // Each bind replaces the click listener, so the tap behaviour always matches the state
        // just read.
        if (model.getState() == 0) {
            holder.selectView.setImageResource(AppResources.DrawableIds.check_off);
            convertView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // At most 10 friends can be selected. The toast formats the same limit.
                    if(selectedItems.size() >= 10){
                        Toast.makeText(NavigablePage.getCurrentActivity(), 
                                String.format(NavigablePage.getCurrentActivity().getResources().getString(AppResources.StringIds.max_selection_format),10),
                                Toast.LENGTH_SHORT).show();
                    }else{
                    // With fewer than 10 selected the tap goes through; when 10 are already
                    // selected, an 11th tap only shows the toast and the state stays 0.
                    holder.selectView.setImageResource(AppResources.DrawableIds.check_on);
                    model.setState(1) ;
                    
                    selectedItems.add(SnsFriendCheckItem.this.model);
                    // Just after an add the size is at least 1, so this always enables inviting.
                    page.setInviteEnabled(selectedItems.size() > 0);
                    // Rebinding the list swaps this row to the state 1 branch and its listener.
                    getAdapter().notifyDataSetChanged() ;
                    }
                }
            });
            convertView.setOnTouchListener(new TouchFeedbackListener());
        }else if(model.getState() == 1){
            holder.selectView.setImageResource(AppResources.DrawableIds.check_on);
            convertView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    holder.selectView.setImageResource(AppResources.DrawableIds.check_off);
                    model.setState(0);
                    // Removal relies on SnsAccount equality. It is a no-op if the account is not
                    // in the list.
                    selectedItems.remove(SnsFriendCheckItem.this.model);
                    // Removing the last selected account brings the size to 0, which disables
                    // inviting again.
                    page.setInviteEnabled(selectedItems.size() > 0);
                    getAdapter().notifyDataSetChanged() ;
                }
            });
        }else if(model.getState() == 2){
            // State 2 gets the disabled check icon plus the visible label that every bind hides
            // first.
            holder.selectView.setImageResource(AppResources.DrawableIds.check_disabled);
            holder.disabledView.setVisibility(View.VISIBLE);
            // Disabled rows have no click listener, so taps are ignored.
            convertView.setOnClickListener(null);
        }
        return convertView;
    }
    /**
     * Looks up the avatar, name, check icon and disabled label once per inflated row.
     */
    private ViewHolder createHolder(View view) {
        ViewHolder holder = new ViewHolder();
        holder.avatar = (ImageView) view.findViewById(AppResources.ViewIds.friend_avatar);
        holder.nameView = (TextView) view.findViewById(AppResources.ViewIds.friend_nickname);
        holder.selectView = (ImageView) view.findViewById(AppResources.ViewIds.friend_select) ;
        holder.disabledView = (TextView) view.findViewById(AppResources.ViewIds.friend_disabled)  ;
        return  holder ;
    }
    /**
     * Binds only the avatar and nickname; the check icon and listeners are set by getView.
     */
    private void bindData(ViewHolder viewHolder, boolean isScrolling) {
        if (model == null || viewHolder == null) {
            return;
        }
        
        // Empty or null avatar URLs show the default avatar without a request. The URL is used
        // unresized.
        if(model.getSnsUser().getAvatarUrl() != null && !"".equals(model.getSnsUser().getAvatarUrl())){
            String loaderImage = model.getSnsUser().getAvatarUrl() ;
            loader.load(loaderImage, viewHolder.avatar, !isScrolling);
        }else{
            viewHolder.avatar.setImageResource(AppResources.DrawableIds.default_avatar);
        }
        // getSnsUser() is dereferenced here and above without a null check, so every model must
        // carry an SNS user.
        viewHolder.nameView.setText(model.getSnsUser().getNickname()) ;
    }
}
