/*
 * Lazily created singleton that owns the row of tab indicators and the content area beneath it.
 * init must run before addPage, which adds each tab's view to the indicator parent and gives it
 * the next index in insertion order. Every switch, whether by click, selectPage, selectPageAt or
 * switchToPage, goes through commitSwitch. commitSwitch creates the tab's page from the
 * PageFactory when it is missing or closed, pauses the previous tab, closes other pages on
 * PageStack, shows the new page and resumes the tab. refreshPages lets every tab replay pending
 * notifier changes, and destroy drops all references and the singleton.
 */
package com.elmetia.tab;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.ViewGroup;

import com.elmetia.analytics.Analytics;
import com.elmetia.core.ElmeTiaManager;
import com.elmetia.session.ChangeEvent;
import com.elmetia.session.ProfileManager;
import com.elmetia.session.UserManager;
import com.elmetia.page.NavigablePage;
import com.elmetia.page.PageStack;
import com.elmetia.page.UserProfilePage;

import java.util.ArrayList;
import java.util.HashMap;

/***
 * tab页的管理类
 * 
 * 
 * 
 */
public class TabManager implements ProfileManager.ProfileListener {
	private TabManager() {

	}

	class TabInfo {
		TabPage page;
		boolean selected;
	}

	/**
	 * 点击tab时初始化新的page
	 * 
	 * 
	 */
	public static interface PageFactory {
		/**
		 * index is the tab's position as given by addPage.
		 */
		public NavigablePage createPage(int index);
	}

	public void init(Context context, ViewGroup tabIndicatorParent,
			ViewGroup contentParent) {
		this.tabIndicatorParent = tabIndicatorParent;
		this.contentParent = contentParent;
		ProfileManager.getInstance().registerObserver(this);
	}

	public void setPageFactory(PageFactory builder) {
		this.pageFactory = builder;
	}

	private static TabManager instance = null;
	/**
	 * -1 means no tab is shown; commitSwitch then skips pausing a previous tab, and restorePage
	 * must not run in that state.
	 */
	private int currentIndex = -1;// 当前的tab
	private ArrayList<TabInfo> tabs;
	private ViewGroup tabIndicatorParent;// tab点
	private ViewGroup contentParent;// 内容
	private PageFactory pageFactory;

	/**
	 * Creates a new manager on the first call and again after destroy; a new manager has no tabs
	 * and needs init.
	 */
	public static TabManager getInstance() {
		if (instance == null) {
			instance = new TabManager();
		}
		return instance;
	}

	public void addPage(TabPage tabPage) {
		// The index is the list size before the add: the first tab gets 0, the next 1, and so on.
		tabPage.setIndex(getTabList().size());
		TabInfo pageInfo = new TabInfo();
		pageInfo.selected = false;
		pageInfo.page = tabPage;
		getTabList().add(pageInfo);
		// tabIndicatorParent comes from init, which must have run first.
		tabIndicatorParent.addView(tabPage.getTabView());
	}

	private ArrayList<TabInfo> getTabList() {
		if (tabs == null) {
			tabs = new ArrayList<TabInfo>();
		}
		return tabs;

	}

	public void selectPage(TabPage tabPage) {
		switchToPage(tabPage);
	}

	private void commitSwitch(TabPage tabPage) {
		int index = tabPage.getIndex();
		// Choosing the tab already shown changes nothing except the state log.
		if (index != currentIndex) {
			for (TabInfo info : tabs) {
				if (info.page != tabPage) {
					info.page.setSelected(false);
				}
			}
			// A page must exist before showIn below, either set earlier or built by the factory
			// for this index.
			if (tabPage.getPage() == null || tabPage.getPage().isClosed()) {
				if (pageFactory != null) {
					NavigablePage page = pageFactory.createPage(index);
					tabPage.setPage(page);
				}
			}

			// On the first switch currentIndex is -1, so there is no previous tab to pause.
			if (currentIndex >= 0) {
				TabPage lastPage = getCurrentPage();
				lastPage.onPause();
			}
			PageStack.closeAllExcept(tabPage.getPage());
			currentIndex = tabPage.getIndex();
			tabPage.setSelected(true);
			// currentIndex is already updated here, so tabs see the new index when refreshAll
			// calls onTabSwitched.
			refreshAll();
			clearContent();
			getTabList().get(currentIndex).selected = true;
			tabPage.getPage().showIn(contentParent);
			tabPage.onResume();
			notifyIndex(currentIndex);

			// 埋点
			String eventName = tabPage.getCurrentTabName();
			// tabNameOf names only indexes 0 to 3, so other tabs log no analytics event; logging
			// also needs CommunityManager.open.
			if (eventName != null && eventName.length() > 0) {
				if (com.elmetia.core.CommunityManager.open) {
					Analytics.logEvent(ElmeTiaManager.getContext(), tabPage.getCurrentTabName(),
							null);
				}
			}

			if (currentIndex == 4 && UserProfilePage.hasUser && com.elmetia.core.CommunityManager.open
					&& UserManager.getInstance().getUser() != null) {
			}
		}
		logTabStates();
	}

	private void clearContent() {
		contentParent.removeAllViews();

	}

	public void selectPageAt(int index) {
		int len = getTabList().size();
		// An index at or beyond the tab count is ignored.
		if (index < len) {
			TabInfo pageInfo = getTabList().get(index);
			selectPage(pageInfo.page);
		}
	}

	/**
	 * Shows the current tab's existing page again without creating or switching pages, then opens
	 * the given page from it with goNextPage. currentIndex must point at a tab whose page is set.
	 */
	public void restorePage(Activity activity, NavigablePage page) {
		refreshAll();
		clearContent();
		getTabList().get(currentIndex).selected = true;
		getTabList().get(currentIndex).page.getPage().showIn(contentParent);
		getTabList().get(currentIndex).page.onResume();
		notifyIndex(currentIndex);
		getTabList().get(currentIndex).page.getPage().goNextPage(page);
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	/**
	 * Returns the first tab whose class is cls or a subclass of it, or null when there is none or
	 * no tab has been added.
	 */
	public TabPage findPage(Class cls) {
		if (tabs != null) {
			for (TabInfo pageInfo : tabs) {
				if (cls.isAssignableFrom(pageInfo.page.getClass())) {
					return pageInfo.page;
				}
			}
		}
		return null;
	}

	public TabPage getCurrentPage() {
		return getPageAt(currentIndex);
	}

	/**
	 * Out-of-range indexes, including -1, give null instead of throwing.
	 */
	public TabPage getPageAt(int index) {
		int size = getTabList().size();
		if (index >= 0 && size > index) {
			TabInfo pageInfo = getTabList().get(index);
			return pageInfo.page;
		}
		return null;
	}

	public void switchToPage(TabPage tabPage) {
		commitSwitch(tabPage);
	}

	private void refreshAll() {
		int len = getTabList().size();
		for (int i = 0; i < len; i++) {
			getTabList().get(i).page.onTabSwitched();
		}
	}

	private void notifyIndex(int index) {
	}

	@Override
	public boolean onProfileChanged() {
		TabPage curPage = getCurrentPage();
		if (curPage != null && currentIndex == 4 && UserProfilePage.hasUser
				&& com.elmetia.core.CommunityManager.open
				&& UserManager.getInstance().getUser() != null) {
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("from", "self");
		}
		return false;
	}

	/**
	 * Logs one digit per tab: 1 selected, 2 not selected, 0 no view, for example "2 1 2 2 ".
	 */
	public void logTabStates() {
		if (tabs != null) {
			StringBuffer buf = new StringBuffer();
			for (TabInfo info : tabs) {
				buf.append(info.page.getSelectedState());
				buf.append(' ');
			}
			Log.v("TabPage", buf.toString(), null);
		}
	}

	/**
	 * 刷新所有的页面
	 * 
	 */
	public void refreshPages() {
		// A pending profile change is handled before each tab replays its own changes.
		ChangeEvent changes = ProfileManager.getInstance().getChangesFor(this);
		if (changes != null) {
			onProfileChanged();
		}

		if (tabs != null) {
			for (TabInfo info : tabs) {
				if (info.page != null) {
					info.page.refresh();
				}
			}
		}
	}

	/**
	 * Closes every tab's page but keeps the tabs. The next switch rebuilds the page through the
	 * factory and, with currentIndex at -1, pauses nothing.
	 */
	public void releasePages() {
		ArrayList<TabInfo> tabs = getTabList();
		for (TabInfo info : tabs) {
			TabPage tabPage = info.page;
			tabPage.releasePage();
		}
		currentIndex = -1;
	}

	/**
	 * Pages are not closed here; releasePages does that.
	 */
	public void destroy() {
		currentIndex = -1;
		contentParent = null;
		pageFactory = null;
		tabIndicatorParent = null;
		if (tabs != null) {
			tabs.clear();
			tabs = null;
		}
		instance = null;
	}
}
