/*
 * Abstract base for register pages held in a PaneManager stack. createView inflates the subclass
 * layout, placing it under an inflated title bar inside a vertical LinearLayout when useTitleBar
 * is set. onViewCreated then binds click listeners to the ids from getClickIds, sets up the
 * default back-button title bar and applies the subclass skin from getStyle. Title bar state lives
 * in titleBarInfo and is drawn only when the manager holds more than one page. The navigation
 * helpers either pop or remove this page, or push another page, each with a fixed pair of
 * animations. onRestart leaves the page at once, and onDestroy dismisses any loading overlay.
 */
package com.elmetia.loginpage;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvotec.util.AnimationUtil;
import com.elmetia.ui.LoadingDialog;
import com.elmetia.widget.PaneController;
import com.elmetia.widget.PaneManager;
import com.elmetia.widget.TouchFeedbackListener;
import com.elmetia.res.AppResources.ColorIds;
import com.elmetia.res.AppResources.DimenIds;
import com.elmetia.res.AppResources.DrawableIds;
import com.elmetia.res.AppResources.LayoutIds;
import com.elmetia.res.AppResources.ViewIds;

/**
 * All register controllers will extend this class.
 */
@SuppressLint("WrongViewCast")
public abstract class BaseRegisterController extends PaneController implements View.OnClickListener {
	
    public BaseRegisterController(Context context) {
    	super(context);
    	// Keeps the context for getContext; subclasses and updateTitleBar cast it to Activity.
    	this.context = context;
    }
    
	public BaseRegisterController(Context context, boolean useTitleBar) {
		this(context);
		this.useTitleBar = useTitleBar;
	}

	protected abstract int getLayoutId();
	
	protected void initTitle(Activity context, View rootView){
	}

	@Override
	protected View createView(final Context context) {
		View rootView = null;
		if(useTitleBar){
			LinearLayout linearLayout = new LinearLayout(context);
			linearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
			linearLayout.setOrientation(LinearLayout.VERTICAL);
			
			titleBarView = createTitleBar(context);
			linearLayout.addView(titleBarView);
			((Activity)context).getLayoutInflater().inflate(getLayoutId(), linearLayout);
			rootView = linearLayout;
		}
		else rootView = ((Activity)context).getLayoutInflater().inflate(getLayoutId(), null);
		
		// initTitleBar runs before initTitle, so a subclass's initTitle can read and adjust the
		// default info. initTitleBar runs again from onViewCreated.
		if(useTitleBar){
			initTitleBar(context);	
			initTitle((Activity)context, rootView);
		}
		
		return rootView;
	}
	
	@Override
	protected void onViewCreated(Context context, View view) {
		super.onViewCreated(context, view);
		// The skin is applied last, after listeners and the title bar are in place.
		bindClickListeners(view);
		initTitleBar(context);	
		applySkin(context, view, getStyle());
	}
	
	
	protected abstract int[] getClickIds();

	/**
	 * A null array means no listeners are bound. A view id that is not in the layout is skipped
	 * rather than failing.
	 */
	private void bindClickListeners(final View contentView){
		int[] viewsHasClickEvent = getClickIds();
		if(viewsHasClickEvent != null){
			int len = viewsHasClickEvent.length;
			for(int i=0; i<len; i++){
				View v = contentView.findViewById(viewsHasClickEvent[i]);
				if(v != null){
					v.setOnClickListener(this);
					v.setOnTouchListener(new TouchFeedbackListener());
				}
			}
		}
	}
	

	/**
	 * Does nothing without a manager. If this page is on top it is popped with the given
	 * animations; otherwise it is removed without them.
	 */
	public void switchPage(Context context, Animation inAnimation, Animation outAnimation){
		PaneManager manager = getManager();
		if(manager != null){
			// if this page is at top of stack, just pop it, otherwise remove it.
			if(manager.peek() == this) manager.pop(context, inAnimation, outAnimation);
			else manager.remove(context, this);
		}
	}
	
	/**
	 * Each helper below passes a fixed animation pair to switchPage or to push.
	 */
	public void showPageIn(Context context){
		Animation inAnim = AnimationUtil.createAnimation(8);
		Animation outAnim = AnimationUtil.createAnimation(11);
		switchPage(context, inAnim, outAnim);
	}
	
	
	public void showPageOut(Context context){
		Animation inAnim = AnimationUtil.createAnimation(16);
		Animation outAnim = AnimationUtil.createAnimation(15);
		switchPage(context, inAnim, outAnim);
	}
	
	public void pushPage(Context context, PaneController controller){
		Animation inAnim = AnimationUtil.createAnimation(10);
		Animation outAnim = AnimationUtil.createAnimation(9);
		getManager().push(context, controller, inAnim, outAnim);
	}
	
	public void pushPageBack(Context context, PaneController controller){
		Animation inAnim = AnimationUtil.createAnimation(14);
		Animation outAnim = AnimationUtil.createAnimation(16);
		getManager().push(context, controller, inAnim, outAnim);
	}
	
	@Override
	protected void onDestroy(Context context) {
		super.onDestroy(context);
		hideLoading();
	}
	
	/**
	 * A restarted page leaves immediately through showPageIn; subclasses can override this to
	 * stay.
	 */
	@Override
	public void onRestart(Context context) {
		super.onRestart(context);
		
		showPageIn(context);
	}
	
	protected Context getContext(){
		return context;
	}
	
	/**
	 * True when the stack holds two or more pages; for example, size 2 gives true and size 1 gives
	 * false.
	 */
	protected boolean hasMultiplePages(){
		return getManager().size() > 1;
	}
	
	/**
	 * Inflated with no parent; createView adds it to the LinearLayout.
	 */
	private View createTitleBar(Context context){
		int layoutId = LayoutIds.titleBar;
		
		return ((Activity)context).getLayoutInflater().inflate(layoutId, null);
	}
	
	/**
	 * Describes the title bar; pass it to setTitleBarInfo to override the default one.
	 */
	class TitleBarInfo {
		String leftTitle;
		String title, rightTitle;

		int leftIcon, rightIcon;
		int leftText;
		int rightBackground;
		View.OnClickListener leftClickListener;
		View.OnClickListener rightClickListener;
	}
	
	/**
	 * Sets up the default title bar with a back button when there is a page to go back to.
	 * @param context
	 */
	private void initTitleBar(final Context context){
		// set default title bar info
		if(!hasMultiplePages()) return;
		
		// The default back button's tap calls showPageIn, leaving this page the same way as
		// onRestart does.
		TitleBarInfo info = new TitleBarInfo();
		info.leftIcon = DrawableIds.titleBack;
		info.leftText = DrawableIds.titleBackText;
		info.leftClickListener = new View.OnClickListener() {
			public void onClick(View v) {
				showPageIn(context);
			}
		};
		setTitleBarInfo(info);
	}
	public TitleBarInfo getTitleBarInfo() {
		return titleBarInfo;
	}

	/**
	 * Ignored for a single-page stack or for null info; otherwise the info is stored for
	 * getTitleBarInfo and drawn at once.
	 */
	public void setTitleBarInfo(TitleBarInfo titleBarInfo) {
		if(!hasMultiplePages()) return;
		if(titleBarInfo == null) return;
		
		this.titleBarInfo = titleBarInfo;
		
		updateTitleBar(titleBarInfo);
	}

	@SuppressLint("ResourceAsColor")
	private void updateTitleBar(TitleBarInfo titleBarInfo){
		if(titleBarView == null) return;
		Activity activity = (Activity)getContext();
		ImageView leftButton = (ImageView)titleBarView.findViewById(ViewIds.titleLeftButton);
		ImageView rightButton = (ImageView)titleBarView.findViewById(ViewIds.titleRightButton);
		TextView title = (TextView)titleBarView.findViewById(ViewIds.titleText);
		LinearLayout left_layout = (LinearLayout)titleBarView.findViewById(ViewIds.titleLeftLayout);
		TextView left_text = (TextView)titleBarView.findViewById(ViewIds.titleLeftText);
		TextView title_pro = (TextView)titleBarView.findViewById(ViewIds.titlePro);
		title_pro.setVisibility(View.GONE);
		if(titleBarInfo.leftIcon > 0 || (titleBarInfo.leftTitle != null && titleBarInfo.leftTitle.length() != 0)){
			left_text.setVisibility(View.VISIBLE);
			leftButton.setVisibility(View.VISIBLE);
			if(titleBarInfo.leftIcon > 0){
				leftButton.setImageResource(titleBarInfo.leftIcon);
				int padding = activity.getResources().getDimensionPixelSize(DimenIds.titleButtonPadding);
				leftButton.setPadding(0, 0, padding, 0);
			}
			if(titleBarInfo.leftClickListener != null){
				leftButton.setOnClickListener(titleBarInfo.leftClickListener);
				leftButton.setOnTouchListener(new TouchFeedbackListener());
				left_layout.setOnClickListener(titleBarInfo.leftClickListener);
				left_layout.setOnTouchListener(new TouchFeedbackListener());
			}
		}
		else{
			leftButton.setVisibility(View.INVISIBLE);
			left_text.setVisibility(View.INVISIBLE);
		}
		
		if(titleBarInfo.rightIcon > 0 || (titleBarInfo.rightTitle != null && titleBarInfo.rightTitle.length() != 0)){
			// When the right icon is titleProIcon, titlePro is shown, and the title text below is
			// then left unchanged.
			if(titleBarInfo.rightIcon == DrawableIds.titleProIcon){
				title_pro.setVisibility(View.VISIBLE);
			}
			
			rightButton.setVisibility(View.VISIBLE);
			if(titleBarInfo.rightIcon > 0){
				rightButton.setImageResource(titleBarInfo.rightIcon);
				int padding = activity.getResources().getDimensionPixelSize(DimenIds.titleButtonPadding);
				rightButton.setPadding(padding, padding, padding, padding);
			}
			
			if(titleBarInfo.rightBackground > 0){
				rightButton.setBackgroundResource(titleBarInfo.rightBackground);
			}
			
			if(titleBarInfo.rightClickListener != null){
				rightButton.setOnClickListener(titleBarInfo.rightClickListener);
				rightButton.setOnTouchListener(new TouchFeedbackListener());
			}
		}
		else{
			rightButton.setVisibility(View.INVISIBLE);
		}
		// The title is written only when titlePro is hidden and the title is non-empty. For
		// example, info with rightIcon equal to titleProIcon and title "X" leaves the title text
		// as it was.
		if((title_pro.getVisibility() != View.VISIBLE) && titleBarInfo.title != null && titleBarInfo.title.length() > 0){
			title.setText(titleBarInfo.title);
			// getDimensionPixelSize already returns pixels, so the size is set in COMPLEX_UNIT_PX
			// rather than being scaled a second time.
			title.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimensionPixelSize(DimenIds.titleTextSize));
			title.setTextColor(activity.getResources().getColor(ColorIds.titleTextColor));
		}
	}
	/**
	 * By default the style is 0 and applySkin does nothing; subclasses override both.
	 */
	protected int getStyle() {
		return 0;
	}
	protected void applySkin(Context context, View view, int style) {
	}

	private Context context;
	
	private View titleBarView;
	
	// adds a title bar above the page content
	protected boolean useTitleBar;
	
	// title bar
	private TitleBarInfo titleBarInfo;

	private LoadingDialog loadingDialog;

	/**
	 * One dialog is reused across calls. It is shown over the page's root view, which must
	 * therefore be a ViewGroup.
	 */
	public void showLoading() {
		if (loadingDialog == null) {
			loadingDialog = new LoadingDialog();
		}
		loadingDialog.show((ViewGroup)getView());
	}
	
	/**
	 * Clearing the field lets a later showLoading create a fresh dialog. A second call does
	 * nothing.
	 */
	public void hideLoading() {
		if (loadingDialog != null) {
			loadingDialog.dismiss();
			loadingDialog = null;
		}
	}
}
