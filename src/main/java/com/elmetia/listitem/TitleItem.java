/*
 * Shows a section title as a list row. It has no model, so getModel returns null, and it has no
 * listeners. getView reuses a passed view unless that view's tag holds another class's holder, and
 * then sets the title text.
 */
package com.elmetia.listitem;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.elmetia.core.Identifiable;
import com.elmetia.core.ElmeTiaManager;
import com.elmetia.core.ListItem;
import com.elmetia.res.AppResources;

/**
 * List item that shows a section title.
 */
public class TitleItem extends ListItem {

    /**
     * When null, bindData leaves the text view as it is, so a recycled view keeps the title it
     * showed before.
     */
    protected String title;

    /**
     * @param title String to describe this item.
     */
    public TitleItem(String title) {
        this.title = title;
    }

    @Override
    public Identifiable getModel() {
        return null;
    }

    @Override
    public View getView(View view, boolean isScrolling) {
        ViewHolder holder;
        // The same exact-class tag test as in FriendItem, so header rows do not pick up views
        // inflated by other item types.
        if (view == null || (view.getTag() != null && !(ViewHolder.class.equals(view.getTag().getClass())))) {
            Context mContext = ElmeTiaManager.getContext();
            view = LayoutInflater.from(mContext).inflate(AppResources.LayoutIds.titleItem, null);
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
        holder.titleView = (TextView) view.findViewById(AppResources.ViewIds.titleText);
        return holder;
    }

    private void bindData(ViewHolder viewHolder, boolean isScrolling) {
        if (title != null && viewHolder != null) {
            viewHolder.titleView.setText(title);
        }
    }

    private void bindListeners(ViewHolder viewHolder) {
    }

    protected class ViewHolder {
        TextView titleView;
    }
}
