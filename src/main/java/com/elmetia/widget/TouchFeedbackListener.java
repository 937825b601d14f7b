/*
 * Sets the alpha of the touched view's drawable to 128 out of 255 on press, and back to full on
 * release, outside or cancel.
 */
package com.elmetia.widget;

import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

/**
 * Dims a view's image (or else its background) while it is touched. It returns false, so the same
 * touch still reaches click handling.
 */
public class TouchFeedbackListener implements View.OnTouchListener {

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        Drawable d = v.getBackground();
        // An ImageView's own image wins over its background; a view with neither gets no feedback.
        if (v instanceof ImageView && ((ImageView) v).getDrawable() != null) {
            d = ((ImageView) v).getDrawable();
        }
        if (d != null) {
            // Moves and other actions leave the alpha as it is, so a finger sliding off the view
            // keeps it dimmed until the touch ends.
            int action = event.getAction();
            // mutate keeps the alpha change off other views that share the same resource.
            if (action == MotionEvent.ACTION_DOWN) {
                d.mutate().setAlpha(128);
                v.invalidate();
            } else if (action == MotionEvent.ACTION_UP
                    || action == MotionEvent.ACTION_OUTSIDE
                    || action == MotionEvent.ACTION_CANCEL) {
                d.mutate().setAlpha(255);
                v.invalidate();
            }
        }
        return false;
    }
}
