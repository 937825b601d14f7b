/*
 * Shows one topic as a list header above a paged list of its replies, loaded from the API in pages
 * of 10 behind a pull-to-refresh view. bindViews sets up the add-reply button from the lock
 * status, builds the list and starts a refresh. Each loadData response is handled on the UI
 * thread: the header's reply count is updated, and the first page replaces the adapter while later
 * pages are appended. The page registers as a topic observer when constructed, closes itself when
 * its topic is deleted and reloads when it changes, and also replays pending changes whenever it
 * is displayed.
 */
package com.elmetia.page;

import android.app.Activity;
import android.content.res.Configuration;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.lanvotec.plugin.KTPlugin;
import com.lanvotec.plugin.sns.KTSNS;
import com.lanvotec.util.KTLog;
import com.elmetia.api.ApiClient;
import com.elmetia.callback.Callback;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.ElmeTiaManager;
import com.elmetia.core.ListItem;
import com.elmetia.core.MainPane;
import com.elmetia.core.SdkConfig;
import com.elmetia.listitem.TopicReplyItem;
import com.elmetia.model.BaseInfo;
import com.elmetia.model.Topic;
import com.elmetia.model.TopicReply;
import com.elmetia.network.ResponseCallback;
import com.elmetia.network.ServerResponse;
import com.elmetia.res.AppResources.DimenIds;
import com.elmetia.res.AppResources.DrawableIds;
import com.elmetia.res.AppResources.LayoutIds;
import com.elmetia.res.AppResources.StringIds;
import com.elmetia.res.AppResources.ViewIds;
import com.elmetia.response.parse.TopicReplyPagination;
import com.elmetia.session.ChangeEvent;
import com.elmetia.session.TopicNotifier;
import com.elmetia.session.TopicNotifier.TopicListener;
import com.elmetia.session.UserManager;
import com.elmetia.tools.Tools;
import com.elmetia.ui.ErrorHandler;
import com.elmetia.ui.SnsLoginHelper;
import com.elmetia.ui.TopicHeaderView;
import com.elmetia.widget.PullRefreshView;
import com.elmetia.widget.SharePanel;

import java.util.ArrayList;

public class TopicDetailPage extends BasePage implements TopicListener {
	
	/**
	 * Topic being shown; its reply count is rewritten here from server totals and from local
	 * deletions.
	 */
	private Topic topicModel;
	private TopicHeaderView headerView;
	/**
	 * Always this page; handed to the share panel and the login helper.
	 */
	private NavigablePage owner;
	private Callback callback;
	/**
	 * Selects which rule removeItem uses before invoking callback.
	 */
	private boolean fromTopic = false;
	
	/**
	 * Leaves callback null, so removeItem never notifies anyone for pages built this way.
	 */
	public TopicDetailPage(boolean canNav, Topic topicModel) {
		super(canNav);
		this.topicModel = topicModel;
		this.owner = this;
		// Registration happens at construction, so events can queue for this page before its views
		// exist; onDisplayed drains them.
		TopicNotifier.getInstance().registerObserver(this);
	}

	
	public TopicDetailPage(boolean canNav, Topic topicModel, Callback callback, boolean fromTopic) {
		super(canNav);
		this.fromTopic = fromTopic;
		this.topicModel = topicModel;
		this.owner = this;
		this.callback = callback;
		TopicNotifier.getInstance().registerObserver(this);
	}
	
	@Override
	protected void bindViews(View contentView) {
		ListView lv = (ListView) contentView.findViewById(ViewIds.topicReplyList);
		View lockFlag = contentView.findViewById(ViewIds.lockFlag);
		View btnAdd = contentView.findViewById(ViewIds.addReplyButton);
		// Lock status 0 shows the add-reply button; any other value removes its listener, hides it
		// and shows the lock flag instead.
		if(topicModel.getLockStatus() == 0) {
			btnAdd.setVisibility(View.VISIBLE);
			lockFlag.setVisibility(View.GONE);
		} else {
			btnAdd.setOnClickListener(null);
			btnAdd.setVisibility(View.GONE);
			lockFlag.setVisibility(View.VISIBLE);
		}
		// Must run before initPageLoader and the refresh, because it installs the header, footer
		// and adapter that the loaded pages go into.
		setupListView(contentView);
		initPageLoader(lv);
		getPullRefreshView().startRefresh();
	}

	@Override
	protected int getLayoutId() {
		return LayoutIds.topicDetailPage;
	}
	
	@Override
	protected void onInitData() {
		
	}

	@Override
	protected void releaseResources() {
		super.releaseResources();
		// After this, pending responses are dropped by the isClosed check, and the header update
		// is skipped by its null test.
		topicModel = null;
		headerView = null;
		owner = null;
		callback = null;
	}
	
	@Override
	public void onDisplayed() {
		super.onDisplayed();
		// A change recorded while the page was hidden is applied now through the same handler used
		// for live events.
		ChangeEvent t = TopicNotifier.getInstance().getChangesFor(this);
		if (t != null) {
			onTopicChanged(t.type, t.data);
		}
	}
	
	@Override
	public void onDisplayChanged(boolean visible){
		super.onDisplayChanged(visible);
	}
	
	private void setupListView(View contentView) {
		
		Activity mActivity = getCurrentActivity();
		headerView = new TopicHeaderView(TopicDetailPage.this, topicModel);
		ListView lv = (ListView) contentView.findViewById(ViewIds.topicReplyList);
		// Adding the header and footer before setAdapter makes ListView wrap the adapter in a
		// HeaderViewListAdapter, which showModels unwraps. The false flag makes the header not
		// selectable.
		lv.addHeaderView(headerView.getView(), null, false);
		lv.addFooterView(inflateLayout(LayoutIds.listFooter, null));
		
		// Starts with no items; the first loaded page replaces this adapter.
		ItemAdapter mAdapter = new ItemAdapter(mActivity, lv, null);
		lv.setAdapter(mAdapter);
	}
	
	@Override
	protected void loadData() {
		final Activity mActivity = getCurrentActivity();
		final int curPage = getCurrentPage();
		final int pageSize = 10;
		// Requests reply page curPage with pageSize entries for this game and topic.
		ApiClient.getInstance().listTopicReplies(BaseInfo.gameId, topicModel.getTopicId(), "800,800", curPage, pageSize,
				0, 0, getRequestTime(), new ResponseCallback() {

						@Override
						public void onResponse(final ServerResponse responseObject) {
							
							// The response can arrive after the page is closed; view work then
							// moves to the UI thread.
							if (isClosed()) {
								return;
							}
							
							mActivity.runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									PullRefreshView pullView = (PullRefreshView) getContentView().findViewById(ViewIds.pullRefreshView);
									// The spinner is stopped whether the request succeeded or
									// failed.
									pullView.finishRefresh();
									TopicReplyPagination pagination = null;
									if(responseObject.isSuccess()) {
										pagination = (TopicReplyPagination)responseObject.parse();
										if(headerView != null) {
											topicModel.setReplyCount(pagination.getTotalCount());
											headerView.update(topicModel);
										}
										
										ArrayList<TopicReply> models = pagination.getReplies();
										showModels(models, curPage);
										
									} else {
										KTLog.e("YpTopicDetailsPage", "getListData failed, errorCode = " + responseObject.getErrorCode());
										ErrorHandler.handleError(mActivity, responseObject.getErrorCode(), true);
									}
									
									// On failure pagination is still null and the failure flag is
									// true, so the page loader receives both outcomes here.
									onPaginationResult(pagination, !responseObject.isSuccess(), pageSize);
								}
							});
							
						}
					});

	}
	
	
	/**
	 * Wraps each reply in a TopicReplyItem, and a null list counts as empty. For example, page 1
	 * with 10 replies builds a new adapter holding 10 items; page 2 with 4 replies appends to it,
	 * giving 14.
	 */
	private void showModels(ArrayList<TopicReply> models, int curPage) {
		Activity mActivity = getCurrentActivity();
		int len = (models == null ? 0 : models.size());
		ArrayList<ListItem> disItems = new ArrayList<ListItem>();
		for(int i=0; i<len; i++) {
			TopicReplyItem tDetail = new TopicReplyItem(TopicDetailPage.this, models.get(i));
			disItems.add(tDetail);
		}
		ListView view = (ListView) getContentView().findViewById(ViewIds.topicReplyList);
		if (!isFirstPage(curPage)) {
			// getAdapter returns the header wrapper, so the ItemAdapter must be unwrapped before
			// appending.
			ItemAdapter adapter = (ItemAdapter) ((HeaderViewListAdapter) view.getAdapter()).getWrappedAdapter();
			adapter.addItems(disItems);
			adapter.refresh();
		}else{
			ItemAdapter adapter = new ItemAdapter(mActivity, view, disItems);
			view.setAdapter(adapter);
		}
	}
	
	
	@Override
	public boolean onTopicChanged(int eventType, Object data) {
		boolean isChanged = false;

		if(data == null)
			return isChanged;
		
		// 2: topic deleted, 3: topic changed
		if(eventType == 2) {
			String topicId = (String)data;
			if(Integer.parseInt(topicId) == topicModel.getTopicId()) {
				close();
				isChanged = true;
			}
		} else if (eventType == 3) {
			Topic model = (Topic) data;
			long topicId = model.getTopicId();
			if(topicId == topicModel.getTopicId()) {
				reload();
			}
		}

		return isChanged;
	}
	
	
	/**
	 * Lowers the shown reply count by one and removes the item from the list.
	 */
	public void removeItem(TopicReplyItem item) {
		
		topicModel.setReplyCount(topicModel.getReplyCount() - 1);
		ListView view = (ListView) getContentView().findViewById(ViewIds.topicReplyList);
		ItemAdapter adpter = ItemAdapter.fromAdapterView(view);
		adpter.removeItem(item);
		adpter.refresh();
		
		// From a topic, every removal notifies. Otherwise a notification is sent only when the
		// count reaches 0, a user is logged in, and that user did not create the topic.
		if(fromTopic) {
			if(callback != null) {
				callback.onCallback();
			}
		} else {
			if (topicModel.getReplyCount() == 0 && UserManager.getInstance().getUser() != null && 
					!topicModel.getCreator().userId.equals(UserManager.getInstance().getUser().userId)) {
				if (callback != null) {
					callback.onCallback();
				}
			}
		}
	}
	
	@Override
	protected void onPageViewReady(final Activity activity, View contentView) {
		TitleBarInfo titleInfo = getTitleBarInfo();
		titleInfo.title = activity.getString(StringIds.topicDetailTitle);

		// Language code 0 asks for plugins from the "China" set; any other code asks for the
		// "International" set.
		boolean isInland = SdkConfig.getLanguageCode() == 0;
		ArrayList<KTPlugin> plugins = KTSNS.pluginsWithActionSupported(activity, "postStatus",
				isInland ? "China" : "International");
		
		boolean hasPlugins = (plugins != null && !plugins.isEmpty());
		// The share button and its listener are set only when some plugin supports "postStatus".
		if(hasPlugins) {
			titleInfo.rightResId = DrawableIds.shareIcon;
			titleInfo.rightBgId = DrawableIds.shareButtonBackground;

			titleInfo.rightListener = new View.OnClickListener() {

				@Override
				public void onClick(View paramView) {
					// Ignores rapid repeated taps so that only one panel opens.
					if (Tools.isRapidRepeat()) {
						return;
					}
					// w holds the panel height dimension and h the offset. In portrait h is
					// doubled, so the x offset h / 2 - 4 equals the offset minus 4. With an offset
					// of 20px: in portrait the panel is shifted 16px right and up by its own
					// height; in landscape it is shifted up by its height plus 20px.
					int w = activity.getResources().getDimensionPixelSize(DimenIds.sharePanelHeight);
					int h = activity.getResources().getDimensionPixelSize(DimenIds.sharePanelOffset);
					if (((Activity)ElmeTiaManager.getContext()).getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
						h = h * 2;
					}
					View anchorView = MainPane.getPaneLayout().findViewById(ViewIds.shareAnchor);
					// Falls back to the window's decor view when the pane has no share anchor.
					if(anchorView == null){
						anchorView = activity.getWindow().getDecorView();
					}
					
					SharePanel dialogCase = SharePanel.create(activity, anchorView.getWidth(), w, owner, topicModel);
					
					if (((Activity)ElmeTiaManager.getContext()).getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
						dialogCase.showAsDropDown(anchorView, h / 2 - 4, -dialogCase.getHeight());	
					} else {
						dialogCase.showAsDropDown(anchorView, 0, -dialogCase.getHeight() - h);
					}
				}
			};
		}

		setTitleBarInfo(titleInfo);
	}

	@Override
	protected boolean shouldShowFooter() { 
		ListView lv = (ListView) getContentView().findViewById(ViewIds.topicReplyList);
		// The footer view is added on every call and removed in shouldHideFooter; both always
		// return true.
		lv.addFooterView(getFooterView());
		return true;
	}
	
	@Override
	protected boolean shouldHideFooter() {
		ListView lv = (ListView) getContentView().findViewById(ViewIds.topicReplyList);
		lv.removeFooterView(getFooterView());
		return true;
	}
	
	@Override
	protected void onResumed() {
		super.onResumed();
	}
	
	@Override
	public int[] getClickableViewIds() {
		// Only the add-reply button is routed to onClick.
		return new int[]{ViewIds.addReplyButton};
	}
	
	
	@Override
	public void onClick(View view) {
		int vId = view.getId();
		if (vId == ViewIds.addReplyButton) {
			// When ensureLoggedIn returns false, no reply page is opened.
			if (!SnsLoginHelper.ensureLoggedIn(owner)) {
				return;
			}
			
			PublishReplyPage page = new PublishReplyPage(true, topicModel);
			goNextPage(page);
		}
	}
	
	@Override
	public void onRefresh() {
		super.onRefresh();
		// After the base refresh handling, the reply list is reloaded.
		reload();
	}

}
