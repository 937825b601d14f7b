/*
 * Shows a drop-down list of topic categories, with an extra first entry for all categories, and
 * reports the chosen category id and name to a listener. The static currentMenu field keeps at
 * most one menu open across calls, because each new call dismisses the previous one first. Opening
 * the menu restyles the anchor panel to its opened look, and the dismiss listener restores the
 * closed look. Category data comes from the shared BaseInfo.topicCategories list, which is read
 * when the items are built and again when a click is resolved.
 */
package com.elmetia.tools;

import android.app.Activity;
import android.graphics.Color;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.elmetia.model.BaseInfo;
import com.elmetia.page.NavigablePage;
import com.elmetia.res.AppResources;
import com.elmetia.widget.popup.PopupConfig;
import com.elmetia.widget.popup.PopupDialog;
import com.elmetia.widget.popup.PopupMenu;
import com.elmetia.widget.popup.PopupMenuItem;

import java.util.ArrayList;

public class CategoryMenu {

	/**
	 * Shared by every call; it is reassigned on each show and not cleared on dismiss, so it may
	 * still reference a closed dialog.
	 */
	private static PopupDialog currentMenu;

	/**
	 * Item selected.
	 */
	public static interface ItemSelectListener {
		public void onItemSelected(int categoryId, String categoryName);
	}

	/**
	 * Shows the category drop-down menu below the anchor view.
	 */
	public static void showCategoryMenu(final Activity activity, final View anchorView, NavigablePage page, boolean isCloseAni, boolean showPathOnly,
			int selectedId, final ItemSelectListener listener) {

		// Without a listener a selection could not be reported, so nothing is shown and the
		// previous menu stays open.
		if (listener == null) {// check param
			return;
		}

		if (currentMenu != null) {// check if displaying last
			currentMenu.dismiss();
			currentMenu = null;
		}

		PopupMenu menu = new PopupMenu(activity);
		// set panel when is opened; without an anchor the menu drops from the decor view below.
		if (anchorView != null) {
			// The anchor must contain views with the classifyFlag and classifyText ids; otherwise
			// findViewById returns null and these calls throw.
			ImageView classifyFlag = (ImageView) anchorView.findViewById(AppResources.ViewIds.classifyFlag);
			classifyFlag.setImageResource(AppResources.DrawableIds.classifyFlagOpened);
			anchorView.setBackgroundResource(AppResources.DrawableIds.classifyPanelOpened);
			TextView classifyText = (TextView) anchorView.findViewById(AppResources.ViewIds.classifyText);
			classifyText.setTextColor(activity.getResources().getColor(AppResources.ColorIds.classifyTextSelected));
		}

		// Kept as a final reference so the click handler below resolves ids against the same list
		// object that was used to build the items.
		final ArrayList<BaseInfo.TopicCategory> categoryModeArrayList = BaseInfo.topicCategories;
		int height = activity.getResources().getDimensionPixelSize(AppResources.DimenIds.categoryMenuMaxHeight);
		int width = activity.getResources().getDimensionPixelSize(AppResources.DimenIds.categoryMenuWidth);

		// add an item for none category
		PopupMenuItem firstItem = new PopupMenuItem(activity);
		// Id 0 is reserved for all categories; onItemClick treats any item with id 0 as this
		// entry.
		firstItem.setItemId(0);
		firstItem.setTitle(AppResources.StringIds.allCategories);
		menu.addItem(firstItem);

		// Index 0 is the all-categories item, and categories start at index 1. With categories of
		// ids 5 and 9 and selectedId 9, selectedIndex becomes 2. If no id matches it stays 0, and
		// with duplicate ids the last match wins.
		int selectedIndex = 0;
		int cnt = 1;
		for (BaseInfo.TopicCategory mode : categoryModeArrayList) {
			PopupMenuItem item = new PopupMenuItem(activity);
			item.setItemId(mode.id);
			item.setTitle(mode.name);

			menu.addItem(item);

			if (selectedId == mode.id) {
				selectedIndex = cnt;
			}
			cnt++;
		}

		// Shrinks the popup to fit its items when they need less than the maximum: with 40 px
		// items, 3 entries give 120 px, which is used only if it is below the configured maximum
		// height.
		int itemListViewHeight = activity.getResources().getDimensionPixelSize(AppResources.DimenIds.menuItemHeight);
		int itemCount = menu.size();
		if (itemListViewHeight*itemCount < height) {
			height =  itemListViewHeight*itemCount;
		}

		PopupConfig cfg = new PopupConfig();
		cfg.layoutId = AppResources.LayoutIds.categoryMenu;
		cfg.itemConfig.layoutId = AppResources.LayoutIds.categoryMenuItem;
		cfg.selectedIndex = selectedIndex;
		cfg.itemConfig.background = activity.getResources().getDrawable(AppResources.DrawableIds.categoryItemBackground);
		cfg.menu = menu;

		currentMenu = PopupDialog.create(activity, cfg, width, height, new PopupDialog.ItemListener() {
			@Override
			public void onDismiss(PopupDialog dialog) {

			}

			@Override
			public void onItemClick(MenuItem item) {
				int itemId = item.getItemId();
				// The all-categories entry reports id 0 with its localized title, fetched again
				// from resources.
				if (itemId == 0) {
					listener.onItemSelected(0, activity.getString(AppResources.StringIds.allCategories));
					return;
				}
				// Looks up the clicked id in the category list and reports the first match; an id
				// that is not found reports nothing.
				for (BaseInfo.TopicCategory mode : categoryModeArrayList) {
					if (mode.id == itemId) {
						listener.onItemSelected(mode.id, mode.name);
						break;
					}
				}
			}
		});

		currentMenu.setOnDismissListener(new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss() {
				// set panel when is closed.
				if (anchorView != null) {
					ImageView classifyFlag = (ImageView) anchorView.findViewById(AppResources.ViewIds.classifyFlag);
					classifyFlag.setImageResource(AppResources.DrawableIds.classifyFlagClosed);
					anchorView.setBackgroundResource(AppResources.DrawableIds.classifyPanelClosed);
					TextView classifyText = (TextView) anchorView.findViewById(AppResources.ViewIds.classifyText);
					classifyText.setTextColor(Color.WHITE);
				}
			}
		});
		
		// With no anchor the decor view is used, and the -2 y offset lifts the popup two pixels.
		View finalAnchorView = anchorView == null ? activity.getWindow().getDecorView() : anchorView;
		currentMenu.showAsDropDown(finalAnchorView, 0, -2);
	}
}
