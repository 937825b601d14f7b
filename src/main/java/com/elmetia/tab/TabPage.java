/*
 * Base class for one tab that holds the indicator view, the tab's position and the NavigablePage
 * shown while the tab is active. Clicking the indicator asks TabManager to switch to this tab.
 * During a switch TabManager calls setIndex, setPage, setSelected, onPause, onResume and
 * onTabSwitched, and refreshPages calls refresh. Subclasses override refresh and onTabSwitched to
 * update the indicator.
 */
package com.elmetia.tab;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.elmetia.core.MainPane;
import com.elmetia.core.PaneHost;
import com.elmetia.page.AnimatedPage;


import com.elmetia.page.NavigablePage;

/**
 * 一个tab页
 * 
 */
public class TabPage extends AnimatedPage {
    protected ViewGroup  tabView;
    private NavigablePage page;
    protected int         index;
    protected Activity    activity;

    public TabPage(Activity activity, ViewGroup tabIndicator) {
        this.activity = activity;
        this.tabView = tabIndicator;
        // initView is private, so a subclass method with the same name, such as ProfileTab's, is
        // not what runs here.
        initView();
    }

    private void initView() {
        initState();
        bindClick();
    }

    private void initState() {
    }

    private void bindClick() {
        tabView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                TabManager.getInstance().switchToPage(TabPage.this);
            }
        });
    }

    /**
     * Only indexes 0 to 3 have names; any other index gives null, which commitSwitch treats as no
     * analytics event.
     */
    public static String tabNameOf(int tabIndex) {
        switch (tabIndex) {
            case 0:
                return "elmetia_community_switchingtab_home";
            case 1:
                return "elmetia_community_switchingtab_topic";
            case 2:
                return "elmetia_community_switchingtab_friend";
            case 3:
                return "elmetia_community_switchingtab_profile";
        }
        return null;

    }

    public void onTabSwitched() {

    }

    public NavigablePage getPage() {
        return page;
    }

    public void setPage(NavigablePage page) {
        this.page = page;
    }

    /**
     * Closes and forgets the page, so the next switch to this tab builds a new one through the
     * factory.
     */
    public void releasePage() {
        if (page != null) {
            page.close();
            this.page = null;
        }
    }

    public ViewGroup getTabView() {
        return tabView;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    @Override
    public void onResume() {
        // The page gets the host and plays its enter animation only while the indicator has a
        // parent and MainPane has a host; getPage must be non-null here and in onPause.
        if (isAttached()) {
            if (getHost() != null) {
                getPage().setHost(getHost());
                getPage().playEnterAnimation();
            }
        } 
    }

    @Override
    public void onPause() {
        getPage().clearAnimation();
    }

    /**
     * True while the tab indicator sits in the tab bar.
     */
    public boolean isAttached() {
        return tabView != null && tabView.getParent() != null;
    }

    public PaneHost getHost() {
        return MainPane.getCurrentHost();
    }

    public String getCurrentTabName() {

        return tabNameOf(index);
    }

    protected void refresh() {

    }

    public void setSelected(boolean selected) {
        if (tabView != null) {
            tabView.setSelected(selected);
        }
    }

    /**
     * 1 means selected, 2 not selected, and 0 means there is no indicator view.
     */
    public int getSelectedState() {
        if (tabView != null) {
            return tabView.isSelected() ? 1 : 2;
        }
        return 0;
    }
}
