/*
 * Holds one friend request parsed from JSON: its id, its creation time as sent, and the requesting
 * user built by UserProfile.fromJson.
 */
package com.elmetia.model;

import com.elmetia.core.Identifiable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 好友请求实体类
 * 
 */
public class FriendRequest implements Identifiable {

    public String requestId;
    public String createAt;

    public UserProfile user;
    

    public static FriendRequest fromJson(JSONObject obj) {
        FriendRequest model = new FriendRequest();
        model.parseJson(obj);
        return model;
    }

    /**
     * obj must be non-null. A missing or non-object user key makes getJSONObject throw; the
     * exception is printed and user stays null.
     */
    void parseJson(JSONObject obj) {
        requestId = obj.optString("request_id");
        createAt = obj.optString("create_at");
        try {
            user = UserProfile.fromJson(obj.getJSONObject("user"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @Override
    public String getId() {
        // Always null; the request's own id comes from getRequestId.
        return null;
    }

    /**
     * 获得请求的id
     * 
     * @return 请求的id
     */
    public String getRequestId() {
        return requestId;
    }

    /**
     * 获得添加好友的用户
     * 
     * @return 一个UserProfile对象
     */
    public UserProfile getUser() {
        return user;
    }
}
