/*
 * Shows a titled two-choice gender menu with a cancel entry, placed over the anchor, and reports
 * the chosen id and localized name to a listener. Male has id 1 and female has id 2. The static
 * currentMenu field keeps only one menu open, because each call dismisses the previous one. The
 * menu's width and vertical position depend on the anchor width, a dimension offset and the
 * orientation read from ElmeTiaManager's context.
 */
package com.elmetia.tools;

import android.app.Activity;
import android.content.res.Configuration;
import android.view.MenuItem;
import android.view.View;

import com.elmetia.core.ElmeTiaManager;
import com.elmetia.page.NavigablePage;
import com.elmetia.res.AppResources;
import com.elmetia.widget.popup.PopupConfig;
import com.elmetia.widget.popup.PopupDialog;
import com.elmetia.widget.popup.PopupMenu;
import com.elmetia.widget.popup.PopupMenuItem;

public class GenderMenu {
    /**
     * Shared across calls so that a new menu can close the previous one; the cancel handler also
     * dismisses through this field.
     */
    private static PopupDialog currentMenu;


    /**
     * Item selected.
     */
    public static interface ItemSelectListener {
        public void onItemSelected(int genderId, String name);
    }

    /**
     * Shows the gender selection menu over the anchor view.
     */
    public static void showGenderMenu(final Activity activity, final View anchorView, NavigablePage page, boolean isCloseAni, boolean showPathOnly, final ItemSelectListener listener) {

        // A null listener returns before the previous menu is dismissed, so that menu stays open.
        if (listener == null) {// check param
            return;
        }

        if (currentMenu != null) {// check if displaying last
            currentMenu.dismiss();
            currentMenu = null;
        }


        // Fixed height from resources; the offset is used both to narrow the menu and to place it.
        int height = activity.getResources().getDimensionPixelSize(AppResources.DimenIds.genderMenuHeight);
        int offset = activity.getResources().getDimensionPixelSize(AppResources.DimenIds.genderMenuOffset);
        // Assumes ElmeTiaManager's context is an Activity; the cast throws otherwise. Portrait
        // doubles the offset.
        if (((Activity) ElmeTiaManager.getContext()).getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            offset = 2 * offset;
        }

        PopupConfig cfg = new PopupConfig();
        PopupMenu menu = new PopupMenu(activity);
        PopupMenuItem itemMale = new PopupMenuItem(activity);
        itemMale.setTitle(activity.getString(AppResources.StringIds.male));
        // Ids 1 and 2 are matched again in onItemClick to choose which name to report.
        itemMale.setItemId(1);

        menu.addItem(itemMale);

        PopupMenuItem itemFemale = new PopupMenuItem(activity);
        itemFemale.setTitle(activity.getString(AppResources.StringIds.female));
        itemFemale.setItemId(2);

        menu.addItem(itemFemale);


        cfg.layoutId = AppResources.LayoutIds.genderMenu;
        cfg.itemConfig.layoutId = AppResources.LayoutIds.genderMenuItem;
        cfg.title = activity.getString(AppResources.StringIds.genderTitle);
        cfg.cancelText = activity.getString(AppResources.StringIds.cancel);
        cfg.menu = menu;

        View finalAnchorView = anchorView == null ? activity.getWindow().getDecorView() : anchorView;

        // The width is the anchor width minus the offset. A 720 px anchor with a 20 px offset in
        // portrait, doubled to 40, gives a 680 px menu.
        currentMenu = PopupDialog.create(activity, cfg, finalAnchorView.getWidth() - offset, height, new PopupDialog.ItemListener() {
            @Override
            public void onDismiss(PopupDialog dialog) {

            }

            @Override
            public void onItemClick(MenuItem item) {
                int itemId = item.getItemId();
                // -1: back, -2: cancel
                if (itemId != -1) {
                    // Cancel only dismisses the menu and does not call the listener; ids other
                    // than 1, 2 and -2 are also ignored.
                    if (itemId == -2) {
                        //dismiss
                        currentMenu.dismiss();
                    } else if (itemId == 1) {//male
                        // The name is read again from resources rather than taken from the clicked
                        // item's title.
                        listener.onItemSelected(itemId, activity.getResources().getString(AppResources.StringIds.male));
                    } else if (itemId == 2) {//female
                        listener.onItemSelected(itemId, activity.getResources().getString(AppResources.StringIds.female));
                    }
                }
            }
        });


        if (((Activity) ElmeTiaManager.getContext()).getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            // In portrait the doubled offset is split evenly: with offset 40 the menu starts 20 px
            // in, which leaves 20 px on each side of a 680 px menu. A y offset of minus its own
            // height draws the menu over the anchor instead of below it.
            currentMenu.showAsDropDown(finalAnchorView, offset / 2, -currentMenu.getHeight());
        } else {
            // In landscape the left edge stays aligned with the anchor, and the menu is raised by
            // one more offset above that position.
            currentMenu.showAsDropDown(finalAnchorView, 0, -currentMenu.getHeight() - offset);
        }


    }
}
