/*
 * Builds a focusable popup from a PopupConfig and reports answers to an ItemListener. create
 * inflates the content into a vertical frame with the optional arrows below it. It then fills the
 * texts, lists the menu's visible items and wires the cancel button, list clicks and arrow
 * swapping. Every answer goes through report, which marks the dialog answered; dismiss sends id -1
 * only when nothing was answered, then tells the listener that the popup closed.
 */
package com.elmetia.widget.popup;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.elmetia.res.AppResources;

import java.util.ArrayList;

/**
 * A popup menu built from a PopupConfig: optional title, subtitle and cancel button over a list of
 * the menu's visible items, with an arrow layout under it.
 */
public class PopupDialog extends PopupWindow {

    /**
     * Gets the chosen item. The cancel button reports id -2 and leaves the popup open; closing it
     * without a choice (back key, touch outside) reports id -1.
     */
    public interface ItemListener {
        void onItemClick(MenuItem item);

        void onDismiss(PopupDialog dialog);
    }

    private ItemListener listener;
    private boolean answered;

    private PopupDialog(View contentView, int width, int height, ItemListener listener) {
        // The true argument makes the popup focusable, so it receives key events such as back.
        super(contentView, width, height, true);
        this.listener = listener;
        // Without a background the back key and outside touches would not close the popup.
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setOutsideTouchable(true);
    }

    public static PopupDialog create(final Activity activity, final PopupConfig cfg, int width, int height, ItemListener listener) {
        LayoutInflater inflater = LayoutInflater.from(activity);
        LinearLayout frame = new LinearLayout(activity);
        frame.setOrientation(LinearLayout.VERTICAL);
        View content = inflater.inflate(cfg.layoutId != 0 ? cfg.layoutId : cfg.background, frame, false);
        // The content takes all the height the arrows leave, through weight 1 and a height of 0.
        frame.addView(content, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        final View normalArrow = addArrow(inflater, frame, cfg.style.normalArrow);
        // Both arrows are stacked under the content; the pressed one starts hidden and only the
        // touch listener below shows it.
        final View pressedArrow = addArrow(inflater, frame, cfg.style.pressedArrow);
        if (pressedArrow != null) {
            pressedArrow.setVisibility(View.GONE);
        }
        // Created before the listeners so that their closures can call report and dismiss on it.
        final PopupDialog dialog = new PopupDialog(frame, width, height, listener);

        setText(content, AppResources.ViewIds.title, cfg.title);
        setText(content, AppResources.ViewIds.subtitle, cfg.subtitle);
        TextView cancel = setText(content, AppResources.ViewIds.cancelButton, cfg.cancelText);
        if (cancel != null) {
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A new item with id -2 stands for cancel; report marks the dialog answered,
                    // so a later dismiss sends no -1.
                    PopupMenuItem item = new PopupMenuItem(activity);
                    item.setItemId(-2);
                    dialog.report(item);
                }
            });
        }

        final ArrayList<MenuItem> items = new ArrayList<MenuItem>();
        Menu menu = cfg.menu;
        // Hidden items are left out, so list positions and selectedIndex count visible items only.
        for (int i = 0; menu != null && i < menu.size(); i++) {
            if (menu.getItem(i).isVisible()) {
                items.add(menu.getItem(i));
            }
        }
        // The content layout must contain a ListView with this id, since the result is used
        // without a null check.
        ListView list = (ListView) content.findViewById(AppResources.ViewIds.listView);
        list.setAdapter(new BaseAdapter() {
            public int getCount() {
                return items.size();
            }

            public Object getItem(int position) {
                return items.get(position);
            }

            public long getItemId(int position) {
                return position;
            }

            public View getView(int position, View convertView, ViewGroup parent) {
                // Rows are inflated once and then recycled; title and typeface are set on every
                // bind so a recycled row never keeps another item's style.
                if (convertView == null) {
                    int layoutId = cfg.itemConfig.layoutId != 0 ? cfg.itemConfig.layoutId : android.R.layout.simple_list_item_1;
                    convertView = LayoutInflater.from(activity).inflate(layoutId, parent, false);
                    if (cfg.itemConfig.background != null) {
                        // Each row needs its own copy; one drawable cannot serve several views.
                        convertView.setBackgroundDrawable(cfg.itemConfig.background.getConstantState().newDrawable());
                    }
                }
                // The row layout's root must be a TextView, as the cast requires.
                TextView text = (TextView) convertView;
                text.setText(items.get(position).getTitle());
                text.setTypeface(null, position == cfg.selectedIndex ? Typeface.BOLD : Typeface.NORMAL);
                return convertView;
            }
        });
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Reporting first sets answered, so the dismiss that follows sends no -1.
                dialog.report(items.get(position));
                dialog.dismiss();
            }
        });
        if (normalArrow != null && pressedArrow != null) {
            list.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Down and move show the pressed arrow; up, cancel and any other action bring
                    // back the normal one. Returning false lets the list still scroll and take
                    // clicks.
                    boolean pressed = event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE;
                    pressedArrow.setVisibility(pressed ? View.VISIBLE : View.GONE);
                    normalArrow.setVisibility(pressed ? View.GONE : View.VISIBLE);
                    return false;
                }
            });
        }
        if (cfg.selectedIndex >= 0) {
            // Brings the chosen row into view when the popup opens.
            list.setSelection(cfg.selectedIndex);
        }
        return dialog;
    }

    private static View addArrow(LayoutInflater inflater, LinearLayout frame, int layoutId) {
        // A layout id of 0 means no arrow, and callers treat the null as absent.
        if (layoutId == 0) {
            return null;
        }
        View arrow = inflater.inflate(layoutId, frame, false);
        frame.addView(arrow);
        return arrow;
    }

    /**
     * Shows the text in the view of that id, or hides the view when there is no text. Layouts
     * without such a view are left as they are.
     */
    private static TextView setText(View content, int id, String text) {
        TextView view = (TextView) content.findViewById(id);
        if (view != null) {
            view.setText(text);
            view.setVisibility(text == null ? View.GONE : View.VISIBLE);
        }
        // Returned so create can attach the cancel listener, or null when the layout lacks the
        // view.
        return view;
    }

    private void report(MenuItem item) {
        answered = true;
        listener.onItemClick(item);
    }

    @Override
    public void dismiss() {
        // Calls made after the popup has closed do nothing, so the listener never hears of one
        // closing twice.
        if (!isShowing()) {
            return;
        }
        super.dismiss();
        // Runs after the window is gone, so the -1 item and then onDismiss arrive with the popup
        // already closed.
        if (!answered) {
            PopupMenuItem item = new PopupMenuItem(getContentView().getContext());
            item.setItemId(-1);
            report(item);
        }
        listener.onDismiss(this);
    }
}
