/*
 * Keeps a process-wide list of live pages in the order they were built. Each page adds itself in
 * its constructor and removes itself in close, so the last entry is the newest open page. The
 * close helpers work on a copy of the list and go newest first.
 */
package com.elmetia.page;

import com.lanvotec.util.KTLog;

import java.util.ArrayList;

public class PageStack {

	/**
	 * Newest page is at the end.
	 */
	private static ArrayList<NavigablePage> pages = new ArrayList<NavigablePage>();

	public static void register(NavigablePage page) {
		if (page == null)
			return;
		pages.add(page);
		KTLog.d("LanvotecPage", "page created: type=" + page.getClass().getSimpleName() + " hash=" + page.hashCode());
	}
	
	public static void unregister(NavigablePage page) {
		// Removes the entry if present; otherwise nothing changes.
		pages.remove(page);
		KTLog.d("LanvotecPage", "page removed: type=" + page.getClass().getSimpleName() + " hash=" + page.hashCode());
	}

	public static void closeAll() {

		// Works on a copy, because each close calls unregister, which changes pages during the
		// loop.
		ArrayList<NavigablePage> tmpPages = new ArrayList<NavigablePage>();
		tmpPages.addAll(pages);

		int cnt = tmpPages.size();
		// Newest first, so each page closes before the pages registered earlier than it.
		for (int i = cnt - 1; i >= 0; i--) {
			NavigablePage page = tmpPages.get(i);
			page.close();
		}
		
		tmpPages.clear();
		pages.clear();
	}

	public static void closeAllExcept(NavigablePage pageNotClose) {

		ArrayList<NavigablePage> tmpPages = new ArrayList<NavigablePage>();
		tmpPages.addAll(pages);

		int cnt = tmpPages.size();
		for (int i = cnt - 1; i >= 0; i--) {
			NavigablePage page = tmpPages.get(i);
			if (pageNotClose != page)
			{
				page.close();
			}
		}
		
		tmpPages.clear();
		pages.clear();
		// Re-added even if it was not in the list before.
		pages.add(pageNotClose);
	}
	
	public static void dumpPages() {
		if (pages.isEmpty()) {
			KTLog.d("LanvotecPage", "==== No Alive Pages====");
		} else {
			KTLog.d("LanvotecPage","==== Alive Pages====");
			for (NavigablePage page : pages) {
				KTLog.d("LanvotecPage", page.toString());
			}
		}
	}

	public static NavigablePage getTopPage()
	{
		if (!pages.isEmpty())
		{
			return pages.get(pages.size() - 1);
		}
		return null;
	}
	
	/**
	 * Shows page on top of the newest other open page. The page registered itself when it was
	 * built, so it is skipped here.
	 */
	public static void open(NavigablePage page)
	{
		// Does nothing when page is the only registered page.
		for (int i = pages.size() - 1; i >= 0; i--) {
			if (pages.get(i) != page) {
				pages.get(i).goNextPage(page);
				return;
			}
		}
	}

	public static boolean isTopPageOfType(Class pageType)

	{
		NavigablePage page 	= getTopPage();
		// isInstance also matches subclasses; the result is false when no pages are registered.
		return (page != null && pageType.isInstance(page));
	}
}
