/*
 * Drives endless paging for a Gallery or an AbsListView. A selection or scroll listener notices
 * the user nearing the last item and asks the PageLoadListener for more. A PageInfo counts the
 * pages that came back, keeps the last timestamp and records whether the end was reached or a load
 * failed. Callers report each page through onLoadResult and must call onLoadSuccess(true) once
 * before any further load, because canLoadMore needs the loaded flag. setPageInfo lets one loader
 * switch between several paging states, and resetPageInfo returns to the one made at construction.
 */
package com.elmetia.ui;

import android.view.View;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Gallery;

import com.elmetia.core.ItemAdapter;
import com.elmetia.response.parse.Pagination;

public class ListPageLoader {

	public interface PageLoadListener {
		void onLoadMore();

		void onPageResult(boolean isEnd);
	}

	/**
	 * Paging state for one list; only the loader changes the count, end and failed flags. reset
	 * clears the count, timestamp and end flag but leaves failed and loaded as they are.
	 */
	public class PageInfo {
		private int count = 0;
		private long timestamp;
		private boolean reachedEnd;
		private boolean failed;
		private boolean loaded;

		private void incrementCount() {
			count++;
		}

		private void setTimestamp(long time) {
			timestamp = time;
		}

		public int getCount() {
			return count;
		}

		public long getTimestamp() {
			return timestamp;
		}

		public void reset() {
			count = 0;
			timestamp = 0;
			reachedEnd = false;
		}

		private void markEnd() {
			reachedEnd = true;
		}

		private void markFailed() {
			failed = true;
		}
	}

	private AdapterView adapterView;
	private PageLoadListener listener;
	private boolean enabled = true;
	private boolean isLoading;
	private boolean scrolling;
	private PageInfo defaultPageInfo;
	private PageInfo pageInfo;

	public ListPageLoader(AdapterView adapterView, PageLoadListener listener) {
		this.adapterView = adapterView;
		this.listener = listener;
		initialize();
	}

	/**
	 * After release, pageInfo is null, so no other method may be called.
	 */
	public void release() {
		adapterView = null;
		defaultPageInfo = null;
		listener = null;
		pageInfo = null;
	}

	private void initialize() {
		defaultPageInfo = new PageInfo();
		pageInfo = defaultPageInfo;
		attachScrollListener();
	}

	private void attachScrollListener() {
		// Listeners are attached only when a PageLoadListener was given; an adapter view that is
		// neither a Gallery nor an AbsListView gets none.
		if (listener != null) {
			if (adapterView instanceof Gallery) {
				Gallery gallery = (Gallery) adapterView;
				// The existing selection listener is wrapped, not replaced, so the caller's
				// callbacks still run before the paging check.
				final OnItemSelectedListener oldListener = gallery.getOnItemSelectedListener();

				gallery.setOnItemSelectedListener(new OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
						if (oldListener != null) {
							oldListener.onItemSelected(parent, view, position, id);
						}

						// load more when the selection gets close to the last item
						if (gallery.getCount() - position <= 3) {
							// E.g. 20 items at position 17 gives 3 and requests a page; every
							// later selection tries again, and canLoadMore blocks repeats while
							// isLoading is set.
							loadNextPage();
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
						if (oldListener != null) {
							oldListener.onNothingSelected(parent);
						}
					}

				});

			} else if (adapterView instanceof AbsListView) {
				AbsListView absListView = (AbsListView) adapterView;

				absListView.setOnScrollListener(new OnScrollListener() {

					@Override
					public void onScrollStateChanged(AbsListView view, int scrollState) {
						// Idle clears the scrolling flag and has the adapter refresh what is on
						// screen; touch scroll and fling both count as scrolling.
						switch (scrollState) {
						case OnScrollListener.SCROLL_STATE_IDLE:
							updateScrollState(view, false);
							final ItemAdapter adapter = ItemAdapter.fromAdapterView(view);
							if (adapter != null) {
								adapter.refreshVisibleItems();
							}
							break;
						case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
							updateScrollState(view, true);
							break;
						case OnScrollListener.SCROLL_STATE_FLING:
							updateScrollState(view, true);
							break;
						default:
							break;
						}
					}

					@Override
					public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
							int totalItemCount) {
						// Loads when fewer than two items lie below the visible ones: 20 items,
						// first visible 15 and 4 visible leaves 1. Lists of two or fewer items
						// never trigger a load.
						if (totalItemCount > 2 && (totalItemCount - (firstVisibleItem + visibleItemCount)) < 2) {
							loadNextPage();
						}
					}

				});
			}
		}
	}

	private void updateScrollState(AbsListView view, boolean scrolling) {
		// The adapter hears only about a change of state, so repeated callbacks with the same
		// state do nothing.
		if (this.scrolling != scrolling) {
			this.scrolling = scrolling;
			final ItemAdapter adapter = ItemAdapter.fromAdapterView(view);
			if (adapter != null) {
				adapter.setScrolling(this.scrolling);
			}
		}
	}

	public synchronized void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean canLoadMore() {
		if (enabled && !isLoading && !pageInfo.reachedEnd && !pageInfo.failed && pageInfo.loaded) {
			return true;
		}
		return false;
	}

	private void loadNextPage() {
		if (canLoadMore()) {
			setLoading(true);

			if (listener != null) {
				listener.onLoadMore();
			}
		}
	}

	public void onLoadResult(Pagination paginationBase, int pageSize) {
		if (paginationBase != null) {
			pageInfo.incrementCount();
			pageInfo.setTimestamp(paginationBase.getTime());
			pageInfo.failed = false;

			int listSize = paginationBase.getCount();
			int listCount = paginationBase.getTotalCount();
			// With pageSize 20, a page of 20 out of 45 keeps paging; a page of 5, or a total of 20
			// or less, ends it.
			if (listSize == 0 || listSize < pageSize || listCount == 0 || listCount <= pageSize) {
				pageInfo.markEnd();
			}

			if (listener != null) {
				listener.onPageResult(listSize == 0 || listSize < pageSize || listCount == 0 || listCount <= pageSize);
			}
		} else {
			// A null result marks the state as failed, which blocks loading until retryLoad clears
			// the flag.
			pageInfo.markFailed();
		}

		// Runs on both outcomes so the next scroll or selection may request again.
		setLoading(false);
	}

	public void onLoadSuccess(boolean issuccess) {
		if (issuccess) {
			pageInfo.loaded = true;
			pageInfo.failed = false;
		}
	}

	public void retryLoad() {
		pageInfo.failed = false;
		loadNextPage();
	}

	private synchronized void setLoading(boolean isLoading) {
		this.isLoading = isLoading;
	}

	public void setPageInfo(PageInfo pageinfo) {
		this.pageInfo = pageinfo;
	}

	public void resetPageInfo() {
		this.pageInfo = defaultPageInfo;
	}

	public PageInfo getPageInfo() {
		return pageInfo;
	}

	public PageInfo newPageInfo() {
		return new PageInfo();
	}
}
