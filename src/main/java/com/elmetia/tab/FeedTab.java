/*
 * Tab indicator that shows or hides its newFlag view according to NotificationPuller's change
 * state. It registers with PaginationNotifier and sets the flag once at construction. Later
 * notifications and refresh calls recompute the flag from the puller and ignore the pagination
 * argument.
 */
package com.elmetia.tab;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.elmetia.core.NotificationPuller;
import com.elmetia.session.ChangeEvent;
import com.elmetia.session.PaginationNotifier;
import com.elmetia.res.AppResources;
import com.elmetia.response.parse.MessagePagination;

public class FeedTab extends TabPage implements PaginationNotifier.PaginationListener {

    public FeedTab(Activity activity, ViewGroup tabIndicator) {
        super(activity, tabIndicator);
        PaginationNotifier.getInstance().registerObserver(this);
        // Passing null is fine because the pagination is not read; this sets the initial flag.
        onPaginationChanged(null);
    }

    @Override
    protected void refresh() {
        // The flag is recomputed only when the notifier holds a pending change for this tab.
        ChangeEvent changes = PaginationNotifier.getInstance().getChangesFor(this);
        if (changes != null) {
            onPaginationChanged(null);
        }
    }

    @Override
    public boolean onPaginationChanged(MessagePagination pagination) {
        if (NotificationPuller.getInstance().hasChanges()) {
            tabView.findViewById(AppResources.ViewIds.newFlag).setVisibility(View.VISIBLE);
        }
        else {
            tabView.findViewById(AppResources.ViewIds.newFlag).setVisibility(View.GONE);
        }
        // Always false whether or not the flag changed.
        return false;
    }

}
