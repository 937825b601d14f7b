/*
 * Shows one page of a leaderboard in a list, moving between pages with cursors the server returns.
 * The constructor inflates the layout from the current activity and sends the first request with
 * cursor -1. Each response is applied on the UI thread: showItems replaces the adapter with the
 * entries plus a friends row, then updatePagination stores the previous and next cursors.
 * loadNextPage and loadPreviousPage use those stored cursors for their requests.
 */
package com.elmetia.page;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.lanvotec.util.KTLog;
import com.lanvotec.util.bitmap.BitmapLoadListener;
import com.elmetia.api.ApiClient;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.ListItem;
import com.elmetia.listitem.LeaderboardItem;
import com.elmetia.model.BaseInfo;
import com.elmetia.model.RankEntry;
import com.elmetia.network.ResponseCallback;
import com.elmetia.network.ServerResponse;
import com.elmetia.res.AppResources;
import com.elmetia.response.parse.LeaderboardPagination;
import com.elmetia.session.ImageCacheManager;
import com.elmetia.session.UserManager;
import com.elmetia.tools.AdapterIconLoader;
import com.elmetia.ui.ErrorHandler;
import com.elmetia.ui.LeaderboardFooter;
import com.elmetia.ui.LeaderboardFriendsView;

import java.util.ArrayList;
import java.util.HashMap;

public class LeaderboardList {
	private View contentView;
	private ListView listView;
	/**
	 * Sent as the page size of every request, and used to decide when to show the load-more row
	 * and the top row.
	 */
	private final int PAGE_SIZE = 20;
	private LeaderboardFriendsView friendsView;
	private LeaderboardFooter footer;
	private boolean closed;
	private String leaderboardId;
	private String leaderboardType;
	/**
	 * previousCursor and nextCursor come from the last successful response; currentCursor is the
	 * cursor of the request in flight, with -1 for the first page.
	 */
	private int previousCursor = 0;
	private int nextCursor = 0;
	private int currentCursor = -1;

	public LeaderboardList(String mLeaderboardId, String mLeaderboardType) {
		Activity context = NavigablePage.getCurrentActivity();
		closed = false;
		this.leaderboardId = mLeaderboardId;
		this.leaderboardType = mLeaderboardType;
		contentView = context.getLayoutInflater().inflate(AppResources.LayoutIds.leaderboardList, null);
		init();
	}

	public View getView() {
		return contentView;
	}

	private void init() {
		bindListView();
		initContent();
	}

	public void bindListView() {

		listView = (ListView) getView().findViewById(AppResources.ViewIds.leaderboardListView);

	}

	public void initContent() {
		// The request is sent before friendsView and footer are built; showItems and
		// updatePagination need both, so they must exist before the response is handled.
		loadPage();
		buildHeaderAndFooter();

	}

	private void buildHeaderAndFooter() {
		if (friendsView == null) {
			friendsView = new LeaderboardFriendsView(leaderboardId, this);
		}
		if (footer == null) {
			footer = new LeaderboardFooter(this);
		}
	}

	protected void loadPage() {
		final Activity mActivity = NavigablePage.getCurrentActivity();

		// Uses the current user's id and sends the cursor and page size as strings.
		ApiClient.getInstance().getLeaderboard(String.valueOf(BaseInfo.gameId), UserManager.getInstance().getUser().getId(), leaderboardId, leaderboardType,
				String.valueOf(currentCursor),
				String.valueOf(PAGE_SIZE),
				new ResponseCallback() {
					@Override
					public void onResponse(final ServerResponse responseObject) {
						if (isClosed()) {
							return;
						}
						mActivity.runOnUiThread(new Runnable() {
							public void run() {
								LeaderboardPagination pagination = null;
								if (responseObject.isSuccess()) {
									pagination = (LeaderboardPagination) responseObject.parse();
									if (pagination != null) {
										loadTitleImage(pagination.getLeaderboardIcon());
										showItems(pagination.getEntries());
									}
								} else {
									KTLog.e("YpTopicListPage", "setEvent failed, errorCode = " + responseObject.getErrorCode());
									ErrorHandler.handleError(mActivity, responseObject.getErrorCode(), true);
								}
								// Runs on failure too, where the null pagination leaves the
								// cursors and load-more row unchanged. On success it runs after
								// showItems, so showItems still sees the cursors from the previous
								// response.
								updatePagination(pagination);
							}
						});
					}
				});
	}

	private void updatePagination(LeaderboardPagination pagination) {
		if (pagination != null) {
			// Example with total 45: at cursor 20, 45 > 40 shows load-more; at cursor 40, 45 > 60
			// fails and hides it. On the first page (-1), any total above 20 shows it.
			if (pagination.getTotal() > PAGE_SIZE && pagination.getTotal() > currentCursor + PAGE_SIZE) {
				friendsView.showLoadMore();
			} else {
				friendsView.hideLoadMore();
			}
			previousCursor = pagination.getPreviousCursor();
			nextCursor = pagination.getNextCursor();
		}
	}

	public void loadNextPage() {
		// The stored cursor becomes the request cursor; the map built after the request is not
		// passed anywhere.
		currentCursor = nextCursor;
		loadPage();
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("leaderboardPaging", "down");
	}

	public void loadPreviousPage() {
		currentCursor = previousCursor;
		loadPage();
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("leaderboardPaging", "up");
	}

	private void loadTitleImage(String imageUrl) {

		// A null or empty URL leaves the title image unchanged.
		if (imageUrl == null || "".equals(imageUrl)) {
			return;
		}
		final ImageView titleImage = (ImageView) getView().findViewById(
				AppResources.ViewIds.leaderboardTitleImage);
		ImageCacheManager.getInstance();
		// Requests a 60 by 60 thumbnail. A failed load is ignored, and a bitmap arriving after
		// close is dropped.
		ImageCacheManager.getThumbnailCache().load(AdapterIconLoader.thumbnailUrl(imageUrl, 60, 60), new BitmapLoadListener() {

			@Override
			public void onFailed() {

			}

			@Override
			public void onLoaded(Bitmap bitmap) {
				if (bitmap == null || isClosed()) {
					return;
				}
				titleImage.setImageBitmap(bitmap);
			}
		});
	}

	private ArrayList<ListItem> toItems(ArrayList<RankEntry> models) {
		// A null list gives an empty item list.
		int len = models == null ? 0 : models.size();
		ArrayList<ListItem> items = new ArrayList<ListItem>();
		for (int i = 0; i < len; i++) {
			RankEntry tm = models.get(i);
			LeaderboardItem item = new LeaderboardItem(tm);
			items.add(item);
		}
		return items;
	}

	private void showItems(ArrayList<RankEntry> models) {
		ArrayList<ListItem> items = toItems(models);
		// The friends row always comes last, after the entries.
		items.add(friendsView);
		listView.setAdapter(null);
		int selection = 0;
		// The top row is added for any cursor above 0, or on the first page when nextCursor is
		// already above 20. On the very first load nextCursor is still 0, so it is absent.
		// Selection 1 then scrolls past it, to the first entry.
		if (currentCursor > 0 || (currentCursor == -1 && nextCursor > PAGE_SIZE)) {
			items.add(0, footer);
			selection = 1;
		}
		ItemAdapter adapter = new ItemAdapter(NavigablePage.getCurrentActivity(), listView, items);
		listView.setAdapter(adapter);
		listView.setSelection(selection);
	}

	public boolean isClosed() {
		return closed;
	}

}
