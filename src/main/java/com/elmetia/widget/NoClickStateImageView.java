/*
 * Ignores a press that arrives while its parent is pressed, so the image reacts only to its own
 * touches.
 */
package com.elmetia.widget;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

/**
 * An image inside a clickable row that shows as pressed only when it is pressed itself, not when
 * the row passes its pressed state down.
 */
public class NoClickStateImageView extends ImageView {

    public NoClickStateImageView(Context context) {
        super(context);
    }

    @Override
    public void setPressed(boolean pressed) {
        // Unpressing always goes through, so a release still clears the state.
        if (pressed && getParent() instanceof View && ((View) getParent()).isPressed()) {
            return;
        }
        super.setPressed(pressed);
    }
}
