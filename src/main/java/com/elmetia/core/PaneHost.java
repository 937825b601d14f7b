/*
 * Host contract: supplies the activity, installs and finishes the pane, and names the starting
 * tab.
 */
package com.elmetia.core;

import android.app.Activity;
import android.view.View;

public interface PaneHost {
    Activity getActivity();
    void setKTPane(View paneView);
    void finishPane();
    int getTargetTab();
    MainPane getMainPane();
	void closePane();
}
