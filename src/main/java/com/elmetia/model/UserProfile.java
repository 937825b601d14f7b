/*
 * Parses another user's public profile from JSON, including the games they authorized, each built
 * by AuthorizedGame.parseJson. Its state is not read from JSON but set by callers. getId returns
 * null, so the user id is available only from getUserId.
 */
package com.elmetia.model;

import com.elmetia.core.Identifiable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * User information model
 * 
 */
public class UserProfile implements Identifiable {

    private String nickName;

    private String headUrl;
    
    private String flag;

    // user id
    private String userId;

    /** 用户游戏列表  */
    private ArrayList<AuthorizedGame> authorizedGames;
        
	private int state;
    
	
    /**
     * 从json解析
     * 
     * @param obj
     */
    public static UserProfile fromJson(JSONObject obj) {
        UserProfile model = new UserProfile();
        model.parseJson(obj);
        return model;
    }

    /**
     * obj must be non-null, since a null one throws NullPointerException at the first read.
     * Missing keys give "".
     */
    void parseJson(JSONObject obj) {        
    	
    	userId = obj.optString("user_id");
        nickName = obj.optString("nick_name");
        headUrl = obj.optString("head_url");
        flag = obj.optString("flag");
        
        JSONArray gameArray = obj.optJSONArray("authorized_games");
        // A missing array counts as length 0, so authorizedGames is an empty list after any parse,
        // never null; before a parse it is null.
        final int len = gameArray == null ? 0 : gameArray.length();
		authorizedGames = new ArrayList<AuthorizedGame>();
		for (int i = 0; i < len; ++i) {
			AuthorizedGame model = new AuthorizedGame();
			model.parseJson(gameArray.optJSONObject(i), null);
			authorizedGames.add(model);
		}
    }    

    @Override
    public String getId() {
        return null;
    }

    public String getUserId() {
        return userId;
    }

    /**
     * 获得昵称
     * 
     * @return nickName
     */
    public String getNickName() {
        return nickName;
    }

    /**
     * 获得头像的url
     * 
     * @return headUrl 头像url
     */
    public String getHeadUrl() {
        return headUrl;
    }
    
    public ArrayList<AuthorizedGame> getAuthorizedGames() {
        return authorizedGames;
    }

    public int getState() {
    		return state;
    }

    public void setState(int state) {
    	this.state=state;
    }
}
