/*
 * Holds the plain settings PopupDialog.create reads: which layouts to inflate, the texts to show,
 * the menu and how rows look.
 */
package com.elmetia.widget.popup;

import android.graphics.drawable.Drawable;
import android.view.Menu;

/**
 * What a PopupDialog shows. Every id is a layout. The frame is layoutId, or background when
 * layoutId is 0; style's arrows are layouts shown under the frame.
 */
public class PopupConfig {

    public static class Style {
        public int normalArrow;
        /** Shown instead of normalArrow while an item is pressed. */
        public int pressedArrow;
    }

    public static class ItemConfig {
        /** A layout whose root is a TextView; 0 takes the framework's simple list item. */
        public int layoutId;
        public Drawable background;
    }

    public int layoutId;
    public int background;
    /** Index of the item shown as chosen; -1 marks none. */
    public int selectedIndex = -1;
    /**
     * A null title, subtitle or cancel text hides that view in the layout.
     */
    public String title;
    public String subtitle;
    public String cancelText;
    /**
     * Only its visible items are listed, and selectedIndex counts among those; null gives an empty
     * list.
     */
    public Menu menu;
    public Style style = new Style();
    public ItemConfig itemConfig = new ItemConfig();
}
