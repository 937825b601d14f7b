/*
 * Shows a paged list of community topics for one category, with a search header that can swap the
 * list for up to 20 search results. bindViews builds the header, list and page loader, then
 * loadTopics fetches pages, and each successful first page is cached through DataCacheManager so
 * it can be shown again when the search text is cleared. Searching is a flag handshake:
 * performSearch sets searchPending and starts a pull refresh, onRefresh sees the flag and calls
 * searchTopics, and the response clears it. isSearching then marks the list as holding results, so
 * pull refreshes end at once and removals act on the adapter instead of topicItems. When built
 * with gameInform set, the page opens the publish category menu once the anchor view is attached
 * and SnsLoginHelper.ensureLoggedIn passes.
 */
package com.elmetia.page;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvotec.util.KTLog;
import com.elmetia.analytics.Analytics;
import com.elmetia.api.ApiClient;
import com.elmetia.core.CommunityManager;
import com.elmetia.core.ErrorMessages;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.ElmeTiaManager;
import com.elmetia.core.ListItem;
import com.elmetia.core.MainPane;
import com.elmetia.listitem.PromotionItem;
import com.elmetia.listitem.TopicListItem;
import com.elmetia.model.BaseInfo;
import com.elmetia.model.Topic;
import com.elmetia.network.ResponseCallback;
import com.elmetia.network.ServerResponse;
import com.elmetia.res.AppResources;
import com.elmetia.res.AppResources.ViewIds;
import com.elmetia.response.parse.StoreConfigPagination;
import com.elmetia.response.parse.TopicPagination;
import com.elmetia.session.ChangeEvent;
import com.elmetia.session.DataCacheManager;
import com.elmetia.session.TopicManager;
import com.elmetia.session.TopicNotifier;
import com.elmetia.session.UserManager;
import com.elmetia.tools.CategoryMenu;
import com.elmetia.tools.CategoryMenuHelper;
import com.elmetia.ui.ListPageLoader;
import com.elmetia.ui.SnsLoginHelper;
import com.elmetia.tools.Tools;
import com.elmetia.widget.PullRefreshView;

import java.util.ArrayList;
import java.util.Hashtable;

/** The all list page **/
public class TopicListPage extends BasePage implements TopicManager.ResponseListener,TopicNotifier.TopicListener,UserManager.UserListener {
	/**
	 * Static, so every instance shares it. The constructor resets it to 0, showTopicClassify
	 * changes it, and it is passed to both request methods and to the category menu as the current
	 * choice.
	 */
	public static int category = 0;
	private String categoryName;
	private boolean gameInform;
	/**
	 * Backs the normal, non-search list. A first page replaces it, later pages are appended, and
	 * removals edit it. It is null before the first load and after releaseResources.
	 */
	private ArrayList<ListItem> topicItems;
	/**
	 * Total shown in the count label. It is set from a pagination total and lowered by one for
	 * each topic removed outside a search.
	 */
	private int topicCount;
	/**
	 * Set when a search is requested, by performSearch or by loadData during a search. It is
	 * cleared when the search response is consumed or the text changes. onRefresh reads it to
	 * choose between searchTopics and reload.
	 */
	private boolean searchPending;
	/**
	 * True only after showItems has displayed search results. updateList, exitSearch,
	 * resetToCachedList and any text edit set it back to false.
	 */
	private boolean isSearching;
	private ListPageLoader.PageInfo searchFilter;
	/**
	 * gameInform decides whether the publish menu opens by itself. Of the three registrations made
	 * here, only the TopicNotifier one is undone in onBeforeDestroy.
	 */
	public TopicListPage(boolean gameInform) {
		super(false);

		category = 0;
		this.gameInform = gameInform;

		TopicNotifier.getInstance().registerObserver(this);
		UserManager.getInstance().addListener(this);

		TopicManager.getInstance().registerObserver(this);
	}

	@Override
	protected void bindViews(View parentView) {
		Activity activity = NavigablePage.getCurrentActivity();

		ListView listView = (ListView) parentView.findViewById(ViewIds.listView);
		// The label always starts as the all-categories string on each bind. A different choice in
		// showTopicClassify replaces it.
		categoryName = activity.getResources().getString(AppResources.StringIds.allCategories);
		initClassify(parentView);
		setupListView(parentView);
		initPageLoader(listView);

		// The filter is reset and swapped into the page loader each time a search starts; releaseResources
		// clears it.
		searchFilter = createPageInfo();
		searchPending = false;		
		loadData();

		// This runs after loading starts, and it only acts when gameInform is set. If the anchor
		// has no window yet, it keeps retrying through refreshHandler.
		showPublishMenuWhenReady();
	}

	@Override
	protected int getLayoutId() {
		return AppResources.LayoutIds.topicListPage;
	}

	@Override
	protected void onInitData() {
	}
	
	/** reset **/
	@Override
	protected void releaseResources(){
		super.releaseResources();
		topicItems=null;
		searchFilter=null;
	}

	@Override
	public void onResumed() {
		super.onResumed();
		// Registration is kept per page class, so another list closed over this one removed it.
		TopicNotifier.getInstance().registerObserver(this);
		
		// Each manager queues changes per listener while the page is not shown. They are replayed
		// here through the same callbacks used for live events.
		ChangeEvent changes = UserManager.getInstance().getChangesFor(this);
		if (changes != null) {
			onLoginChanged(changes.hasChange);
		}
		
		changes = TopicNotifier.getInstance().getChangesFor(this);
		if (changes != null) {
			onTopicChanged(changes.type, changes.data);
		}
		
		changes = TopicManager.getInstance().getChangesFor(this);
		if (changes != null) {
			onStoreConfigChanged((StoreConfigPagination)changes.data);
		}
		
		changes = TopicManager.getInstance().getChangesFor(this);
		if (changes != null) {
			onStoreConfigChanged((StoreConfigPagination)changes.data);
		}
	}

	/**
	 * The parameter shadows the field. The publish button passes false, and the automatic path
	 * passes the field. Clearing the field after a pick stops showPublishMenuWhenReady from
	 * opening the menu again.
	 */
	private void showPublishMenu(boolean gameInform) {
		if (SnsLoginHelper.ensureLoggedIn(this)) {
			CategoryMenuHelper.showCategoryMenu(getCurrentActivity(), MainPane.getPaneLayout().findViewById(ViewIds.mainPaneAnchor), this, false, true, new CategoryMenuHelper.CategoryListener() {

				@Override
				public void onCategorySelected(int id, String itemName) {
					PublishTopicPage page = new PublishTopicPage(true, TopicListPage.this, id, itemName, gameInform);
					// go to publish page
					goNextPage(page);
					TopicListPage.this.gameInform = false;
				}
			});
		}
	}

	/**
	 * update Classify name
	 */
	private void initClassify(View parentView) {

		// update the name category name
		TextView classifyText = (TextView) parentView.findViewById(ViewIds.classifyText);
		classifyText.setText(categoryName);
		
		ImageView classifyFlag = (ImageView)parentView.findViewById(ViewIds.classifyFlag);
		classifyFlag.setImageResource(AppResources.DrawableIds.classifyFlag);

	}

	/**
	 * Runs on the main looper because showPublishMenuWhenReady touches views. Retries stop once the page is
	 * closed.
	 */
	private Handler refreshHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			if (isClosed())
				return;
			
			showPublishMenuWhenReady();
		};
	};

	/**
	 * Polls every 500 ms until the anchor has a window token, then shows the menu. It does nothing
	 * once gameInform is false or the page is closed. onLoginChanged calls it again after a login.
	 */
	private void showPublishMenuWhenReady() {
		if (gameInform && !isClosed()) {
			// the menu anchor must be attached to a window before it can be shown
			if (MainPane.getPaneLayout().findViewById(ViewIds.mainPaneAnchor).getWindowToken() == null) {
				refreshHandler.sendEmptyMessageDelayed(0, 500);
				return;
			}
			showPublishMenu(gameInform);
		}
	}

	/**
	 * When a cached pagination exists, applyPagination sets the count and replaces the list as
	 * page 0. With no cache, the list is left as it is.
	 */
	private void loadCachedPage() {
		TopicPagination pagination = DataCacheManager.loadTopicData(NavigablePage.getCurrentActivity());
		if (pagination != null) {
			applyPagination(pagination);
		}
	}

	/**
	 * add the search header to the list and set an empty adapter
	 * @param parentView the parent layout
	 */
	private void setupListView(View parentView) {
		Activity mActivity = NavigablePage.getCurrentActivity();
		
		// The header is inflated without a parent, and the list view becomes its parent when it is
		// added as a header.
		ViewGroup headerView = (ViewGroup)mActivity.getLayoutInflater().inflate(AppResources.LayoutIds.topicSearchHeader, null);	
		TextView searchButton = (TextView)headerView.findViewById(ViewIds.searchButton);
		updateSearchButton(true);	
		bindSearchWatcher(headerView);		

		// The button stays hidden until text is typed. afterTextChanged then shows it through
		// updateSearchButton(true).
		searchButton.setVisibility(View.GONE);		
		
		ListView listView = (ListView) parentView.findViewById(ViewIds.listView);
		//for ListView and ListAdapter
		listView.addHeaderView(headerView, null, false);
		// Starts with no items. updateList or showItems later installs a new adapter with data.
		ItemAdapter mAdapter = new ItemAdapter(mActivity, listView, null);
		listView.setAdapter(mAdapter);
		// a topic row opens the topic with its replies
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Object item = parent.getItemAtPosition(position);
				if (item instanceof TopicListItem) {
					goNextPage(new TopicDetailPage(true, (Topic) ((ListItem) item).getModel()));
				}
			}
		});
	}
	
	/** 
	 * @param isSearch:true,it's for Search;false,it's for Cancel
	 */
	private void updateSearchButton(boolean isSearch){
		Activity mActivity = NavigablePage.getCurrentActivity();
		TextView searchButton = (TextView)getContentView().findViewById(ViewIds.searchButton);
		if(searchButton==null)
			return;
		
		if(isSearch){
			String str =mActivity.getString(AppResources.StringIds.search); 
			searchButton.setText(str);
			searchButton.setVisibility(View.VISIBLE);
		}
		else{
			String str =mActivity.getString(AppResources.StringIds.cancel); 
			searchButton.setText(str);
			searchButton.setVisibility(View.GONE);
		}
	}
	
	/**
	 * The search request itself is sent from onRefresh while searchPending is set.
	 */
	private void performSearch() {
		// Both flags are set before the refresh starts, so the onRefresh call routes to
		// searchTopics rather than reload. searchFilter replaces the page loader's page info until
		// resetPageInfo restores the default.
		searchPending = true;
		updateSearchButton(false);
		searchFilter.reset();
		getPageLoader().setPageInfo(searchFilter);
		getPullRefreshView().startRefresh();
	}
	
	/** 
	 * search the topics
	 */
	private void searchTopics(int category){
		final Activity mActivity = NavigablePage.getCurrentActivity();
				
		final long preRequestTime = getRequestTime();
		final int curPage = 0;
		final int pageSize = 20;
		EditText searchInput = (EditText) getContentView().findViewById(ViewIds.searchInput);
		ApiClient.getInstance().searchTopics(BaseInfo.gameId, category, searchInput.getText().toString(), 
				curPage, pageSize, preRequestTime, new ResponseCallback() {
			public void onResponse(final ServerResponse responseObject) {
				if(isClosed())
					return;
				
				mActivity.runOnUiThread(new Runnable(){
					@Override
					public void run(){						
						TopicPagination pagination = null;
						// This test and the reset of the flag run on the UI thread, the same
						// thread as the text watcher. That keeps the check and clear from racing
						// with an edit.
						if(searchPending){
							searchPending = false;
							if(responseObject.isSuccess()){
								pagination = (TopicPagination) responseObject.parse();
								if(pagination!=null){
									// The total is capped at the page size, so the count label and
									// paging never go past one page. For example, a total of 57
									// becomes 20.
									if (pagination.getTotal() > pageSize) {
										pagination.setTotal(pageSize);
									}	
									ArrayList<Topic> models = pagination.getTopics();
									if(models.size()==0){
										Tools.showToast(mActivity,mActivity.getString(AppResources.StringIds.searchNoResult));
									}
									showItems(buildItems(models), curPage);
									if(isFirstPage(curPage))
										updateTopicCount(pagination.getTotal());
								}
							}
							else{
								KTLog.e("YpTopicListPage","postSearch failed, errorCode = "+responseObject.getErrorCode());
								String errorMessage = null;
								int errMsgId = 0;
								int errorCode = responseObject.getErrorCode();
								// That error code gets its own string. Otherwise the server
								// message is used, or the generic request-failed string when that
								// message is empty.
								if(errorCode==10101)
									errorMessage = mActivity.getString(AppResources.StringIds.errorCode10101);
								else{
									String msg =ErrorMessages.getResponseMessage(responseObject);
	                                if (!TextUtils.isEmpty(msg)) {
	                                	errorMessage = msg;
	                                }else{
	                                	errMsgId = AppResources.StringIds.requestFailed;
	                                	errorMessage = mActivity.getString(errMsgId);
	                                }
								}
								Tools.showToast(mActivity,errorMessage);
							}
						}
						
						// pagination is null on failure or when the result was dropped, so the
						// paging state is still updated in every case.
						onPaginationResult(pagination, !responseObject.isSuccess(), pageSize);					
						PullRefreshView refreshView = (PullRefreshView)getContentView().findViewById(ViewIds.pullRefreshView);
						refreshView.finishRefresh();
					}
				});								
			}
		});
	}
	/**
	 * Accepts 1 to 100 characters inclusive, without trimming, so a string of spaces passes. Null
	 * or empty text shows the empty-key toast. For example, 101 characters shows the length
	 * message formatted with 1 and 100.
	 */
	private boolean isValidKeyword(String key){
		Activity mActivity = NavigablePage.getCurrentActivity();
		String tip = null;
		if(key==null||key.length()<1){
			tip = mActivity.getString(AppResources.StringIds.searchKeyEmpty);
			showToast(tip);
			return false;
		}			
		else if(key.length()>100){
			//update the error message
    		String fomart =mActivity.getString(AppResources.StringIds.searchKeyLength);
    		int minValue=1;
    		int maxValue=100;
    		tip = String.format(fomart, minValue,maxValue);
    		showToast(tip);
    		return false;
		}
		return true;
	}
	
	/**
	 * A null tip shows nothing.
	 */
	private void showToast(String tip){
		if(tip!=null){
			Toast msgToast = Toast.makeText(NavigablePage.getCurrentActivity(), tip, Toast.LENGTH_SHORT);			
			msgToast.show();
		}
	}
	
	/**
	 * update buttons which will be used in search key words when the text had been changed
	 * @param searchParentView the parent layout for search buttons
	 */
	private void bindSearchWatcher(View searchParentView){
        final EditText searchInput = (EditText)searchParentView.findViewById(ViewIds.searchInput);
        searchInput.addTextChangedListener(new TextWatcher(){

			@Override
			public void afterTextChanged(Editable s) {
				ImageView clearBtn = (ImageView)getContentView().findViewById(ViewIds.clearButton);
				//show the clear button only when there is text
				if(searchInput.getText().toString().length()==0){
					clearBtn.setVisibility(View.INVISIBLE);
					TextView searchButton = (TextView)getContentView().findViewById(ViewIds.searchButton);
					searchButton.setVisibility(View.GONE);
					resetToCachedList();
				}
				else{
					clearBtn.setVisibility(View.VISIBLE);
					searchPending = false;
					isSearching = false;
					updateSearchButton(true);
				}					
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {				
			}

			@Override
			public void onTextChanged(CharSequence s, int start,
					int before, int count) {				
			}        	
        });		
	}
	
	/** exit search */
	private void exitSearch(){
		searchPending = false;
		isSearching = false;
		if(searchPending)
			getPullRefreshView().finishRefresh();
		
		updateSearchButton(false);
		if(getPageLoader() != null) getPageLoader().resetPageInfo();
		reload();
	}
	
	/** reset to cached list */
	private void resetToCachedList(){
		searchPending = false;
		isSearching = false;
		if(searchPending)
			getPullRefreshView().finishRefresh();
		
		updateSearchButton(false);		
		if(getPageLoader() != null) getPageLoader().resetPageInfo();
		loadCachedPage();
	}
	
	@Override
	protected void loadData() {
		if(isSearching)
			searchPending = true;
		else
			loadTopics(category);
	}
	
	private void loadTopics(int category) {
		final Activity mActivity = NavigablePage.getCurrentActivity();
		// Search controls stay disabled while the request is in flight. The response turns them
		// back on, unless the page closed first.
		setSearchEnabled(false);		
		final int curPage = getCurrentPage();
		final int pageSize = 15;
		// Analytics is logged only when a page beyond the first is requested and topics are
		// already listed.
		if (curPage > 0 && this.topicItems != null && !this.topicItems.isEmpty()) {
            Analytics.logEvent(getCurrentActivity(), "elmetia_community_topic_more", null);
		}
		ApiClient.getInstance().getCategoryTopics(BaseInfo.gameId, category, 
				CommunityManager.channelId, "800,800", curPage, pageSize, getRequestTime(), new ResponseCallback() {
			public void onResponse(final ServerResponse responseObject) {
				if(isClosed())
					return;
				
				mActivity.runOnUiThread(new Runnable(){
					@Override
					public void run(){
						getPullRefreshView().finishRefresh();
						setSearchEnabled(true);
						
						TopicPagination pagination = null;
						if(responseObject.isSuccess()){
							pagination = (TopicPagination) responseObject.parse();
							if(pagination!=null){
								ArrayList<Topic> models = pagination.getTopics();
								updateList(buildItems(models), curPage);
								// Only first pages set the count and the cache, so the cache
								// always holds a single first page.
								if(isFirstPage(curPage)){
									updateTopicCount(pagination.getTotal());
									DataCacheManager.saveTopicData(mActivity, pagination);
								}
							}
						}
						else{
							KTLog.e("YpTopicListPage","postRequestTopicData failed, errorCode = "+responseObject.getErrorCode());
							String errorMessage = null;
							int errMsgId = 0;
							int errorCode = responseObject.getErrorCode();
							if(errorCode==10101)
								errorMessage = mActivity.getString(AppResources.StringIds.errorCode10101);
							else{
								String msg =ErrorMessages.getResponseMessage(responseObject);
								if (!TextUtils.isEmpty(msg)) {
									errorMessage = msg;
								}else{
								    errMsgId = AppResources.StringIds.requestFailed;
									errorMessage = mActivity.getString(errMsgId);
								}
							}
							Tools.showToast(mActivity,errorMessage);
						}
						onPaginationResult(pagination, !responseObject.isSuccess(), pageSize);
					}
				});								
			}
		});
	}
	
	/**
	 * Stores the total and writes it into the count label through the topicCountFormat string.
	 */
	private void updateTopicCount(int topicNum){
		final Activity mActivity = NavigablePage.getCurrentActivity();
		topicCount = topicNum;
		String s = mActivity.getResources().getString(AppResources.StringIds.topicCountFormat);
		TextView topicNumView = (TextView) getContentView().findViewById(AppResources.ViewIds.topicCount);
		topicNumView.setText(String.format(s, topicCount));
	}
	
	/** set search enable*/
	private void setSearchEnabled(boolean isEnable) {		
		//EditText edit in search item 
		EditText searchInput = (EditText)getContentView().findViewById(ViewIds.searchInput);
		if (searchInput != null)
		{
			searchInput.setEnabled(isEnable);
		}
		//search button in search item
		TextView searchButton = (TextView)getContentView().findViewById(ViewIds.searchButton);
		if (searchButton != null)
		{
			searchButton.setEnabled(isEnable);
		}
		//clear button in search item
		ImageView clearButton = (ImageView)getContentView().findViewById(ViewIds.clearButton);
		if (clearButton != null)
		{
			clearButton.setEnabled(isEnable);
		}
	}
	
	/** wrap the topic models into list items */
	private ArrayList<ListItem> buildItems(ArrayList<Topic> models) {
		final int len = models == null ? 0 : models.size();	
		ArrayList<ListItem> items= new ArrayList<ListItem>();		
		for(int i=0;i<len;i++){
			Topic tm = models.get(i);
			if("topic".equals(tm.getType())){
				TopicListItem item = new TopicListItem(this,tm);
				items.add(item);
			}
			else if("promotion".equals(tm.getType())){
				PromotionItem item = new PromotionItem(this,tm,i);
				items.add(item);
			}
		}
		
		return items;
	}
	
	private void applyPagination(TopicPagination pagination) {
		updateTopicCount(pagination.getTotal());
		ArrayList<Topic> models = pagination.getTopics();
		updateList(buildItems(models), 0);
	}
	
	/**
	 * Page 0 replaces topicItems and installs a new adapter on it. A later page points each item
	 * at the existing adapter, appends it to topicItems and refreshes. isSearching is cleared even
	 * when the list view is missing.
	 */
	private void updateList(ArrayList<ListItem> addItems, int page){
		isSearching = false;
		
		ListView listView = (ListView) getContentView().findViewById(ViewIds.listView);
        if (listView != null) {
			if(isFirstPage(page)){
				topicItems = addItems;
				ItemAdapter adapter = new ItemAdapter(NavigablePage.getCurrentActivity(), listView, topicItems);
				listView.setAdapter(adapter);
			}
			else{
				ItemAdapter adapter = ItemAdapter.fromAdapterView(listView);
				final int len = addItems == null ? 0 : addItems.size();	
				ListItem item = null;
				for(int i=0;i<len;i++){
					item = addItems.get(i);
					item.setAdapter(adapter);
					topicItems.add(item);
				}
				adapter.refresh();
			}
        }
	}
	
	/**
	 * Search results are not stored in topicItems and live only in the adapter. Setting
	 * isSearching here routes later removals and refreshes to search handling.
	 */
	private void showItems(ArrayList<ListItem> addItems, int page){
		isSearching = true;
		
		ListView listView = (ListView) getContentView().findViewById(ViewIds.listView);
        if (isFirstPage(page)) {
        	ItemAdapter adapter = new ItemAdapter(NavigablePage.getCurrentActivity(), listView, addItems);
        	listView.setAdapter(adapter);
		}
		else{
			ItemAdapter adapter = ItemAdapter.fromAdapterView(listView);
			adapter.addItems(addItems);
			adapter.refresh();
		}
        
	}

	/**
	 * TopicListener method
	 */
	@Override
	public boolean onTopicChanged(int action, Object object) {
		// Action 2 carries a topic id to remove, and action 3 leaves search and reloads. Other
		// actions are ignored, and false is always returned.
		if(action == 2){
			String topicId = (String) object;
			removeTopicById(topicId);
		}else if(action == 3){
			exitSearch();
		}
		return false;
	}
	
	/**
	 * During a search, the row is removed from the adapter only and the count is unchanged.
	 * Otherwise it is removed from topicItems, topicCount drops by one and the label is rewritten.
	 */
	private void removeTopicById(String topicId) {
		ListView listView = (ListView) getContentView().findViewById(ViewIds.listView);
		ItemAdapter adapter = ItemAdapter.fromAdapterView(listView);
		if(isSearching)
			adapter.removeItemById(topicId);
		else{
			removeItemByTopicId(topicItems,topicId);	
			topicCount--;
			TextView topicNumView = (TextView) getContentView().findViewById(AppResources.ViewIds.topicCount);
			if(topicNumView!=null)
			{
				topicNumView.setText(String.format(ElmeTiaManager.getContext().getString(AppResources.StringIds.topicCountFormat), topicCount));
				
			}
		}
		adapter.refresh();
	}
	
	/**
	 * Removes only the first row whose model id matches. The break right after remove keeps the
	 * shifted indices from being walked.
	 */
	private void removeItemByTopicId(ArrayList<ListItem> items, String topicId) {
		int len = items == null ? 0 : items.size();	
		for(int i=0;i<len;i++){
			if (items.get(i).getModel().getId().equals(topicId)) {
				items.remove(i);
				break;
			}
		}
	}

	@Override
	protected void onBeforeDestroy() {
		super.onBeforeDestroy();
		TopicNotifier.getInstance().unregisterObserver(this);
	}


	@Override
	protected boolean shouldShowFooter() {
		View footerView = getFooterView();
		ListView listView = (ListView) getContentView().findViewById(ViewIds.listView);
		listView.addFooterView(footerView);
		return true;
	}

	@Override
	protected boolean shouldHideFooter() {
		ListView listView = (ListView) getContentView().findViewById(ViewIds.listView);
		listView.removeFooterView(getFooterView());
		return true;
	}	
	
	@Override
	public boolean onStoreConfigChanged(StoreConfigPagination pagination) {
		return false;
	}
	
	@Override
	public synchronized boolean onLoginChanged(boolean userChanged) {		
		if (UserManager.getInstance().getUser() != null && gameInform == true) {
			showPublishMenuWhenReady();
		}
		return false;
	}

	@Override
	public int[] getClickableViewIds() {
		return new int[] { AppResources.ViewIds.publishButton, AppResources.ViewIds.toolButton,  AppResources.ViewIds.classifyButton,
				AppResources.ViewIds.clearButton,  AppResources.ViewIds.searchButton};
	}
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if(id==AppResources.ViewIds.publishButton)	{
			showPublishMenu(false);
		}
		else if (id == AppResources.ViewIds.classifyButton) {		
			showTopicClassify();
		}
		else if(id==AppResources.ViewIds.clearButton){
			EditText searchInput = (EditText) getContentView().findViewById(ViewIds.searchInput);
			// Emptying the text runs afterTextChanged's empty branch, which brings back the cached
			// list.
			searchInput.setText("");
		}
		else if(id==AppResources.ViewIds.searchButton){
			EditText searchInput = (EditText) getContentView().findViewById(ViewIds.searchInput);
			String key = searchInput.getText().toString();
			// An invalid key only shows a toast, and no search starts.
			if(isValidKeyword(key)){
				performSearch();
			}			
		}
	}
	
	/**
	 * The menu is anchored at the classify button with the current category preselected. Picking a
	 * different id updates the static category and the name, then reloads through exitSearch.
	 * Picking the same id only redraws the label.
	 */
	private void showTopicClassify(){	
		View _topicClassify = getContentView().findViewById(AppResources.ViewIds.classifyButton);
		CategoryMenu.showCategoryMenu(getCurrentActivity(), _topicClassify, this, false, true, category, new CategoryMenu.ItemSelectListener() {
			
			@Override
			public void onItemSelected(int id, String itemName) {
                Analytics.logEvent(getCurrentActivity(), "elmetia_community_topic_category_click", null);
				if (category != id) {
					category = id;
					categoryName = itemName;
					
					exitSearch();
				}
				initClassify(getContentView());
			}
		});
	}

	/** on pull to refresh */
	@Override
	public void onRefresh(){
		super.onRefresh();
		if(!isSearching)
		{
			if(searchPending)
				searchTopics(category);
			else
				reload();
		}
		else
		{
			getPullRefreshView().finishRefresh();			
		}
	}
	
    @Override
    protected Hashtable<String, Object> getMgConfig() {
        if (BaseInfo.isModuleEnabled(1)) {
            Hashtable<String, Object> config = new Hashtable<String, Object>();
            config.put("analytics", "discussion");
            return config;
        }
        return null;
    }
}
