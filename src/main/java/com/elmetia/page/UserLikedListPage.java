/*
 * Shows, eight per page, the users returned by the liked-users request for one profile. The title
 * and empty-prompt text change when that profile belongs to the logged-in user. Each request is
 * wrapped in an AuthCheckListener, and every success stores the server timestamp in milliseconds
 * under a per-user Persistence key. The next request sends that time back in seconds. First pages
 * replace the adapter and are cached in DataCacheManager, later pages are appended, and closing
 * the page clears the like-changed flag and tells StatusNotifier.
 */
package com.elmetia.page;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvotec.util.KTLog;
import com.lanvotec.util.Persistence;
import com.elmetia.api.ApiClient;
import com.elmetia.auth.AuthCheckListener;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.ListItem;
import com.elmetia.core.UserStatusPuller;
import com.elmetia.listitem.UserInfoItem;
import com.elmetia.model.BaseInfo;
import com.elmetia.model.UserInfo;
import com.elmetia.network.ResponseCallback;
import com.elmetia.network.ServerResponse;
import com.elmetia.res.AppResources;
import com.elmetia.res.AppResources.ViewIds;
import com.elmetia.response.parse.UsersPagination;
import com.elmetia.session.DataCacheManager;
import com.elmetia.session.StatusNotifier;
import com.elmetia.session.UserManager;
import com.elmetia.ui.ErrorHandler;

import java.util.ArrayList;

/** User Liked List page **/
public class UserLikedListPage extends BasePage {
	/**
	 * Static and shared. Each new page resets it to "0", and each load sets it to the stored
	 * change time before the request.
	 */
	public static String lastChangeTime;
	private UserInfo userModel;
	private ArrayList<ListItem> userItems;
	
	public UserLikedListPage(UserInfo mUserModel) {
		super(true);
		userModel = mUserModel;
		lastChangeTime = "0";
	}
	
	@Override
	protected void bindViews(View parentView) {
		ListView listView = (ListView) parentView.findViewById(ViewIds.listView);
		//for ListView and ListAdapter
		ItemAdapter mAdapter = new ItemAdapter(NavigablePage.getCurrentActivity(), listView, null);
		listView.setAdapter(mAdapter);
		
		initPageLoader(listView);
		
		loadData();
		
		// The loading view stays up until the response handler calls hideLoading.
		showLoading();
	}

	@Override
	protected int getLayoutId() {
		return AppResources.LayoutIds.userLikedListPage;
	}

	@Override
	protected void onPageViewReady(Activity activity, View parentView) {
		NavigablePage.TitleBarInfo barInfo = getTitleBarInfo();
		if(userModel!=null&&UserManager.getInstance().getUser()!=null&&userModel.userId.equals(UserManager.getInstance().getUser().userId))
		{
			barInfo.title = activity.getString(AppResources.StringIds.myLikedTitle);
		}
		else{
			barInfo.title = activity.getString(AppResources.StringIds.userLikedTitle);
		}
		setTitleBarInfo(barInfo);
	}

	
	@Override
	protected void onInitData() {
	}

	@Override
	public void onDisplayChanged(boolean isDisplay) {
		super.onDisplayChanged(isDisplay);
	}
	
	/** reset **/
	@Override
	protected void releaseResources(){
		super.releaseResources();
		userModel=null;
		userItems=null;
	}
	
	@Override
	protected void loadData() {
		loadLikedList();
	}

	/**
	 * The stored time defaults to "0" and is kept in milliseconds. The request sends it in seconds
	 * by integer division, so 12345000 is sent as "12345".
	 */
	private void loadLikedList() {
		final Activity mActivity = NavigablePage.getCurrentActivity();
		final int curPage = getCurrentPage();
		final int pageSize = 8;
		
		String time = Persistence.loadString(mActivity, 
				"rms_community_datacache_type",
				"rms_community_datacache_name_change_time_like" + userModel.userId,
				"0");
		lastChangeTime = time;
		
		AuthCheckListener authCheckListener = new AuthCheckListener(this, new ResponseCallback() {
			
			@Override
			public void onResponse(ServerResponse responseObject) {
				if (isClosed())
					return;
				
				mActivity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						hideLoading();
						getPullRefreshView().finishRefresh();
						UsersPagination pagination = null;
						if (responseObject.isSuccess()) {
							pagination = (UsersPagination) responseObject.parse();
							ArrayList<UserInfo> models = pagination.getUsers();
							showItems(buildItems(models), curPage);
							
							Persistence.saveString(NavigablePage.getCurrentActivity(),
									"rms_community_datacache_type",
									"rms_community_datacache_name_change_time_like" + userModel.userId,
									String.valueOf(pagination.getTimestamp()*1000L));
							
							// Only the first page decides the empty prompt, which is shown when
							// the total is zero or less. Only the first page is cached.
							if (isFirstPage(curPage)) {
								//when no data return for this user,then show the prompt text
								if(pagination.getTotal()<=0)
									getContentView().findViewById(ViewIds.emptyPrompt).setVisibility(View.VISIBLE);
								else
									getContentView().findViewById(ViewIds.emptyPrompt).setVisibility(View.GONE);
								
							    DataCacheManager.saveLikerData(mActivity, pagination);
							}
						} else {
							KTLog.e("YpUserLikedListPage", "postUserLikerData failed, errorCode = " + responseObject.getErrorCode());
							ErrorHandler.handleError(mActivity, responseObject.getErrorCode(), true);
						}
						// pagination stays null on failure, so paging state is still updated.
						onPaginationResult(pagination, !responseObject.isSuccess(), pageSize);
					}
				});
			}
		}) {

			@Override
			public void onAuthFailed() {
			}

		};

		ApiClient.getInstance().getLikedUsers(BaseInfo.gameId, userModel.userId,
				String.valueOf(Long.parseLong(time)/1000),
				userModel.token, curPage, pageSize, 
				authCheckListener);
	}
	
	private ArrayList<ListItem> buildItems(ArrayList<UserInfo> models) {
		final int len = models == null ? 0 : models.size();
		ArrayList<ListItem> items = new ArrayList<ListItem>();
		for (int i = 0; i < len; i++) {
			UserInfoItem item = new UserInfoItem(this, models.get(i));
			items.add(item);
		}
		return items;
	}
	
	/**
	 * The empty-prompt text is chosen by the same logged-in-user test as the title. Page 0
	 * replaces userItems with a new adapter. Later pages are added to the adapter already on the
	 * list.
	 */
	private void showItems(ArrayList<ListItem> addItems, int page){
		final Activity mActivity = NavigablePage.getCurrentActivity();		
		
		int tvtext = 0;
		TextView tv = (TextView)getContentView().findViewById(ViewIds.emptyPrompt);
		if(UserManager.getInstance().getUser()!=null&&userModel.userId.equals(UserManager.getInstance().getUser().userId))
		{
			tvtext = AppResources.StringIds.myLikedEmpty;
			tv.setText(tvtext);
		}
		else
		{
			tvtext = AppResources.StringIds.userLikedEmpty;
			tv.setText(tvtext);
		}
		
		ListView listView = (ListView) getContentView().findViewById(ViewIds.listView);
        if (isFirstPage(page)) {
        	userItems = addItems;
        	ItemAdapter adapter = new ItemAdapter(mActivity, listView, userItems);
        	listView.setAdapter(adapter);
		}
		else{
			ItemAdapter adapter = (ItemAdapter) listView.getAdapter();
			adapter.addItems(addItems);
			adapter.refresh();
		}
	}

	@Override
	protected void onBeforeDestroy() {
		super.onBeforeDestroy();
		UserProfilePage.hasUser=true;
		UserStatusPuller.getInstance().getChangeFlags().setLikeChanged(false);
		StatusNotifier.getInstance().notifyStatusChanged(UserStatusPuller.getInstance().getChangeFlags());
	}

	/**
	 * Both footer hooks return true without adding or removing any view.
	 */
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
	
	/** on pull to refresh */
	@Override
	public void onRefresh(){
		super.onRefresh();
		getPullRefreshView().finishRefresh();
	}	
}
