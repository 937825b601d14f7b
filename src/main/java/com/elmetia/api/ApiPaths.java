/*
 * Holds one string constant per community server call. Each is a relative path with no leading
 * slash, and buildUrl simply appends it to the configured base URL. The values have to match the
 * routes the server answers. Several differ only by a suffix, so each one must be edited on its
 * own.
 */
package com.elmetia.api;

import com.elmetia.core.ApiConfig;

/**
 * Paths of the community server calls, relative to the base URL.
 */
public class ApiPaths {

    /**
     * Paths use "/" between words and never start with one; buildUrl supplies no separator.
     */
    public static final String SDK_INIT = "sdk/init";
    public static final String CATEGORY_TOPICS = "category/topics";
    public static final String TOPIC_REPLIES = "topic/replies";
    public static final String USER_INFO = "user/info";
    public static final String POST_TOPIC = "post/topic";
    public static final String POST_REPLY = "post/reply";
    public static final String REPORT = "report";
    public static final String GAME_CONFIG = "game/config";
    public static final String RATE_REPLY = "rate/reply";
    public static final String RATE_TOPIC = "rate/topic";
    public static final String FAVORITE_TOPIC = "favorite/topic";
    public static final String DELETE_REPLY = "delete/reply";
    public static final String SEARCH_TOPICS = "search/topics";
    public static final String USER_RANKINGS = "user/rankings";
    /**
     * BIND_SNS_ACCOUNT and BIND_SNS are separate paths; renaming one does not affect the other.
     */
    public static final String BIND_SNS_ACCOUNT = "bind/sns/account";
    public static final String USER_CHANNEL_LIST = "user/channel/list";
    public static final String UPDATE_PROFILE = "update/profile";
    public static final String CHANGE_PASSWORD = "change/password";
    public static final String BIND_SNS = "bind/sns";
    public static final String LOGIN = "login";
    public static final String GAME_DETAIL = "game/detail";
    public static final String GAME_STATUS = "game/status";
    public static final String USER_PLAY_RECORDS = "user/play/records";
    public static final String REGISTER = "register";
    public static final String SUBMIT_UPDATE = "submit/update";
    public static final String BIND_EMAIL = "bind/email";
    public static final String BANNERS = "banners";
    public static final String RECOMMENDATIONS = "recommendations";
    public static final String CHECK_VERSION = "check/version";
    public static final String SUBMIT_DEVICE_INFO = "submit/device/info";
    public static final String DEVICE_MESSAGES = "device/messages";
    public static final String MESSAGE_HISTORY = "message/history";
    /**
     * DELETE_MESSAGE and DELETE_MESSAGES differ only by the final "s" and name two distinct calls.
     */
    public static final String DELETE_MESSAGE = "delete/message";
    public static final String DELETE_MESSAGES = "delete/messages";
    public static final String MARK_MESSAGE_READ = "mark/message/read";
    public static final String CLEAR_MESSAGES = "clear/messages";
    public static final String BIND_THIRD_PARTY_ACCOUNT = "bind/third/party/account";
    public static final String BIND_CHANNEL_ACCOUNT = "bind/channel/account";
    public static final String DEVICE_LOGIN = "device/login";
    public static final String DEVICE_REGISTER = "device/register";
    /**
     * LEADERBOARD and LEADERBOARD_PAGE are distinct paths, as are FRIEND_REQUESTS and
     * FRIEND_REQUEST_LIST below.
     */
    public static final String LEADERBOARD = "leaderboard";
    public static final String LEADERBOARD_PAGE = "leaderboard/page";
    public static final String SUBMIT_SCORE = "submit/score";
    public static final String SEARCH_FRIENDS = "search/friends";
    public static final String FRIEND_LIST = "friend/list";
    public static final String FRIEND_COUNT = "friend/count";
    public static final String ADD_FRIEND = "add/friend";
    public static final String CONFIRM_FRIEND_REQUEST = "confirm/friend/request";
    public static final String REJECT_FRIEND_REQUEST = "reject/friend/request";
    public static final String FRIEND_REQUESTS = "friend/requests";
    public static final String FRIEND_REQUEST_LIST = "friend/request/list";
    public static final String FRIEND_STATUS = "friend/status";
    public static final String REMOVE_FRIEND = "remove/friend";
    public static final String JOIN_CHANNEL = "join/channel";
    public static final String UPDATE_CHANNEL_IDS = "update/channel/ids";
    public static final String PLAY_HISTORY = "play/history";

    public static String buildUrl(String path) {
        // Plain concatenation: the base URL must end with "/". A base of "X/" with SDK_INIT gives
        // "X/sdk/init"; without the slash the last segment would run into the path.
        return ApiConfig.getBaseUrl() + path;
    }
}
