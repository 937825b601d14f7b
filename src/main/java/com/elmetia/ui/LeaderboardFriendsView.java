/*
 * List item that acts as the friends footer of a leaderboard page. The constructor inflates the
 * footer, wires "load more" to page.loadNextPage and "add friends" to the community screen, then
 * requests the player's channel friends asynchronously. On success, up to three friend rows are
 * appended, each with avatar, nickname and up to three game icons linking to game pages. Each row
 * also has an add button that sends an invite. getView always returns that one footer, whose
 * load-more control is toggled by hideLoadMore and showLoadMore.
 */
package com.elmetia.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elmetia.api.ApiClient;
import com.elmetia.core.CommunityManager;
import com.elmetia.core.ErrorMessages;
import com.elmetia.core.Identifiable;
import com.elmetia.core.ElmeTiaManager;
import com.elmetia.core.ListItem;
import com.elmetia.model.AuthorizedGame;
import com.elmetia.model.BaseInfo;
import com.elmetia.model.UserProfile;
import com.elmetia.network.ResponseCallback;
import com.elmetia.network.ServerResponse;
import com.elmetia.page.LeaderboardList;
import com.elmetia.page.NavigablePage;
import com.elmetia.res.AppResources;
import com.elmetia.response.parse.UserListPagination;
import com.elmetia.session.ImageCacheManager;
import com.elmetia.session.UserManager;
import com.elmetia.tools.AdapterIconLoader;
import com.elmetia.widget.NoClickStateImageView;

import java.util.ArrayList;
import java.util.HashMap;

public class LeaderboardFriendsView extends ListItem{

	/**
	 * Cap on how many friend rows the footer shows.
	 */
	private final int MAX_PREVIEW_USERS = 3;
	private String leaderboardId;
	private View footerView;

	private View loadMoreView;
	private LeaderboardList page;
	
	public LeaderboardFriendsView(String leaderboardId, LeaderboardList page){
		this.leaderboardId = leaderboardId;
		this.page = page;
		init();
	}
	
	private void init() {
		
		// The footer must exist before the friends request, because addFriends fills a container
		// inside it.
		buildFooter();
		loadFriends();
	}

	private void buildFooter() {
		Activity mActivity = NavigablePage.getCurrentActivity();

		View footerView = mActivity.getLayoutInflater().inflate(AppResources.LayoutIds.leaderboardFriendsFooter, null);
		
		loadMoreView = footerView.findViewById(AppResources.ViewIds.loadMore);
		
		loadMoreView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				page.loadNextPage();
			}
		});
		
		View addView = footerView.findViewById(AppResources.ViewIds.addFriends);
		
		addView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				CommunityManager.getInstance().dismissDialog();
				// Closes the current community dialog and opens another screen. When that screen
				// closes, the leaderboard for this id is shown again, but only if a user is logged
				// in by then.
				CommunityManager.getInstance().open(2, new CommunityManager.OnCloseListener(){

					@Override
					public void onClose() {
						if(UserManager.getInstance().getUser() != null ){
							CommunityManager.getInstance().showLeaderboard(LeaderboardFriendsView.this.leaderboardId, null);
						}
					}
				});
				
			}
		});
		
		this.footerView = footerView;
	}
	
	private void loadFriends() {
		// Requests page 1 of channel friends for the current game and token on the "android"
		// platform; the reply is handled in the callback below.
		ApiClient.getInstance().getChannelFriends(String.valueOf(BaseInfo.gameId), UserManager.getInstance().getToken(),
		        CommunityManager.channelId, "android", 1, new ResponseCallback() {
			
			@Override
			public void onResponse(ServerResponse response) {
				
				// A failed response is ignored, so the footer stays without friend rows.
				if (response.isSuccess()) {
					HashMap<String, String> map = new HashMap<String, String>();
					map.put("add", "leader board");
					
					UserListPagination pagination = (UserListPagination) response.parse();
					
					addFriends(pagination);
				}
			}
		});
	}
	
	private void addFriends(UserListPagination pagination) {
		// The row count is the smaller of the returned list size and three. With five users, three
		// rows are added, each followed by a divider, giving six children.
		if(pagination != null && pagination.getTotal() > 0){
			Activity mActivity = NavigablePage.getCurrentActivity();
			LinearLayout mView = (LinearLayout) this.footerView.findViewById(AppResources.ViewIds.otherUsers);
			ArrayList<UserProfile> users = pagination.getUsers();
			
			int len = users.size() > MAX_PREVIEW_USERS? MAX_PREVIEW_USERS:users.size();
			
			for (int i = 0; i < len; i++) {
				UserProfile friendModel = users.get(i);

				mView.addView(createFriendRow(friendModel));
				
				View lineView = LayoutInflater.from(mActivity).inflate(AppResources.LayoutIds.dividerLine, null);
				mView.addView(lineView);

			}
		}
	}
	
	private View createFriendRow(final UserProfile friendModel) {
		Activity mActivity = NavigablePage.getCurrentActivity();
		View itemView = mActivity.getLayoutInflater().inflate(AppResources.LayoutIds.friendItem, null);
		
		final ImageView headImage = (ImageView) itemView.findViewById(AppResources.ViewIds.headImage);
		final TextView nickname = (TextView) itemView.findViewById(AppResources.ViewIds.nickname);
		final ImageView addButton = (ImageView) itemView.findViewById(AppResources.ViewIds.addButton);
		
		ViewGroup imageGroup = (ViewGroup) itemView.findViewById(AppResources.ViewIds.gameIcons);

		int wh = mActivity.getResources().getDimensionPixelSize(AppResources.DimenIds.gameIconSize);
		// Three icon slots are always created; slots beyond the friend's game count are hidden
		// further down.
		final ImageView[] imageViews = new ImageView[3];
		LinearLayout.LayoutParams lp;
		for (int i = 0; i < 3; i++) {
			lp = new LinearLayout.LayoutParams(wh, wh);
			NoClickStateImageView imageview = new NoClickStateImageView(mActivity);
			imageview.setBackgroundResource(AppResources.DrawableIds.gameIconBackground);
			imageview.setScaleType(ImageView.ScaleType.CENTER_CROP);
			int padding = mActivity.getResources().getDimensionPixelSize(AppResources.DimenIds.gameIconMargin);
			lp.setMargins(padding, padding, padding, padding);
			imageview.setLayoutParams(lp);
			imageGroup.addView(imageview);
			imageViews[i] = imageview;
		}

		// A null game list counts as zero; a list of five is capped to three.
		int len = friendModel.getAuthorizedGames() == null? 0: friendModel.getAuthorizedGames().size();
		len = len > 3 ? 3 : len;
		
		// The default head is set first, so it remains if there is no URL or the thumbnail fails
		// to load.
		headImage.setImageResource(AppResources.DrawableIds.defaultHead);
		if (friendModel.getHeadUrl() != null && !"".equals(friendModel.getHeadUrl())) {
			loadImage(friendModel.getHeadUrl(), headImage);
		}

		nickname.setText(friendModel.getNickName());
		
		if (len > 0) {
			imageGroup.setVisibility(View.VISIBLE);
		}else{
			imageGroup.setVisibility(View.GONE);
		}

		for (int i = 0; i < len; i++) {
			imageViews[i].setVisibility(View.VISIBLE);
			
			final AuthorizedGame game = friendModel.getAuthorizedGames().get(i);
			// A null game or an empty icon URL gets the default icon; a null game also makes the
			// click do nothing.
			if(game != null && !"".equals(game.iconUrl)){
				loadImage(game.iconUrl, imageViews[i]);
			}else{
				imageViews[i].setImageResource(AppResources.DrawableIds.defaultGameIcon);
			}
			
			imageViews[i].setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (game != null) {
						openUrl(game.linkUrl);
					}
				}
			});
			
		}
		// Hides unused slots; with one game, slots 1 and 2 become GONE.
		for (int i = len; i < 3; i++) {
			imageViews[i].setVisibility(View.GONE);
		}

		addButton.setBackgroundResource(AppResources.DrawableIds.addFriendButton);
		addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ApiClient.getInstance().updateChannelIds(String.valueOf(BaseInfo.gameId),
				        UserManager.getInstance().getToken(), CommunityManager.channelId, friendModel.getUserId(),
				        new ResponseCallback() {

							@Override
							public void onResponse(ServerResponse response) {
								if (response.isSuccess()) {
									Toast.makeText(NavigablePage.getCurrentActivity(),
											NavigablePage.getCurrentActivity().getResources().getString(AppResources.StringIds.inviteSent), Toast.LENGTH_SHORT).show();
									
									HashMap<String, String> map = new HashMap<String, String>();
									map.put("invite", "leaderboard_list");
									
									// After a successful invite, the click listener is removed and
									// the button shows the added state, so the same invite cannot
									// be sent twice. On failure, the button stays active and the
									// server message is toasted.
									addButton.setOnClickListener(null);
									addButton.setBackgroundResource(AppResources.DrawableIds.friendAddedButton);
								}else{
									String text = ErrorMessages.getResponseMessage(response);
									Toast.makeText(NavigablePage.getCurrentActivity(), text, Toast.LENGTH_SHORT).show();
								}
							}
						});

			}
		});


		
		return itemView;
	}
	
	public void openUrl(String url) {
		// The link URL is parsed and opened with an ACTION_VIEW intent from the ElmeTiaManager
		// context.
		Intent it = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
	        
		ElmeTiaManager.getContext().startActivity(it);
	}
	
	public void hideLoadMore() {
		loadMoreView.setVisibility(View.GONE);
	}
	
	public void showLoadMore() {
		loadMoreView.setVisibility(View.VISIBLE);
	}

	/**
	 * Loads a 60x60 thumbnail of the URL from the shared thumbnail cache. A null bitmap or a
	 * failure leaves the image view as it was.
	 */
	private void loadImage(String url, final ImageView imageView ){
		ImageCacheManager.getInstance();
		ImageCacheManager.getThumbnailCache().load(AdapterIconLoader.thumbnailUrl(url, 60, 60), new com.lanvotec.util.bitmap.BitmapLoadListener() {
			
			@Override
			public void onLoaded(Bitmap bitmap) {
				if(bitmap != null){
					imageView.setImageBitmap(bitmap);
				}
			}
			
			@Override
			public void onFailed() {
	
			}
		});
	}
	
	public View getFooterView() {
		return footerView;
	}

	@Override
	public View getView(View mView, boolean isScrolling) {
		// Returns the single footer view built in the constructor, whatever view is passed in.
		return getFooterView();
	}
	
	@Override
	public Identifiable getModel() {
		return null;
	}
}
