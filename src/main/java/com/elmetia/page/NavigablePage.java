/*
 * Base for pages that each own a FrameLayout root, are shown inside a parent ViewGroup or a
 * Dialog, and are chained back through previousPage links. The constructor registers the page with
 * PageStack and builds the empty root. The first showIn or showInDialog inflates the layout, binds
 * views and click ids, and runs onInitData once. goNextPage adds the next page to this page's
 * parent. close reverses that: it unregisters the page, slides it out or detaches it, resumes the
 * previous page, then drops its references. Sub pages get a title bar whose default back button
 * closes the page.
 */
package com.elmetia.page;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvotec.util.KTLog;
import com.lanvotec.util.ViewUtils;
import com.elmetia.core.CommunityManager;
import com.elmetia.core.MainPane;
import com.elmetia.core.PaneHost;


import com.elmetia.res.AppResources.ColorIds;
import com.elmetia.res.AppResources.DimenIds;
import com.elmetia.res.AppResources.DrawableIds;
import com.elmetia.res.AppResources.LayoutIds;
import com.elmetia.res.AppResources.ViewIds;
import com.elmetia.ui.LoadingDialog;
import com.elmetia.widget.PullRefreshView;
import com.elmetia.widget.TouchFeedbackListener;

import java.util.Hashtable;

/**
 * Page that can navigate to another
 *
 */
public abstract class NavigablePage extends AnimatedPage implements Handler.Callback, View.OnClickListener, PullRefreshView.RefreshListener {

	/**
	 * Plain data read by updateTitleBar: a resource id of zero or less means no icon or
	 * background, and a null or empty string means no text.
	 */
	class TitleBarInfo {
		int leftResId;
		int rightResId;
		String leftText;
		String rightText;
		View.OnClickListener leftListener;
		View.OnClickListener rightListener;
		int leftBgId;
		int rightBgId;
		String title;
	}

	/**
	 * Indicate whether a title bar is shown
	 */
	private boolean subPage;
	/**
	 * Root view of this page
	 */
	private FrameLayout contentContainer;
	/**
	 * Root view of title bar in this page
	 */
	private View titleBarView;

	/**
	 * The last page
	 */
	protected NavigablePage previousPage;

	/**
	 * The initializer is called
	 */
	private boolean viewsInitialized;

	private boolean viewCreated;
	
	/**
	 * True between the start and end of this page's exit animation, set by the listener from
	 * createAnimationEndListener; goNextPage drops animated navigation while it is true.
	 */
	protected boolean animating;
	
	/**
	 * Set as the last step of close; from then on getContentView returns null, and goNextPage and
	 * close return at once.
	 */
	private boolean closed;

	/**
	 * Created on first use by getHandler.
	 */
	private Handler handler;
	/**
	 * Set by showInDialog so that close can cancel the dialog.
	 */
	private Dialog dialog;
	private LoadingDialog loadingIndicator;
	private PaneHost host;



	/**
	 * Called once per page, from handleFirstDisplay, after the views are inflated and bound, on
	 * the first showIn or showInDialog.
	 */
	protected abstract void onInitData();
	
	/**
	 * Create page
	 * @param isSubPage whether the page has a title bar
	 */
	public NavigablePage(boolean isSubPage) {
		// Registration comes first, so the page is in PageStack before it is ever shown;
		// PageStack.open depends on this when it skips the page itself.
		PageStack.register(this);
		
		this.subPage = isSubPage;
		// initialize runs before the root exists, and by Java rules before a subclass's own field
		// initializers, so an override must not rely on either.
		initialize();

		// create views
		createRootView();
	}

	public static Activity getCurrentActivity() {
		return MainPane.getCurrentActivity();
	}

	public void setHost(PaneHost host) {
		this.host = host;
	}


	protected void initialize() {

	}

	/**
	 * Runs on every show, and again when a page opened above this one closes.
	 */
	public void onDisplayed() {
		KTLog.d(this.getClass().getSimpleName() + "(" + this.hashCode() + ")", "onDisplayed");
	}
	
	/**
	 * Receives true after each show (after onInitData on the first one) and false when the root is
	 * detached.
	 */
	public void onDisplayChanged(boolean visible) {

	}

	public void goNextPage(NavigablePage page) {
		goNextPage(page, true);
	}

	/**
	 * Go to a new page from the current page, optionally with animation.
	 */
	public void goNextPage(NavigablePage page, boolean animated) {

		KTLog.d(this.getClass().getSimpleName() + "(" + this.hashCode() + ")", "goNextPage(" + page.getClass().getSimpleName() + ")");
		// if this page was closed, starting new pages will be ignored
		if (isClosed()) {
			return;
		}
		// Unanimated navigation always goes ahead; animated navigation is dropped while
		// an exit animation runs.
		if (!animated || !animating)
		{
			// ViewGroup.addView throws if the child already has a parent, so a root already in
			// this parent is removed before showIn adds it again.
			View v = page.getContentView();
			ViewGroup parent = (ViewGroup) getContentView().getParent();
			if (parent.indexOfChild(v) != -1) {
				parent.removeView(page.getContentView());
			}
			// This link is what lets the next page's close resume this page.
			page.setPreviousPage(NavigablePage.this);
			// The next page goes into the same parent as this page, added after this page's root.
			page.showIn((ViewGroup) getContentView().getParent());
			if (animated)
			{
				page.playEnterAnimation();
			}
		}
	}

	/**
	 * Order matters: the root is attached, then views are inflated, then onDisplayed runs, then
	 * the first-display or redisplay callback. addHeader only sets the frame background.
	 */
	public void showIn(ViewGroup parent, boolean addHeader) {
		final ViewGroup root = getContentView();
		
		if(addHeader)
		{
			root.setBackgroundResource(DrawableIds.frameBackground);
		}
		parent.addView(root);

		ViewUtils.reset(root);

		initViews();
		onDisplayed();

		// Both branches end in onDisplayChanged(true); only the first show also runs onInitData
		// before it.
		if (!firstDisplayed) {
			firstDisplayed = true;
			handleFirstDisplay();
		} else {
			onDisplayChanged(true);
		}
	}

	/**
	 * Unlike showIn, this inflates views before the root is placed in the dialog, and shows the
	 * dialog only after the data callbacks have run.
	 */
	public void showInDialog(Dialog dialog, boolean addHeader) {
		this.dialog 			= dialog;
		final ViewGroup root 	= getContentView();
		if(addHeader)
		{
			root.setBackgroundResource(DrawableIds.frameBackground);
		}
		initViews();

		dialog.setContentView(root);
		onDisplayed();

		if (!firstDisplayed) {
			firstDisplayed = true;
			handleFirstDisplay();
		} else {
			onDisplayChanged(true);
		}
		
		dialog.show();
		
	}

	private boolean	firstDisplayed;

	private void handleFirstDisplay() {
		KTLog.d(getClass().getSimpleName(), "onFirstDisplayed");
		onInitData();
		onDisplayChanged(true);
	}

	public void showIn(ViewGroup parent) {
		showIn(parent, false);
	}

	public boolean isClosed() {
		return closed;
	}

	protected boolean isAnimationEnabled() {
		return true;
	}
	
	/**
	 * Close this page
	 */
	public void close() {

		// Logged even for a repeated call, which then returns at the guard below.
		KTLog.d("LanvotecPage", "page closed: type=" + this.getClass().getSimpleName() + ", hash=" + this.hashCode());

		if (closed)
		{
			return;
		}
		if (dialog != null) {
			dialog.cancel();
			dialog 	= null;
		}
		// Unregistered before the animation starts, so PageStack.getTopPage stops returning this
		// page at once.
		PageStack.unregister(this);
		// The root is captured now because getContentView returns null once closed is set, and the
		// end listener still has to remove it.
		final View view = getContentView();
		ViewUtils.reset(view);
		
		// With an exit animation, removal from the parent is deferred to the animation end
		// listener; otherwise the root is detached at once.
		if (isAnimationEnabled() && getExitAnimation() != null)
		{
			getExitAnimation().setAnimationListener(createAnimationEndListener(view));
			playExitAnimation();
			
		}
		else
		{
			removeFromParent();
		}
		
		onBeforeDestroy();
		
		// The page that opened this one gets onResumed and onDisplayed only if it is still open.
		if (previousPage != null && !previousPage.isClosed()) {
			previousPage.onResumed();
			previousPage.onDisplayed();
		}
		releaseResources();
		
		// Set last, because playExitAnimation and releaseResources above still need getContentView
		// and contentContainer.
		closed 	= true;
		
	}

	protected void onBeforeDestroy()
	{
		
	}
	
	/**
	 * Hides the loading dialog, unbinds click and touch listeners from the clickable ids, and
	 * drops view and page references.
	 */
	protected void releaseResources()
	{
		hideLoading();
		final int[] viewsHasClickEvent	= getClickableViewIds();
		if (viewsHasClickEvent != null)
		{
			final int len	= viewsHasClickEvent.length;
			for(int i=0;i<len;i++)
			{
				// Looks views up in contentContainer, so this loop has to run before the field is
				// nulled below.
				final View view	= contentContainer.findViewById(viewsHasClickEvent[i]);
				if (view != null)
				{
					view.setOnClickListener(null);
					view.setOnTouchListener(null);
				}
			}
		}
		titleBarInfo 	= null;
		titleBarView	= null;
		contentContainer	= null;
		previousPage	= null;
		loadingIndicator			= null;
	}
	
	protected void onResumed() {

	}

	/**
	 * Reports onDisplayChanged(false) even when the root had no parent.
	 */
	public void removeFromParent() {
		final View root = getContentView();
		if (root.getParent() != null) {
			((ViewGroup) root.getParent()).removeView(root);
		}
		onDisplayChanged(false);
	}

	private void setPreviousPage(NavigablePage page) {
		previousPage = page;
	}

	/**
	 * With a non-null parent, LayoutInflater.inflate attaches the layout to it and returns the
	 * parent, not the inflated view.
	 */
	protected View inflateLayout(int layoutRes, ViewGroup parent) {
		Activity activity = getCurrentActivity();
		LayoutInflater inflater = activity.getLayoutInflater();
		return inflater.inflate(layoutRes, parent);
	}

	/**
	 * Returns null once the page is closed; if the container is null while the page is open, it
	 * rebuilds the root and the default title bar info.
	 */
	public ViewGroup getContentView() {
		if (isClosed())
		{
			return null;
		}
		if (contentContainer == null)
		{
			createRootView();
			setupTitleBar();
		}
		return contentContainer;
	}

	/**
	 * Each id found under rootView gets this page as its click listener and a new
	 * TouchFeedbackListener; ids with no view are skipped.
	 */
	private void bindClickListeners(View rootView) {
		final int[] viewsHasClickEvent	= getClickableViewIds();
		if (viewsHasClickEvent != null)
		{
			final int len	= viewsHasClickEvent.length;
			for(int i=0;i<len;i++)
			{
				final View view	= rootView.findViewById(viewsHasClickEvent[i]);
				if (view != null)
				{
					view.setOnClickListener(this);
					view.setOnTouchListener(new TouchFeedbackListener());
				}
			}
		}
	}

	/**
	 * Initialize the views
	 */
	private void initViews() {
		// Runs once per page, however often it is shown.
		if (viewsInitialized)
		{
			return;
		}
		viewsInitialized 	= true;
		
		View contentView = null;
		// A sub page stacks the title bar above its layout in a vertical LinearLayout, which then
		// goes into the root.
		if (subPage) {

			// create normal panel
			LinearLayout lay = new LinearLayout(getCurrentActivity());
			lay.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
			lay.setOrientation(LinearLayout.VERTICAL);
			titleBarView = createTitleBar();
			lay.addView(titleBarView);
			// Returns lay, since inflateLayout attaches to its parent, so contentView here
			// includes the title bar.
			contentView = inflateLayout(getLayoutId(), lay);
			contentContainer.addView(lay);
		} else {
			// Returns contentContainer itself, for the same reason.
			contentView = inflateLayout(getLayoutId(), contentContainer);
		}
		if (subPage) {
			// Must follow createTitleBar, because updateTitleBar does nothing while titleBarView
			// is null.
			setupTitleBar();
		}
		
		onPageViewReady(getCurrentActivity(), getContentView());

		// A PullRefreshView anywhere under the root reports refreshes to this page's onRefresh.
		PullRefreshView pullRefreshView = (PullRefreshView) contentContainer.findViewById(ViewIds.pullRefreshView);
		if (pullRefreshView != null) {
			pullRefreshView.setRefreshListener(this);
		}
		bindClickListeners(contentView);
		bindViews(contentView);
		bindClickListeners(contentView);

		// add more game
		Hashtable<String, Object> mgConfig = getMgConfig();
		// A non-null getMgConfig adds a button that opens a new MoreGamesListPage on each click.
		if (mgConfig != null) {
 			Activity act = getCurrentActivity();
 	        // attachToRoot is false, so the button is added explicitly as the last child of the
 	        // root and is drawn above the content.
 	        View mgBtn = act.getLayoutInflater().inflate(LayoutIds.moreGamesButton, contentContainer, false);
			contentContainer.addView(mgBtn);
	        
	        mgBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					MoreGamesListPage mgListPage = new MoreGamesListPage();
					goNextPage(mgListPage);
				}
			});
	        mgBtn.setOnTouchListener(new TouchFeedbackListener());
		}
	}

	@SuppressLint("NewApi")
	private void createRootView() {
		Activity activity = getCurrentActivity();
		contentContainer = new FrameLayout(activity);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			contentContainer.setMotionEventSplittingEnabled(false);
		}
		contentContainer.setClickable(true);

		Configuration configuration = activity.getResources().getConfiguration();
		// Portrait uses one background; landscape uses the secondary one only when
		// CommunityManager.refCount equals 2.
		if (Configuration.ORIENTATION_PORTRAIT == configuration.orientation) {
			contentContainer.setBackgroundResource(DrawableIds.pageBackgroundPortrait);
		} else {
			if(CommunityManager.refCount == 2){
				contentContainer.setBackgroundResource(DrawableIds.pageBackgroundLandscapeSecondary);
			}else{
				contentContainer.setBackgroundResource(DrawableIds.pageBackgroundLandscape);
			}
			
		}
		contentContainer.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		contentContainer.invalidate();


		viewCreated = true;
	}

	/**
	 * Slides in from the right over 250 ms: x goes from a full parent width to 0, so with a parent
	 * 1080 px wide it starts 1080 px right and decelerates into place.
	 */
	public Animation createEnterAnimation() {
		TranslateAnimation animation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 1.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
		animation.setDuration(250);
		animation.setInterpolator(new DecelerateInterpolator());
		return animation;
	}

	@Override
	protected Animation createExitAnimation() {
		// The mirror of the enter animation: it slides from 0 to a full parent width to the right.
		TranslateAnimation animation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 1.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
		animation.setDuration(250);
		animation.setInterpolator(new DecelerateInterpolator());
		return animation;
	}
	
	@Override
	public void playEnterAnimation()
	{
		// Does nothing when animation is disabled or no enter animation exists.
		if (isAnimationEnabled() && getEnterAnimation() != null)
		{
			getContentView().startAnimation(getEnterAnimation());
		}
	}
	
	@Override
	public void playExitAnimation()
	{
		if (isAnimationEnabled() && getExitAnimation() != null)
		{
			getContentView().startAnimation(getExitAnimation());
		}
	}
	
	@Override
	public void clearAnimation()
	{
		getContentView().clearAnimation();
	}
	
	private Animation.AnimationListener createAnimationEndListener(final View view) {
		Animation.AnimationListener l = new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				// This flag is what makes goNextPage ignore animated navigation during the exit
				// slide.
				animating	= true;
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				animating	= false;
				// The page is closed by now, so getContentView() is null: the view kept here is
				// removed.
				if (view.getParent() != null) {
					((ViewGroup) view.getParent()).removeView(view);
					// Reported only when the view was still attached at the end of the animation.
					onDisplayChanged(false);
				}
			}
		};
		return l;
	}

	@SuppressLint("NewApi")
	private View createTitleBar() {
	    Activity activity = getCurrentActivity();
	    int resId = LayoutIds.titleBar;
	    LayoutInflater inflater = activity.getLayoutInflater();
	    View view = inflater.inflate(resId, null);
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
		    ((ViewGroup)view).setMotionEventSplittingEnabled(false);
	    }
	    return view;
 	}

	/**
	 * Default bar for sub pages: the back icon and background on the left, with a click that
	 * closes this page, and no title or right button. It replaces any stored info.
	 */
	private void setupTitleBar() {
		if (subPage)
		{
			TitleBarInfo titleBarInfo = new TitleBarInfo();
			
			titleBarInfo.leftResId = DrawableIds.titleBackIcon;
			titleBarInfo.leftBgId = DrawableIds.titleBackBackground;
			titleBarInfo.leftListener = new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					NavigablePage.this.close();
				}
			};
			setTitleBarInfo(titleBarInfo);
		}
		
	}

	private TitleBarInfo titleBarInfo;
	public TitleBarInfo getTitleBarInfo() {
		return titleBarInfo;
	}

	/**
	 * Ignored for pages without a title bar and for null input; otherwise the info is stored and
	 * the bar is redrawn at once.
	 */
	public void setTitleBarInfo(TitleBarInfo titleBarInfo) {
		if (!subPage)
		{
			return;
		}
		if (titleBarInfo == null)
		{
			return;
		}
		this.titleBarInfo	= titleBarInfo;
		updateTitleBar(titleBarInfo);
	}

	/**
	 * Changes only the stored TitleBarInfo; the bar shows the change at the next updateTitleBar.
	 */
	public void setRightButton(int rightButtonResId, int rightButtonBgId, View.OnClickListener rightButtonListener) {
		TitleBarInfo titleBarInfo = getTitleBarInfo();
		titleBarInfo.rightResId = rightButtonResId;
		titleBarInfo.rightBgId = rightButtonBgId;
		titleBarInfo.rightListener = rightButtonListener;
	}

	/**
	 * Also changes only the stored info and does not redraw the bar.
	 */
	public void setRightText(String action, View.OnClickListener onClickListener) {
		TitleBarInfo titleBarInfo = getTitleBarInfo();
		titleBarInfo.rightText 		= action;
		titleBarInfo.rightListener 	= onClickListener;
	}

	/**
	 * The caution view is shown when action is non-empty or a listener is given, and hidden only
	 * when both are absent; an empty action with a listener keeps the old text visible. The stored
	 * title is cleared, so later redraws do not bring it back.
	 */
	public void setCautionText(String action, View.OnClickListener onClickListener) {
		boolean clear = true;
		if(!TextUtils.isEmpty(action) || onClickListener != null){
			clear = false;
		}
		TitleBarInfo titleBarInfo = getTitleBarInfo();
		titleBarInfo.title 			= null;
		TextView title_pro = (TextView) titleBarView.findViewById(ViewIds.titleCaution);
		if (!TextUtils.isEmpty(action)) {
			title_pro.setText(action);
		}
		title_pro.setVisibility((clear ? View.GONE: View.VISIBLE));
		title_pro.setOnClickListener(onClickListener);
		
	}

	/**
	 * Does nothing without a title bar view, which is the case for pages that are not sub pages
	 * and before initViews.
	 */
	@SuppressLint("ResourceAsColor") protected void updateTitleBar(TitleBarInfo titleBarInfo) {
		if (titleBarView != null) {
			Activity activity = getCurrentActivity();

			ImageView leftButton = ((ImageView) titleBarView.findViewById(ViewIds.titleLeftButton));
			ImageView rightButton = ((ImageView) titleBarView.findViewById(ViewIds.titleRightButton));
			TextView title = (TextView) titleBarView.findViewById(ViewIds.titleText);
			title.setVisibility(!TextUtils.isEmpty(titleBarInfo.title) ? View.VISIBLE : View.GONE);

			LinearLayout left_layout = (LinearLayout)titleBarView.findViewById(ViewIds.titleLeftLayout);
			TextView left_text = (TextView) titleBarView.findViewById(ViewIds.titleLeftText);
			
			// With no icon and no text, the left side is made INVISIBLE, so it keeps its space.
			if (titleBarInfo.leftResId <= 0 && (titleBarInfo.leftText == null || titleBarInfo.leftText.length() == 0))
			{
				leftButton.setVisibility(View.INVISIBLE);
				left_text.setVisibility(View.INVISIBLE);
			}
			else
			{
				left_text.setVisibility(View.VISIBLE);
				leftButton.setVisibility(View.VISIBLE);
				if (titleBarInfo.leftResId > 0) {
					leftButton.setImageResource(titleBarInfo.leftResId);
					
					int padding = activity.getResources().getDimensionPixelSize(DimenIds.titleButtonPadding);
					leftButton.setPadding(0, 0, padding, 0);
				}
				
				if (titleBarInfo.leftListener != null)
				{
					leftButton.setOnClickListener(titleBarInfo.leftListener);
					leftButton.setOnTouchListener(new TouchFeedbackListener());
					left_layout.setOnClickListener(titleBarInfo.leftListener);
					left_layout.setOnTouchListener(new TouchFeedbackListener());
				}
			}

			// Right text is only ever shown here; an empty rightText leaves the view as it was.
			if (!TextUtils.isEmpty(titleBarInfo.rightText)) {
				TextView tv = (TextView) titleBarView.findViewById(ViewIds.titleRightText);
				tv.setVisibility(View.VISIBLE);
				tv.setText(titleBarInfo.rightText);
				tv.setOnClickListener(titleBarInfo.rightListener);
			}

			// An id of zero or less removes the right button from the layout (GONE).
			if (titleBarInfo.rightResId <= 0)
			{
				rightButton.setVisibility(View.GONE);
			}
			else
			{
				rightButton.setVisibility(View.VISIBLE);
				if (titleBarInfo.rightResId > 0) {
					rightButton.setImageResource(titleBarInfo.rightResId);
					
					int padding = activity.getResources().getDimensionPixelSize(DimenIds.titleButtonPadding);
					rightButton.setPadding(padding, padding, padding, padding);
				}
				
				if (titleBarInfo.rightBgId > 0) 
					rightButton.setBackgroundResource(titleBarInfo.rightBgId);
				
				
				if (titleBarInfo.rightListener != null)
				{
					rightButton.setOnClickListener(titleBarInfo.rightListener);
					rightButton.setOnTouchListener(new TouchFeedbackListener());
				}
			}
			
			TextView title_pro = (TextView) titleBarView.findViewById(ViewIds.titleCaution);
			// A visible caution text takes the place of the title: the title text is emptied even
			// when titleBarInfo.title is set.
			if(title_pro.getVisibility() == View.VISIBLE){
				title.setText("");
			}else if (titleBarInfo.title != null && titleBarInfo.title.length() > 0) {
				title.setText(titleBarInfo.title);
				// The size is in raw pixels from the dimension resource, so it is not scaled again
				// as sp.
				title.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimensionPixelSize(DimenIds.titleTextSize));
				title.setTextColor(activity.getResources().getColor(ColorIds.titleTextColor));
				
			}

		}
	}

	/**
	 * Sub pages close themselves; other pages pass the key to MainPane.
	 */
	public void onBackPressed()
	{
		if (this.subPage)
		{
			this.close();
		}
		else
		{
			MainPane.onBackKey();
		}
	}

	// get the view ids on which the click event is binded
	public abstract int[] getClickableViewIds();

	/**
	 * Receives clicks from every view whose id is in getClickableViewIds.
	 */
	@Override
	public void onClick(View view)
	{
	}



	/**
	 * Called once from initViews with the root container, after inflation and title bar setup and
	 * before click binding and bindViews.
	 */
	protected void onPageViewReady(Activity activity, View contentView)
	{
	}

	/**
	 * Created once on the main looper, with messages delivered to this page's handleMessage.
	 */
	protected Handler getHandler()
	{
		if (handler == null)
		{
			Looper mainLooper = Looper.getMainLooper();
			handler 	= new Handler(mainLooper, this);
		}
		
		return handler;
	}

	@Override
	public boolean handleMessage(Message msg)
	{
		// False reports the message as not handled.
		return false;
	}

	/**
	 * The default null means no extra button is added.
	 */
	protected Hashtable<String, Object> getMgConfig()
	{
		return null;
	}

	// pull refresh list view
	public void onRefresh() {
	}

	/**
	 * Uses contentContainer, so it must not be called after releaseResources has nulled it.
	 */
	protected PullRefreshView getPullRefreshView() {
		return (PullRefreshView) contentContainer.findViewById(ViewIds.pullRefreshView);
	}

	/**
	 * Receives what inflateLayout returned: the LinearLayout for sub pages, or the root container
	 * otherwise.
	 */
	protected abstract void bindViews(View contentView);

	protected abstract int getLayoutId();
	
	/**
	 * One LoadingDialog is reused until hideLoading drops it; the next start creates a new one.
	 */
	public void showLoading() {
		if (loadingIndicator == null)
		{
			loadingIndicator	= new LoadingDialog();
		}
		loadingIndicator.show(getContentView());
	}

	/**
	 * Also called from releaseResources during close.
	 */
	public void hideLoading() {
		if (loadingIndicator != null) {
			loadingIndicator.dismiss();
			loadingIndicator = null;
		}
	}

}
