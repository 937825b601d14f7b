/*
 * Starts and stops the three data pullers together and keeps a bit set of the message types that
 * have pending items. The puller list is filled once, when the class loads. setMessageFlag updates
 * the bits and tells CommunityManager's activity status listener whether any bit is still set.
 */
package com.elmetia.core;

import android.text.TextUtils;

import com.elmetia.model.BaseInfo;
import com.elmetia.open.ElmeTia;
import com.elmetia.session.SettingManager;

import java.util.ArrayList;

public class PullerManager {

    private static ArrayList<DataPuller> pullers = new ArrayList<DataPuller>();
    private static boolean enabled = true;
    
    static{
        pullers.add(UserStatusPuller.getInstance());
        pullers.add(NotificationPuller.getInstance());
        pullers.add(FriendStatusPuller.getInstance());
    }
    
    public static final boolean isPullingEnabled(){
        boolean isEnabledByPlayer = SettingManager.getInstance().isAlwaysSendMessage();
        // The game config counts as ready only with a positive game id and a non-empty server
        // setting.
        boolean isGameConfigReady = BaseInfo.gameId > 0 && !TextUtils.isEmpty(BaseInfo.serverSetting);
        boolean isKTEnabled = BaseInfo.isReady();
        // All four conditions must hold, so the local flag alone cannot turn pulling on.
        boolean isEnabled = enabled && isEnabledByPlayer && isGameConfigReady && isKTEnabled;
        
        return isEnabled;
    }
    public static final void setEnabled(boolean isEnabled){
        // Only a real change starts or stops the pullers; repeated calls with the same value do
        // nothing.
        if(enabled != isEnabled){
            enabled = isEnabled;
            if(enabled){
                enabled = true;
                startPullers();
            }else{
                enabled = false;
                stopPullers();
            }
        }
    }
    
    public static final void startPullers(){
        for (DataPuller puller : pullers) {
            puller.start();
        }
    }
    
    public static final void stopPullers(){
        for (DataPuller puller : pullers) {
            puller.stop();
        }
    }
    
    private static int pendingMessageFlags;
    /**
     * type is a bit mask. Setting type 2 when no flags are set gives 2 and reports true; clearing
     * type 2 again gives 0 and reports false.
     */
    public static final void setMessageFlag(int type, boolean hasNewMessage){
        if(hasNewMessage){
            pendingMessageFlags |= type;
        }else{
            pendingMessageFlags &= (~type);
        } 
        
        ElmeTia.OnActivityStatusChangedListener listener = CommunityManager.getInstance().getActivityStatusListener();
        if(listener != null){
            listener.onActivityChanged(pendingMessageFlags != 0);
        }
    }
    
    /**
     * True if any bit of messageType is pending.
     */
    public static final boolean hasMessage(int messageType){
        return (pendingMessageFlags & messageType) != 0;
    }
}
