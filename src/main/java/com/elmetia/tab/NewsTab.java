/*
 * Tab indicator whose newFlag view follows a has-news boolean. NewsNotifier delivers it through
 * onNewsChanged, and refresh reads it from FriendStatusPuller. The constructor only registers, so
 * the flag keeps its layout state until the first notification or refresh.
 */
package com.elmetia.tab;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.elmetia.core.FriendStatusPuller;
import com.elmetia.session.NewsNotifier;
import com.elmetia.res.AppResources;

public class NewsTab extends TabPage implements NewsNotifier.NewsListener {

    public NewsTab(Activity activity, ViewGroup tabIndicator) {
        super(activity, tabIndicator);
        NewsNotifier.getInstance().registerObserver(this);
    }

    @Override
    protected void refresh() {
        // Unlike the other tabs, refresh does not check for a pending notifier change first; it
        // always asks the puller.
        boolean hasNews = FriendStatusPuller.getInstance().hasChanges();
        onNewsChanged(hasNews);
    }

    @Override
    public boolean onNewsChanged(boolean hasNews) {
        if (hasNews) {
            tabView.findViewById(AppResources.ViewIds.newFlag).setVisibility(View.VISIBLE);
        }
        else {
            tabView.findViewById(AppResources.ViewIds.newFlag).setVisibility(View.GONE);
        }
        return false;
    }
}
