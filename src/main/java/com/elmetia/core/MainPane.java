/*
 * Builds and runs the community overlay pane inside a host activity. setupPane inflates a
 * centered, fixed-size frame, fills TabManager with four tabs whose indices match createPage and
 * selectTab, and hands the result to the host through PaneHost. Much of the state is static (the
 * layout, content container, current host, dismiss listener and back-press time), so static
 * helpers such as dismissMainPane and onBackKey act on whichever host was last passed to
 * setCurrentHost. closePane tears all of this down, unregistering the session observers and
 * clearing the host. The class also passes image-picker and crop results to
 * PhotoResultHolder.callback, and in compat mode it tracks the soft keyboard through global layout
 * changes.
 */
package com.elmetia.core;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvotec.plugin.KTPluginError;
import com.lanvotec.util.KTLog;
import com.lanvotec.util.Persistence;
import com.lanvotec.util.bitmap.BitmapLoadListener;
import com.lanvotec.util.bitmap.BitmapUtil;
import com.elmetia.activity.PhotoResultHolder;
import com.elmetia.callback.ActionCallback;
import com.elmetia.open.LanvotecFeatureManager;
import com.elmetia.res.AppResources;
import com.elmetia.page.HomePage;
import com.elmetia.page.FriendsEntryPage;

import com.elmetia.page.IntegrationWarningPage;
import com.elmetia.page.MyFriendsPage;
import com.elmetia.page.NavigablePage;
import com.elmetia.page.MsgBoxListPage;

import com.elmetia.page.PageStack;
import com.elmetia.page.SuggestedFriendsPage;
import com.elmetia.page.TopicListPage;
import com.elmetia.page.UserProfilePage;
import com.elmetia.session.ImageCacheManager;
import com.elmetia.session.GeneralNotifier;
import com.elmetia.session.PaginationNotifier;
import com.elmetia.session.ProfileManager;
import com.elmetia.session.StatusNotifier;
import com.elmetia.session.TopicManager;
import com.elmetia.session.TopicNotifier;
import com.elmetia.session.UserManager;
import com.elmetia.tab.FeedTab;
import com.elmetia.tab.NewsTab;
import com.elmetia.tab.ProfileTab;
import com.elmetia.tab.TabManager;
import com.elmetia.tab.TabPage;
import com.elmetia.tools.AdapterIconLoader;
import com.elmetia.tools.Tools;
import com.elmetia.widget.TouchFeedbackListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;

@SuppressLint("NewApi")
public class MainPane implements ViewTreeObserver.OnGlobalLayoutListener, TabManager.PageFactory
{
    /**
     * Shared by every instance and kept across rebuilds: setupPane empties it instead of
     * recreating it, and closePane nulls it so the next setup creates a new one.
     */
    static LinearLayout paneLayout;
    private View backgroundView;
    private boolean useCrop;
    private boolean skipOptimize;
    public Bitmap photoBitmap;
    private ViewGroup rootView;
    /**
     * The main_container view of the latest build, handed out by getContentContainer; it is null
     * until the first build.
     */
    private static ViewGroup mainContainer;
    /**
     * Rebuilt on every setupPane, which nulls it first; buildPaneView assigns it, and setupPane
     * then finds the close button inside it.
     */
    private static FrameLayout paneFrame;
    /**
     * closePane calls it and then clears it, so a listener set here fires for the next close only.
     */
    public static CommunityManager.OnCloseListener dismissListener;
    /**
     * Time of the previous onBackKey call in milliseconds; because it starts at 0, the first press
     * always shows the hint.
     */
    private static long lastBackPressTime = 0;
    /**
     * Delivers keyboard visibility reports from onGlobalLayout on the main looper after a delay.
     */
    private Handler keyboardHandler;
    /**
     * The host of the open pane, read by the static helpers and by onGlobalLayout; closePane
     * resets it to null.
     */
    private static PaneHost currentHost;
    
    public MainPane()
    {
        // This registration is removed again by PaginationNotifier.unregisterAll in closePane.
        PaginationNotifier.getInstance().registerObserver(this);
        keyboardHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // Only what 1 is handled: an arg1 above zero marks the keyboard as shown, and zero
                // marks it as hidden.
                switch (msg.what) {
                case 1:
                    ShownState.setShown(msg.arg1 > 0);
                    break;
                }
                return false;
            }
        });
    }
    
    public  void onPaneShow( PaneHost host) { }
    
    public  void onPaneHide( PaneHost host) { }

    private void setupPane(final PaneHost host) {
        // Forces buildPaneView to create a fresh frame instead of reusing the one from a previous
        // build.
        paneFrame = null;
        if(paneLayout != null) {
            paneLayout.removeAllViews();
        }else {
            paneLayout = new LinearLayout(host.getActivity());
        }
        
        // Old tabs are dropped before buildPaneView re-initializes TabManager and adds new ones,
        // so tabs don't pile up across rebuilds.
        TabManager.getInstance().destroy();
        paneLayout.addView(buildPaneView());
        host.setKTPane(paneLayout);
        
        // paneFrame is assigned inside buildPaneView, so this lookup has to come after the build.
        View closeDialogView = paneFrame.findViewById(AppResources.ViewIds.close_button);
        closeDialogView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCloseClicked(host);
            }
        });

        // The keyboard listener is added only in compat mode. closePane removes it under the same
        // condition. A rebuild removes the earlier registration first, so one removal suffices.
        if (BuildInfo.isCompatMode()) {
            View activityRootView = host.getActivity().getWindow().getDecorView();
            activityRootView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(this);
        }
        
        closeDialogView.setOnTouchListener(new TouchFeedbackListener());
        // Comes last because the tabs it selects exist only after buildPaneView has run initTabs.
        selectTab(host.getTargetTab());
    }
    
    public  void onCreate( Bundle savedInstanceState,  PaneHost host) {
        setupPane(host);
    }
    
    public void onPaneResume( PaneHost host) {
        // Clearing the ignore flag lets later configuration changes rebuild the pane again.
        CommunityManager.setIgnore(false);
        TopicManager.getInstance().refresh();
        CommunityManager.onResume(ElmeTiaManager.getContext());
    }
    
    public void onPanePause( PaneHost host) {
        CommunityManager.onActivityStart(ElmeTiaManager.getContext());
    }
    
    public void onConfigurationChanged( Configuration newConfig,  PaneHost host) {
        // Rebuilds the whole pane so that dimensions and views are read again for the new
        // configuration; skipped while CommunityManager's ignore flag is set.
        if (!CommunityManager.isIgnore()) {
            setupPane(host);
        }
    }
    
    private View buildPaneView()
    {
        final Activity activity = (Activity)ElmeTiaManager.getContext();
        
        int paneWidth = 0;
        int paneHeight = 0;
        
        int marginSize = ElmeTiaManager.getContext().getResources().getDimensionPixelSize(AppResources.DimenIds.pane_margin);
        
        if(ElmeTiaManager.getContext().getResources().getConfiguration().orientation==Configuration.ORIENTATION_PORTRAIT){
            paneWidth = ElmeTiaManager.getContext().getResources().getDimensionPixelSize(AppResources.DimenIds.pane_width);
            paneHeight = ElmeTiaManager.getContext().getResources().getDimensionPixelSize(AppResources.DimenIds.pane_height);
        }else{
            paneWidth = ElmeTiaManager.getContext().getResources().getDimensionPixelSize(AppResources.DimenIds.pane_width);
            paneHeight = ElmeTiaManager.getContext().getResources().getDimensionPixelSize(AppResources.DimenIds.pane_height);
        }
        
        paneHeight += ElmeTiaManager.getContext().getResources().getDimensionPixelSize(AppResources.DimenIds.pane_extra_height);
        
        // A refCount of 0 or 2 widens the pane by the margin, and any other value makes it taller
        // instead. For example, a 600 px width with a 20 px margin becomes 620 px when refCount is
        // 0.
        if(CommunityManager.refCount==2){
            paneWidth += marginSize;
        }else if(CommunityManager.refCount==0) {
            paneWidth += marginSize;
        }else {
            paneHeight += marginSize;
        }
        
        // The full pane size goes to CommandDispatcher as the base size; the display size set
        // below is the space left for pages.
        CommandDispatcher.getInstance().setBaseSize(paneWidth, paneHeight);

        int drawable_hot = AppResources.DrawableIds.tab_hot;
        Bitmap decodeResource = BitmapFactory.decodeResource(ElmeTiaManager.getContext().getResources(), drawable_hot);
        // Pages get the pane width minus the width of the hot tab bitmap and 24 more pixels. A 620
        // px pane with a 96 px icon leaves 500 px. The height is unchanged.
        int pageWidth = paneWidth - decodeResource.getWidth() - 24;
        int pageHeight = paneHeight;
        CommandDispatcher.getInstance().setDisplaySize(pageWidth, pageHeight);
        
        if (paneFrame == null) {
            // onTouchEvent returns CommunityManager.open, so touches are consumed while the pane
            // is open and don't fall through to the views behind it.
            paneFrame = new FrameLayout(activity) {
                public boolean onTouchEvent(MotionEvent event) {
                    super.onTouchEvent(event);
                    return CommunityManager.open;
                };
            };
            
            paneFrame.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                    ViewGroup.LayoutParams.FILL_PARENT));
        }
        
        // Must run before the lookups below, because it replaces rootView and backgroundView.
        inflateLayout(activity, paneWidth, paneHeight);

        Hashtable<String, ArrayList<KTPluginError>> integrationErrors = ElmeTiaManager
                .getIntegrationErrors();
        TextView integrationWarningButton = (TextView) rootView
                .findViewById(AppResources.ViewIds.integration_warning_button);
        // The warning button is shown only when ElmeTiaManager reports integration errors and
        // feature 16384 is enabled; otherwise it is removed from the layout.
        if (!integrationErrors.isEmpty() && LanvotecFeatureManager.hasFeature(16384L)) {
            integrationWarningButton.setVisibility(View.VISIBLE);
            integrationWarningButton.setOnTouchListener(new TouchFeedbackListener());
            integrationWarningButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // Posted to the UI thread. It pushes a report page onto the top page, but does
                    // nothing when no page is open or when the report page is already on top, so
                    // repeated taps don't stack copies.
                    activity.runOnUiThread(new Runnable() {
                        
                        @Override
                        public void run() {
                            
                            NavigablePage curPage = PageStack.getTopPage();
                            if (curPage != null) {
                                if (!(curPage instanceof IntegrationWarningPage)) {
                                    IntegrationWarningPage page = new IntegrationWarningPage(ElmeTiaManager.buildErrorReport(activity));
                                    curPage.goNextPage(page);
                                }
                            }
                        }
                    });
                        
                }
            });
                
        } else {
            integrationWarningButton.setVisibility(View.GONE);
        }
        
        paneFrame.addView(rootView);
        mainContainer = (ViewGroup) rootView.findViewById(AppResources.ViewIds.main_container);
        
        ViewGroup tabIndicatorParent = (ViewGroup)mainContainer.findViewById(AppResources.ViewIds.tab_indicator_parent);
        ViewGroup contentParent = (ViewGroup)mainContainer.findViewById(AppResources.ViewIds.tab_content_parent);
        // TabManager gets the indicator and content containers of this fresh layout before any tab
        // is added, and afterwards asks this object for pages through createPage.
        TabManager.getInstance().init(ElmeTiaManager.getContext(), tabIndicatorParent,contentParent);
        TabManager.getInstance().setPageFactory(this);
        initTabs();
        
        return paneFrame;
    }
    
    void inflateLayout(Activity activity, int width, int height) {
        // Inflated without a parent; the FrameLayout params below fix it to the computed size,
        // centered inside paneFrame.
        rootView = (ViewGroup) activity.getLayoutInflater().inflate(AppResources.LayoutIds.main_pane, null);
        backgroundView = rootView.findViewById(AppResources.ViewIds.background_view);
        FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(width, height, Gravity.CENTER);
        rootView.setLayoutParams(fl);
    }
    
    
    /**
     * The order of the addPage calls sets the tab indices: 0 feed, 1 topic, 2 news, 3 profile.
     * createPage and selectTab use the same indices, so any reordering here must be matched there.
     */
    private void initTabs() {
        int drawable_hot = AppResources.DrawableIds.tab_hot;
        TabPage tabpage_hot = createHotTab(drawable_hot);
        TabManager.getInstance().addPage(tabpage_hot);
        
        int drawable_topic = AppResources.DrawableIds.tab_topic;
        TabPage tabpage_topic = createTopicTab(drawable_topic);
        TabManager.getInstance().addPage(tabpage_topic);
        
        int drawable_users = AppResources.DrawableIds.tab_users;
        TabPage tabpage_users = createUsersTab(drawable_users);
        TabManager.getInstance().addPage(tabpage_users);
        
        int drawable_profile = 0;
        TabPage tabpage_profile = null;
        if (UserManager.getInstance().getUser() != null) {
            drawable_profile = AppResources.DrawableIds.tab_profile;
        } else {
            drawable_profile = AppResources.DrawableIds.tab_profile;
        }
        
        // The profile tab is always built as a ProfileTab, whose callback refreshes the
        // background.
        tabpage_profile = createProfileTab(drawable_profile,
                true);
        TabManager.getInstance().addPage(tabpage_profile);
    }

    private TabPage createTopicTab(int drawableId)
    {
        return createTabPage(drawableId,false);
    }
    

    /**
     * Gives background_panel the portrait or landscape drawable that matches the current
     * orientation; does nothing before inflateLayout has set backgroundView.
     */
    private void updateBackground()
    {
        if (backgroundView != null) {
            View v = backgroundView.findViewById(AppResources.ViewIds.background_panel);
            if (v != null) {
                    if (((Activity)ElmeTiaManager.getContext()).getResources().getConfiguration().orientation==Configuration.ORIENTATION_PORTRAIT)
                    {
                        v.setBackgroundDrawable(((Activity)ElmeTiaManager.getContext()).getResources().getDrawable(AppResources.DrawableIds.background_portrait));
                    }
                    else
                    {
                        v.setBackgroundDrawable(((Activity)ElmeTiaManager.getContext()).getResources().getDrawable(AppResources.DrawableIds.background_landscape));
                    }
            }
        }
    }

    /**
     * Inflates a tab indicator showing the given icon and wraps it in a ProfileTab when asked,
     * otherwise in a plain TabPage; the topic tab uses the plain form.
     */
    private TabPage createTabPage(int drawableId,boolean isProfileTabPage)
    {
        TabPage tabpage;
            ViewGroup tabIndicator = (ViewGroup)((Activity)ElmeTiaManager.getContext()).getLayoutInflater().inflate(AppResources.LayoutIds.tab_indicator, null);
            ImageView imageview = (ImageView)tabIndicator.findViewById(AppResources.ViewIds.tab_indicator_icon);
            imageview.setImageResource(drawableId);
           if (isProfileTabPage) {
            
            tabpage = new ProfileTab((Activity)ElmeTiaManager.getContext(), tabIndicator, new ActionCallback() {
                public void onAction() {
                    updateBackground();
                }
            });
        }else {
            
            tabpage = new TabPage((Activity)ElmeTiaManager.getContext(), tabIndicator);
        }
        return tabpage;
    }
    
    private TabPage createHotTab(int drawableId) {
        ViewGroup tabIndicator = (ViewGroup)((Activity)ElmeTiaManager.getContext()).getLayoutInflater().inflate(AppResources.LayoutIds.tab_indicator, null);
        ImageView imageview = (ImageView)tabIndicator.findViewById(AppResources.ViewIds.tab_indicator_icon);
        imageview.setImageResource(drawableId);
        TabPage tabpage = new FeedTab((Activity)ElmeTiaManager.getContext(), tabIndicator);
        return tabpage;
    }
    
    private TabPage createUsersTab(int drawableId) {
        ViewGroup tabIndicator = (ViewGroup)((Activity)ElmeTiaManager.getContext()).getLayoutInflater().inflate(AppResources.LayoutIds.tab_indicator, null);
        ImageView imageview = (ImageView)tabIndicator.findViewById(AppResources.ViewIds.tab_indicator_icon);
        imageview.setImageResource(drawableId);
        TabPage tabpage = new NewsTab((Activity)ElmeTiaManager.getContext(), tabIndicator);
        return tabpage;
    }
    
    private TabPage createProfileTab(int drawableId,boolean isProfileTabPage)
    {
    	TabPage tabpage;
        ViewGroup tabIndicator = (ViewGroup)((Activity)ElmeTiaManager.getContext()).getLayoutInflater().inflate(AppResources.LayoutIds.tab_indicator, null);
        ImageView imageview = (ImageView)tabIndicator.findViewById(AppResources.ViewIds.tab_indicator_icon);
        imageview.setImageResource(drawableId);
        // For a logged-in user, the default avatar becomes CommunityManager's avatar at once. A 60
        // by 60 thumbnail of headUrl replaces it if the thumbnail loads, and a failed or null load
        // keeps the default.
        if(UserManager.getInstance().getUser()!=null){
            imageview.setImageResource(AppResources.DrawableIds.default_avatar);
            Drawable defaultdrawable=ElmeTiaManager.getContext().getResources().getDrawable(AppResources.DrawableIds.default_avatar);
            BitmapDrawable bd = (BitmapDrawable) defaultdrawable;
            final Bitmap bm = bd.getBitmap();
            CommunityManager.setAvatar(bm);
            
            if(((UserManager.getInstance().getUser().headUrl != null) && !"".equals(UserManager.getInstance().getUser().headUrl))){
                String portraitUrl = UserManager.getInstance().getUser().headUrl;
                ImageCacheManager.getThumbnailCache().load(AdapterIconLoader.thumbnailUrl(portraitUrl, 60, 60), new BitmapLoadListener() {
    
                    public void onFailed() {

                    }
    
                    public void onLoaded(Bitmap bitmap) {
                        if (bitmap != null) {
                            CommunityManager.setAvatar(bitmap);
                        }
                    }
                });
            }
        }
        
        if (isProfileTabPage) {
            
            tabpage = new ProfileTab((Activity)ElmeTiaManager.getContext(), tabIndicator, new ActionCallback() {
                public void onAction() {
                    updateBackground();
                }
            });
        }else {
            
            tabpage = new TabPage((Activity)ElmeTiaManager.getContext(), tabIndicator);
        }
        return  tabpage;
    }
    
    
    private void closePane()
    {        
        // Emptied and nulled so that the next setupPane creates a new layout for the next host.
        if ( paneLayout != null ) {
            paneLayout.removeAllViews();
            paneLayout = null;
        }
        
        // Cleared after the call, so the listener hears only this close.
        if (dismissListener != null) {
            dismissListener.onClose();
            dismissListener = null;
        }
        
        CommunityManager.getInstance().toggleOpen(false);

        // Drops every observer held by these session singletons, including the PaginationNotifier
        // registration made in the constructor.
        TopicManager.getInstance().unregisterAll();
        StatusNotifier.getInstance().unregisterAll();
        ProfileManager.getInstance().unregisterAll();
        TopicNotifier.getInstance().unregisterAll();
        GeneralNotifier.getInstance().unregisterAll();
        UserManager.getInstance().unregisterAll();
        PaginationNotifier.getInstance().unregisterAll();
        // The in-game inform popup keeps listening while the pane is closed.
        CommunityManager.getInstance().registerListener();
        
        // Closes all open pages and tabs, so the next setup starts from an empty stack.
        PageStack.closeAll();
        TabManager.getInstance().destroy();
        CommunityManager.loading = false;
        
        // Reads currentHost, so it has to run before setCurrentHost(null) below; it also resets
        // the keyboard state to hidden.
        if (BuildInfo.isCompatMode()) {
            View activityRootView = currentHost.getActivity().getWindow().getDecorView();
            ShownState.setShown(false);
            activityRootView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
        }
        setCurrentHost(null);
    }
    
    public void onPaneBackPressed(PaneHost host)
    {
        // Back goes to the top page only; with no page open it does nothing.
        NavigablePage page = PageStack.getTopPage();
        if ( page != null )
            page.onBackPressed();
    }
    
    public void onPaneStop(PaneHost host) {
        CommunityManager.loading = false;
    }
    
    /**
     * Tears down the shared state first, then lets the host finish.
     */
    public void onCloseClicked(PaneHost host) {
        closePane();
        host.finishPane();
    }
    /**
     * Static entry point for closing the pane from anywhere; does nothing when no host is set.
     */
    public final static void dismissMainPane()
    {
        if (currentHost != null)
            currentHost.getMainPane().onCloseClicked(currentHost);
    }
    
    /**
     * Unlike dismissMainPane, this calls the host's own closePane rather than the teardown in this
     * class.
     */
    public final static void closeMainPane()
    {
        if (currentHost != null)
        {
            currentHost.closePane();
        }
    }
    
    public final static void onBackKey()
    {
        // Two presses within 3000 ms close the pane; otherwise a hint toast is shown. With presses
        // at 10000 ms and 12000 ms the gap is 2000, so the second press dismisses. The time is
        // recorded either way, so every press opens a new window.
        if ( System.currentTimeMillis() - lastBackPressTime < 3000 ) {
            dismissMainPane();
        } else {
            // Falls back to ElmeTiaManager's context when no host is set.
            Context context =  getCurrentActivity();
            Toast.makeText(
                    context,
                    context.getString(AppResources.StringIds.back_exit_hint),
                    Toast.LENGTH_SHORT).show();
        }
        lastBackPressTime = System.currentTimeMillis();
    }
    
    public void onActivityResult( final int requestCode,  final int resultCode,  final Intent data,  final PaneHost host) {
        // A cancelled or failed result clears the pending callback and finishes the pane without
        // delivering anything.
        if (resultCode == Activity.RESULT_OK) {
            // Runs on a new thread so that decoding files stays off the UI thread; as a result,
            // deliverImage calls the callback on this worker thread. Request codes other than 3021
            // and 3022 do nothing here.
            new Thread(new Runnable() {
                public void run() {
                    switch(requestCode) {
                    case 3021:
                        if (data != null) {
                            // Cropping starts a second activity, which answers with request code
                            // 3022. If starting it throws, the uncropped image is delivered
                            // instead.
                            if (useCrop) {
                                try {
                                    startCrop(data.getData(),host);
                                } catch (Exception e) {
                                    KTLog.e("KTMainPane", "onActivityResult failed", e);
                                    handlePickedImage(data.getData(),host);
                                }
                            } else {
                                handlePickedImage(data.getData(),host);
                            }
                        } else {
                            // An OK result without data finishes the pane without calling the
                            // callback.
                            host.finishPane();
                        }
                        break;
                    // Reads the crop result back from the same temporary file that startCrop named
                    // as its output.
                    case 3022:
                        String path = getTempImageFile().toString();
                        Bitmap img = BitmapFactory.decodeFile(path);
                        deliverImage(img, path,host);
                        break;
                    }
                }
            }).start();
        } else {
            PhotoResultHolder.callback = null;
            host.finishPane();
        }
    }
    
    private void handlePickedImage(Uri uri,PaneHost host) {
        String[] proj = { MediaStore.Images.Media.DATA };
        String path = "";
        // Uris that start with the file_uri_prefix string already carry a file path; any other uri
        // is resolved through the MediaStore DATA column.
        if (uri != null && uri.toString().startsWith(host.getActivity().getString(AppResources.StringIds.file_uri_prefix))) {
            path = uri.getPath();
        } else {
            // A null uri, no cursor, no DATA column or no row leaves the path empty, so the
            // listener is told that no image came.
            Cursor cursor = uri == null ? null : host.getActivity().managedQuery(uri, proj, null, null, null);
            int column_index = cursor == null ? -1 : cursor.getColumnIndex(MediaStore.Images.Media.DATA);
            if (column_index >= 0 && cursor.moveToFirst()) {
                path = cursor.getString(column_index);
            }
        }
        
        Bitmap bitmap = null;
        // In path-only mode no bitmap is decoded, and the callback gets null along with the path;
        // otherwise the image is scaled down to fit within 1024 by 1024.
        if (!skipOptimize) {
            bitmap = BitmapUtil.optimizeBitmap(path, 1024, 1024);
        }
        deliverImage(bitmap, path,host);
    }

    private void deliverImage(Bitmap bitmap, String path,PaneHost host) {
        // Drops this pane's reference to the previous photo.
        if (photoBitmap != null) {
            photoBitmap = null;
        }
        
        // The callback is called at most once per result and then cleared, so a later result
        // cannot reach a stale callback.
        if(PhotoResultHolder.callback!=null){
            PhotoResultHolder.callback.onLoaded(bitmap, path);
        }
        
        PhotoResultHolder.callback = null;
        host.finishPane();
    }
    
    /**
     * The picker's "need_crop" and "path_only" extras, read by onActivityResult.
     */
    public void setPickOptions(boolean crop, boolean pathOnly) {
        useCrop = crop;
        skipOptimize = pathOnly;
    }

    public void startCrop(Uri uri,PaneHost host)
    {
        // Asks the system crop activity for a 256 by 256 square JPEG written to the temporary
        // file. return-data false keeps the bitmap out of the result intent, and request code 3022
        // routes the answer back to onActivityResult.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("return-data", false);
        intent.putExtra("noFaceDetection", true);
        intent.putExtra("outputX", 256);
        intent.putExtra("outputY", 256);
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, getCropOutputUri());

        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        host.getActivity().startActivityForResult(intent, 3022);
    }
    
    protected Uri getCropOutputUri() {
        return Uri.fromFile(getTempImageFile());
    }
    
    /**
     * Always the same file in the external storage root, shared by the crop output and the 3022
     * read; returns null when storage isn't mounted.
     */
    protected File getTempImageFile() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return new File(Environment.getExternalStorageDirectory() + "/lanvotec_tmp.jpg");
        }

        return null;
    }
    

    /**
     * Builds the root page for a tab index when TabManager needs one; any index outside 0 to 3
     * returns null.
     */
    @Override
    public NavigablePage createPage(int tabIndex) {
        
        NavigablePage newPage = null;
        switch (tabIndex) {
        case 0:
            newPage = new HomePage();

            break;
        case 1:
            newPage = new TopicListPage(false);
            break;
        case 2: {
            // A logged-in user sees SuggestedFriendsPage only when the persisted first-login flag
            // for their id is "1" and a lock login type is set; otherwise they see MyFriendsPage.
            // A logged-out user gets FriendsEntryPage.
            if (ElmeTiaManager.isLoggedIn()) {                
            	String isFirstLogin = Persistence.loadString(
                        NavigablePage.getCurrentActivity(),
                        "rms_community_datacache_type",
                        "rms_community_datacache_name_change_isfrist_login"
                                + UserManager.getInstance().getUser().userId, "0");

            	if ("1".equals(isFirstLogin) && !TextUtils.isEmpty(Tools.getLockLoginType())) {
            		newPage = new SuggestedFriendsPage();
            	} else {
            		newPage = new MyFriendsPage();
            	}
            } else {
                newPage = new FriendsEntryPage();
            }
            break;
        }
        case 3:
            newPage = new UserProfilePage(true,UserManager.getInstance().getUser(),true);
            break;
        }
        return newPage;
    }

    public static ViewGroup getContentContainer() {
        return mainContainer;
    }
    

    /**
     * Maps target codes to tab indices. Codes 1 and 2 both open index 2. Code 4 opens the feed tab
     * with MsgBoxListPage on top, and code 5
 opens the topic tab with TopicListPage(true). Other
     * codes select nothing.
     */
    public void selectTab(int to)
    {
        if (to == 0) {
            TabManager.getInstance().selectPageAt(0);
        } else if (to == 1) {
            TabManager.getInstance().selectPageAt(2);
        } else if( to == 2) {
            TabManager.getInstance().selectPageAt(2);
        } else if( to == 3) {
            TabManager.getInstance().selectPageAt(3);
        } else if( to == 4) {
            TabManager.getInstance().selectPageAt(0);
            TabManager.getInstance().restorePage(null, new MsgBoxListPage());


        } else if( to == 5) {
            TabManager.getInstance().selectPageAt(1);
            TabManager.getInstance().restorePage(null, new TopicListPage(true));
        }
    }

    
    public static View getPaneLayout() {
        return paneLayout;
    }

    public static void setDismissListener(CommunityManager.OnCloseListener listener) {
        dismissListener = listener;
    }

    @Override
    public void onGlobalLayout() {
        // Relies on currentHost being set; closePane removes this listener before clearing the
        // host.
        View activityRootView = currentHost.getActivity().getWindow().getDecorView();
        Rect r = new Rect();
        activityRootView.getWindowVisibleDisplayFrame(r);

        // A gap of more than 100 px between the root height and the visible frame is taken as an
        // open keyboard. For example, a 1920 px root with a 1200 px visible frame gives a gap of
        // 720, so shown is reported 100 ms later.
        int heightDiff = activityRootView.getRootView().getHeight() - (r.bottom - r.top);
        if (heightDiff > 100) {
            Message msg = keyboardHandler.obtainMessage(1,1,0);
            keyboardHandler.sendMessageDelayed(msg, 100);
        } else {
            Message msg = keyboardHandler.obtainMessage(1,0,0);
            keyboardHandler.sendMessageDelayed(msg, 100);
        }
    }

    public static void setCurrentHost(PaneHost host) {
        currentHost = host;
    }

    public static PaneHost getCurrentHost() {
        return currentHost;
    }


    
    public static Activity getCurrentActivity() {
        // Without a host, the manager's context is used instead, and it must be an Activity for
        // the cast to succeed.
        return currentHost != null ? currentHost.getActivity() : (Activity)ElmeTiaManager.getContext();
    }
}
