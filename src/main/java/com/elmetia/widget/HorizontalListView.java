/*
 * Shows every adapter item as a child in one row and shifts them all by a single horizontal
 * offset. A data change sets a flag, and the next layout acts on it by rebinding, measuring and
 * adding every view. Each layout then sums the widths to get the furthest offset and places the
 * row through moveTo. A GestureDetector fed from both touch paths turns drags into moves, flings
 * into a Scroller run that computeScroll follows, and taps into item clicks.
 */
package com.elmetia.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

/**
 * Lays its adapter's views out in one row and scrolls them sideways. Every view is made at once,
 * which suits the short galleries it shows. A tap on an item that no clickable child takes goes to
 * the item click listener.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

    /**
     * Cleared to keep the current touch from scrolling any row; the next touch sets it again.
     */
    private static boolean scrollEnabled = true;

    private ListAdapter adapter;
    private boolean dataChanged;
    /**
     * Item to bring to the left edge at the next layout, or -1 once applied so that later layouts
     * keep the current offset.
     */
    private int selection;
    /**
     * Pixels the row is shifted left; moveTo keeps it within 0 and maxOffset.
     */
    private int offset;
    private int maxOffset;
    /**
     * True once the current touch has scrolled; it makes the row intercept that touch.
     */
    private boolean scrolling;
    private GestureDetector detector;
    private Scroller scroller;

    private DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            dataChanged = true;
            requestLayout();
        }

        @Override
        public void onInvalidated() {
            onChanged();
        }
    };

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new Scroller(context);
        detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                scrollEnabled = true;
                scrolling = false;
                scroller.forceFinished(true);
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (scrollEnabled) {
                    scrolling = true;
                    // distanceX is the previous x minus the current x, so a finger moving left by
                    // 30 pixels raises the offset by 30.
                    moveTo(offset + (int) distanceX);
                }
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (scrollEnabled) {
                    // The velocity is negated because a rightward fling heads toward offset 0.
                    // invalidate starts the drawing that calls computeScroll, which follows the
                    // Scroller within 0 and maxOffset.
                    scroller.fling(offset, 0, (int) -velocityX, 0, 0, maxOffset, 0, 0);
                    invalidate();
                }
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                for (int i = 0; i < getChildCount(); i++) {
                    View child = getChildAt(i);
                    // Subtracting the child's left and top turns the tap into the child-local
                    // point that hasClickableAt expects. Index i is also the adapter position,
                    // since one view is added per item, in order.
                    if (contains(child, e.getX(), e.getY()) && !hasClickableAt(child, e.getX() - child.getLeft(), e.getY() - child.getTop())) {
                        performItemClick(child, i, adapter.getItemId(i));
                        break;
                    }
                }
                return true;
            }
        });
    }

    public static void setScrollEnabled(boolean enabled) {
        scrollEnabled = enabled;
    }

    @Override
    public ListAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(observer);
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
        }
        removeAllViewsInLayout();
        selection = 0;
        dataChanged = true;
        requestLayout();
    }

    @Override
    public View getSelectedView() {
        return getChildAt(selection);
    }

    /**
     * Scrolls so that the item at position starts at the left edge, as far as the row allows.
     */
    @Override
    public void setSelection(int position) {
        // Applied at the next layout; an index past the last item leaves the row at its start,
        // because no child matches it.
        selection = position;
        requestLayout();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (adapter == null) {
            return;
        }
        if (dataChanged) {
            dataChanged = false;
            // Views already made are handed back to the adapter to be rebound.
            View[] old = new View[getChildCount()];
            for (int i = 0; i < old.length; i++) {
                old[i] = getChildAt(i);
            }
            removeAllViewsInLayout();
            int height = bottom - top - getPaddingTop() - getPaddingBottom();
            for (int i = 0; i < adapter.getCount(); i++) {
                // Child i gets the old view at the same index as its convertView, when there was
                // one.
                View child = adapter.getView(i, i < old.length ? old[i] : null, this);
                ViewGroup.LayoutParams lp = child.getLayoutParams();
                if (lp == null) {
                    lp = generateDefaultLayoutParams();
                }
                addViewInLayout(child, -1, lp, true);
                // Pixel widths are exact and any other width is measured unbounded; pixel heights
                // are exact and other heights are capped at the padded height.
                child.measure(lp.width > 0 ? MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY) : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                        lp.height > 0 ? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY) : MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
            }
        }
        int width = 0;
        int selectionLeft = 0;
        for (int i = 0; i < getChildCount(); i++) {
            if (i == selection) {
                selectionLeft = width;
            }
            width += getChildAt(i).getMeasuredWidth();
        }
        // Children totalling 900 pixels in a 400-pixel view with 10 pixels of padding on each side
        // give 900 - 400 + 20 = 520; a row that fits gives 0 and cannot scroll.
        maxOffset = Math.max(0, width - (right - left) + getPaddingLeft() + getPaddingRight());
        if (selection >= 0) {
            offset = selectionLeft;
            selection = -1;
        }
        moveTo(offset);
    }

    /**
     * Moves the row to the given distance from its start, kept within the row's length.
     */
    private void moveTo(int newOffset) {
        // With maxOffset 520, a request of 600 becomes 520 and -40 becomes 0. Children are then
        // placed one after another, starting from the left padding minus the offset.
        offset = Math.max(0, Math.min(newOffset, maxOffset));
        int x = getPaddingLeft() - offset;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.layout(x, getPaddingTop(), x + child.getMeasuredWidth(), getPaddingTop() + child.getMeasuredHeight());
            x += child.getMeasuredWidth();
        }
        invalidate();
    }

    @Override
    public void computeScroll() {
        // Each frame of a fling moves the row to the Scroller's position until the fling finishes
        // or onDown stops it.
        if (scroller.computeScrollOffset()) {
            moveTo(scroller.getCurrX());
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The detector also sees events still bound for the children, so a drag that starts on a
        // child is noticed.
        detector.onTouchEvent(ev);
        // Once the finger moves sideways the row takes the rest of the touch from its children.
        return scrolling;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        detector.onTouchEvent(event);
        return true;
    }

    private static boolean contains(View v, float x, float y) {
        return x >= v.getLeft() && x < v.getRight() && y >= v.getTop() && y < v.getBottom();
    }

    private static boolean hasClickableAt(View v, float x, float y) {
        // A tap belongs to a child when that view, or any visible descendant under the point, is
        // clickable; the point is shifted into each level's coordinates.
        if (v.isClickable()) {
            return true;
        }
        if (v instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) v;
            for (int i = 0; i < group.getChildCount(); i++) {
                View child = group.getChildAt(i);
                if (child.getVisibility() == VISIBLE && contains(child, x, y)
                        && hasClickableAt(child, x - child.getLeft(), y - child.getTop())) {
                    return true;
                }
            }
        }
        return false;
    }
}
