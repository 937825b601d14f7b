/*
 * Lets the user write a new topic with text and an attached picture and post it under a category.
 * When the view is bound, a cached draft refills the text and reloads its image paths on a worker
 * thread. If gameInform is set, a screenshot is also captured and attached. Each picture goes
 * through addImageView and loadThumbnail, which compress it to JPEG and store the bytes in
 * imageDataMap by path. The send button validates the text, and publishTopic sends the text,
 * category and bytes; success raises the user's topic count, closes the page and, for gameInform,
 * also triggers a back press.
 */
package com.elmetia.page;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvotec.util.AnimationUtil;
import com.lanvotec.util.KTLog;
import com.lanvotec.util.bitmap.BitmapUtil;
import com.elmetia.api.ApiClient;
import com.elmetia.auth.AuthCheckListener;
import com.elmetia.core.ErrorMessages;
import com.elmetia.core.MainPane;
import com.elmetia.model.BaseInfo;
import com.elmetia.model.UserInfo;
import com.elmetia.network.ResponseCallback;
import com.elmetia.network.ServerResponse;
import com.elmetia.network.MessageCallback;
import com.elmetia.network.ComponentHub;
import com.elmetia.res.AppResources;
import com.elmetia.session.ChangeEvent;
import com.elmetia.session.DataCacheManager;
import com.elmetia.session.GeneralNotifier;
import com.elmetia.session.TopicNotifier;
import com.elmetia.session.UserManager;
import com.elmetia.session.UserManager.UserListener;
import com.elmetia.tools.ScreenshotHelper;
import com.elmetia.tools.ScreenshotHelper.ScreenshotListener;
import com.elmetia.ui.InputLengthLimiter;
import com.elmetia.tools.Tools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 发感言
 */
public class PublishTopicPage extends NavigablePage implements
		UserListener {

	/**
	 * Image bytes keyed by file path, kept in insertion order. Only getImageDataMap creates it,
	 * lazily, and releaseResources sets it to null.
	 */
	private LinkedHashMap<String, byte[]> imageDataMap;

	/**
	 * Category sent with the topic by postTopic. It is set once, by the constructor.
	 */
	private int categoryId = 0;
	/**
	 * When true, bindViews attaches a fresh screenshot, and a successful post also calls
	 * onBackPressed on the activity from MainPane.
	 */
	private boolean gameInform;

	/**
	 * Registers the page as a UserManager listener, so login changes reach onLoginChanged.
	 */
	public PublishTopicPage(boolean isSubPage, NavigablePage mPage, int categoryId, String title,
			boolean isGameInform) {
		super(isSubPage);

		this.categoryId = categoryId;
		gameInform = isGameInform;
		UserManager.getInstance().addListener(this);
	}

	@Override
	protected int getLayoutId() {
		return AppResources.LayoutIds.publish_topic_page;
	}

	@Override
	protected void bindViews(View parentView) {
		final Activity activity = NavigablePage.getCurrentActivity();
		EditText contentEdit = (EditText) parentView.findViewById(AppResources.ViewIds.topic_content_edit);
		// The editor gets its hint and is capped at 1000 lines. It is then bound to a limit of
		// 1000, with surplus_character as the counter view.
		String hintStr = activity.getString(AppResources.StringIds.topic_content_hint);
		contentEdit.setHint(hintStr);
		contentEdit.setMaxLines(1000);
		TextView surplusCharcater = (TextView) parentView.findViewById(AppResources.ViewIds.surplus_character);
		new InputLengthLimiter(activity).bind(contentEdit, surplusCharcater, 1000);
		// restoreDraft runs first so its text and images are in place. attachGameScreenshot then
		// adds a capture, but only when gameInform is set.
		restoreDraft(parentView);
		attachGameScreenshot();
	}

	@Override
	protected void onInitData() {
	}

	@Override
	protected void releaseResources() {
		super.releaseResources();	
		// Only the image map is dropped here. A later getImageDataMap call would start a new empty
		// map.
		imageDataMap = null ;
	}


	
	@Override
	protected void onBeforeDestroy() {

	}

	@Override
	public void onDisplayed() {
		super.onDisplayed();
		// Passes hasChange from the pending change event, if there is one. The boolean that
		// onLoginChanged returns is ignored.
		ChangeEvent changes = UserManager.getInstance().getChangesFor(this);
		if (changes != null) {
			onLoginChanged(changes.hasChange);
		}
	}

	@Override
	public void onDisplayChanged(boolean isDisplay) {

	}
	
	/**
	 * Runs only for gameInform pages. A captured bitmap goes through addImageView, then the add
	 * button is hidden and the image group is shown. A null bitmap leaves the page unchanged.
	 */
	private void attachGameScreenshot() {
		if (gameInform) {
			ScreenshotHelper.captureScreenshot(getCurrentActivity(),false, new ScreenshotListener() {
				@Override
				public void onResult(byte fromType, Bitmap bitmap, String filePath) {
					if(bitmap == null){
						return;
					}
					addImageView(bitmap, filePath);

					View addImageButton = getContentView().findViewById(AppResources.ViewIds.topic_add_image);
					addImageButton.setVisibility(View.GONE);
					// add image views
					
					ViewGroup imageGroup = (ViewGroup)getContentView().findViewById(AppResources.ViewIds.topic_image_group);
					imageGroup.setVisibility(View.VISIBLE);
				}
			});
		}
	}
	/**
	 * Refills the page from the cached JSON draft. Its content field is set into the editor at
	 * once. Each path in its images array is decoded on a worker thread and posted back to
	 * addImageView, with showLoading called before each one so that addImageView or loadThumbnail
	 * can end it. If there is no draft, nothing happens.
	 */
	private void restoreDraft(final View parentView) {
		final Activity mActivity = NavigablePage.getCurrentActivity();
		JSONObject json = DataCacheManager.loadPublishTopicData(mActivity);
		if (json != null) {

			showLoading();

			String content = json.optString("content", null);
			if (content != null) {
				EditText contentEdit = (EditText) parentView.findViewById(AppResources.ViewIds.topic_content_edit);
				contentEdit.setText(content);
			}

			new Thread(new Runnable() {
				@Override
				public void run() {
					// A missing images array gives len 0, so the loop does not run. Each path is
					// decoded to fit a square of draft_image_size, and a path that decodes to null
					// is skipped in the callback.
					final JSONArray imageArray = json.optJSONArray("images");
					int len = (imageArray == null ? 0 : imageArray.length());
					for (int i = 0; i < len; ++i) {
						final String imagePath = imageArray.optString(i);
						int wh = mActivity.getResources().getDimensionPixelSize(AppResources.DimenIds.draft_image_size);
						final Bitmap bitmap = BitmapUtil.optimizeBitmap(imagePath, wh, wh);
						ComponentHub.getInstance().post(new MessageCallback() {
							@Override
							public void handleMessage(Message msg) {
								if (bitmap != null) {
									showLoading();
									addImageView(bitmap, imagePath);
								}
							}
						});
					}
				}
			}).start();

			// This hideLoading runs as soon as the worker starts, not after the images load. Each
			// image then shows and ends its own loading state.
			hideLoading();
		}
	}

	/**
	 * Removes the cached draft. It is called when an attached picture is deleted.
	 */
	private void clearDraft() {

		DataCacheManager.clearPublishTopicData(NavigablePage.getCurrentActivity());

	}

	@Override
	protected void onPageViewReady(Activity activity, final View parentView) {
		TitleBarInfo barInfo = getTitleBarInfo();

		// The send button reads the editor at click time and calls publishTopic only when
		// validateContent passes.
		setRightButton(AppResources.EnumIds.send_icon, AppResources.EnumIds.send_background, new OnClickListener() {
			@Override
			public void onClick(View v) {
				EditText contentEdit = (EditText) parentView.findViewById(AppResources.ViewIds.topic_content_edit);
				if (validateContent(contentEdit.getEditableText().toString())) {
					publishTopic();
				}
			}
		});
		setTitleBarInfo(barInfo);

	}

	private void addImageView(final Bitmap bitmap, final String filePath) {

		final Activity mActivity = NavigablePage.getCurrentActivity();

		// A path already stored is not added again. hideLoading ends the progress started by the
		// draft restore.
		if (getImageDataMap().containsKey(filePath)) {
			hideLoading();
			return;
		}

		// Inflating with attachToRoot set to false and then calling addView places one
		// publish_image_item per picture in topic_image_group.
		ViewGroup imageGroup = (ViewGroup) getContentView().findViewById(AppResources.ViewIds.topic_image_group);
		final View imageLayout = mActivity.getLayoutInflater().inflate(
				AppResources.LayoutIds.publish_image_item, imageGroup, false);

		final ImageView gameImage = (ImageView) imageLayout
				.findViewById(AppResources.ViewIds.game_image);
		final ImageView deleteImage = (ImageView) imageLayout
				.findViewById(AppResources.ViewIds.delete_image);

		// Deleting removes the view and its bytes, shows the add button again, hides the whole
		// image group and clears the cached draft.
		deleteImage.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				imageGroup.removeView(imageLayout);
				getImageDataMap().remove(filePath);
				View addImageButton = getContentView().findViewById(AppResources.ViewIds.topic_add_image);
				addImageButton.setVisibility(View.VISIBLE);
				imageGroup.setVisibility(View.GONE);
				clearDraft();
			}
		});

		gameImage.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Null until the compressed bytes have been stored by loadThumbnail's posted
				// callback.
				byte[] data = getImageDataMap().get(filePath);
				ScreenshotPreviewPage page = new ScreenshotPreviewPage(false,
						data, null);
				PageStack.open(page);
			}
		});

		imageGroup.addView(imageLayout);
		// The add button stays hidden while a picture is attached. onClick also opens the menu
		// only while the map is empty.
		View addImageButton = getContentView().findViewById(AppResources.ViewIds.topic_add_image);
		addImageButton.setVisibility(View.GONE);

		loadThumbnail(filePath, bitmap, gameImage);
	}

	/**
	 * Compresses the bitmap to JPEG on a worker thread, stores the bytes
	 * under the file path and then shows a thumbnail of them.
	 * 
	 * @param filePath
	 *            the filePath of the bitmap
	 * @param bitmap
	 *            the bitmap will be proceed
	 * @param imageview
	 *            the view that shows the thumbnail
	 */
	private synchronized void loadThumbnail(final String filePath,
			final Bitmap bitmap, final ImageView imageview) {

		new Thread(new Runnable() {
			public void run() {
				// Compression runs on the worker thread. The bytes are stored and the thumbnail is
				// set in the callback posted through ComponentHub, on the UI thread that alone
				// uses the map.
				final byte[] data = BitmapUtil.bitmapToJpeg(bitmap, 60);

				ComponentHub.getInstance().post(new MessageCallback() {

					@Override
					public void handleMessage(Message msg) {

						getImageDataMap().put(filePath, data);

						hideLoading();

						final Activity mActivity = NavigablePage.getCurrentActivity();
						int wh = mActivity.getResources().getDimensionPixelSize(AppResources.DimenIds.thumbnail_size);
						imageview.setImageBitmap(BitmapUtil.optimizeBitmap(data, wh, wh));
					}
				});
			}
		}).start();
	}

	/**
	 * Publishes the entered text together with the attached images.
	 */
	private void publishTopic() {

		final Activity mActivity = NavigablePage.getCurrentActivity();

		EditText contentEdit = (EditText) getContentView().findViewById(AppResources.ViewIds.topic_content_edit);
		final String content = contentEdit.getEditableText().toString();

		showLoading();

		// Copies the stored bytes in the map's insertion order, which is the order in which the UI
		// callbacks stored them after compression. The entries are also collected into bean.
		ArrayList<byte[]> images = new ArrayList<byte[]>();
		Iterator<Map.Entry<String, byte[]>> iter = getImageDataMap().entrySet().iterator();
		ArrayList<Map.Entry<String, byte[]>> bean = new ArrayList<Map.Entry<String, byte[]>>();
		while (iter.hasNext()) {
			Map.Entry<String, byte[]> entry = iter.next();
			bean.add(entry);
			if (!"".equals(entry.getValue()))
				images.add(entry.getValue());
		}

		// onAuthFailed only ends the loading state. A response that arrives for a page already
		// closed is dropped before any UI work.
		AuthCheckListener authCheckListener = new AuthCheckListener(this, new ResponseCallback() {
			@SuppressLint("NewApi")
			@Override
			public void onResponse(final ServerResponse responseObject) {
				if (isClosed()) {
					return;
				}
				mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						hideLoading();

						int messageResId = AppResources.StringIds.topic_published;

						String text = mActivity.getString(messageResId);
						// On success TopicNotifier is told with null rather than a topic. The
						// user's topicCount rises by one and is written back, general listeners
						// are notified, a topic_published toast is shown and the page closes.
						if (responseObject.isSuccess()) {
							text = mActivity.getString(messageResId);

							TopicNotifier.getInstance().notifyTopicAdded(null);

							UserInfo mUserModel = UserManager.getInstance().getUser();
							mUserModel.topicCount++;
							UserManager.getInstance().setUser(mUserModel);

							GeneralNotifier.getInstance().notifyDefault();
							text = mActivity.getString(AppResources.StringIds.topic_published);
							Toast.makeText(mActivity, text, Toast.LENGTH_SHORT).show();
							// close ui
							close();

							// A page opened for a game screenshot also sends a back press to
							// MainPane's current activity after closing.
							if (gameInform) {
								MainPane.getCurrentActivity().onBackPressed();
							}
						} else {

							// Error code 10101 selects the topic_rejected text. Other codes take
							// their text from ErrorMessages.getResponseMessage, and the toast is
							// skipped when that text is null.
							messageResId = 0;
							text = responseObject.getMessage();
							KTLog.e("YpPublishTopicPage", "denny all friend request, errorCode = " + responseObject.getErrorCode());
							switch (responseObject.getErrorCode()) {
							case 10101:
								messageResId = AppResources.StringIds.topic_rejected;
								text = NavigablePage.getCurrentActivity().getString(messageResId);
								break;
							default:
								text = ErrorMessages.getResponseMessage(responseObject);
								break;
							}
							if (text != null) {
								Toast.makeText(NavigablePage.getCurrentActivity(), text, Toast.LENGTH_SHORT).show();
							}
							return;
						}

					}
				});
			}
		}) {
			@Override
			public void onAuthFailed() {
				hideLoading();
			}
		};

		// The request carries the text, category, image bytes, game id and session token. The
		// listener handles the response.
		ApiClient.getInstance().postTopic(content, categoryId, images,
				BaseInfo.gameId, UserManager.getInstance().getToken(), authCheckListener);

	}

	/**
	 * Only null or zero-length text fails; text made of spaces passes. On failure a content_empty
	 * toast is shown and false stops the send.
	 */
	private boolean validateContent(String topicContent) {
		final Activity mActivity = NavigablePage.getCurrentActivity();
		String showText = null;
		if (topicContent == null || topicContent.length() < 1
				|| TextUtils.isEmpty(topicContent)) {
			showText = mActivity.getString(AppResources.StringIds.content_empty);
			Tools.showToast(mActivity, showText);
			return false;
		}
		return true;
	}

	/**
	 * Creates the LinkedHashMap on first use, so callers never get null and insertion order is
	 * kept despite the HashMap return type.
	 */
	private HashMap<String, byte[]> getImageDataMap() {
		if (imageDataMap == null) {
			imageDataMap = new LinkedHashMap<String, byte[]>();
		}
		return imageDataMap;
	}

	@Override
	public boolean onLoginChanged(boolean isLogin) {
		// Returns true exactly when the user is not logged in. The page takes no other action on a
		// login change.
		return !isLogin;

	}

	@Override
	public int[] getClickableViewIds() {
		// The add-image button is the only id listed here, and it is the only id that onClick
		// handles.
		return new int[] { AppResources.ViewIds.topic_add_image };
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();

		final Activity activity = getCurrentActivity();

		if (id == AppResources.ViewIds.topic_add_image) {
			AnimationUtil.hideKeyboard(v);
			// The screenshot menu opens only while no picture is stored. Its result is added like
			// a draft image but without a prior showLoading, and the image group is then made
			// visible.
			if (getImageDataMap().size() < 1) {
				ScreenshotHelper.showScreenshotMenu(activity, MainPane.getPaneLayout().findViewById(AppResources.ViewIds.screenshot_menu_anchor), this, true, false,
						new ScreenshotListener() {
							@Override
							public void onResult(byte fromType, Bitmap bitmap, String filePath) {
								if (bitmap == null) {
									return;
								}
								addImageView(bitmap, filePath);
								View mAddImageButton = getContentView().findViewById(AppResources.ViewIds.topic_add_image);
								mAddImageButton.setVisibility(View.GONE);
								// add image views

								ViewGroup imageGroup = (ViewGroup) getContentView().findViewById(AppResources.ViewIds.topic_image_group);
								imageGroup.setVisibility(View.VISIBLE);

							}
						});
			}
		}
	}

}
