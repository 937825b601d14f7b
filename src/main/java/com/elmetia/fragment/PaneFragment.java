/*
 * Lets the MainPane appear inside the game's own layout instead of in a separate activity. create
 * builds the fragment and hands it the pane and tab. In onCreate the pane builds its view and
 * gives it to setKTPane, which holds it until onCreateView supplies the frame. Start and stop
 * become the pane's show and hide events. finishPane removes the fragment through a transaction.
 */
package com.elmetia.fragment;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.elmetia.core.MainPane;
import com.elmetia.core.PaneHost;
import com.elmetia.page.NavigablePage;
import com.elmetia.tab.TabManager;

/**
 * Fragment that hosts the MainPane inside the game's own content view. It is registered as the
 * current host when constructed, and the pane gets the fragment's lifecycle events.
 */
@SuppressLint("NewApi")
public class PaneFragment extends Fragment implements PaneHost,
		TabManager.PageFactory {

	private int selectedTab;
	private MainPane pane;
	private View paneView;
	private FrameLayout frame;

	public PaneFragment() {
		// Every instance becomes the current host as soon as it is built, including those made by
		// create.
		MainPane.setCurrentHost(this);
	}

	/**
	 * Use this rather than the constructor. The lifecycle callbacks use pane, which only this
	 * sets.
	 */
	public static PaneFragment create(MainPane pane, int selectedTab) {
		PaneFragment fragment = new PaneFragment();
		fragment.selectedTab = selectedTab;
		fragment.pane = pane;
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The pane may call setKTPane from here, before the frame exists; that is why the view is
		// kept.
		pane.onCreate(savedInstanceState, this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		frame = new FrameLayout(getActivity());
		// When the view hierarchy is rebuilt, the kept pane view goes into the new frame.
		if (paneView != null) {
			setKTPane(paneView);
		}
		return frame;
	}

	@Override
	public void onStart() {
		super.onStart();
		pane.onPaneShow(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		pane.onPaneHide(this);
	}

	@Override
	public NavigablePage createPage(int index) {
		return pane.createPage(index);
	}

	/**
	 * The pane view is built in onCreate, before the fragment has a view, so it is kept and added
	 * once the frame exists.
	 */
	@Override
	public void setKTPane(View paneView) {
		this.paneView = paneView;
		if (frame != null) {
			// A view can have only one parent, and addView throws IllegalStateException for a view
			// that is still attached. It is therefore detached from the old frame first.
			if (paneView.getParent() != null)
				((ViewGroup) paneView.getParent()).removeView(paneView);
			frame.removeAllViews();
			frame.addView(paneView);
		}
	}

	@Override
	public void finishPane() {
		// Removes only this fragment; the activity around it keeps running.
		getFragmentManager().beginTransaction().remove(this).commit();
	}

	@Override
	public int getTargetTab() {
		return selectedTab;
	}

	@Override
	public MainPane getMainPane() {
		return pane;
	}

	@Override
	public void closePane() {
		// Puts the kept pane view back into the frame, reattaching it if it had been moved.
		setKTPane(paneView);
	}
}
