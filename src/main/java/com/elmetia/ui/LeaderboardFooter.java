/*
 * List item for a leaderboard that builds one footer view when constructed, using the current
 * Activity's inflater. A tap anywhere on that view asks the owning LeaderboardList to load its
 * previous page.
 */
package com.elmetia.ui;

import android.app.Activity;
import android.view.View;

import com.elmetia.core.Identifiable;
import com.elmetia.core.ListItem;
import com.elmetia.page.LeaderboardList;
import com.elmetia.page.NavigablePage;
import com.elmetia.res.AppResources;

/**
 * Single-view list footer; a tap anywhere on it calls page.loadPreviousPage.
 */
public class LeaderboardFooter extends ListItem {
	
	private View footerView;
	private View moreButton;
	private LeaderboardList page;
	
	public LeaderboardFooter(LeaderboardList page){
		this.page = page;
		init();
	}
	
	private void init(){
		buildFooter();
	}

	private void buildFooter() {
		// NavigablePage must have a current Activity when this item is built, or inflation cannot
		// happen.
		Activity mActivity = NavigablePage.getCurrentActivity();

		View footerView = mActivity.getLayoutInflater().inflate(AppResources.LayoutIds.leaderboardFooter, null);
		
		moreButton = footerView.findViewById(AppResources.ViewIds.more);
		
		footerView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				page.loadPreviousPage();
			}
		});
		
		// The local variable shadows the field, so the field is set only here.
		this.footerView = footerView;
	}

	public View getFooterView() {
		return footerView;
	}

	@Override
	public View getView(View mView, boolean isScrolling) {
		// The same footer view is returned for every call, ignoring the recycled view passed in.
		return getFooterView();
	}
	
	@Override
	public Identifiable getModel() {
		return null;
	}
}
