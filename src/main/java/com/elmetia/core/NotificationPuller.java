/*
 * Regularly asks the server for new in-game messages, with DataPuller doing the scheduling. fetch
 * sends the device id, the game id, the last stored message id and the user's token; each reply
 * first schedules the next pull and then goes to handleResponse. A successful reply advances the
 * stored message id and, when it holds messages, marks changes and notifies the PaginationNotifier
 * observers. Pulling happens only while feature 8192 is enabled, at BuildInfo's interval.
 */
package com.elmetia.core;

import android.content.Context;

import com.lanvotec.util.KTLog;
import com.lanvotec.util.Persistence;
import com.lanvotec.util.SysUtils;
import com.elmetia.api.ApiClient;
import com.elmetia.session.PaginationNotifier;
import com.elmetia.session.UserManager;
import com.elmetia.model.BaseInfo;
import com.elmetia.model.UserInfo;
import com.elmetia.network.ResponseCallback;
import com.elmetia.network.ServerResponse;
import com.elmetia.open.LanvotecFeatureManager;
import com.elmetia.response.parse.MessagePagination;

public class NotificationPuller extends DataPuller{
    /**
     * Created lazily on first use and kept from then on.
     */
    private static NotificationPuller instance;
    public static final NotificationPuller getInstance(){
        if(instance == null){
            instance = new NotificationPuller();
        }
        return instance;
    }
    
    @Override
    protected String getLogTag() {
        return "Notification Puller";
    }

    @Override
    protected void fetch() {
        Context context = ElmeTiaManager.getContext();
        // Stays null for a logged-out user, in which case the request is sent without a token.
        String userToken = null;
        UserInfo user = UserManager.getInstance().getUser();
        if(user != null){
            userToken = user.token;
        }
        // Defaults to "0" when no id has been stored yet.
        String last_msg_id = Persistence.loadString(context, "rms_community_datacache_type",
                "rms_community_datacache_name_last_msg_id", "0");
        
        ApiClient.getInstance().getMessageHistory(
                SysUtils.generateDeviceId(context),
                SysUtils.generateDeviceId(context),
                BaseInfo.gameId +"",
                last_msg_id,
                userToken, 
                new ResponseCallback(){

                    @Override
                    public void onResponse(
                            ServerResponse responseObject) {
                        // The next pull is scheduled before the response is handled.
                        scheduleNext();
                        handleResponse(responseObject);
                    }
                    
                });
    }
    
    public void handleResponse(ServerResponse responseObject) {
        if(responseObject.isSuccess()){
            MessagePagination pagination = (MessagePagination) responseObject.parse();
            String lastMsgId = pagination.getLastMsgId();
            // A "0" reply leaves the stored id unchanged, so the next request still starts from
            // the last real id.
            if (!"0".equals(lastMsgId)) {
                Persistence.saveString(ElmeTiaManager.getContext(), "rms_community_datacache_type",
                "rms_community_datacache_name_last_msg_id",pagination.getLastMsgId());
            }
            // An empty page neither flags changes nor notifies observers.
            if(pagination.getContents().size() > 0){
                setHasChanges(true);
                PaginationNotifier.getInstance().notifyPaginationChanged(pagination);
            }
        }else{
            KTLog.e(getLogTag(), "postGetGameInform failed, errorCode = "+responseObject.getErrorCode());
        }
    }

    @Override
    protected boolean shouldPull() {
        return LanvotecFeatureManager.hasFeature(8192L);
    }

    @Override
    protected long getIntervalMillis() {
        return BuildInfo.getInterval();
    }

    @Override
    protected int getRequestType() {
        return 1;
    }

}
