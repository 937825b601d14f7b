/*
 * Lets the signed-in user write a reply to a topic, with an attached picture, and post it. The
 * send button runs validateContent and then publishReply. The add-image button opens the
 * screenshot menu, whose result goes through addImageView and loadThumbnail; these compress the
 * picture to JPEG off the UI thread and keep the bytes in imageDataMap under its file path.
 * publishReply sends the text and those bytes. On success it raises the topic's reply count and
 * the user's topic count, then closes the page. The page registers with UserManager when built and
 * passes pending login changes to onLoginChanged whenever it is displayed.
 */
package com.elmetia.page;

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
import com.lanvotec.util.DateFormatUtils;
import com.lanvotec.util.KTLog;
import com.lanvotec.util.bitmap.BitmapUtil;
import com.elmetia.api.ApiClient;
import com.elmetia.auth.AuthCheckListener;
import com.elmetia.core.ErrorMessages;
import com.elmetia.core.MainPane;
import com.elmetia.model.BaseInfo;
import com.elmetia.model.Topic;
import com.elmetia.model.UserInfo;
import com.elmetia.network.ResponseCallback;
import com.elmetia.network.ServerResponse;
import com.elmetia.network.MessageCallback;
import com.elmetia.network.ComponentHub;
import com.elmetia.res.AppResources;
import com.elmetia.session.ChangeEvent;
import com.elmetia.session.GeneralNotifier;
import com.elmetia.session.TopicNotifier;
import com.elmetia.session.UserManager;
import com.elmetia.session.UserManager.UserListener;
import com.elmetia.tools.ScreenshotHelper;
import com.elmetia.tools.ScreenshotHelper.ScreenshotListener;
import com.elmetia.ui.InputLengthLimiter;
import com.elmetia.tools.Tools;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * 发表回帖
 */
public class PublishReplyPage extends NavigablePage implements UserListener {

	/**
	 * Topic being replied to. Its id goes to postReply, and on a successful reply its reply count
	 * is raised by one and it is passed to notifyTopicAdded. releaseResources sets it to null.
	 */
	private Topic topicModel;
	/**
	 * JPEG bytes of attached pictures keyed by file path, in insertion order. It is created lazily
	 * by getImageDataMap and set to null by releaseResources, so read it only through that getter.
	 */
	private LinkedHashMap<String, byte[]> imageDataMap;

	/**
	 * Registers the page as a UserManager listener at construction, so login changes reach
	 * onLoginChanged.
	 */
	public PublishReplyPage(boolean isSubPage, Topic topicModel) {
		super(isSubPage);
		this.topicModel = topicModel;
		UserManager.getInstance().addListener(this);
	}

	@Override
	protected int getLayoutId() {
		return AppResources.LayoutIds.publish_reply_page;
	}

	
	@Override
	protected void bindViews(View parentView) {
		// The editor is capped at 1000 lines here, and below it is bound through
		// InputLengthLimiter to a limit of 1000, with surplus_character as the counter view.
		EditText contentEdit = (EditText) parentView.findViewById(AppResources.ViewIds.reply_content_edit);
		contentEdit.setMaxLines(1000);
		

		View showAddActionView = parentView.findViewById(AppResources.ViewIds.show_add_action);
		View btnAddImage = parentView.findViewById(AppResources.ViewIds.reply_add_image);
		// The page starts with show_add_action hidden and the add-image button visible. A
		// screenshot result and the delete button swap these two views back and forth.
		showAddActionView.setVisibility(View.GONE);
		btnAddImage.setVisibility(View.VISIBLE);
		TextView surplusCharacter = (TextView) parentView.findViewById(AppResources.ViewIds.surplus_character);
		Activity mActivity = NavigablePage.getCurrentActivity();
		new InputLengthLimiter(mActivity).bind(contentEdit, surplusCharacter, 1000);
		
	}
	
	@Override
	protected void releaseResources() {
		// Dropping the map discards any attached pictures. If the page were used again,
		// getImageDataMap would create a fresh empty map.
		super.releaseResources();	
		imageDataMap = null ;
		topicModel = null ;
	}

	@Override
	protected void onBeforeDestroy() {

	}

	@Override
	public void onDisplayed() {
		super.onDisplayed();
		// Passes hasChange from the pending change event, if there is one. The boolean that
		// onLoginChanged returns is ignored here.
		ChangeEvent changes = UserManager.getInstance().getChangesFor(this);
		if (changes != null) {
			onLoginChanged(changes.hasChange);
		}
	}

	@Override
	public void onDisplayChanged(boolean isDisplay) {

	}

	@Override
	protected void onInitData() {
    
	}

	@Override
	protected void onPageViewReady(Activity activity, final View parentView) {
		TitleBarInfo barInfo = getTitleBarInfo();

		// The send button reads the editor only at click time, so the text sent is whatever is
		// typed when it is pressed. Empty text stops at validateContent with a toast.
		setRightButton(AppResources.EnumIds.send_icon, AppResources.EnumIds.send_background, new OnClickListener() {
			
			
			@Override
			public void onClick(View v) {
				
				EditText contentEdit = (EditText) parentView.findViewById(AppResources.ViewIds.reply_content_edit);
				if (validateContent(contentEdit.getEditableText().toString())) { 
					publishReply();
				}
			}
		});
		setTitleBarInfo(barInfo);
	}

	/**
	 * Adds a removable thumbnail for one picture. The caller has already called showLoading, so
	 * the loading state has to be ended on both paths: the duplicate-path branch hides it here,
	 * and otherwise loadThumbnail's posted callback does.
	 */
	private void addImageView(final Bitmap bitmap, final String filePath) {
		final Activity mActivity = NavigablePage.getCurrentActivity();
		if (getImageDataMap().containsKey(filePath)) {
			hideLoading();
			return;
		}
		final View parentView = getContentView();
		final ViewGroup imageGroup = (ViewGroup) parentView.findViewById(AppResources.ViewIds.reply_image_group);
		final View imageLayout = mActivity.getLayoutInflater().inflate(AppResources.LayoutIds.publish_image_item, imageGroup, false);
		final ImageView gameImage = (ImageView) imageLayout.findViewById(AppResources.ViewIds.game_image);
		final ImageView deleteImage = (ImageView) imageLayout.findViewById(AppResources.ViewIds.delete_image);
		final View btnAddImage = parentView.findViewById(AppResources.ViewIds.reply_add_image);
		
		deleteImage.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Deleting removes both the view and the stored bytes. The map becomes empty
				// again, so onClick will reopen the screenshot menu.
				imageGroup.removeView(imageLayout);
				getImageDataMap().remove(filePath);
				View showAddActionView = parentView.findViewById(AppResources.ViewIds.show_add_action);
				showAddActionView.setVisibility(View.GONE);
				btnAddImage.setVisibility(View.VISIBLE);
			}
		});

		gameImage.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens a full preview of the stored JPEG bytes. Until loadThumbnail's worker has
				// stored them, this lookup gives null.
				byte[] data = getImageDataMap().get(filePath);
				ScreenshotPreviewPage page = new ScreenshotPreviewPage(false, data, null);
				PageStack.open(page);
			}
		});

		imageGroup.addView(imageLayout);
		
		// Hiding the add button stops a second picture from being picked while this one is
		// attached.
		btnAddImage.setVisibility(View.GONE);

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
	private synchronized void loadThumbnail(final String filePath, final Bitmap bitmap, final ImageView imageview) {
		// JPEG compression at quality 60 runs on a new thread, and the bytes are put in the map on
		// that thread. The callback posted through ComponentHub then ends the loading state and
		// sets the thumbnail.
		new Thread(new Runnable() {
			public void run() {
				final byte[] data = BitmapUtil.bitmapToJpeg(bitmap, 60);
				getImageDataMap().put(filePath, data);
				ComponentHub.getInstance().post(new MessageCallback() {
					@Override
					public void handleMessage(Message msg) {
						final Activity mActivity = NavigablePage.getCurrentActivity();
						hideLoading();
						// wh is used for both width and height, so the thumbnail is decoded to fit
						// a square of thumbnail_size pixels.
						int wh = mActivity.getResources().getDimensionPixelSize(AppResources.DimenIds.thumbnail_size);
						imageview.setImageBitmap(BitmapUtil.optimizeBitmap(data, wh, wh));
					}
				});
			}
		}).start();
	}

	private void publishReply() {

		final Activity mActivity = NavigablePage.getCurrentActivity();
		EditText contentEdit = (EditText) getContentView().findViewById(AppResources.ViewIds.reply_content_edit);
		final String content = contentEdit.getEditableText().toString();

		showLoading();
		// Copies the stored bytes in the map's insertion order. That is the order in which the
		// compressions finished and were stored, not necessarily the order of picking.
		ArrayList<byte[]> images = new ArrayList<byte[]>();
		Iterator<byte[]> iter = getImageDataMap().values().iterator();
		while (iter.hasNext()) {
			images.add(iter.next());
		}
		// AuthCheckListener wraps the response callback. If authentication fails, onAuthFailed
		// only ends the loading state and no toast is shown.
		AuthCheckListener authCheckListener = new AuthCheckListener(PublishReplyPage.this, new ResponseCallback() {
			@Override
			public void onResponse(final ServerResponse responseObject) {
				// A response that arrives for a page already closed is dropped before any UI work.
				if (isClosed()) {
					return;
				}
				mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						hideLoading();
						int messageResId = AppResources.StringIds.reply_published;
						String text = mActivity.getString(messageResId);
						// On success the topic's reply count and the logged-in user's topicCount
						// each rise by one, and the user is written back through setUser.
						// Listeners are notified, and the page closes before the toast is shown.
						if (responseObject.isSuccess()) {
							messageResId = AppResources.StringIds.reply_published;
							// close ui
							topicModel.setReplyCount(topicModel.getReplyCount() + 1);// reply count ++;

							UserInfo loginUser = UserManager.getInstance().getUser();
							loginUser.topicCount++;
							UserManager.getInstance().setUser(loginUser);

							TopicNotifier.getInstance().notifyTopicAdded(topicModel);

							text = mActivity.getString(messageResId);
							close();

							GeneralNotifier.getInstance().notifyDefault();
						} else {
							KTLog.e("YpPublishReplyPage", "publishTopicReply failed, errorCode = " + responseObject.getErrorCode());
							switch (responseObject.getErrorCode()) {
							// Code 150105 selects the blocked texts. An empty message gives the
							// plain publish_blocked text. Otherwise the message is read as seconds
							// since the epoch, multiplied by 1000 for Date and formatted into
							// publish_blocked_until; for example, a message of 90 gives new
							// Date(90000).
							case 150105:
								if(TextUtils.isEmpty(responseObject.getMessage())){
									messageResId = AppResources.StringIds.publish_blocked;
									text = mActivity.getString(messageResId);
									break;
								}
								messageResId = AppResources.StringIds.publish_blocked_until;

								Date date = new Date(Long.parseLong(responseObject.getMessage()) * 1000);
								text = String.format(mActivity.getString(messageResId), DateFormatUtils.formatTime(mActivity, date));
								break;
							case 150302:
								break;
							default:
								// Any other error code takes its toast text from
								// ErrorMessages.getResponseMessage.
								text = ErrorMessages.getResponseMessage(responseObject);
								break;
							}
						}
						Toast.makeText(mActivity, text, Toast.LENGTH_SHORT).show();
						return;
					}
				});

			}
		}) {
			@Override
			public void onAuthFailed() {
				hideLoading();
			}
		};
		// The request carries the game id, the text, the image bytes, the topic id and the session
		// token. The listener receives the response.
		ApiClient.getInstance().postReply(BaseInfo.gameId, content, images, topicModel.getTopicId(), UserManager.getInstance().getToken(), authCheckListener);

	}

	/**
	 * Only null or zero-length text fails; text made of spaces passes. On failure a content_empty
	 * toast is shown and false stops the send.
	 */
	private boolean validateContent(String topicReplyContent) {
		final Activity mActivity = NavigablePage.getCurrentActivity();
		String showText = null;
		if (topicReplyContent == null || topicReplyContent.length() < 1 || TextUtils.isEmpty(topicReplyContent)) {
			showText = mActivity.getString(AppResources.StringIds.content_empty);
			Tools.showToast(mActivity, showText);
			return false;
		}
		return true;
	}

	/**
	 * Creates the LinkedHashMap on first use, so callers never get null. The declared HashMap
	 * return type still keeps insertion order, because the object is a LinkedHashMap.
	 */
	private HashMap<String, byte[]> getImageDataMap() {
		if (imageDataMap == null) {
			imageDataMap = new LinkedHashMap<String, byte[]>();
		}
		return imageDataMap;
	}

	@Override
	public boolean onLoginChanged(boolean isLogin) {
		return !isLogin;

	}

	@Override
	public int[] getClickableViewIds() {
		// The add-image button is the only id listed here, and it is the only id that onClick
		// handles.
		return new int[] { AppResources.ViewIds.reply_add_image };
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		final Activity activity = NavigablePage.getCurrentActivity();

		if (id == AppResources.ViewIds.reply_add_image) {
			AnimationUtil.hideKeyboard(v);
			// The menu opens only while no picture is stored. Together with the hidden add button,
			// this keeps the reply to a single attached picture.
			if (getImageDataMap().size() < 1) {
				ScreenshotHelper.showScreenshotMenu(activity, MainPane.getPaneLayout().findViewById(AppResources.ViewIds.screenshot_menu_anchor), this, true, false, new ScreenshotListener() {
					@Override
					public void onResult(byte fromType, Bitmap bitmap, String filePath) {
						if (bitmap == null) {
							return;
						}
						// The loading shown here is ended by addImageView or by loadThumbnail's
						// callback. After the picture is added, show_add_action takes the add
						// button's place.
						showLoading();
						addImageView(bitmap, filePath);
						View parentView = getContentView();
						View btnAddImage = parentView.findViewById(AppResources.ViewIds.reply_add_image);
						btnAddImage.setVisibility(View.GONE);

						View showAddActionView = parentView.findViewById(AppResources.ViewIds.show_add_action);
						showAddActionView.setVisibility(View.VISIBLE);

					}
				});
			}
		}
	}

	

}
