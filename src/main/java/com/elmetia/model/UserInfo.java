/*
 * Models the signed-in user or another user: identity, token, profile fields, activity counts,
 * friend statistics and linked SNS accounts. parseJson and toJson share the same keys, so
 * UserManager can store a user as JSON and restore it. Times are seconds in JSON and milliseconds
 * in the object. clear empties an instance when it is replaced. copy makes a shallow clone whose
 * snsList and friends are shared with the original.
 */
package com.elmetia.model;

import android.content.Context;
import android.text.TextUtils;

import com.lanvotec.util.KTLog;
import com.elmetia.core.Identifiable;
import com.elmetia.res.AppResources;
import com.elmetia.open.KTUser;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * User information model
 * 
 */
public class UserInfo implements Identifiable, Cloneable {

    /**
     * Read from the "password" key as an int and written back unchanged.
     */
    public int passwordFlag;
    /** User token */
    public String token;
    /** User ID */
    public String userId;
    /** User nickname. */
    public String nickname;
    /** Gender */
    public int gender = 0;

    public String email;
    /** User head url. */
    public String headUrl;

    public String city;
    /** reply count */
    public int replyCount;
    /** Topic count. */
    public int topicCount;
    /** Topic follow count */
    public int topicFollowCount;
    
    /** SNS count */
    public int snsCount;
    
    /** image count */
    public int imageCount;
    /** Be liked count */
    public int beLikedCount;

    /** Last like date, in milliseconds */
    public long lastLikeDate;

    /** 游戏好友计数 */
    public UserInfo.FriendStats  friends;
    
    /**
     * The SNS the user logged in with; set through setSnsType and kept with the stored user.
     */
    public String snsType = null;
    
    /**绑定信息**/
    public Hashtable<String,String> snsList = new Hashtable<String,String>();
    
    /**
     * 从json解析
     * 
     * @param obj
     */
    public static final UserInfo fromJson(JSONObject obj) {
        UserInfo model = new UserInfo();
        model.parseJson(obj);
        return model;
    }

    /**
     * A null json leaves every field as it was.
     */
    void parseJson(JSONObject json) {
    	
        if (json != null) {
            userId = json.optString("user_id");
            nickname = json.optString("nickname");
            int sex = json.optInt("gender");
            // Values of 3 and up become 0, the unknown gender; for example, 5 is stored as 0. The
            // values 1 and 2 pass through, and negative values are kept.
            if( sex >= 3 ){
            	sex = 0;
            }
            gender = sex;
            email = json.optString("email");
            headUrl = json.optString("head_url");
            city = json.optString("city");
            replyCount = json.optInt("reply_count");
            topicCount = json.optInt("topic_count");
            topicFollowCount = json.optInt("topic_follow_count");
            imageCount = json.optInt("image_count");
            beLikedCount = json.optInt("be_liked_count");
            // Seconds to milliseconds: 1500 becomes 1500000.
            this.lastLikeDate = json.optLong("last_like_date")*1000;
            token = json.optString("user_token");
            passwordFlag = json.optInt("password");
            // An absent key gives null rather than "", so a user stored without an SNS type reads
            // back with none.
            snsType = json.optString("sns_type", null);

            JSONObject friendsJSON = json.optJSONObject("friends");
            UserInfo.FriendStats friendStats = new UserInfo.FriendStats();
            // Without a friends object, count and limit become "". friendRequestCount stays null
            // unless a non-empty value is present.
            friendStats.setCount(friendsJSON == null ? "" : friendsJSON.optString("count"));
            friendStats.setLimit(friendsJSON == null ? "" : friendsJSON.optString("limit"));
            if (friendsJSON != null && !TextUtils.isEmpty(friendsJSON.optString("friendRequestCount"))) {
                friendStats.setFriendRequestCount(friendsJSON.optString("friendRequestCount"));
            }
            this.friends = friendStats;
            
            //sns account list
            this.snsList.clear();
            JSONObject sns_list = json.optJSONObject("sns_list");
            if(sns_list != null && sns_list.length() > 0){
               final Iterator<String> keys = sns_list.keys();
               while(keys.hasNext()){
            	   String k = keys.next();
            	   String v = sns_list.optString(k);
            	   // Empty values are skipped, so {"a":"1","b":""} keeps one entry and snsCount
            	   // becomes 1.
            	   if(!TextUtils.isEmpty(v)){
            		   snsList.put(k, v);
            	   }
               }
            }
            this.snsCount=snsList.size();
        }
    }
    
    /**
     * Null when no account of that type is linked.
     */
    public String getSnsUid(String snsType) {
    		return snsList.get(snsType);
    }
    
    
    /**
     * A null field is left out, since org.json drops a key put with null. friends must be non-null
     * here.
     */
    public org.json.JSONObject toJson() {

        JSONObject json = new JSONObject();
        try {
            json.put("user_token", token);
            json.put("user_id", userId);
            json.put("nickname", nickname);
            json.put("gender", gender);
            json.put("email", email);
            json.put("head_url", headUrl);
            json.put("city", city);

            json.put("reply_count", replyCount);
            json.put("topic_count", topicCount);
            json.put("topic_follow_count", topicFollowCount);
            json.put("image_count", imageCount);
            json.put("be_liked_count", beLikedCount);
            json.put("password", passwordFlag);
            json.put("sns_type", snsType);
            // Converted back to seconds and cast to int, so 1500999 ms is written as 1500.
            json.put("last_like_date", (int)(lastLikeDate/1000));
            
            // game friends.
            JSONObject friendsJSON = new JSONObject();
            friendsJSON.put("count",this.friends.getCount());
            friendsJSON.put("limit", this.friends.getLimit());
            friendsJSON.put("friendRequestCount", this.friends.getFriendRequestCount());
            json.put("friends", friendsJSON);

            //sns account list
            JSONObject sns_list = new JSONObject();
            Enumeration<String> keys = snsList.keys();
            while (keys.hasMoreElements()) {
            	String key = keys.nextElement();
            	sns_list.put(key, snsList.get(key));
            }
            json.put("sns_list",sns_list);
            
        } catch (JSONException e) {
        	KTLog.e("UserModel", "toJson failed" , e);
        }

        return json;
    }

    /**
     * Hashtable order is unspecified, so the order of this list is too.
     */
    public ArrayList<String> getSnsTypes() {
        ArrayList<String> snsTypes = new ArrayList<String>();
    		Set<String> snsTypeSet = snsList.keySet();
    		if (snsTypeSet != null) {
    		    	Iterator<String> iterator = snsTypeSet.iterator();
    			while(iterator.hasNext()) {
    				snsTypes.add(iterator.next());
    			}
    		}
    		return snsTypes;
    }

    public void setSnsType(String snsType) {
    		this.snsType = snsType;
    }
    
    public String getSnsType() {
		return snsType;
    	
    }
    /**
     * 1 is male, 2 is female and anything else gets the unknown label, each resolved from the
     * app's string resources.
     */
    public String getGenderLabel(Context context) {
		int resId = AppResources.StringIds.gender_unknown;
		if( gender == 1 ){
			resId = AppResources.StringIds.gender_male;
		}else if( gender == 2 ){
			resId = AppResources.StringIds.gender_female;
		}
		
		return context.getString( resId );
	}

    @Override
    public String getId() {
        return userId;
    }
    
    /**
     * Friend counts kept as the strings the server sends. As an inner class, each instance belongs
     * to a UserInfo.
     */
    public class FriendStats {

        private String limit;
        private String count;
        private String friendRequestCount = null;
        
        public String getLimit() {
            return limit;
        }

        public void setLimit(String limit) {
            this.limit = limit;
        }

        public String getCount() {
            return count;
        }

        public void setCount(String count) {
            this.count = count;
        }
        
        public void setFriendRequestCount(String friendRequestCount) {
        		this.friendRequestCount=friendRequestCount;
        }
        
        public String getFriendRequestCount() {
        		return friendRequestCount;
        }
        /**
         * Leaves friendRequestCount as it is.
         */
        public void clear() {
        	limit = null;
        	count = null;
        }
    }
    
    /**
     * Resets every field to null or zero, and drops snsList and friends after emptying them;
     * snsType is not reset. Because copies share snsList, clearing the original also empties their
     * SNS table.
     */
    public void clear() {
    	token = null;
        userId = null;
        nickname = null;
        email = null;
        headUrl = null;
	    city = null;
	    replyCount = 0;
	    topicCount = 0;
	    imageCount = 0;
	    topicFollowCount = 0;
	    beLikedCount = 0;
	    lastLikeDate = 0;
	    snsCount = 0;
	    passwordFlag = 0;
	    gender = 0;
	    if (snsList != null) {
	    		snsList.clear();
	    		snsList = null;
	    }
	        
	    if ( friends != null) {
	    		friends.clear();
	    		friends = null;
	    }
    }


    /**
     * super.clone copies field references, so the copy shares snsList and friends with this
     * object. Null is returned only if cloning fails.
     */
    public UserInfo copy() {
        try {
            return (UserInfo)super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Carries only city, gender, head URL, nickname and id.
     */
    public KTUser toKtUser() {
        KTUser user = new KTUser();
        user.setCity(city);
        user.setGender(gender);
        user.setHeaderUrl(headUrl);
        user.setNickname(nickname);
        user.setUserId(userId);
        return user;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Delegates to copy, so the same shallow sharing applies.
        return copy();
    }
}
