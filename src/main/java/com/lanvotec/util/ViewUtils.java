/*
 * Stops whatever animation is set on a view, doing nothing for a null view.
 */
package com.lanvotec.util;

import android.view.View;

public class ViewUtils {

	/**
	 * Clears what an earlier animation left on the view.
	 */
	public static void reset(View view) {
		if (view != null) {
			view.clearAnimation();
		}
	}
}
