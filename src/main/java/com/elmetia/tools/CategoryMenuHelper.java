/*
 * Builds and shows a popup menu with one entry per item in BaseInfo.topicCategories, and reports
 * the chosen category's id and name to a CategoryListener. One static popup is shared across
 * calls, so a new menu first dismisses any earlier one that is still held. The popup's width and
 * drop position come from dimension resources and from the anchor view, or from the window's decor
 * view when no anchor is given. Portrait and landscape use different offsets.
 */
package com.elmetia.tools;

import android.app.Activity;
import android.content.res.Configuration;
import android.view.MenuItem;
import android.view.View;

import com.elmetia.core.ElmeTiaManager;
import com.elmetia.model.BaseInfo;
import com.elmetia.page.NavigablePage;
import com.elmetia.res.AppResources;
import com.elmetia.widget.popup.PopupConfig;
import com.elmetia.widget.popup.PopupDialog;
import com.elmetia.widget.popup.PopupMenu;
import com.elmetia.widget.popup.PopupMenuItem;

import java.util.ArrayList;

public class CategoryMenuHelper {

	/**
	 * Holds the popup from the latest call. It is replaced on every call, and the click handler
	 * also uses it to dismiss itself.
	 */
	private static PopupDialog menuPopup;
	public interface CategoryListener {
		public void onCategorySelected(int categoryId, String categoryName);
	}
	
	/**
	 * A null listener returns before anything is built, so no popup appears.
	 */
	public static void showCategoryMenu(final Activity activity, final View v, final NavigablePage page, final boolean hasCloseAni, final boolean pathOnly, final CategoryListener listener) {
		if (listener == null) {
			return;
		}
		
		if (menuPopup != null) {
			menuPopup.dismiss();
			menuPopup = null;
		}
		
		int height = activity.getResources().getDimensionPixelSize(AppResources.DimenIds.categoryMenuHeight);
		int offset = activity.getResources().getDimensionPixelSize(AppResources.DimenIds.popupOffset);
		// Orientation is read from the Activity returned by ElmeTiaManager.getContext(), not from
		// the activity argument. In portrait the offset doubles: a popupOffset of 10 becomes 20.
		if(((Activity)(ElmeTiaManager.getContext())).getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
			offset *= 2;
		}
		
		final PopupMenu menu = new PopupMenu(activity);
		
		// This holds a reference to the shared list, not a copy, so the click handler later
		// searches the same list that built the items.
		final ArrayList<BaseInfo.TopicCategory> categoryModes = BaseInfo.topicCategories;
		for (BaseInfo.TopicCategory mode : categoryModes) {
			PopupMenuItem item = new PopupMenuItem(activity);
			item.setTitle(mode.name);
			item.setItemId(mode.id);
			menu.addItem(item);
		}
		
		PopupConfig cfg = new PopupConfig();
		cfg.background = AppResources.LayoutIds.categoryMenuBackground;
		cfg.style.normalArrow = AppResources.LayoutIds.categoryArrowNormal;
		cfg.menu = menu;
		cfg.subtitle = activity.getString(AppResources.StringIds.categoryMenuSubtitle);
		cfg.title = activity.getString(AppResources.StringIds.categoryMenuTitle);
		final View finalAnchorView = v == null ? activity.getWindow().getDecorView() : v;
		// The width is the anchor width minus the offset. With a 400px anchor and an offset of 20
		// in portrait, that is 380px.
		menuPopup = PopupDialog.create(activity, cfg, finalAnchorView.getWidth() - offset, height, new PopupDialog.ItemListener() {
			@Override
			public void onItemClick(MenuItem item) {
				int itemId = item.getItemId();
				// An id of -1 is ignored and -2 dismisses the popup. Any other id is matched
				// against the categories, the first match is reported, and an id with no match
				// does nothing.
				if (itemId == -1) {
					// ignored
				} else if (itemId == -2) {
					CategoryMenuHelper.menuPopup.dismiss();
				}
				else {
					for (BaseInfo.TopicCategory mode : categoryModes) {
						if (mode.id == itemId) {
							listener.onCategorySelected(mode.id, mode.name);
							break;
						}
					}
				}				
			}

			@Override
			public void onDismiss(PopupDialog dialog) {

			}
		});

		// In portrait, offset / 2 shifts the popup right by the undoubled offset (20 / 2 = 10),
		// keeping the 380px popup inside a 400px anchor. Both branches move it up by its own
		// height, and landscape moves it up by the offset as well.
		if(((Activity)(ElmeTiaManager.getContext())).getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
			menuPopup.showAsDropDown(finalAnchorView, offset / 2, -menuPopup.getHeight());
		}
		else{
			menuPopup.showAsDropDown(finalAnchorView, 0, -menuPopup.getHeight() - offset);
		}
	}
}
