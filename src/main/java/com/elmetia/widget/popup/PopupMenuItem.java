/*
 * Stores a menu entry's id, group, order, title, icon and flags as plain fields behind MenuItem's
 * setters and getters. The setters return the item itself so calls can be chained. PopupMenu
 * builds items through the package-private constructor, while PopupDialog makes bare items through
 * the public constructor and gives them an id such as -2 or -1 afterwards.
 */
package com.elmetia.widget.popup;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.ActionProvider;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;

/**
 * One entry of a PopupMenu. Unlike the framework's items its id can be set after creation;
 * shortcuts, intents and the action-bar parts of MenuItem do nothing here.
 */
public class PopupMenuItem implements MenuItem {

    private Context context;
    private int itemId;
    private int groupId;
    private int order;
    private CharSequence title;
    private Drawable icon;
    private boolean checkable;
    private boolean checked;
    /**
     * Items start visible and enabled; PopupDialog lists only the ones still visible.
     */
    private boolean visible = true;
    private boolean enabled = true;

    /**
     * Leaves group, id and order at 0 and the title null.
     */
    public PopupMenuItem(Context context) {
        this.context = context;
    }

    /**
     * Package-private, so outside the package items come only through PopupMenu.add or the bare
     * constructor.
     */
    PopupMenuItem(Context context, int groupId, int itemId, int order, CharSequence title) {
        this(context);
        this.groupId = groupId;
        this.itemId = itemId;
        this.order = order;
        this.title = title;
    }

    public void setItemId(int itemId) {
        // Lets PopupDialog mark the cancel and no-choice items after creation; nothing checks that
        // the id is unique.
        this.itemId = itemId;
    }

    @Override
    public int getItemId() {
        return itemId;
    }

    @Override
    public int getGroupId() {
        return groupId;
    }

    @Override
    public int getOrder() {
        return order;
    }

    @Override
    public MenuItem setTitle(CharSequence title) {
        this.title = title;
        return this;
    }

    @Override
    public MenuItem setTitle(int titleRes) {
        // The string is looked up at once through the item's context.
        return setTitle(context.getString(titleRes));
    }

    @Override
    public CharSequence getTitle() {
        return title;
    }

    @Override
    public MenuItem setTitleCondensed(CharSequence title) {
        return this;
    }

    @Override
    public CharSequence getTitleCondensed() {
        // No condensed title is kept, so the full title is returned.
        return title;
    }

    @Override
    public MenuItem setIcon(Drawable icon) {
        this.icon = icon;
        return this;
    }

    @Override
    public MenuItem setIcon(int iconRes) {
        // A resource id of 0 clears the icon instead of being looked up.
        icon = iconRes == 0 ? null : context.getResources().getDrawable(iconRes);
        return this;
    }

    @Override
    public Drawable getIcon() {
        return icon;
    }

    @Override
    public MenuItem setIntent(Intent intent) {
        // The intent is not kept, and getIntent always returns null.
        return this;
    }

    @Override
    public Intent getIntent() {
        return null;
    }

    @Override
    public MenuItem setShortcut(char numericChar, char alphaChar) {
        // Shortcuts are discarded, and both shortcut getters answer 0.
        return this;
    }

    @Override
    public MenuItem setNumericShortcut(char numericChar) {
        return this;
    }

    @Override
    public char getNumericShortcut() {
        return 0;
    }

    @Override
    public MenuItem setAlphabeticShortcut(char alphaChar) {
        return this;
    }

    @Override
    public char getAlphabeticShortcut() {
        return 0;
    }

    @Override
    public MenuItem setCheckable(boolean checkable) {
        this.checkable = checkable;
        return this;
    }

    @Override
    public boolean isCheckable() {
        return checkable;
    }

    @Override
    public MenuItem setChecked(boolean checked) {
        // Stored whether or not the item is checkable, and other items are not unchecked.
        this.checked = checked;
        return this;
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public MenuItem setVisible(boolean visible) {
        this.visible = visible;
        return this;
    }

    @Override
    public boolean isVisible() {
        return visible;
    }

    @Override
    public MenuItem setEnabled(boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public boolean hasSubMenu() {
        // No item has a sub menu, and getSubMenu always gives null.
        return false;
    }

    @Override
    public SubMenu getSubMenu() {
        return null;
    }

    /** Clicks reach the PopupDialog's listener instead. */
    @Override
    public MenuItem setOnMenuItemClickListener(OnMenuItemClickListener menuItemClickListener) {
        return this;
    }

    @Override
    public ContextMenu.ContextMenuInfo getMenuInfo() {
        // No context-menu info is attached.
        return null;
    }

    /**
     * The action-bar methods keep nothing: views and providers read back as null and expanding
     * never succeeds.
     */
    @Override
    public void setShowAsAction(int actionEnum) {
    }

    @Override
    public MenuItem setShowAsActionFlags(int actionEnum) {
        return this;
    }

    @Override
    public MenuItem setActionView(View view) {
        return this;
    }

    @Override
    public MenuItem setActionView(int resId) {
        return this;
    }

    @Override
    public View getActionView() {
        return null;
    }

    @Override
    public MenuItem setActionProvider(ActionProvider actionProvider) {
        return this;
    }

    @Override
    public ActionProvider getActionProvider() {
        return null;
    }

    @Override
    public boolean expandActionView() {
        return false;
    }

    @Override
    public boolean collapseActionView() {
        return false;
    }

    @Override
    public boolean isActionViewExpanded() {
        return false;
    }

    @Override
    public MenuItem setOnActionExpandListener(OnActionExpandListener listener) {
        return this;
    }
}
