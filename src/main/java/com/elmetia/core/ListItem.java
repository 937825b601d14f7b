/*
 * Base class for one row. Subclasses supply the model and bind or build the row view, while
 * ItemAdapter sets the adapter back-reference and stamps the order each time the row is fetched.
 */
package com.elmetia.core;

import android.view.View;

public abstract class ListItem {


    private int order;

    public abstract Identifiable getModel();

    public abstract View getView(View view, boolean mScrolling);

    private ItemAdapter adapter;

    public ItemAdapter getAdapter() {
        return adapter;
    }

    public void setAdapter(ItemAdapter listAdapter) {
        this.adapter = listAdapter;
    }

    /**
     * One view type unless overridden; ItemAdapter counts the distinct values to report its
     * view-type count.
     */
    public int getViewType() {
        return 0;
    }


    public int getOrder() {
        return order;
    }


    public void setOrder(int mOrderId) {
        this.order = mOrderId;
    }
}
