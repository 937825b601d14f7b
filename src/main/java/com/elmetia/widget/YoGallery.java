/*
 * Scales every unselected child of the Gallery about its centre by the scale factor when drawing,
 * and leaves the selected one untouched.
 */
package com.elmetia.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.Gallery;

/**
 * A Gallery that can shrink the items beside the centred one. A scale factor of 0 or less shows
 * every item at full size.
 */
public class YoGallery extends Gallery {

    private float scaleFactor;

    public YoGallery(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Needed for the Gallery to ask getChildStaticTransformation about each child.
        setStaticTransformationsEnabled(true);
    }

    public void setScaleFactor(float scaleFactor) {
        this.scaleFactor = scaleFactor;
        invalidate();
    }

    @Override
    protected boolean getChildStaticTransformation(View child, Transformation t) {
        // Cleared first so nothing from an earlier use of t carries over; with a factor of 0.8 a
        // 200-pixel item is drawn 160 pixels wide around its centre.
        t.clear();
        if (scaleFactor <= 0 || child == getSelectedView()) {
            return false;
        }
        t.setTransformationType(Transformation.TYPE_MATRIX);
        t.getMatrix().setScale(scaleFactor, scaleFactor, child.getWidth() / 2f, child.getHeight() / 2f);
        return true;
    }
}
