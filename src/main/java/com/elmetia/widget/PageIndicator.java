/*
 * Draws pageCount copies of the normal drawable in a centred row and swaps in the selected
 * drawable at currentPage. Measuring and drawing both size each slot through dotSize, so the two
 * drawables share one slot size and the measured width matches the row that onDraw centres.
 */
package com.elmetia.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of one dot per page, centred; the current page's dot uses the selected drawable.
 */
public class PageIndicator extends View {

    private Drawable normalDrawable;
    private Drawable selectedDrawable;
    private int pageCount;
    private int currentPage;
    private int spacing;

    public PageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setNormalDrawable(int resId) {
        normalDrawable = getResources().getDrawable(resId);
        requestLayout();
    }

    public void setSelectedDrawable(int resId) {
        selectedDrawable = getResources().getDrawable(resId);
        requestLayout();
    }

    public void setPageCount(int pageCount) {
        this.pageCount = pageCount;
        // A current page beyond the new count falls back to the first page.
        if (currentPage >= pageCount) {
            currentPage = 0;
        }
        requestLayout();
        invalidate();
    }

    public void setSpacing(int spacing) {
        this.spacing = spacing;
        requestLayout();
        invalidate();
    }

    public void setCurrentPage(int currentPage) {
        // Redraws without a new layout, since the page does not affect the size.
        this.currentPage = currentPage;
        invalidate();
    }

    private int dotSize(boolean width) {
        int size = 0;
        // Takes the larger intrinsic size of the two drawables so either one fits the same slot.
        for (Drawable d : new Drawable[]{normalDrawable, selectedDrawable}) {
            if (d != null) {
                size = Math.max(size, width ? d.getIntrinsicWidth() : d.getIntrinsicHeight());
            }
        }
        // Drawables without a size of their own (plain colours) are drawn as the view's height.
        return size > 0 ? size : Math.max(getHeight() - getPaddingTop() - getPaddingBottom(), 0);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Five pages with 10-pixel dots and 4-pixel spacing need 5 × 14 - 4 = 66 pixels plus
        // padding; with no pages the max keeps the width at 0 instead of minus the spacing.
        int w = getPaddingLeft() + getPaddingRight() + Math.max(pageCount * (dotSize(true) + spacing) - spacing, 0);
        int h = getPaddingTop() + getPaddingBottom() + dotSize(false);
        setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = dotSize(true);
        int h = dotSize(false);
        // In a 100-pixel view, that 66-pixel row starts at (100 - 66) / 2 = 17.
        int x = (getWidth() - (pageCount * (w + spacing) - spacing)) / 2;
        int y = (getHeight() - h) / 2;
        for (int i = 0; i < pageCount; i++) {
            Drawable d = i == currentPage ? selectedDrawable : normalDrawable;
            if (d != null) {
                d.setBounds(x, y, x + w, y + h);
                d.draw(canvas);
            }
            x += w + spacing;
        }
    }
}
