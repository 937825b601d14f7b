/*
 * Polls the server for new replies and likes on the signed-in user's content while logged in. Each
 * request sends the change time saved from the previous answer. The counts that come back are
 * added to the cached UserInfo and mark the shared ChangeFlags, which go to StatusNotifier when
 * the user's setting allows. BuildInfo.getInterval sets the pace, and one lazily created instance
 * holds the flags.
 */
package com.elmetia.core;

import android.app.Activity;

import com.lanvotec.util.KTLog;
import com.lanvotec.util.Persistence;
import com.elmetia.api.ApiClient;
import com.elmetia.session.SettingManager;
import com.elmetia.session.StatusNotifier;
import com.elmetia.session.UserManager;
import com.elmetia.model.BaseInfo;
import com.elmetia.model.ActivityCounts;
import com.elmetia.model.UserInfo;
import com.elmetia.network.ResponseCallback;
import com.elmetia.network.ServerResponse;

public class UserStatusPuller extends DataPuller {
	
	private static UserStatusPuller instance;
	/**
	 * Flags only ever turn true here and persist across polls, so a listener sees every kind of
	 * change since they were last cleared.
	 */
	private ChangeFlags newContentState;
	
	protected UserStatusPuller(){
		newContentState = new ChangeFlags();
	}
	
	public final static UserStatusPuller getInstance(){
		if(instance == null){
			instance = new UserStatusPuller();
		}
		return instance;
	}
	
	@Override
	protected String getLogTag() {
		return "UserStatus Puller";
	}
	
	@Override
	protected void fetch() {
		// The manager's context must be an Activity, since results are applied on its UI thread.
		final Activity mActivity=(Activity) ElmeTiaManager.getContext();
		// The first request, with nothing saved yet, sends "0".
		String updateTime=Persistence.loadString(mActivity, "rms_community_datacache_type", "rms_community_datacache_name_change_time", "0");
		// getUser() must be non-null here, since its token goes with the request.
		ApiClient.getInstance().getUserStatus(BaseInfo.gameId+"",updateTime,UserManager.getInstance().getUser().token, new ResponseCallback(){
			@Override
			public void onResponse(final ServerResponse responseObject) {
				
				// The next poll is scheduled before the result is handled, so polling goes on
				// after failures too.
				scheduleNext();
				mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (responseObject.isSuccess()) {
							final ActivityCounts pagination = (ActivityCounts) responseObject.parse();
							// An answer that lands after sign-out is dropped.
							if(pagination!=null && UserManager.getInstance().getUser() != null){
							// Saving the new change time means the next request sends this later
							// time instead of the old one.
							Persistence.saveString(mActivity, "rms_community_datacache_type", "rms_community_datacache_name_change_time",pagination.getChangeTime());
							boolean hasUpdate = false;
							
								int newTopicReplys=pagination.getTopicReplyCount();
								if(newTopicReplys>0){
									newContentState.setTopicChanged(true);
									hasUpdate = true;
									UserInfo mUserModel = UserManager.getInstance().getUser();
									// New replies are added to the cached total: 10 topics with 3
									// new replies become 13, and setUser stores the updated user.
									mUserModel.topicCount +=newTopicReplys;
									UserManager.getInstance().setUser(mUserModel);
								}
								
								int newImageReplys=pagination.getImageReplyCount();
								if(newImageReplys>0){
									newContentState.setImageChanged(true);
									hasUpdate = true;
									UserInfo mUserModel = UserManager.getInstance().getUser();
									mUserModel.imageCount +=newImageReplys;
									UserManager.getInstance().setUser(mUserModel);
								}
								
							// Likes on topics, images and replies are summed, so counts of 1, 2
							// and 0 add 3 to beLikedCount.
							int allLiked=pagination.getTopicLikeCount()+pagination.getImageLikeCount()+pagination.getReplyLikeCount();
							if(allLiked>0){
								newContentState.setLikeChanged(true);
								hasUpdate = true;
								UserInfo mUserModel = UserManager.getInstance().getUser();
								mUserModel.beLikedCount +=allLiked;
								UserManager.getInstance().setUser(mUserModel);
							}
							// Listeners hear nothing unless some count was positive and the
							// setting asks for messages.
							if (hasUpdate && SettingManager.getInstance().isAlwaysSendMessage()) {
								StatusNotifier.getInstance().notifyStatusChanged(newContentState);
							}
						}
						}else{
							// Failures only log the code; the poll already scheduled above runs as
							// usual.
							KTLog.e(getLogTag(), "sync failed, errorCode = " + responseObject.getErrorCode());
							if(responseObject.getErrorCode()==150104){
								
							}
							if(responseObject.getErrorCode()==150101){
							}
						}
					}
				});
			}
		});
	}
	
	@Override
	protected boolean shouldPull() {
		return ElmeTiaManager.isLoggedIn();
	}
	
	@Override
	protected long getIntervalMillis() {
		return BuildInfo.getInterval();
	}
	
	@Override
	protected int getRequestType() {
		return 2;
	}
	
	public ChangeFlags getChangeFlags() {
		return newContentState;
	}
}
