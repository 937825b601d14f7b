/*
 * A RelativeLayout that registers itself, when constructed, as a listener with the status,
 * pagination and news notifier singletons. Each of the three callbacks returns false and does
 * nothing else.
 */
package com.elmetia.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.elmetia.core.ChangeFlags;
import com.elmetia.response.parse.MessagePagination;
import com.elmetia.session.NewsNotifier;
import com.elmetia.session.PaginationNotifier;
import com.elmetia.session.StatusNotifier;

public class OpenRelativeListener extends RelativeLayout implements NewsNotifier.NewsListener, PaginationNotifier.PaginationListener, StatusNotifier.StatusListener {
    public OpenRelativeListener(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Registration happens in the constructor, so every instance inflated with attributes is
        // added to all three notifiers.
        StatusNotifier.getInstance().addListener(this);
        PaginationNotifier.getInstance().registerObserver(this);
        NewsNotifier.getInstance().registerObserver(this);
    }

    @Override
    public boolean onStatusChanged(ChangeFlags status) {
        // Each callback returns false without reading its argument.
        return false;
    }

    @Override
    public boolean onPaginationChanged(MessagePagination pagination) {
        return false;
    }

    @Override
    public boolean onNewsChanged(boolean isHasNews) {
        return false;
    }
}
