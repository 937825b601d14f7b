/*
 * Adds paged loading to a list page on top of NavigablePage. initPageLoader attaches a
 * ListPageLoader to an AdapterView; when the loader asks for more, loadMore runs beforeLoadMore
 * and then the subclass's loadData, which reads getCurrentPage and getRequestTime from the
 * loader's page info. The subclass reports each response through onPaginationResult. That method
 * re-enables the loader, switches the lazily built footer between its loading and failed text, and
 * passes the result back to the loader. onRefresh disables the loader until the next result
 * arrives, and releaseResources drops the loader and the footer.
 */
package com.elmetia.page;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.elmetia.res.AppResources;
import com.elmetia.response.parse.Pagination;
import com.elmetia.ui.ListPageLoader;
import com.elmetia.ui.LoadingDialog;

public abstract class BasePage extends NavigablePage {
	protected abstract boolean shouldShowFooter();
	protected abstract boolean shouldHideFooter();
	protected abstract void loadData();

	
	protected ListPageLoader pageLoader;
	protected boolean footerEnabled;
	protected LoadingDialog loadingDialog;

	public BasePage(boolean addDecor) {
		super(addDecor);
	}

	@Override
	public void onDisplayChanged(boolean displayed) {
		super.onDisplayChanged(displayed);
	}

	/**
	 * Any count of zero or below counts as the first page: 0 and -1 give true, and 1 gives false.
	 */
	protected boolean isFirstPage(int currentPage){
		if(currentPage > 0){
			return false;
		}
		return true;
	}

	/**
	 * Run this before the paging helpers are used. Until it runs, getCurrentPage returns 0,
	 * getRequestTime returns 0L and resetPageInfo does nothing, while createPageInfo needs
	 * pageLoader to be set.
	 */
	protected void initPageLoader(AdapterView adapterView) {
		pageLoader = new ListPageLoader(adapterView, new ListPageLoader.PageLoadListener() {
			@Override
			public void onLoadMore() {
				loadMore();
			}

			@Override
			public void onPageResult(boolean isAllData) {
				// Only the footerEnabled flag changes here, and only when the subclass hook
				// agrees. A partial page can turn it on and a complete page can turn it off.
				if(!isAllData){
					if(!footerEnabled && shouldShowFooter()){
						footerEnabled = true;
					}
				}else{
					if(footerEnabled && shouldHideFooter()){
						footerEnabled = false;
					}
				}
			}
		});
	}

	protected void reload() {
		if (pageLoader != null) {
			// The reset happens before loadData, so loadData reads the page count and timestamp
			// after the reset.
			pageLoader.getPageInfo().reset();
		}
		loadData();
	}

	protected void loadMore() {
		// Unlike reload, nothing is reset here, so loadData reads the page count the loader
		// currently holds.
		beforeLoadMore();
		loadData();
	}

	protected void beforeLoadMore(){
		
	}
	
	protected int getCurrentPage() {
		if (pageLoader != null) {
			return pageLoader.getPageInfo().getCount();
		}
		return 0;
	}

	protected long getRequestTime() {
		if (pageLoader != null) {
			return pageLoader.getPageInfo().getTimestamp();
		}
		return 0L;
	}

	protected void resetPageInfo() {
		if (pageLoader != null) {
			pageLoader.getPageInfo().reset();
		}
	}

	protected void onPaginationResult(Pagination paginationBase, boolean failed, int defaultSize) {
		if (pageLoader != null) {
			// This re-enables the loader that onRefresh disabled, whether the load failed or not.
			pageLoader.setEnabled(true);
		}
		if (failed) {
			showFailedFooter();
		} else {
			// The count is read before onLoadResult updates it, so it still refers to the page
			// that was requested.
			if (isFirstPage(getCurrentPage())) {
				showLoadingFooter();
			}
			if (pageLoader != null) {
				pageLoader.onLoadSuccess(!failed);
			}
		}
		if (pageLoader != null) {
			pageLoader.onLoadResult(paginationBase, defaultSize);
		}
	}

	protected ListPageLoader.PageInfo createPageInfo() {
		return pageLoader.newPageInfo();
	}

	protected ListPageLoader getPageLoader(){
		return pageLoader;
	}

	@Override
	protected void onBeforeDestroy() {
		super.onBeforeDestroy();
		
	}
	@Override
	protected void releaseResources() {
		super.releaseResources();
		// Clearing the footer's listener and field means a later getFooterView inflates a new
		// footer.
		if (pageLoader != null) {
			pageLoader.release();
			pageLoader = null;
		}		
		if (footerView != null) {
			footerView.setOnClickListener(null);
			footerView = null;
		}
		loadingDialog = null;
	}

	private View footerView;
	protected View getFooterView(){
		if(footerView == null){
			// The field is assigned before showLoadingFooter runs below, because that method calls
			// getFooterView again and has to find this footer.
			footerView = createFooterView();
			footerView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (pageLoader != null) {
						showLoadingFooter();
						pageLoader.retryLoad();
					}
				}
			});
			showLoadingFooter();
		}
		return footerView;
	}
	protected View createFooterView(){
		Activity mActivity = NavigablePage.getCurrentActivity();
		// Inflated with the current activity's inflater and no parent view.
		return mActivity.getLayoutInflater().inflate(AppResources.LayoutIds.listFooter, null);
	}
	protected void showLoadingFooter(){
		Activity mActivity = NavigablePage.getCurrentActivity();
		View footerView = getFooterView();
		View progressBar = footerView.findViewById(AppResources.ViewIds.footerProgress);
		if (progressBar != null) {
			progressBar.setVisibility(View.VISIBLE);
		}
		TextView textView = (TextView) footerView.findViewById(AppResources.ViewIds.footerText);
		String textStr = mActivity.getString(AppResources.StringIds.footerLoading);
		if(textView != null){
			textView.setText(textStr);
		}
	}
	
	protected void showFailedFooter(){
		Activity mActivity = NavigablePage.getCurrentActivity();
		View footerView = getFooterView();
		View progressBar = footerView.findViewById(AppResources.ViewIds.footerProgress);
		if (progressBar != null) {
			// INVISIBLE hides the progress bar but keeps its space. A tap on the footer then
			// switches back to the loading text and asks the loader to retry.
			progressBar.setVisibility(View.INVISIBLE);
		}
		TextView textView = (TextView) footerView.findViewById(AppResources.ViewIds.footerText);
		String textStr = mActivity.getString(AppResources.StringIds.footerLoadFailed);
		if(textView != null){
			textView.setText(textStr);
		}
	}
	
	@Override
	public void onRefresh() {
		if (pageLoader != null) {
			// Paging stays off until onPaginationResult runs for the refreshed request.
			pageLoader.setEnabled(false);
		}
	}
}
