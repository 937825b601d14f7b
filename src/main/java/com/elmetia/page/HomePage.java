/*
 * Drives the home screen: a paged topic gallery with a dot indicator, a horizontal image strip, a
 * strip of promoted games that open their download links, an installation counter and a
 * new-message badge. Binding the views starts a background request for the banner bundle. Its
 * callback hops to the UI thread, copies the results into the topics, images and games lists and
 * posts a handler message. handleMessage then rebuilds all three galleries from those lists. The
 * page registers with the topic, pagination, profile and store-config notifiers when constructed,
 * and onDisplayed replays any changes those notifiers hold for it.
 */
package com.elmetia.page;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvotec.core.KTAnalytics;
import com.lanvotec.util.KTLog;
import com.elmetia.analytics.Analytics;
import com.elmetia.api.ApiClient;
import com.elmetia.callback.Callback;
import com.elmetia.core.CommunityManager;
import com.elmetia.core.ErrorMessages;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.ElmeTiaManager;
import com.elmetia.core.ListItem;
import com.elmetia.core.NotificationPuller;
import com.elmetia.listitem.ImageGalleryItem;
import com.elmetia.listitem.ImageListItem;
import com.elmetia.listitem.TopicListItem;
import com.elmetia.model.BaseInfo;
import com.elmetia.model.GameItem;
import com.elmetia.model.TopicImage;
import com.elmetia.model.Topic;
import com.elmetia.network.ResponseCallback;
import com.elmetia.network.ServerResponse;
import com.elmetia.open.LanvotecFeatureManager;
import com.elmetia.res.AppResources;
import com.elmetia.response.parse.MessagePagination;
import com.elmetia.response.parse.StoreConfigPagination;
import com.elmetia.response.parse.TopicBundlePagination;
import com.elmetia.session.ChangeEvent;
import com.elmetia.session.DataCacheManager;
import com.elmetia.session.PaginationNotifier;
import com.elmetia.session.ProfileManager;
import com.elmetia.session.TopicManager;
import com.elmetia.session.TopicNotifier;
import com.elmetia.tools.Tools;
import com.elmetia.widget.HorizontalListView;
import com.elmetia.widget.PageIndicator;
import com.elmetia.widget.YoGallery;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

import org.json.JSONObject;

/**
 * The controller for the Main Page
 */
public class HomePage extends NavigablePage implements TopicManager.ResponseListener, PaginationNotifier.PaginationListener, ProfileManager.ProfileListener,
		TopicNotifier.TopicListener {
	private int itemWidth;
	private int itemHeight;
	/**
	 * Reset to -1 by loadRemoteData before each banner request, and set to the server error code
	 * when that request fails.
	 */
	private int lastErrorCode;
	/**
	 * Caps how many topics the banner callback copies into the topic gallery, and which selected
	 * positions move the page indicator.
	 */
	private final int MAX_TOPICS = 5;
	/**
	 * Built once by createMainPageCallback and reused for every later banner request, including
	 * reloads from onTopicChanged.
	 */
	private ResponseCallback responseCallback;
	/**
	 * Backing lists filled by the banner callback and read by refreshGalleries; releaseResources
	 * sets them to null, and refreshGalleries checks for that.
	 */
	private ArrayList<Topic> topics = new ArrayList<Topic>();
	private ArrayList<TopicImage> images = new ArrayList<TopicImage>();
	private ArrayList<GameItem> games = new ArrayList<GameItem>();
	private AdapterView.OnItemClickListener topicClickListener;
	private AdapterView.OnItemClickListener imageClickListener;
	private AdapterView.OnItemClickListener gameClickListener;
	private ItemAdapter topicAdapter;
	private ItemAdapter imageAdapter;
	private ItemAdapter gameAdapter;
	/**
	 * Starts as "0", so until the installations request returns, the counter shows a single 0
	 * digit.
	 */
	private String installationCount = "0";
	private boolean imageLoaded;
	private boolean gamesLoaded;
	/**
	 * Set only by onProfileChanged; handleMessage refreshes whatever its value.
	 */
	protected boolean pendingReload;

	/**
	 * Registration happens at construction, before any view is bound, so onDisplayed can fetch
	 * changes from these notifiers from the first display on.
	 */
	public HomePage() {
		super(false);
		TopicNotifier.getInstance().registerObserver(this);
		PaginationNotifier.getInstance().registerObserver(this);
		TopicManager.getInstance().registerObserver(this);
		ProfileManager.getInstance().registerObserver(this);
	}

	@Override
	protected void releaseResources() {
		// Clears the lists, adapters, listeners and count after the base release; callbacks that
		// fire later meet these null fields.
		super.releaseResources();
		games = null;
		imageAdapter = null;
		imageClickListener = null;
		images = null;
		installationCount = null;
		gameAdapter = null;
		gameClickListener = null;
		topicAdapter = null;
		topicClickListener = null;
		topics = null;
	}

	@Override
	protected int getLayoutId() {
		return AppResources.LayoutIds.homePage;
	}

	@Override
	protected void bindViews(View rootView) {
		// Listeners and the header are set up before startLoading, so the galleries can respond to
		// taps once the first response fills them.
		setupHeader();
		setupTopicGallery(rootView);
		setupImageGallery();
		setupGameGallery(rootView);
		startLoading(rootView);
	}

	@Override
	public void onDisplayed() {
		super.onDisplayed();
		// Each notifier keeps changes for this observer; they are fetched and applied here, so
		// updates raised elsewhere reach the page when it is shown.
		ChangeEvent topicChanges = TopicNotifier.getInstance().getChangesFor(this);
		if (topicChanges != null) {
			onTopicChanged(topicChanges.type, topicChanges.data);
		}
		ChangeEvent profileChanges = ProfileManager.getInstance().getChangesFor(this);
		if (profileChanges != null) {
			onProfileChanged();
		}
		// Passes null because onPaginationChanged ignores its argument and reads
		// NotificationPuller directly, so the badge is rechecked on every display.
		onPaginationChanged(null);
		ChangeEvent event = TopicManager.getInstance().getChangesFor(this);
		if (event != null) {
			onStoreConfigChanged((StoreConfigPagination) event.data);
		}
	}

	@Override
	public void onDisplayChanged(boolean isShow) {

	}

	private void setupHeader() {
		View rootView = getContentView();
		PageIndicator pi = (PageIndicator) rootView.findViewById(AppResources.ViewIds.topicIndicator);
		pi.setNormalDrawable(AppResources.DrawableIds.indicatorNormal);
		pi.setSelectedDrawable(AppResources.DrawableIds.indicatorSelected);
		HorizontalListView gameGallary = (HorizontalListView) rootView.findViewById(AppResources.ViewIds.gameGallery);
		View msgBox = rootView.findViewById(AppResources.ViewIds.messageBox);
		// The same feature flag decides whether getClickableViewIds reports the message box as
		// clickable.
		msgBox.setVisibility(LanvotecFeatureManager.hasFeature(LanvotecFeatureManager.FEATURE_NOTIFICATION_AND_REWARD) ? View.VISIBLE : View.GONE);
		// The installation counter and the announcement are mutually exclusive: exactly one of the
		// two is visible.
		boolean showInstallations = !LanvotecFeatureManager.hasFeature(LanvotecFeatureManager.FEATURE_HIDE_TOTALUSERS);
		LinearLayout installationsLayout = (LinearLayout) getContentView().findViewById(AppResources.ViewIds.installationsLayout);
		installationsLayout.setVisibility(showInstallations ? View.VISIBLE : View.GONE);
		View announcementView = rootView.findViewById(AppResources.ViewIds.announcement);
		announcementView.setVisibility(showInstallations ? View.GONE : View.VISIBLE);

	}

	private void startLoading(View rootView) {
		YoGallery topicGallery = (YoGallery) rootView.findViewById(AppResources.ViewIds.topicGallery);
		topicGallery.setScaleFactor(-1.0F);
		// The banner callback hides the loading indicator on the UI thread on both success and
		// failure.
		showLoading();
		loadRemoteData(ElmeTiaManager.getContext());
	}

	private void loadRemoteData(final Context context) {
		// Both requests start from a worker thread; each of their callbacks posts its own work
		// back to the UI thread.
		new Thread(new Runnable() {
			public void run() {
				lastErrorCode = -1;
				ApiClient.getInstance().getBanners(BaseInfo.gameId, CommunityManager.channelId, createMainPageCallback());
				if (!LanvotecFeatureManager.hasFeature(LanvotecFeatureManager.FEATURE_HIDE_TOTALUSERS)) {
					loadInstallationCount(context);
				}
			}
		}).start();
	}

	/**
	 * Called from handleMessage after the banner callback has replaced the list contents; null
	 * lists, left by releaseResources, are skipped.
	 */
	private void refreshGalleries() {
		if (topics != null) {
			setTopicGallery(topics);
		}
		if (images != null) {
			setImageGallery(images);
		}
		if (games != null) {
			setGameGallery(games);
		}
		// The count is drawn only when totals are not hidden and the string is non-null and
		// non-empty.
		if (!LanvotecFeatureManager.hasFeature(LanvotecFeatureManager.FEATURE_HIDE_TOTALUSERS) && installationCount != null && installationCount.length() > 0) {
			showInstallationCount(installationCount);
		}
	}

	private void loadInstallationCount(final Context context) {
		// The activity is taken once, when the request starts, and is used both to cache the count
		// and to post back to the UI thread.
		final Activity mActivity = getCurrentActivity();
		String analyticsKey = KTAnalytics.getAppKey(context, "analytics_umeng");
		ApiClient.getInstance().initSdk(ElmeTiaManager.getAppKey(), analyticsKey, new ResponseCallback() {
			@Override
			public void onResponse(final ServerResponse responseObject) {
				if (isClosed()) {
					return;
				}
				mActivity.runOnUiThread(new Runnable() {
					public void run() {
						if (responseObject.isSuccess()) {
							JSONObject obj = responseObject.getJson();
							if (obj != null) {
								// optLong returns 0 when the key is missing, so a success without
								// the field shows and caches "0".
								long installations = obj.optLong("installations");
								installationCount = installations + "";
								DataCacheManager.saveInstallations(mActivity, installationCount);
							}
						} else {
							KTLog.e("YpHotPage", "updateInstallations failed, errorCode = " + responseObject.getErrorCode());
							// On failure the cached count is used instead; when the cache yields
							// null, the check below skips drawing.
							installationCount = DataCacheManager.loadInstallations(mActivity);
						}
						if (installationCount != null) {
							mActivity.runOnUiThread(new Runnable() {
								public void run() {
									showInstallationCount(installationCount);
								}
							});
						}
					}
				});
			}
		});
	}

	/**
	 * Rebuilds the counter as one view per digit plus a label. Every view is inserted at index 0,
	 * so the label, added first, ends up at the far right.
	 */
	private void showInstallationCount(String installationCount) {
		final Activity mActivity = getCurrentActivity();
		if (installationCount == null) {
			return;
		}
		int len = installationCount.length();
		int incision = 0;
		LinearLayout installationsLayout = (LinearLayout) getContentView().findViewById(AppResources.ViewIds.installationsLayout);
		// Clearing first keeps repeated calls from stacking old digits beside new ones.
		installationsLayout.removeAllViews();
		TextView acquiesceTV = new TextView(mActivity);
		acquiesceTV.setGravity(Gravity.BOTTOM);
		acquiesceTV.setTextSize(TypedValue.COMPLEX_UNIT_PX, mActivity.getResources().getDimensionPixelSize(AppResources.DimenIds.installationsLabelTextSize));
		acquiesceTV.setTextColor(Color.BLACK);
		acquiesceTV.setText(AppResources.StringIds.installationsLabel);
		acquiesceTV.setGravity(Gravity.BOTTOM);
		LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
		p.setMargins(mActivity.getResources().getDimensionPixelSize(AppResources.DimenIds.smallMargin), 0, 0, 0);
		installationsLayout.addView(acquiesceTV, 0, p);
		// Digits are added right to left, with a separator every three digits
		for (int i = len - 1; i >= 0; i--) {
			TextView tv = new TextView(mActivity);
			// Example "1234567": digits 7, 6 and 5 go in with no separator. Before 4, and again
			// before 1, the counter is a nonzero multiple of 3, so a comma is inserted. The result
			// reads 1,234,567 followed by the label.
			if (incision % 3 == 0 && incision != 0) {
				TextView incisionTV = new TextView(mActivity);
				incisionTV.setGravity(Gravity.BOTTOM);
				incisionTV.setTextSize(TypedValue.COMPLEX_UNIT_PX, mActivity.getResources().getDimensionPixelSize(AppResources.DimenIds.installationDigitTextSize));
				incisionTV.setTextColor(Color.BLACK);
				incisionTV.setText(",");
				installationsLayout.addView(incisionTV, 0, p);
			}
			incision++;
			tv.setGravity(Gravity.CENTER);
			tv.setBackgroundResource(AppResources.DrawableIds.installationDigitBackground);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, mActivity.getResources().getDimensionPixelSize(AppResources.DimenIds.installationDigitTextSize));
			tv.getPaint().setFakeBoldText(true);
			tv.setPadding(0, 0, 0, mActivity.getResources().getDimensionPixelSize(AppResources.DimenIds.installationDigitPaddingBottom));
			tv.setTextColor(Color.WHITE);
			tv.setText(installationCount.charAt(i) + "");
			installationsLayout.addView(tv, 0, p);
		}
	}

	private void setupImageGallery() {
		if (imageClickListener == null) {
			// Created only once and reused on later binds. It opens the detail page for the tapped
			// item, casting that item's model to Topic.
			imageClickListener = new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
					HashMap<String, String> map = new HashMap<String, String>();
					// The map is filled with the tapped position but not passed to anything
					// afterwards.
					map.put("home_photos", arg2 + "");
					TopicDetailPage topicDetailView = new TopicDetailPage(true,
							(Topic) ((ListItem) imageAdapter.getItem(arg2)).getModel());
					goNextPage(topicDetailView);
				}
			};
		}

		HorizontalListView imageGallary = (HorizontalListView) getContentView().findViewById(AppResources.ViewIds.imageGallery);
		imageGallary.setOnItemClickListener(imageClickListener);
	}

	private void setupGameGallery(View rootView) {
		if (gameClickListener == null) {
			gameClickListener = new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
					// Returns without action when the item or its model is null. A download link
					// is opened, and the analytics event logged, only when the game has a URL.
					ImageListItem adapterItem = (ImageListItem) gameAdapter.getItem(arg2);
					if (adapterItem == null) {
						return;
					}
					GameItem gameModel = (GameItem) adapterItem.getModel();
					if (gameModel == null) {
						return;
					}
					String url = gameModel.getDownloadUrl();
					if (url != null) {
						Analytics.logEvent(getCurrentActivity(), "elmetia_cross_promotion_main", null);
						Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						getCurrentActivity().startActivity(it);
					}
				}
			};
		}
		HorizontalListView gameGallery = (HorizontalListView) rootView.findViewById(AppResources.ViewIds.gameGallery);
		gameGallery.setOnItemClickListener(gameClickListener);
	}

	private void setupTopicGallery(View rootView) {
		YoGallery topicGallery = (YoGallery) rootView.findViewById(AppResources.ViewIds.topicGallery);
		if (topicClickListener == null) {
			// The detail page gets a callback that refreshes the topic gallery; it checks for null
			// because releaseResources may have cleared the adapter.
			topicClickListener = new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
					TopicDetailPage topicDetailView = new TopicDetailPage(true,
							(Topic) ((ListItem) topicAdapter.getItem(arg2)).getModel(),
							new Callback() {
								@Override
								public void onCallback() {
									if (topicAdapter != null) {
										topicAdapter.refresh();
									}
								}
							}, true);
					goNextPage(topicDetailView);
				}
			};
		}

		topicGallery.setOnItemClickListener(topicClickListener);
		class PositionHolder {
			public int position = 0;
		}
		final PositionHolder counter = new PositionHolder();
		topicGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				counter.position = arg2;
				// The indicator moves only for positions 0 to MAX_TOPICS - 1, which covers every
				// topic the gallery can hold.
				if (arg2 >= 0 && arg2 < MAX_TOPICS) {
					final PageIndicator pageIndicator = (PageIndicator) getContentView().findViewById(AppResources.ViewIds.topicIndicator);
					pageIndicator.setCurrentPage(arg2);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {

			}
		});
	}

	/**
	 * Returns null if the page is already closed. The callback is created once, so every later
	 * response posts to the activity captured on that first call.
	 */
	private ResponseCallback createMainPageCallback() {
		final Activity mActivity = getCurrentActivity();
		if (isClosed()) {
			return null;
		}
		if (responseCallback == null) {
			responseCallback = new ResponseCallback() {
				@Override
				public void onResponse(final ServerResponse responseObject) {
					if (isClosed()) {
						return;
					}
					mActivity.runOnUiThread(new Runnable() {
						public void run() {
							hideLoading();
							if (responseObject.isSuccess()) {
								TopicBundlePagination pagination = (TopicBundlePagination) responseObject
										.parse();
								if (pagination != null) {
									if (topics != null) {
										topics.clear();
									}
									// The counter is bumped after each add, and the loop breaks
									// once it exceeds MAX_TOPICS - 1. After the fifth add it is 5,
									// which is above 4, so at most five topics are kept.
									int i1 = 0;
									for (Topic tm : pagination.getTopics()) {
										topics.add(tm);
										if (++i1 > MAX_TOPICS - 1) {
											break;
										}
									}
									if (images != null) {
										images.clear();
									}
									images.addAll(pagination.getTopicImages());
									if (games != null) {
										games.clear();
									}
									games.addAll(pagination.getGames());
									// The empty message only triggers handleMessage, which redraws
									// from the fields; the message itself carries no data.
									Handler handler = getHandler();
									getHandler().sendMessage(handler.obtainMessage());
								}
							} else {
								KTLog.e("YpHotPage", "getKTNetRequestListenerMainPage failed, errorCode = " + responseObject.getErrorCode());
								lastErrorCode = responseObject.getErrorCode();
								String errorMessage = null;
								// Code 10101 shows the main-page request-failed string. Other
								// codes show the ErrorMessages text, and no toast appears when
								// that text is empty.
								if (lastErrorCode == 10101) {
									errorMessage = mActivity.getString(AppResources.StringIds.mainPageRequestFailed);
									Tools.showToast(mActivity, errorMessage);
								} else {
									String msg = ErrorMessages.getErrorMessage(lastErrorCode, null);
									if (!TextUtils.isEmpty(msg)) {
										Tools.showToast(mActivity, msg);
									}
								}
							}
						}
					});
				}
			};
		}
		return responseCallback;
	}

	// Gallery:
	private void setTopicGallery(ArrayList<Topic> modelList) {
		// The page indicator gets one dot per topic. The adapter is created on first use; after
		// that it is reused and its items are replaced.
		final Activity mActivity = getCurrentActivity();
		ArrayList<ListItem> topicItemList = new ArrayList<ListItem>();
		topicItemList.clear();
		int len = modelList == null ? 0 : modelList.size();
		PageIndicator pi = (PageIndicator) getContentView().findViewById(AppResources.ViewIds.topicIndicator);
		pi.setPageCount(len);
		pi.setSpacing(mActivity.getResources().getDimensionPixelSize(AppResources.DimenIds.smallMargin));
		for (int i = 0; i < len; i++) {
			TopicListItem tempItem = new TopicListItem(this, modelList.get(i));
			topicItemList.add(tempItem);
		}
		YoGallery topicGallery = (YoGallery) getContentView().findViewById(AppResources.ViewIds.topicGallery);
		if (topicAdapter == null) {
			topicAdapter = new ItemAdapter(mActivity, topicGallery, topicItemList);
			topicGallery.setAdapter(topicAdapter);
		} else {
			topicAdapter.clearItems();
			topicAdapter.addItems(topicItemList);
		}

		// Selection goes back to the first item each time the gallery is redrawn.
		topicGallery.setSelection(0);
		topicAdapter.notifyDataSetChanged();
		topicAdapter.refresh();

		KTLog.d("YpHotPage", "setTopicGallery size=" + topicItemList.size());
	}

	private void setImageGallery(ArrayList<TopicImage> modelList) {
		HorizontalListView imageGallery = (HorizontalListView) getContentView().findViewById(AppResources.ViewIds.imageGallery);

		final Activity mActivity = getCurrentActivity();
		// imageLoaded is only ever set to true here and is not read in this class.
		if (!imageLoaded) {
			imageLoaded = true;
		}
		ArrayList<ListItem> imageItemList = new ArrayList<ListItem>();
		imageItemList.clear();
		int len = modelList == null ? 0 : modelList.size();
		for (int i = 0; i < len; i++) {
			ImageGalleryItem tempItem = new ImageGalleryItem(modelList.get(i),
					this,
					imageGallery,
					itemWidth,
					itemHeight);
			imageItemList.add(tempItem);
		}
		if (imageAdapter == null) {
			imageAdapter = new ItemAdapter(mActivity, imageGallery, imageItemList);
			imageGallery.setAdapter(imageAdapter);
		} else {
			imageAdapter.clearItems();
			imageAdapter.addItems(imageItemList);
		}

		imageGallery.setSelection(0);
		imageAdapter.notifyDataSetChanged();
		imageAdapter.refresh();

		KTLog.d("YpHotPage", "setImageGallery size=" + imageItemList.size());
	}

	private void setGameGallery(ArrayList<GameItem> gameModelList) {
		final Activity mActivity = getCurrentActivity();
		if (!gamesLoaded) {
			gamesLoaded = true;
		}
		ArrayList<ListItem> playerItemList = new ArrayList<ListItem>();
		int len = gameModelList == null ? 0 : gameModelList.size();
		for (int i = 0; i < len; i++) {
			ImageListItem tempItem = new ImageListItem(gameModelList.get(i));
			playerItemList.add(tempItem);
		}
		HorizontalListView playerGallery = (HorizontalListView) getContentView().findViewById(AppResources.ViewIds.gameGallery);
		// Unlike the topic and image galleries, a new adapter is built and attached on every call.
		gameAdapter = new ItemAdapter(mActivity, playerGallery, playerItemList);
		playerGallery.setAdapter(gameAdapter);
		playerGallery.setSelection(0);
		gameAdapter.notifyDataSetChanged();
		gameAdapter.refresh();

		KTLog.d("YpHotPage", "setGamesGallery size=" + gameModelList.size());
	}

	@Override
	public void close() {
		super.close();
	}

	@Override
	public boolean onTopicChanged(int action, Object changeData) {
		if (topicAdapter != null) {
			// For action 2, changeData is a topic id. The whole banner bundle is reloaded only if
			// that id matches a topic now in the gallery.
			if (action == 2) {
				String topicId = (String) changeData;
				int len = topicAdapter.getCount();
				boolean b1 = false;
				for (int i = 0; i < len; i++) {
					Topic tm = (Topic) ((TopicListItem) topicAdapter.getItem(i)).getModel();
					if (topicId.equals(tm.getId())) {
						b1 = true;
						break;
					}
				}
				if (b1) {
					loadRemoteData(ElmeTiaManager.getContext());
				}
				return false;
			}
			// Action 3 just redraws the topic items. Action 8 removes the topic with the given id
			// from the image strip only.
			if (action == 3) {
				topicAdapter.refresh();
			} else if (action == 8) {
				String topicId = (String) changeData;
				removeImageTopic(topicId);

			}
		}
		return false;
	}

	private void removeImageTopic(String topicId) {
		HorizontalListView imageGallery = (HorizontalListView) getContentView().findViewById(AppResources.ViewIds.imageGallery);
		if (imageGallery != null) {
			// The adapter is looked up from the view rather than taken from the imageAdapter
			// field.
			ItemAdapter adapter = ItemAdapter.fromAdapterView(imageGallery);
			adapter.removeItemById(topicId);
			adapter.refresh();
		}

	}

	@Override
	protected void onResumed() {
		// Redraws topic items on resume so that changes made while the page was paused show up.
		super.onResumed();
		if (topicAdapter != null) {
			topicAdapter.refresh();
		}

	}

	@Override
	public boolean onStoreConfigChanged(StoreConfigPagination pagination) {
		// Store config changes are accepted but ignored; onDisplayed still forwards them here.
		return false;
	}

	@Override
	public boolean onPaginationChanged(MessagePagination pagination) {
		if (NotificationPuller.getInstance().hasChanges()) {
			getContentView().findViewById(AppResources.ViewIds.newMessageBadge).setVisibility(View.VISIBLE);
		} else {
			getContentView().findViewById(AppResources.ViewIds.newMessageBadge).setVisibility(View.GONE);
		}
		return false;
	}

	@Override
	public boolean onProfileChanged() {
		// Marks a reload as pending and calls onInitData, which is empty in this class, so this
		// call fetches nothing.
		pendingReload = true;
		onInitData();
		return false;
	}

	@Override
	public int[] getClickableViewIds() {
		// Returns null rather than an empty array when the notification feature is off. The
		// message box is then not reported as clickable.
		ArrayList<Integer> list = new ArrayList<Integer>();
		if (LanvotecFeatureManager.hasFeature(LanvotecFeatureManager.FEATURE_NOTIFICATION_AND_REWARD)) {
			list.add(AppResources.ViewIds.messageBox);
		}
		if (!list.isEmpty()) {
			int len = list.size();
			int[] result = new int[len];
			for (int i = 0; i < len; i++) {
				result[i] = list.get(i);
			}
			return result;
		}
		return null;
	}

	@Override
	protected void onInitData() {
	}

	@Override
	protected Hashtable<String, Object> getMgConfig() {
		// A config table carrying the analytics tag is returned only when module 0 is enabled;
		// otherwise null.
		boolean mgEnabled = BaseInfo.isModuleEnabled(0);
		if (mgEnabled) {
			Hashtable<String, Object> config = new Hashtable<String, Object>();
			config.put("analytics", "mainpage");
			return config;
		} else {
			return null;
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// Only the message box is handled, opening the message list page.
		if (id == AppResources.ViewIds.messageBox) {
			MsgBoxListPage messageView = new MsgBoxListPage();
			goNextPage(messageView);
		}

	}

	@Override
	public boolean handleMessage(Message msg) {
		// Every message causes a full refresh whatever pendingReload holds; returning true marks
		// the message as handled.
		if (pendingReload) {
		}
		refreshGalleries();
		return true;
	}
}
