/*
 * Runs the SDK's community layer as one lazily built singleton and serves both the in-game
 * community pane and the game-facing account, leaderboard and friend calls. open shows the pane
 * through a KTPaneDialog, and toggleOpen then flips the static open flag, manages screenshots and
 * analytics, and fires the appear or disappear listener. Each game call stores its listener in a
 * single field. Before BaseInfo is ready, the call is queued to CommandDispatcher as an event
 * Bundle; once ready, it goes to ApiClient and the result is converted into KTUser or
 * KTLeaderboardPaginator objects. Pages of system messages arrive through onPaginationChanged and
 * may raise a one-at-a-time popup. State is shared through statics such as open, loading,
 * channelId, informPopup and rotation.
 */
package com.elmetia.core;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lanvotec.core.KTAnalytics;
import com.lanvotec.error.KTError;
import com.lanvotec.util.KTLog;
import com.lanvotec.util.Persistence;
import com.lanvotec.util.SysUtils;
import com.lanvotec.util.bitmap.BitmapLoadListener;
import com.elmetia.analytics.Analytics;
import com.elmetia.activity.ElmeTiaActivity;
import com.elmetia.api.ApiClient;
import com.elmetia.fragment.PaneFragment;
import com.elmetia.model.BaseInfo;
import com.elmetia.model.LoginRequest;
import com.elmetia.model.RankEntry;
import com.elmetia.model.SystemMessage;
import com.elmetia.model.UserInfo;
import com.elmetia.model.UserProfile;
import com.elmetia.network.ComponentHub;
import com.elmetia.network.Lifecycle;
import com.elmetia.network.MessageCallback;
import com.elmetia.network.ResponseCallback;
import com.elmetia.network.ServerResponse;
import com.elmetia.res.AppResources;
import com.elmetia.open.KTAccountManager;
import com.elmetia.open.KTFriendship;
import com.elmetia.open.KTLeaderboard;
import com.elmetia.open.KTLeaderboardPaginator;
import com.elmetia.open.ElmeTia;
import com.elmetia.open.KTRewardItem;
import com.elmetia.open.KTUser;
import com.elmetia.page.LeaderboardList;
import com.elmetia.page.NavigablePage;
import com.elmetia.page.PageStack;
import com.elmetia.response.parse.LeaderboardPagination;
import com.elmetia.response.parse.MessagePagination;
import com.elmetia.response.parse.SuccessCountPagination;
import com.elmetia.response.parse.UserListPagination;
import com.elmetia.session.AccountResultListener;
import com.elmetia.session.GeneralNotifier;
import com.elmetia.session.ImageCacheManager;
import com.elmetia.session.PaginationNotifier;
import com.elmetia.session.ProfileManager;
import com.elmetia.session.StatusNotifier;
import com.elmetia.session.TopicManager;
import com.elmetia.session.TopicNotifier;
import com.elmetia.session.UserManager;
import com.elmetia.tab.ProfileTab;
import com.elmetia.tab.TabManager;
import com.elmetia.tab.TabPage;
import com.elmetia.tools.AdapterIconLoader;
import com.elmetia.tools.Tools;
import com.elmetia.ui.SnsLoginHelper;
import com.elmetia.widget.KTPaneDialog;
import com.elmetia.widget.TouchFeedbackListener;

import java.util.ArrayList;

/**
 * The constructor subscribes the instance to PaginationNotifier, so message pages reach
 * onPaginationChanged. Lifecycle is declared with no method of it overridden here.
 */
@SuppressLint({"NewApi"})
public class CommunityManager
  implements PaginationNotifier.PaginationListener, Lifecycle
{
  public static int refCount = 0;

  // Is null until setChannel runs. checkVersion and getChannelFriends send whatever value it
  // holds.
  public static String channelId = null;
  // Each listener field below holds one callback, set by its setter or by the request method that
  // takes it. A later call replaces the stored listener, so a pending response goes to whichever
  // listener was stored last.
  private ElmeTia.OnDispatchRewardsListener dispatchRewardsListener;
  private ElmeTia.OnAppearListener appearListener;
  private ElmeTia.OnDisappearListener disappearListener;
  private ElmeTia.OnActivityStatusChangedListener activityStatusListener;
  private KTLeaderboard.OnGetFriendsLeaderboardListener friendsLeaderboardListener;
  private KTLeaderboard.OnGetGameLeaderboardListener gameLeaderboardListener;
  private KTLeaderboard.OnReportScoreListener reportScoreListener;
  private KTFriendship.OnAddFriendsListener addFriendsListener;
  private KTFriendship.OnGetFriendsListener getFriendsListener;
  private KTAccountManager.OnLoginStatusChangedListener loginStatusListener;
  private KTAccountManager.OnGetUserInfoListener userInfoListener;
  // Set by requestUpdate and cleared by consumeUpdate or performUpdate, so each request is acted
  // on at most once.
  private boolean needsUpdate;
  // Only showLeaderboard assigns this, so dismissDialog closes the leaderboard dialog and not the
  // pane dialog built in openDialog.
  private Dialog dialog;
  // Static so the static lifecycle hooks can dismiss it. At most one popup is tracked at a time.
  private static PopupWindow informPopup;
  private FrameLayout overlayLayout;
  // An empty frame added over the decor view by createOverlay; clearAll removes it from its parent
  // and drops it.
  private FrameLayout rootLayout;
  private static Point screenSize = new Point(0, 0);

  // Starts as "state_general"; saveGameLoginInfo switches it to "state_game".
  public static String generalState = "state_general";
  private String loginType;
  private LoginRequest gameLoginInfo;
  private boolean enabled = true;
  // True while the community UI counts as shown. Only toggleOpen flips it here, and it gates
  // analytics events and message popups.
  public static boolean open = false;

  // Set by open before the pane is built; while it is true, further open calls return at once.
  public static boolean loading = false;
  // Raised by dispatchIntent for intent 1 before the login or account pane is opened.
  public static boolean pendingLogin;

  private static CommunityManager instance;
  private static float ratio = 0.5F;

  // Makes setUp run once per instance, even if tryInitialize is called repeatedly after BaseInfo
  // is ready.
  private boolean initialized;

  private boolean ready;

  private final int initialMode = 0;

  // Because open and loading are static, building a new instance after reset also clears them.
  private CommunityManager()
  {
    open = false;
    this.enabled = true;
    loading = false;
    PaginationNotifier.getInstance().registerObserver(this);
  }

  public void requestUpdate()
  {
    this.needsUpdate = true;
  }

  // Read-and-clear: returns true at most once per requestUpdate. It goes through getInstance, so
  // it builds the singleton if none exists yet.
  public static boolean consumeUpdate() {
    boolean update = getInstance().needsUpdate;

    getInstance().needsUpdate = false;

    return update;
  }

  // Saves a screenshot only when an update was requested, then clears the request so the next call
  // does nothing.
  public void performUpdate() {
    if (this.needsUpdate) {
      KTLog.v("ElmeTiaCallStack", "update");

      Tools.saveScreenshot((Activity)ElmeTiaManager.getContext());

      this.needsUpdate = false;
    }
  }

  // Stores the channel for later API calls and hands it to KTAnalytics at once, which needs a
  // context to be set already.
  public static void setChannel(String channel) {
    channelId = channel;

    KTAnalytics.setChannel(ElmeTiaManager.getContext(), channel);
  }

  // Synchronized so two threads racing on the first call cannot build two managers.
  public static synchronized CommunityManager getInstance()
  {
    if (instance == null) {
      instance = new CommunityManager();
    }
    return instance;
  }

  // Can be retried: while BaseInfo is not ready, it only logs a KTError made from the three
  // not-ready strings and leaves initialized false.
  public void tryInitialize()
  {
    if (BaseInfo.isReady()) {
      if (!this.initialized) {
        setUp();

        this.initialized = true;
      }
    } else {
      Context context = ElmeTiaManager.getContext();

      KTLog.e("ElmeTiaCallStack", new KTError(context.getString(AppResources.StringIds.sdkNotReadyError), context.getString(AppResources.StringIds.sdkNotReadyReason), context.getString(AppResources.StringIds.sdkNotReadySuggestion)).toString());
    }
  }

  // Maps intents to pane modes: 0 opens mode 3, 1 opens mode 1 with no user or mode 2 with one,
  // and 2 opens mode 0. Any other intent does nothing. For example, intent 1 with no signed-in
  // user sets pendingLogin and calls open(1, null).
  public void dispatchIntent(final int intent, final int flag)
  {
    if (!BaseInfo.isReady()) {
      return;
    }
    // Without a valid game id the request is handed to the command dispatcher instead.
    if ((BaseInfo.gameId == -998) || (BaseInfo.gameId == 0)) {
      ((Activity)ElmeTiaManager.getContext()).runOnUiThread(new Runnable()
      {
        public void run() {
          Bundle msg = new Bundle();
          msg.putInt("event", 102);
          msg.putInt("intent", intent);
          CommandDispatcher.getInstance().handleBundle(msg);
        }
      });
    } else {
      // Posted through ComponentHub rather than run inline; the handler ignores the Message and
      // uses the captured intent.
      ComponentHub.getInstance().post(new MessageCallback()
      {
        public void handleMessage(Message msg) {
          if (0 == intent)
          {
            CommunityManager.getInstance().open(3, null);
          } else if (1 == intent)
          {
            CommunityManager.pendingLogin = true;
            if (UserManager.getInstance().getUser() == null)
            {
              CommunityManager.getInstance().open(1, null);
            } else {
              CommunityManager.getInstance().open(2, null);
            }
          }
          else if (2 == intent) {
            CommunityManager.getInstance().open(0, null);
          }
        }
      });
    }
  }

  // Takes the same two routes as dispatchIntent: event 104 goes to CommandDispatcher for the
  // sentinel game ids, otherwise SnsLoginHelper.bindSns runs with the current page activity. The
  // result callback is empty, so the caller hears nothing from this method.
  public void bindSnsAccount(final String snsType, final String snsuid) {
    if ((BaseInfo.gameId == -998) || (BaseInfo.gameId == 0)) {
      ((Activity)ElmeTiaManager.getContext()).runOnUiThread(new Runnable()
      {
        public void run() {
          Bundle msg = new Bundle();
          msg.putInt("event", 104);
          msg.putString("snsType", snsType);
          msg.putString("snsuid", snsuid);
          CommandDispatcher.getInstance().handleBundle(msg);
        }
      });
    } else {
      ComponentHub.getInstance().post(new MessageCallback()
      {
        public void handleMessage(Message msg) {
          SnsLoginHelper.bindSns(NavigablePage.getCurrentActivity(), snsType, snsuid, new AccountResultListener()
          {
            public void onResult(boolean isSuccess, int errorCode, String errorDescription)
            {
            }
          });
        }
      });
    }
  }

  // The channelId parameter shadows the static field of the same name. Inside, both branches use
  // the caller's value. Sentinel game ids send event 106 to the dispatcher; otherwise a channel
  // login runs.
  public void bindChannelAccount(final String channelId, final String channelUserId) {
    if ((BaseInfo.gameId == -998) || (BaseInfo.gameId == 0)) {
      ((Activity)ElmeTiaManager.getContext()).runOnUiThread(new Runnable()
      {
        public void run() {
          Bundle msg = new Bundle();
          msg.putInt("event", 106);
          msg.putString("channelId", channelId);
          msg.putString("channelUserId", channelUserId);
          CommandDispatcher.getInstance().handleBundle(msg);
        }
      });
    } else {
      ComponentHub.getInstance().post(new MessageCallback()
      {
        public void handleMessage(Message msg) {
          SnsLoginHelper.loginWithChannel(NavigablePage.getCurrentActivity(), channelId, channelUserId, new AccountResultListener()
          {
            public void onResult(boolean isSuccess, int errorCode, String errorDescription)
            {
            }
          });
        }
      });
    }
  }

  // Opens the pane in mode 5 with no close listener.
  public void openDefault()
  {
    open(5, null);
  }

  private void setUp()
  {
    prepareOverlay();
  }

  private void prepareOverlay()
  {
    createOverlay();
  }

  // Needs the SDK context to be an Activity, and adds a view to its decor view, so it must run on
  // the UI thread that tryInitialize is called from. width and height are read but not applied to
  // the frame.
  private void createOverlay()
  {
    int width = screenSize.x;
    int height = screenSize.y;
    ViewGroup decorView = (ViewGroup)((Activity)ElmeTiaManager.getContext()).getWindow().getDecorView();

    this.rootLayout = new FrameLayout(ElmeTiaManager.getContext());
    decorView.addView(this.rootLayout);
  }

  // Builds a popup for one system message. Tapping the frame or the details text dismisses it and
  // opens pane mode 4. Tapping the close icon or other parts of the content only dismisses it.
  private void showInformPopup(SystemMessage inform)
  {
    if (this.overlayLayout == null)
    {
    }

    // Closes any previous popup first, so the static informPopup tracks only the one built here.
    dismissInform();

    Activity activity = (Activity)ElmeTiaManager.getContext();
    final View contentView = activity.getLayoutInflater().inflate(AppResources.LayoutIds.informPopup, null);
    final PopupWindow popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    // Stored before showing so that dismissInform, called from lifecycle hooks, can close it.
    informPopup = popupWindow;

    contentView.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        popupWindow.dismiss();
      }
    });
    View informFrame = contentView.findViewById(AppResources.ViewIds.informFrame);
    informFrame.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        popupWindow.dismiss();

        CommunityManager.this.open(4, null);
      }
    });
    TextView title = (TextView)contentView.findViewById(AppResources.ViewIds.informTitle);
    title.setText(inform.title);

    TextView content = (TextView)contentView.findViewById(AppResources.ViewIds.informContent);
    content.setText(inform.content);

    TextView details = (TextView)contentView.findViewById(AppResources.ViewIds.informDetails);
    details.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        popupWindow.dismiss();

        CommunityManager.this.open(4, null);
      }
    });
    ImageView close = (ImageView)contentView.findViewById(AppResources.ViewIds.informClose);

    close.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        popupWindow.dismiss();
      }
    });
    final ImageView icon = (ImageView)contentView.findViewById(AppResources.ViewIds.informIcon);
    // A null or empty icon URL hides the icon. Otherwise a 60 by 60 thumbnail is requested, and a
    // failed load leaves the layout's default image.
    if (inform.iconUrl == null || "".equals(inform.iconUrl))
    {
      icon.setVisibility(View.GONE);
    } else {
      icon.setVisibility(View.VISIBLE);

      ImageCacheManager.getInstance();
      ImageCacheManager.getThumbnailCache().load(AdapterIconLoader.thumbnailUrl(inform.iconUrl, 60, 60), new BitmapLoadListener()
      {
        public void onFailed()
        {
        }

        public void onLoaded(Bitmap bitmap)
        {
          if (bitmap != null) {
            icon.setImageBitmap(bitmap);
          }
        }
      });
    }
    informPopup.setBackgroundDrawable(new ColorDrawable(android.R.color.transparent));
    // With a background drawable set and outside touches enabled, a PopupWindow is dismissed when
    // the user taps outside it.
    informPopup.setOutsideTouchable(true);
    informPopup.setTouchable(true);
    informPopup.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
    informPopup.setSoftInputMode(0);

    // Anchored to the activity's decor view with a vertical offset of 100 pixels.
    informPopup.showAtLocation(activity.getWindow().getDecorView(), 81, 0, 100);
  }

  @SuppressLint({"NewApi"})
  public void open(int intent, OnCloseListener listener)
  {
    if (loading) {
      return;
    }

    loading = true;

    dismissDialog();

    KTLog.v("KTCommunity", "Context = " + ElmeTiaManager.getContext());

    // The presentation mode is fixed to the dialog.
    switch (2) {
    case 0:
      openActivity(intent, listener);
      break;
    case 1:
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        openFragment(intent, listener);
      else {
        openActivity(intent, listener);
      }

      break;
    case 2:
      openDialog(intent, listener);

      break;
    }

    // Runs after the pane is requested. If open is already true, toggleOpen returns without firing
    // listeners again.
    toggleOpen(true);
  }

  // The close listener is stored statically on MainPane, so only the last opened pane's listener
  // is kept. The current screen rotation and the mode travel as intent extras.
  private void openActivity(int intent, OnCloseListener listener)
  {
    MainPane.setDismissListener(listener);

    Intent i = new Intent(ElmeTiaManager.getContext(), ElmeTiaActivity.class);

    i.putExtra("rotation", ((Activity)ElmeTiaManager.getContext()).getWindowManager().getDefaultDisplay().getRotation());
    i.putExtra("intent", intent);

    ElmeTiaManager.getContext().startActivity(i);
  }

  // Adds the pane fragment into the activity's content container. The Honeycomb guard in open
  // exists because android.app.FragmentManager starts at API 11.
  private void openFragment(int intent, OnCloseListener listener)
  {
    Activity activity = (Activity)ElmeTiaManager.getContext();
    FragmentTransaction ft = activity.getFragmentManager().beginTransaction();
    MainPane pane = new MainPane();
    MainPane.setDismissListener(listener);
    PaneFragment fragment = PaneFragment.create(pane, intent);
    View v = activity.findViewById(android.R.id.content);

    ft.add(v.getId(), fragment);

    ft.commit();
  }

  // Builds the pane dialog from the SDK context, which must be an Activity.
  private void openDialog(int intent, OnCloseListener listener) {
    Activity activity = (Activity)ElmeTiaManager.getContext();
    MainPane pane = new MainPane();
    MainPane.setDismissListener(listener);

    KTPaneDialog dialog = KTPaneDialog.create(activity, pane, intent);

    dialog.show();
  }

  // Does not clear the field, so later calls dismiss the same, already closed dialog again.
  public void dismissDialog() {
    if (this.dialog != null)
      this.dialog.dismiss();
  }

  // With no user, it opens the login pane and calls itself again on close only if someone signed
  // in, so a cancelled login ends the chain. Otherwise it shows the board in a dialog sized from
  // orientation-specific dimensions. For example, in portrait the size is the portrait width by
  // the portrait height plus the extra height.
  public void showLeaderboard(final String leaderboardId, final OnCloseListener listener)
  {
    if (UserManager.getInstance().getUser() == null) {
      open(1, new OnCloseListener()
      {
        public void onClose()
        {
          if (UserManager.getInstance().getUser() != null)
            CommunityManager.this.showLeaderboard(leaderboardId, listener);
        }
      });
    }
    else {
      this.dialog = new Dialog((Activity)ElmeTiaManager.getContext(), AppResources.StyleIds.leaderboardDialog);
      this.dialog.setCanceledOnTouchOutside(false);
      Activity activity = NavigablePage.getCurrentActivity();
      FrameLayout mLeanderboardRootView = new FrameLayout(activity);
      mLeanderboardRootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
      View leanderboardView = new LeaderboardList(leaderboardId, null).getView();

      // Type 0 makes the close button also call onDialogClosed after the dialog is dismissed and
      // the listener has run.
      bindCloseButton(leanderboardView, this.dialog, listener, 0);

      int width = 0;
      int height = 0;
      int extraHeight = ElmeTiaManager.getContext().getResources().getDimensionPixelSize(AppResources.DimenIds.leaderboardExtraHeight);
      if (ElmeTiaManager.getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
        width = ElmeTiaManager.getContext().getResources().getDimensionPixelSize(AppResources.DimenIds.leaderboardPortraitWidth);
        height = ElmeTiaManager.getContext().getResources().getDimensionPixelSize(AppResources.DimenIds.leaderboardPortraitHeight);
      }
      else {
        width = ElmeTiaManager.getContext().getResources().getDimensionPixelSize(AppResources.DimenIds.leaderboardLandscapeWidth);
        height = ElmeTiaManager.getContext().getResources().getDimensionPixelSize(AppResources.DimenIds.leaderboardLandscapeHeight);
      }
      // The extra height is added in both orientations; the width is left unchanged.
      height += extraHeight;

      FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(width, height);

      leanderboardView.setLayoutParams(fl);
      mLeanderboardRootView.addView(leanderboardView);
      this.dialog.setContentView(mLeanderboardRootView);
      this.dialog.show();

      getInstance().onLeaderboardShown();
    }
  }

  public void onLeaderboardShown()
  {
  }

  // Headless account calls (CommandDispatcher events 109, 110 and 112); the game hears of a login
  // through the login status listener.
  public void signIn(String username, String password)
  {
    // Passes null for the first helper argument and for the listener, so no result comes back
    // through this call.
    SnsLoginHelper.loginWithEmail(null, NavigablePage.getCurrentActivity(), username, password, null);
  }

  public void signUp(String username, String password)
  {
    SnsLoginHelper.registerWithEmail(NavigablePage.getCurrentActivity(), username, password, null);
  }

  // There is no reset endpoint: the mail goes out through the email sign-up request, as from the
  // login dialog's forgot-password button.
  public void resetPassword(String email)
  {
    ApiClient.getInstance().bindEmail(BaseInfo.gameId + "", email, null);
  }

  // The root view must contain the closeDialog view, or the listener cannot be attached. On click
  // it dismisses the dialog, then calls the caller's listener, then calls the type-0 hook, in that
  // order.
  @SuppressLint({"NewApi"})
  private void bindCloseButton(View rootView, final Dialog dialog, final OnCloseListener listener, final int type)
  {
    View closeDialogView = rootView.findViewById(AppResources.ViewIds.closeDialog);
    closeDialogView.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v) {
        if (dialog != null) {
          dialog.dismiss();
        }

        if (listener != null) {
          listener.onClose();
        }

        if (type == 0) {
          CommunityManager.this.onDialogClosed();
        }
      }
    });
    closeDialogView.setOnTouchListener(new TouchFeedbackListener());
  }

  public void onDialogClosed()
  {
  }

  // Stops the pullers and dismisses the popup. If the pane is open, it ends the open analytics
  // event, which onResume begins again.
  public static void onActivityStart(final Context context)
  {
    PullerManager.stopPullers();

    dismissInform();

    if (ElmeTiaManager.getContext() != null)
      ((Activity)ElmeTiaManager.getContext()).runOnUiThread(new Runnable()
      {
        public void run() {
          if (CommunityManager.open)
            Analytics.endEvent(context, "elmetia_community_open");
        }
      });
  }

  // Refreshes the app config. On success it saves BaseInfo to preferences and reports a game open.
  // On the UI thread it restarts the open event and closes any popup if the pane is open, and it
  // always refreshes the profile.
  public static void onResume(final Context context)
  {
    KTLog.v("KTCommunity", "updateBaseInfo from KTCommunity.onResume");

    fetchAppConfig(context, new ResponseCallback()
    {
      public void onResponse(ServerResponse responseObject) {
        if (responseObject.isSuccess()) {
          BaseInfo.saveToPrefs(context);

          ElmeTiaManager.reportGameOpen(context, true);
        }
      }
    });
    if (ElmeTiaManager.getContext() != null)
      ((Activity)ElmeTiaManager.getContext()).runOnUiThread(new Runnable()
      {
        public void run() {
          if (CommunityManager.open) {
            Analytics.beginEvent(context, "elmetia_community_open", null);

            CommunityManager.dismissInform();
          }

          ProfileManager.getInstance().refresh();
        }
      });
  }

  // The parameter shadows the static flag, hence the qualified name. Opening begins the analytics
  // event, replaces the screenshot files and calls the appear listener. Closing dismisses the
  // popup, releases pages and images, ends the event and calls the disappear listener. The flag
  // flips last, so listeners still see the old value.
  public void toggleOpen(boolean open)
  {
    if (open == CommunityManager.open) {
      return;
    }

    Context context = ElmeTiaManager.getContext();

    if (!CommunityManager.open)
    {
      Analytics.beginEvent(context, "elmetia_community_open", null);

      // Old screenshot files are deleted before the new capture so that only the current one is
      // kept.
      Tools.deleteScreenshotFiles((Activity)ElmeTiaManager.getContext());
      Tools.captureScreenshot((Activity)ElmeTiaManager.getContext());

      if (this.appearListener != null)
        this.appearListener.onAppear();
      else
        KTLog.e("ElmeTiaCallStack", new KTError(context.getString(AppResources.StringIds.listenerMissingError), context.getString(AppResources.StringIds.listenerMissingReason), context.getString(AppResources.StringIds.listenerMissingSuggestion)).toString());
    }
    else
    {
      dismissInform();

      releaseResources();

      Analytics.endEvent(context, "elmetia_community_open");

      if (this.disappearListener != null)
        this.disappearListener.onDisappear();
      else {
        KTLog.e("ElmeTiaCallStack", new KTError(context.getString(AppResources.StringIds.listenerMissingError), context.getString(AppResources.StringIds.listenerMissingReason), context.getString(AppResources.StringIds.listenerMissingSuggestion)).toString());
      }
    }

    CommunityManager.open = !CommunityManager.open;
  }

  // Pages are released before the image cache is emptied, and the page stack is closed before it
  // is dumped.
  protected void releaseResources()
  {
    TabManager.getInstance().releasePages();

    ImageCacheManager.releaseAll();

    PageStack.closeAll();
    PageStack.dumpPages();
  }

  public boolean isReady()
  {
    return this.ready;
  }

  // Drops the singleton; the next getInstance builds a fresh manager.
  public void reset()
  {
    // Static flags such as open and loading keep their values until the next constructor resets
    // them.
    instance = null;
  }

  public void setDispatchRewardsListener(ElmeTia.OnDispatchRewardsListener listener)
  {
    this.dispatchRewardsListener = listener;
  }

  public void setAppearListener(ElmeTia.OnAppearListener listener)
  {
    this.appearListener = listener;
  }

  public void setDisappearListener(ElmeTia.OnDisappearListener listener)
  {
    this.disappearListener = listener;
  }

  public void setActivityStatusListener(ElmeTia.OnActivityStatusChangedListener listener)
  {
    this.activityStatusListener = listener;
  }

  public ElmeTia.OnActivityStatusChangedListener getActivityStatusListener()
  {
    return this.activityStatusListener;
  }

  // Without a listener, the rewards are not delivered, and only a missing-listener error is
  // logged.
  public void dispatchRewards(ArrayList<KTRewardItem> rewards)
  {
    if (this.dispatchRewardsListener != null)
      this.dispatchRewardsListener.onDispatchRewards(rewards);
    else {
      Context context = ElmeTiaManager.getContext();

      KTLog.e("ElmeTiaCallStack", new KTError(context.getString(AppResources.StringIds.listenerMissingError), context.getString(AppResources.StringIds.listenerMissingReason), context.getString(AppResources.StringIds.listenerMissingSuggestion)).toString());
    }
  }

  public void onInviteParams(InviteParams friendInfo)
  {
  }

  public void onUserLogin(UserInfo user, String loginType)
  {
  }

  // Tears down on the UI thread: the overlay views, the popup, the dispatcher, every notifier and
  // the pages. PaginationNotifier.unregisterAll drops this manager too, so registerListener must
  // run again before message popups can return. The Thread object here only serves as a Runnable;
  // runOnUiThread calls its run method and starts no new thread.
  public void clearAll()
  {
    if (ElmeTiaManager.getContext() != null)
      ((Activity)ElmeTiaManager.getContext()).runOnUiThread(new Thread()
      {
        @Override
        public void run()
        {
          if (CommunityManager.this.overlayLayout != null) {
            ViewGroup parent = (ViewGroup)CommunityManager.this.overlayLayout.getParent();

            if (parent != null) {
              parent.removeView(CommunityManager.this.overlayLayout);
            }

            CommunityManager.this.overlayLayout = null;
          }

          if (CommunityManager.this.rootLayout != null) {
            ViewGroup parent = (ViewGroup)CommunityManager.this.rootLayout.getParent();

            if (parent != null) {
              parent.removeView(CommunityManager.this.rootLayout);
            }

            CommunityManager.this.rootLayout = null;
          }

          CommunityManager.dismissInform();

          CommandDispatcher.getInstance().reset();

          TopicManager.getInstance().unregisterAll();

          StatusNotifier.getInstance().unregisterAll();

          ProfileManager.getInstance().unregisterAll();

          TopicNotifier.getInstance().unregisterAll();

          GeneralNotifier.getInstance().unregisterAll();

          UserManager.getInstance().unregisterAll();

          PaginationNotifier.getInstance().unregisterAll();

          PageStack.closeAll();

          TabManager.getInstance().destroy();

          PullerManager.stopPullers();
        }
      });
  }

  // Re-subscribes after clearAll has emptied PaginationNotifier.
  public void registerListener()
  {
    PaginationNotifier.getInstance().registerObserver(this);
  }

  private static boolean ignore = false;
  private static float rotation = 0F;

  // The reference is cleared only when the popup is still showing, so one already closed by a tap
  // stays referenced until a later popup replaces it.
  private static void dismissInform()
  {
    if ((informPopup != null) && (informPopup.isShowing())) {
      informPopup.dismiss();
      informPopup = null;
    }
  }

  // Normalises the angle to the range 0 up to 360. For example, -90 stays -90 after the remainder
  // and becomes 270, and 725 becomes 5.
  public static void setRotation(float degree) {
    rotation = degree;

    rotation %= 360.0F;

    if (rotation < 0.0F) {
      rotation += 360.0F;
    }
  }

  public static float getRotation()
  {
    return rotation;
  }

  public void refreshData() {
    TabManager.getInstance().refreshPages();
  }

  public static String getGeneralState() {
    return generalState;
  }

  public void saveLoginType(String type) {
    Persistence.saveString(ElmeTiaManager.getContext(), "rms_type_login", "rms_name_login_type", type);

    this.loginType = type;
  }

  // Always reloads from preferences, defaulting to "type_sns", so the field is just the last value
  // read.
  public String getLoginType() {
    String loginState = "type_sns";

    loginState = Persistence.loadString(ElmeTiaManager.getContext(), "rms_type_login", "rms_name_login_type", loginState);

    this.loginType = loginState;

    return this.loginType;
  }

  // Loads the stored JSON once and caches the parsed request. It returns null while nothing is
  // stored, and retries loading on later calls.
  public LoginRequest getGameLoginInfo() {
    if (this.gameLoginInfo == null)
    {
      String loginState = "";

      loginState = Persistence.loadString(ElmeTiaManager.getContext(), "rms_type_login", "rms_name_game_login_info", loginState);

      if (!TextUtils.isEmpty(loginState)) {
        this.gameLoginInfo = new LoginRequest();

        this.gameLoginInfo.parseJson(null, loginState);
      }
    }

    return this.gameLoginInfo;
  }

  // The game's own login through the adapter (way 0 user name and password, 1 SNS, 2 channel) is
  // kept for the login page's relogin, and puts the SDK in the game state.
  public void saveGameLoginInfo(int way, Bundle bundle) {
    LoginRequest info = new LoginRequest();
    info.way = way;
    info.userName = bundle.getString("userName");
    info.password = bundle.getString("password");
    info.snsType = bundle.getString("snsType");
    info.snsuid = bundle.getString("snsuid");
    info.channelId = bundle.getString("channelId");
    info.channelUserId = bundle.getString("channelUserId");
    Persistence.saveString(ElmeTiaManager.getContext(), "rms_type_login", "rms_name_game_login_info", info.toJson());
    this.gameLoginInfo = info;
    generalState = "state_game";
  }

  public void saveLogoutUsername(String username) {
    Persistence.saveString(ElmeTiaManager.getContext(), "rms_type_logout", "rms_type_logout_username", username);
  }

  // Returns an empty string when no logout name has been saved.
  public String getLogoutUsername()
  {
    return Persistence.loadString(ElmeTiaManager.getContext(), "rms_type_logout", "rms_type_logout_username", "");
  }

  // Skipped while the pane is open or when no page is given, and always returns false. A null,
  // "null" or empty alert level is rewritten to "0" on the message itself. For example, levels
  // "0", "2" and "3" show only the "2" message. A non-numeric level makes parseInt throw.
  public boolean onPaginationChanged(MessagePagination messages)
  {
    KTLog.v("KTCommunity", "onMessagesStateChanged");

    if ((open) || (messages == null)) {
      return false;
    }

    // Shows the first message with a positive alert level.
    for (SystemMessage inform : messages.getContents()) {
      if ((inform.alertLevel == null) || (inform.alertLevel.equals("null")) || (inform.alertLevel.equals("")))
      {
        inform.alertLevel = "0";
      }

      // Readiness is checked per message, so when BaseInfo is not ready, no message in the page is
      // shown.
      if ((Integer.parseInt(inform.alertLevel) > 0) && (BaseInfo.isReady())) {
        showInformPopup(inform);

        break;
      }

    }

    return false;
  }

  // Does nothing when no ProfileTab page is currently held by TabManager.
  public static final void setAvatar(Bitmap bitmap)
  {
    TabManager manager = TabManager.getInstance();
    TabPage page = manager.findPage(ProfileTab.class);

    if (page != null)
      ((ProfileTab)page).setAvatar(bitmap);
  }

  public static final void fetchBaseInfo(Context context)
  {
    updateBaseInfo(context, null);
  }

  // Returns without calling back when the context is null. A missing device id or a game id of 0
  // or less reports a failed response synchronously. Otherwise the generated device id fills both
  // of the first two request arguments.
  public static final void updateBaseInfo(Context context, ResponseCallback listener)
  {
    if (context == null) {
      return;
    }
    String deviceId = SysUtils.generateDeviceId(context);

    if ((TextUtils.isEmpty(deviceId)) || (BaseInfo.gameId <= 0))
    {
      if (listener != null) {
        ServerResponse response = new ServerResponse(false);

        listener.onResponse(response);
      }
    } else {
      ApiClient.getInstance().submitDeviceInfo(SysUtils.generateDeviceId(context), SysUtils.generateDeviceId(context), BaseInfo.gameId + "", UserManager.getInstance().getToken(), listener);
    }
  }

  // Returns silently, with no callback, when there is no app key. On success the raw bytes are
  // parsed as UTF-8 into BaseInfo, and a parse failure still passes the same response to the
  // listener. Null data skips the listener but still triggers updateBaseInfo, whose success starts
  // the pullers.
  public static final void fetchAppConfig(Context context, final ResponseCallback listener) {
    String appKey = ElmeTiaManager.getAppKey();

    if (TextUtils.isEmpty(appKey)) {
      return;
    }

    ApiClient.getInstance().checkVersion(appKey, SysUtils.getVersionName(context), channelId, new ResponseCallback()
    {
      public void onResponse(ServerResponse resp) {
        if (resp.isSuccess()) {
          byte[] data = resp.getRawBytes();

          if (data != null) {
            try {
              String jsonString = new String(data, "utf-8");

              BaseInfo.parseBaseInfo(jsonString);

              if (listener != null) {
                listener.onResponse(resp);
              }
            } catch (Exception e) {
              if (listener != null)
                listener.onResponse(resp);
            }
          }
          CommunityManager.updateBaseInfo(ElmeTiaManager.getContext(), new ResponseCallback()
          {
            public void onResponse(ServerResponse response) {
              if (response.isSuccess())
                PullerManager.startPullers();
            }
          });
        }
        else if (listener != null) {
          listener.onResponse(resp);
        }
      }
    });
  }

  public static void setIgnore(boolean ignore)
  {
    CommunityManager.ignore = ignore;
  }

  public static boolean isIgnore()
  {
    return ignore;
  }

  // Called when a pane or leaderboard dialog is closed by the user.
  public static abstract interface OnCloseListener
  {
    public abstract void onClose();
  }

  // Stores the listener, then either queues event 200 with the index and count as decimal strings
  // until BaseInfo is ready, or requests the page at once.
  public void getFriendsLeaderboard(final String leaderboardId, final int startIndex, final int count, KTLeaderboard.OnGetFriendsLeaderboardListener listener)
  {
    this.friendsLeaderboardListener = listener;

    if (!BaseInfo.isReady()) {
      ((Activity)ElmeTiaManager.getContext()).runOnUiThread(new Runnable()
      {
        public void run() {
          Bundle msg = new Bundle();
          msg.putInt("event", 200);
          msg.putString("leaderboardId", leaderboardId);
          msg.putString("startIndex", startIndex + "");
          msg.putString("count", count + "");
          CommandDispatcher.getInstance().handleBundle(msg);
        }
      });
    } else {
      requestFriendsLeaderboard(leaderboardId, startIndex + "", count + "");
    }
  }

  // With no user, it fails synchronously with the fixed not-logged-in error. Otherwise the request
  // is posted, and on success each rank entry becomes a KTUser, with the item count set to the
  // number converted.
  public void requestFriendsLeaderboard(final String leaderboardId, final String startIndex, final String count)
  {
    if (UserManager.getInstance().getUser() != null)
      ComponentHub.getInstance().post(new MessageCallback()
      {
        public void handleMessage(Message msg) {
          ApiClient.getInstance().getLeaderboard(String.valueOf(BaseInfo.gameId), UserManager.getInstance().getUser().getId(), leaderboardId, null, startIndex, count, new ResponseCallback()
          {
            public void onResponse(ServerResponse responseObject)
            {
              if (responseObject.isSuccess()) {
                if (CommunityManager.this.friendsLeaderboardListener != null) {
                  KTLeaderboardPaginator pag = new KTLeaderboardPaginator();
                  LeaderboardPagination pagination = (LeaderboardPagination)responseObject.parse();

                  pag.setLeaderboardIcon(pagination.getLeaderboardIcon());
                  pag.setLeaderboardId(pagination.getLeaderboardId());
                  pag.setLeaderboardName(pagination.getLeaderboardName());
                  pag.setNextCursor(pagination.getNextCursorStr());
                  pag.setPreviousCursor(pagination.getPreviousCursorStr());
                  pag.setTotal(pagination.getTotal());

                  ArrayList<KTUser> ktUserList = new ArrayList<KTUser>();

                  for (RankEntry mode : pagination.getEntries()) {
                    KTUser ktUser = mode.toKtUser();

                    ktUserList.add(ktUser);
                  }

                  pag.setItemCount(ktUserList.size());
                  pag.setUsers(ktUserList);

                  CommunityManager.this.friendsLeaderboardListener.onGetFriendsLeaderboardResult(true, leaderboardId, pag, null);
                }
              } else if (CommunityManager.this.friendsLeaderboardListener != null) {
                CommunityManager.this.friendsLeaderboardListener.onGetFriendsLeaderboardResult(false, leaderboardId, null, new KTError(responseObject.getErrorCode(), responseObject.getMessage()));
              }
            }
          });
        }
      });
    else if (this.friendsLeaderboardListener != null)
      this.friendsLeaderboardListener.onGetFriendsLeaderboardResult(false, leaderboardId, null, new KTError("未登录", "", ""));
  }

  // Same split as the friends board, with event 201 for the queued case.
  public void getGameLeaderboard(final String leaderboardId, final int startIndex, final int count, KTLeaderboard.OnGetGameLeaderboardListener listener)
  {
    this.gameLeaderboardListener = listener;
    if (!BaseInfo.isReady()) {
      ((Activity)ElmeTiaManager.getContext()).runOnUiThread(new Runnable()
      {
        public void run() {
          Bundle msg = new Bundle();
          msg.putInt("event", 201);
          msg.putString("leaderboardId", leaderboardId);
          msg.putString("startIndex", startIndex + "");
          msg.putString("count", count + "");
          CommandDispatcher.getInstance().handleBundle(msg);
        }
      });
    } else {
      requestGameLeaderboard(leaderboardId, startIndex + "", count + "");
    }
  }

  // Works without a signed-in user by sending a null user id. Unlike the friends board, it also
  // copies the caller's own rank into the paginator.
  public void requestGameLeaderboard(final String leaderboardId, final String startIndex, final String count) {
    ComponentHub.getInstance().post(new MessageCallback()
    {
      public void handleMessage(Message msg) {
        String userId = null;

        if (UserManager.getInstance().getUser() == null)
        {
          userId = null;
        }
        else {
          userId = UserManager.getInstance().getUser().getId();
        }
        ApiClient.getInstance().getLeaderboardPage(String.valueOf(BaseInfo.gameId), userId, leaderboardId, null, startIndex, count, new ResponseCallback()
        {
          public void onResponse(ServerResponse responseObject)
          {
            if (responseObject.isSuccess())
            {
              if (CommunityManager.this.gameLeaderboardListener != null) {
                KTLeaderboardPaginator pag = new KTLeaderboardPaginator();

                LeaderboardPagination pagination = (LeaderboardPagination)responseObject.parse();
                pag.setLeaderboardIcon(pagination.getLeaderboardIcon());
                pag.setLeaderboardId(pagination.getLeaderboardId());
                pag.setLeaderboardName(pagination.getLeaderboardName());
                pag.setNextCursor(pagination.getNextCursorStr());
                pag.setPreviousCursor(pagination.getPreviousCursorStr());
                pag.setTotal(pagination.getTotal());
                pag.setMyRank(pagination.getMyRank());

                ArrayList<KTUser> ktUserList = new ArrayList<KTUser>();

                for (RankEntry mode : pagination.getEntries()) {
                  KTUser ktUser = mode.toKtUser();

                  ktUserList.add(ktUser);
                }

                pag.setItemCount(ktUserList.size());
                pag.setUsers(ktUserList);

                CommunityManager.this.gameLeaderboardListener.onGetGameLeaderboardResult(true, leaderboardId, pag, null);
              }
            } else if (CommunityManager.this.gameLeaderboardListener != null) {
              CommunityManager.this.gameLeaderboardListener.onGetGameLeaderboardResult(false, leaderboardId, null, new KTError(responseObject.getErrorCode(), responseObject.getMessage()));
            }
          }
        });
      }
    });
  }

  // Queues event 202 with the score as a decimal string until BaseInfo is ready; otherwise it
  // sends the score directly.
  public void reportScore(final String leaderboardId, final long score, KTLeaderboard.OnReportScoreListener listener) {
    this.reportScoreListener = listener;

    if (!BaseInfo.isReady()) {
      ((Activity)ElmeTiaManager.getContext()).runOnUiThread(new Runnable()
      {
        public void run() {
          Bundle msg = new Bundle();
          msg.putInt("event", 202);
          msg.putString("leaderboardId", leaderboardId);
          msg.putString("score", score + "");
          CommandDispatcher.getInstance().handleBundle(msg);
        }
      });
    } else {
      sendScore(leaderboardId, score);
    }
  }

  // The listener is called without a null check, so reportScore must have been given one. The
  // score travels as a decimal string together with the user's token.
  public void sendScore(final String leaderboardId, final long score) {
    ComponentHub.getInstance().post(new MessageCallback()
    {
      public void handleMessage(Message msg) {
        if (UserManager.getInstance().getUser() == null)
        {
          CommunityManager.this.reportScoreListener.onReportScoreResult(false, leaderboardId, score, new KTError("未登录", "", ""));
        } else {
          ApiClient.getInstance().submitScore(String.valueOf(BaseInfo.gameId), UserManager.getInstance().getToken(), leaderboardId, String.valueOf(score), new ResponseCallback()
          {
            public void onResponse(ServerResponse responseObject)
            {
              if (responseObject.isSuccess()) {
                CommunityManager.this.reportScoreListener.onReportScoreResult(true, leaderboardId, score, null);
              } else {
                ErrorMessages.getResponseMessage(responseObject);

                CommunityManager.this.reportScoreListener.onReportScoreResult(false, leaderboardId, score, new KTError(responseObject.getErrorCode(), responseObject.getMessage()));
              }
            }
          });
        }
      }
    });
  }

  // Joins the ids on the UI thread with commas and drops the trailing one. For example, ["a", "b"]
  // becomes "a,b", and an empty list gives "". The original list size is passed as the count.
  public void addFriends(final ArrayList<String> targetUserIds, KTFriendship.OnAddFriendsListener listener)
  {
    this.addFriendsListener = listener;
    ((Activity)ElmeTiaManager.getContext()).runOnUiThread(new Runnable()
    {
      public void run() {
        String targetUserIdsString = "";

        for (String id : targetUserIds) {
          targetUserIdsString = targetUserIdsString + id + ",";
        }

        if (targetUserIdsString.length() > 0) {
          targetUserIdsString = targetUserIdsString.substring(0, targetUserIdsString.length() - 1);
        }
        if (!BaseInfo.isReady()) {
          Bundle msg = new Bundle();
          msg.putInt("event", 113);
          msg.putString("targetUserIdsString", targetUserIdsString);
          msg.putInt("count", targetUserIds.size());
          CommandDispatcher.getInstance().handleBundle(msg);
        } else {
          CommunityManager.this.requestAddFriends(targetUserIdsString, targetUserIds.size());
        }
      }
    });
  }

  // Requires a stored listener, as in sendScore. On success it reports the server's success count,
  // and on failure it reports zero.
  public void requestAddFriends(String targetUserIdsString, int count) {
    if (UserManager.getInstance().getUser() == null)
    {
      this.addFriendsListener.onAddFriendResult(false, 0, new KTError("未登录", "", ""));
    }
    else {
      ApiClient.getInstance().addFriend(String.valueOf(BaseInfo.gameId), UserManager.getInstance().getToken(), targetUserIdsString, new ResponseCallback()
      {
        public void onResponse(ServerResponse responseObject)
        {
          if (responseObject.isSuccess()) {
            SuccessCountPagination pagination = (SuccessCountPagination)responseObject.parse();

            CommunityManager.this.addFriendsListener.onAddFriendResult(true, pagination.getSuccessCount(), null);
          } else {
            ErrorMessages.getResponseMessage(responseObject);

            CommunityManager.this.addFriendsListener.onAddFriendResult(false, 0, new KTError(responseObject.getErrorCode(), responseObject.getMessage()));
          }
        }
      });
    }
  }

  // Queues event 114 until BaseInfo is ready; otherwise it fetches friends at once.
  public void getFriends(KTFriendship.OnGetFriendsListener listener) {
    this.getFriendsListener = listener;
    if (!BaseInfo.isReady()) {
      ((Activity)ElmeTiaManager.getContext()).runOnUiThread(new Runnable()
      {
        public void run() {
          Bundle msg = new Bundle();
          msg.putInt("event", 114);
          CommandDispatcher.getInstance().handleBundle(msg);
        }
      });
    }
    else
      requestFriends();
  }

  // Friends are fetched through getChannelFriends with the static channelId. Each user gets the locally
  // stored login type and rank 0.
  public void requestFriends() {
    // The "android" platform argument and offset 0 are fixed. The listener must already be stored,
    // because it is called without a null check.
    if (UserManager.getInstance().getUser() == null)
    {
      this.getFriendsListener.onGetFriendsResult(false, null, 0, new KTError("未登录", "", ""));
    }
    else
      ApiClient.getInstance().getChannelFriends(String.valueOf(BaseInfo.gameId), UserManager.getInstance().getToken(), channelId, "android", 0, new ResponseCallback()
      {
        public void onResponse(ServerResponse responseObject)
        {
          if (responseObject.isSuccess()) {
            UserListPagination pagination = (UserListPagination)responseObject.parse();
            ArrayList<KTUser> users = new ArrayList<KTUser>();

            for (UserProfile friend : pagination.getUsers()) {
              KTUser ktUser = new KTUser();
              ktUser.setHeaderUrl(friend.getHeadUrl());
              ktUser.setNickname(friend.getNickName());
              ktUser.setUserId(friend.getUserId());
              ktUser.setLoginType(CommunityManager.getInstance().getLoginType());

              ktUser.setRank(Long.parseLong("0"));

              users.add(ktUser);
            }

            CommunityManager.this.getFriendsListener.onGetFriendsResult(true, users, users.size(), null);
          }
          else {
            ErrorMessages.getResponseMessage(responseObject);

            CommunityManager.this.getFriendsListener.onGetFriendsResult(false, null, 0, new KTError(responseObject.getErrorCode(), responseObject.getMessage()));
          }
        }
      });
  }

  // Maps a null user to a logged-out notice and any other user to a logged-in notice. Nothing
  // happens without a listener.
  public void notifyLoginStatus(KTUser user)
  {
    if (this.loginStatusListener != null) {
      if (user == null)
        this.loginStatusListener.onLoginStatusChanged(false, null);
      else
        this.loginStatusListener.onLoginStatusChanged(true, user);
    }
  }

  public void setLoginStatusListener(KTAccountManager.OnLoginStatusChangedListener listener)
  {
    this.loginStatusListener = listener;
  }

  // Queues event 111 with the user id until BaseInfo is ready; otherwise it requests the profile
  // directly.
  public void getUserInfo(final String userId, KTAccountManager.OnGetUserInfoListener listener)
  {
    this.userInfoListener = listener;
    if (!BaseInfo.isReady()) {
      ((Activity)ElmeTiaManager.getContext()).runOnUiThread(new Runnable()
      {
        public void run() {
          Bundle msg = new Bundle();
          msg.putInt("event", 111);
          msg.putString("userId", userId);
          CommandDispatcher.getInstance().handleBundle(msg);
        }
      });
    } else {
      requestUserInfo(userId);
    }
  }

  // Captures the SDK activity at call time and delivers the result on its UI thread. When the
  // profile lists at least one SNS account, the first SNS type's uid becomes the KTUser's SNS user
  // id.
  public void requestUserInfo(final String userId) {
    final Activity mActivity = (Activity)ElmeTiaManager.getContext();

    ApiClient.getInstance().getUserInfo(BaseInfo.gameId, userId, new ResponseCallback()
    {
      public void onResponse(final ServerResponse responseObject)
      {
        mActivity.runOnUiThread(new Runnable()
        {
          public void run() {
            UserInfo pagination = null;

            if (responseObject.isSuccess()) {
              pagination = (UserInfo)responseObject.parse();

              KTUser ktUser = new KTUser();

              ktUser.setCity(pagination.city);
              ktUser.setGender(pagination.gender);
              ktUser.setHeaderUrl(pagination.headUrl);
              ktUser.setNickname(pagination.nickname);
              ktUser.setUserId(pagination.userId);
              ktUser.setLoginType(CommunityManager.getInstance().getLoginType());

              if (pagination.snsCount > 0) {
                ktUser.setSnsUserId(pagination.getSnsUid(pagination.getSnsTypes().get(0)));
              }

              CommunityManager.this.userInfoListener.onGetUserInfoResult(true, userId, ktUser, null);
            } else {
              ErrorMessages.getResponseMessage(responseObject);

              CommunityManager.this.userInfoListener.onGetUserInfoResult(false, userId, null, new KTError(responseObject.getErrorCode(), responseObject.getMessage()));
            }
          }
        });
      }
    });
  }
}
