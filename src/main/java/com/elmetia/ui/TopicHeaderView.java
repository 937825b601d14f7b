package com.elmetia.ui;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elmetia.api.ApiClient;
import com.elmetia.auth.AuthCheckListener;
import com.elmetia.core.ErrorMessages;
import com.elmetia.model.BaseInfo;
import com.elmetia.model.Topic;
import com.elmetia.network.ResponseCallback;
import com.elmetia.network.ServerResponse;
import com.elmetia.page.NavigablePage;
import com.elmetia.page.PageStack;
import com.elmetia.page.ScreenshotPreviewPage;
import com.elmetia.page.TopicDetailPage;
import com.elmetia.page.UserProfilePage;
import com.elmetia.res.AppResources.DimenIds;
import com.elmetia.res.AppResources.DrawableIds;
import com.elmetia.res.AppResources.LayoutIds;
import com.elmetia.res.AppResources.StringIds;
import com.elmetia.res.AppResources.ViewIds;
import com.elmetia.session.ImageCacheManager;
import com.elmetia.session.UserManager;
import com.elmetia.tools.AdapterIconLoader;
import com.elmetia.tools.Tools;
import com.elmetia.widget.NoClickStateImageView;

/**
 * The topic itself at the top of its reply list: author, time, content, images and counts, with
 * like and favourite buttons for a signed-in user.
 */
public class TopicHeaderView {

	private TopicDetailPage page;
	private Topic topic;
	private View view;
	private AdapterIconLoader avatarLoader;

	public TopicHeaderView(TopicDetailPage page, Topic topic) {
		this.page = page;
		this.topic = topic;
		Activity activity = NavigablePage.getCurrentActivity();
		view = LayoutInflater.from(activity).inflate(LayoutIds.topicHeader, null);
		ImageView avatar = (ImageView) view.findViewById(ViewIds.topicAvatar);
		avatarLoader = new AdapterIconLoader(avatar, ImageCacheManager.getThumbnailCache());
		avatarLoader.setDefaultImage(DrawableIds.defaultAvatar);
		avatar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (TopicHeaderView.this.topic.getCreator() != null) {
					TopicHeaderView.this.page.goNextPage(new UserProfilePage(true, TopicHeaderView.this.topic.getCreator()));
				}
			}
		});
		view.findViewById(ViewIds.topicLikeButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				like();
			}
		});
		view.findViewById(ViewIds.topicFavoriteButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				favorite();
			}
		});
		showImages(activity);
		update(topic);
	}

	public View getView() {
		return view;
	}

	public void update(Topic topic) {
		this.topic = topic;
		Context context = view.getContext();
		ImageView avatar = (ImageView) view.findViewById(ViewIds.topicAvatar);
		if (topic.getCreator() != null && !TextUtils.isEmpty(topic.getCreator().headUrl)) {
			avatarLoader.load(AdapterIconLoader.thumbnailUrl(topic.getCreator().headUrl, 60, 60), avatar, true);
		} else {
			avatar.setImageResource(DrawableIds.defaultAvatar);
		}
		((TextView) view.findViewById(ViewIds.topicNickname)).setText(topic.getCreator() == null ? "" : topic.getCreator().nickname);
		((TextView) view.findViewById(ViewIds.topicTime)).setText(Tools.formatTimeAgo(context, topic.getCreateTime()));
		((TextView) view.findViewById(ViewIds.topicContent)).setText(topic.getContent());
		((TextView) view.findViewById(ViewIds.topicReplyCount)).setText(String.format(context.getString(StringIds.replyCount), topic.getReplyCount()));
		((TextView) view.findViewById(ViewIds.topicLikeButton)).setText(String.format(context.getString(StringIds.like_count_format), topic.getLikeCount()));
	}

	/**
	 * One image view per image, each opening the full image when clicked.
	 */
	private void showImages(Activity activity) {
		ViewGroup container = (ViewGroup) view.findViewById(ViewIds.topic_image_container);
		int size = activity.getResources().getDimensionPixelSize(DimenIds.topic_image_size);
		int len = topic.getImageUrls() == null ? 0 : topic.getImageUrls().size();
		container.setVisibility(len > 0 ? View.VISIBLE : View.GONE);
		for (int i = 0; i < len; i++) {
			final String url = topic.getImageUrls().get(i);
			NoClickStateImageView image = new NoClickStateImageView(activity);
			image.setBackgroundResource(DrawableIds.topic_image_background);
			image.setScaleType(ImageView.ScaleType.CENTER_CROP);
			container.addView(image, new LinearLayout.LayoutParams(size, size));
			AdapterIconLoader loader = new AdapterIconLoader(image, ImageCacheManager.getMiddleImageCache());
			loader.setDefaultImage(DrawableIds.topic_image_default);
			loader.load(AdapterIconLoader.thumbnailUrl(url, 120, 120), image, true);
			image.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					PageStack.open(new ScreenshotPreviewPage(false, null, url));
				}
			});
		}
	}

	private void like() {
		if (!SnsLoginHelper.ensureLoggedIn(page)) {
			return;
		}
		// Action 1 is a like, as for replies.
		ApiClient.getInstance().rateTopic(BaseInfo.gameId, topic.getId(), 1, UserManager.getInstance().getToken(),
				new AuthCheckListener(page, new ResponseCallback() {
					@Override
					public void onResponse(ServerResponse response) {
						Context context = NavigablePage.getCurrentActivity();
						if (response.isSuccess()) {
							ResponseDialogs.showResult(context, response, StringIds.like_result);
							topic.setLikeCount(topic.getLikeCount() + 1);
							update(topic);
							Tools.showToast(context, context.getString(StringIds.like_success));
						} else {
							showError(context, response);
						}
					}
				}));
	}

	private void favorite() {
		if (!SnsLoginHelper.ensureLoggedIn(page)) {
			return;
		}
		ApiClient.getInstance().favoriteTopic(BaseInfo.gameId, (int) topic.getTopicId(), UserManager.getInstance().getToken(),
				new AuthCheckListener(page, new ResponseCallback() {
					@Override
					public void onResponse(ServerResponse response) {
						Context context = NavigablePage.getCurrentActivity();
						if (response.isSuccess()) {
							ResponseDialogs.showResult(context, response, StringIds.favorite_success);
							Tools.showToast(context, context.getString(StringIds.favorite_success));
						} else {
							showError(context, response);
						}
					}
				}));
	}

	/**
	 * A known error code is toasted; any other falls back to the server's message in a dialog.
	 */
	private static void showError(Context context, ServerResponse response) {
		String message = ErrorMessages.getErrorMessage(response.getErrorCode(), null);
		if (!TextUtils.isEmpty(message)) {
			Tools.showToast(context, message);
		} else {
			ResponseDialogs.showError(context, response);
		}
	}
}
