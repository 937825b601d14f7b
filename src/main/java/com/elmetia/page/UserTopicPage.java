/*
 * Shows one user's topics as a paged list. onInitData finds the list view, sets the title,
 * installs an empty adapter, wires the page loader, resets paging and requests the first page.
 * Each response is handled on the UI thread. The topics become UserTopicItem rows: page one
 * replaces the adapter, and later pages are appended. The result is then passed to
 * onPaginationResult so the footer and loader follow it. Topic change events delivered through
 * TopicNotifier remove rows or rebuild the whole page. For the user's own list, creation and
 * destruction also clear the topic-changed flag and notify status listeners.
 */
package com.elmetia.page;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvotec.util.KTLog;
import com.lanvotec.util.Persistence;
import com.elmetia.api.ApiClient;
import com.elmetia.auth.AuthCheckListener;
import com.elmetia.callback.Callback;
import com.elmetia.core.ErrorMessages;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.ListItem;
import com.elmetia.core.UserStatusPuller;
import com.elmetia.listitem.UserTopicItem;
import com.elmetia.model.BaseInfo;
import com.elmetia.model.TopicImage;
import com.elmetia.model.Topic;
import com.elmetia.model.TopicModel;
import com.elmetia.model.UserInfo;
import com.elmetia.network.ResponseCallback;
import com.elmetia.network.ServerResponse;
import com.elmetia.res.AppResources;
import com.elmetia.response.parse.UserTopicPagination;
import com.elmetia.session.ChangeEvent;
import com.elmetia.session.DataCacheManager;
import com.elmetia.session.StatusNotifier;
import com.elmetia.session.TopicNotifier;
import com.elmetia.session.UserManager;

import java.util.ArrayList;

/**
 * 用户话题列表页面
 */
public class UserTopicPage extends BasePage implements TopicNotifier.TopicListener {
	/**
	 * Its userId is sent with each request and is compared with the creator of changed topics.
	 */
	private UserInfo userModel;
	private ListView listView;
	ArrayList<ListItem> items;
	private Callback callback;
	
	/**
	 * Chooses the title and the empty-list text. It also decides whether page one is cached and
	 * whether onBeforeDestroy records the change time and clears the flag.
	 */
	private boolean isMy;

	public UserTopicPage(UserInfo userModel, boolean isMy, Callback callback) {
		super(true);

		this.userModel = userModel;
		this.isMy = isMy;
		this.callback  =  callback;
		TopicNotifier.getInstance().registerObserver(this);
		// Clears the tick's pending-change flag before telling status listeners.
		// onBeforeDestroy repeats this pair for the user's own list.
		UserStatusPuller.getInstance().getChangeFlags().setTopicChanged(false);
		StatusNotifier.getInstance().notifyStatusChanged(UserStatusPuller.getInstance().getChangeFlags());
	}

	@Override
	protected void bindViews(View contentView) {
	}

	@Override
	protected int getLayoutId() {
		return AppResources.LayoutIds.userTopicList;
	}

	@Override
	protected void onInitData() {
		// The list view must be found first, because initAdapter and initPageLoader both use it.
		findListView();
		initExtra();
		initViews();
	}

	@Override
	public void onDisplayed() {
		super.onDisplayed();
		// Replays any change that TopicNotifier is holding for this page through the same handler
		// that live events use.
		ChangeEvent event = TopicNotifier.getInstance().getChangesFor(this);
		if (event != null) {
			onTopicChanged(event.type, event.data);
		}
	}

	@Override
	protected void releaseResources() {
		super.releaseResources();

		// Once these fields are null, removeTopicById does nothing, and onTopicChanged skips its
		// rebuild because userModel is null.
		listView = null;
		userModel = null;
		items = null;
		callback = null;
	}

	@Override
	public void onDisplayChanged(boolean isDisplay) {
		super.onDisplayChanged(isDisplay);
	}
	
	/**更新标题*/
	private void setupTitle() {
		Activity mActivity = NavigablePage.getCurrentActivity();
		TitleBarInfo mTitleBarInfo = getTitleBarInfo();
		if(isMy){
			mTitleBarInfo.title = mActivity.getString(AppResources.StringIds.myTopicsTitle);
		} else {
			mTitleBarInfo.title = mActivity.getString(AppResources.StringIds.userTopicsTitle);
		}
		setTitleBarInfo(mTitleBarInfo);
	}

	private void findListView() {
		listView = (ListView) getContentView().findViewById(AppResources.ViewIds.topicList);
	}

	private void initExtra() {
	}

	private void initViews() {
		setupTitle();
		initAdapter();
		initPageLoader(listView);
		// This runs after initPageLoader, because the reset does nothing without a loader. It also
		// makes each rebuild through onInitData start from a fresh page state.
		resetPageInfo();
		loadTopics();
	}

	private void initAdapter() {
		// A placeholder adapter with no items. The first-page response replaces it in showItems.
		ItemAdapter mAdapter = new ItemAdapter(getCurrentActivity(), listView, null);
		listView.setAdapter(mAdapter);
	}

	private void loadTopics() {
		final Activity mActivity = getCurrentActivity();
		// The page count and timestamp are captured before the request. The response is then
		// judged against the page that was asked for, even after onPaginationResult changes the
		// count.
		final int curPage = getCurrentPage();
		final long preRequestTime = getRequestTime();
		// The same size is sent with the request and passed to onPaginationResult as its default
		// size.
		final int pageSize = 10;
		showLoading();
		final AuthCheckListener authCheckListener = new AuthCheckListener(this, new ResponseCallback() {
			@Override
			public void onResponse(final ServerResponse responseObject) {
				// A response that arrives after the page is closed is dropped before anything is
				// posted to the UI thread.
				if (isClosed()) {
					return;
				}

				mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						hideLoading();
						// On failure this stays null and reaches onPaginationResult with failed
						// set to true, which shows the retry footer.
						UserTopicPagination pagination = null;
						if (responseObject.isSuccess()) {
							pagination = (UserTopicPagination) responseObject.parse();
							ArrayList<TopicModel> models = pagination.getTopics();
							showItems(toItems(models), curPage);

							// Only the first page of the user's own list is written to the own-topic
							// cache.
							if (isMy && isFirstPage(curPage)) {
								DataCacheManager.saveOwnTopicData(mActivity, pagination);
							}
						} else {
							KTLog.e("YpUserTopicPage", "postSearch failed, errorCode = " + responseObject.getErrorCode());
							String msg = ErrorMessages.getResponseMessage(responseObject);
							if (!TextUtils.isEmpty(msg)) {
								Toast.makeText(mActivity, msg, Toast.LENGTH_SHORT).show();
							}
						}
						// This runs in both outcomes, after showItems, so the footer and loader
						// are updated for the page just shown.
						onPaginationResult(pagination, !responseObject.isSuccess(), pageSize);
						hideLoading();
					}
				});
			}
		}) {
			@Override
			public void onAuthFailed() {

			}
		};
		ApiClient.getInstance().getUserTopics(BaseInfo.gameId+"", userModel.userId, curPage, pageSize, 0, 0,
				preRequestTime, UserManager.getInstance().getToken(), authCheckListener);
	}

	@Override
	protected void loadData() {
		loadTopics();
	}

	private ArrayList<ListItem> toItems(ArrayList<TopicModel> models) {
		// A null topic list gives zero rows. On page one that makes the empty tip appear.
		int len = models == null ? 0 : models.size();
		ArrayList<ListItem> items = new ArrayList<ListItem>();
		for (int i = 0; i < len; i++) {
			// Each row's callback first forwards to the callback given to the constructor, then
			// rebuilds the page from a reset page count.
			UserTopicItem item = new UserTopicItem(this, models.get(i), new Callback() {
				
				@Override
				public void onCallback() {
					if(callback != null){
						callback.onCallback();
					}
					// onInitData rebuilds the adapter and reloads from the first page.
					onInitData();
				}
			});
			items.add(item);
		}
		return items;
	}

	private void showItems(ArrayList<ListItem> addItems, int page) {
		Activity mActivity = getCurrentActivity();
		// Page one sets the empty tip and replaces the whole adapter. For example, zero topics on
		// page 0 shows the empty text, while a later page appends its rows to the existing adapter
		// and refreshes it.
		if (isFirstPage(page)) {
			int tvtext = 0;
			if(isMy){
				tvtext = AppResources.StringIds.myTopicsEmpty;
			} else {
				tvtext = AppResources.StringIds.userTopicsEmpty;
			}
			if (addItems == null || addItems.size() == 0) {
				TextView tv = (TextView) getContentView().findViewById(AppResources.ViewIds.emptyTip);
				tv.setVisibility(View.VISIBLE);
				tv.setText(tvtext);
			} else {
				TextView tv = (TextView) getContentView().findViewById(AppResources.ViewIds.emptyTip);
				tv.setVisibility(View.GONE);
			}
			ItemAdapter adapter = new ItemAdapter(mActivity, listView, addItems);
			listView.setAdapter(adapter);
		} else {
			ItemAdapter adapter = ItemAdapter.fromAdapterView(listView);
			adapter.addItems(addItems);
			adapter.refresh();
		}
	}
	
	@Override
	public boolean onTopicChanged(int action, Object object) {
		// action 2 carries the id of a removed topic
		if (action == 2) {
			String topicId= (String) object;
			removeTopicById(topicId);
		}
		String userId = null;
		// Actions 4 and 5 carry a Topic or a TopicImage whose creator is compared with the shown
		// user. A match rebuilds the page through onInitData. For action 2, and for any other
		// action, userId stays null, so no rebuild happens.
		if (action == 4) {
			Topic topicModel= (Topic) object;
			userId = topicModel.getCreator().userId;
		} else if (action == 5) {
			TopicImage imageModel= (TopicImage) object;
			userId = imageModel.getCreator().userId;
		}
		if(userModel != null && userModel.userId != null
				&& userModel.userId.equals(userId)){
			onInitData();
		}
		
		return false;
	}

	private void removeTopicById(String topicId) {
		// Removal is by topic id on the adapter currently attached to the list.
		if (listView != null) {
			ItemAdapter adapter = ItemAdapter.fromAdapterView(listView);
			adapter.removeItemById(topicId);
			adapter.refresh();
		}
	}
	
	@Override
	protected void onBeforeDestroy() {
		super.onBeforeDestroy();
		// 记录话题数据的变更时间
		if (isMy) {
			// The time is stored as a string of milliseconds under fixed type and name keys.
			Persistence.saveString(getCurrentActivity(), "rms_community_datacache_type", "rms_community_datacache_name_change_time_topic", String.valueOf(System.currentTimeMillis()));
			UserProfilePage.hasUser = true;
			UserStatusPuller.getInstance().getChangeFlags().setTopicChanged(false);
			StatusNotifier.getInstance().notifyStatusChanged(UserStatusPuller.getInstance().getChangeFlags());
		}
	}
	
	@Override
	protected boolean shouldShowFooter() {
		return true;
	}

	@Override
	protected boolean shouldHideFooter() {
		return true;
	}

	@Override
	public int[] getClickableViewIds() {
		return null;
	}

	@Override
	public void onRefresh() {
		// The base call disables the loader. The reset and new request then load page one again,
		// and the loader is re-enabled when that response reaches onPaginationResult.
		super.onRefresh();
		resetPageInfo();
		loadTopics();
	}
}
