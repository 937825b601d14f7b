/*
 * Builds and sends the SDK's HTTP requests for topics, replies, accounts, device messages,
 * leaderboards and friends. Nearly every public method starts from the shared map made by
 * buildCommonParams and overlays its own fields. Write and account calls then fill user_token
 * through resolveToken and add an MD5 "signature" from signParams as the final entry. The map is
 * attached to an HttpConnInfo as query parameters or as (sometimes multipart) post parameters,
 * together with a numeric response code, a ResponseDataParser and the caller's ResponseCallback.
 * It is then passed through send to BaseApi.execute with the application context from
 * ElmeTiaManager.
 */
package com.elmetia.api;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.lanvotec.util.Md5Util;
import com.lanvotec.util.SysUtils;
import com.elmetia.core.BuildInfo;
import com.elmetia.core.CommunityManager;
import com.elmetia.core.ElmeTiaManager;
import com.elmetia.core.SdkConfig;
import com.elmetia.model.BaseInfo;
import com.elmetia.model.UserInfo;
import com.elmetia.network.HttpConnInfo;
import com.elmetia.network.ComponentHub;
import com.elmetia.network.Lifecycle;
import com.elmetia.network.ResponseCallback;
import com.elmetia.network.ServerResponse;
import com.elmetia.response.parse.ResponseDataParser;
import com.elmetia.session.UserManager;
import com.elmetia.tools.Tools;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

/**
 * Single shared client, created lazily by getInstance. The constructor registers it with
 * ComponentHub under its class name, and as a Lifecycle it exposes reset, which drops the cached
 * instance so the next getInstance builds and registers a new one.
 */
public class ApiClient extends BaseApi implements Lifecycle {

    /**
     * Holds the one cached client; null before the first getInstance call and again after reset.
     */
    private static ApiClient instance = null;

    private ApiClient() {
        // Registration happens on every construction, so after a reset the replacement instance is
        // registered again under the same class-name key.
        ComponentHub.getInstance().register(ApiClient.class.getName(), this);
    }

    protected void send(HttpConnInfo connInfo) {

        // Every request goes through here, so all calls use the context held by ElmeTiaManager
        // rather than one supplied by the caller.
        super.execute(ElmeTiaManager.getContext(), connInfo);
    }

    public static ApiClient getInstance() {
        // The first call creates and registers the client; later calls return the same object
        // until reset sets the field back to null.
        if (instance == null) {
            instance = new ApiClient();
        }

        return instance;
    }

    @Override
    public void reset() {

        // Only the static reference is cleared; a caller still holding the old object can keep
        // using it, and it stays registered unless ComponentHub replaces it.
        instance = null;
    }

    private static final LinkedHashMap<String, Object> buildCommonParams() {

        Context context = ElmeTiaManager.getContext();
        // LinkedHashMap keeps insertion order, and a later put on an existing key replaces the
        // value in place. When initSdk puts "app_key" again, the key stays first in the map but
        // carries the new value.
        LinkedHashMap<String, Object> postParams = new LinkedHashMap<String, Object>();
        postParams.put("app_key", ElmeTiaManager.getAppKey());

        // A gameId of 0 means no "game_id" entry is added here; methods that need one put their
        // own argument afterwards, which also replaces any value set here.
        if (BaseInfo.gameId != 0) {
            postParams.put("game_id", BaseInfo.gameId + "");
        }

        // "s_s" is sent only when a server setting is present, and signParams always strips it, so
        // it never changes a signature.
        if (!TextUtils.isEmpty(BaseInfo.serverSetting)) {
            postParams.put("s_s", BaseInfo.serverSetting);
        }

        postParams.put("channel_id", CommunityManager.channelId);
        postParams.put("os", "android");
        postParams.put("platform", "android");
        postParams.put("os_version", Build.VERSION.RELEASE);

        postParams.put("app_name", SysUtils.getAppName(context));
        postParams.put("app_version", SysUtils.getVersionName(context));
        postParams.put("package_name", SysUtils.getPackageName(context));
        postParams.put("device_id", SysUtils.generateDeviceId(ElmeTiaManager.getContext()));
        postParams.put("sdk_versioncode", BuildInfo.getBuildCode() + "");
        postParams.put("sdk_version", BuildInfo.getVersionName());
        postParams.put("language", SysUtils.iOSStyleLanguage());
        postParams.put("country", Locale.getDefault().getCountry());

        return postParams;
    }

    private static final String resolveToken(String token) {

        // Empty, null and the literal text "null" in any case (for example "NULL") fall back to
        // the token held by UserManager. Any other value, such as "abc", is returned unchanged.
        if (TextUtils.isEmpty(token) || "null".equalsIgnoreCase(token)) {
            return UserManager.getInstance().getToken();
        } else {
            return token;
        }

    }

    public final void initSdk(String appkey, String thirdparty_app_key, ResponseCallback listener) {
        // Sent unsigned as query parameters. app_key is overwritten with the argument (appkey + ""
        // turns null into "null"), and sdk_versioncode comes from SdkConfig instead of BuildInfo,
        // both keeping their original positions.
        LinkedHashMap<String, Object> postParams = buildCommonParams();
        if (!TextUtils.isEmpty(thirdparty_app_key)) {
            postParams.put("thirdparty_app_key", thirdparty_app_key);
        }
        postParams.put("app_key", appkey + "");
        postParams.put("sdk_versioncode", SdkConfig.getSdkVersion() + "");
        HttpConnInfo connInfo = new HttpConnInfo(ApiPaths.buildUrl(ApiPaths.SDK_INIT));
        connInfo.setQueryParams(postParams);
        // The number pairs this request with its parser and listener when the response arrives;
        // each endpoint method supplies its own value.
        connInfo.setResponseHandler(80105, new ResponseDataParser(), listener);
        send(connInfo);
    }

    public final void getCategoryTopics(int gameId, int category, String channel_id, String sizeType, int pageindex,
                                        int pageSize, long time, ResponseCallback listener) {

        // Overwrites the common game_id, platform and channel_id with the arguments and pins
        // sorttype and sortby to "0". The request is unsigned and sends no user token.
        LinkedHashMap<String, Object> postParams = buildCommonParams();
        postParams.put("category", category + "");
        postParams.put("game_id", gameId + "");
        postParams.put("pagesize", pageSize + "");
        postParams.put("sorttype", "0");
        postParams.put("sortby", "0");
        postParams.put("pageindex", pageindex + "");

        postParams.put("time", time + "");
        postParams.put("platform", "android");
        postParams.put("channel_id", channel_id);
        HttpConnInfo connInfo = new HttpConnInfo(ApiPaths.buildUrl(ApiPaths.CATEGORY_TOPICS));
        connInfo.setQueryParams(postParams);
        connInfo.setResponseHandler(80101, new ResponseDataParser(), listener);

        send(connInfo);
    }

    public final void listTopicReplies(int gameId, long topicId, String sizeType, int pageindex, int pagesize,
                                       int sortType, int sortBy, long time, ResponseCallback listener) {

        // An unsigned query request; numeric arguments are turned into strings before they go in
        // the map, and sizetype is passed through as given.
        LinkedHashMap<String, Object> postParams = buildCommonParams();
        postParams.put("game_id", gameId + "");
        postParams.put("time", time + "");
        postParams.put("topic_id", topicId + "");
        postParams.put("sizetype", sizeType);
        postParams.put("pageindex", pageindex + "");
        postParams.put("pagesize", pagesize + "");
        postParams.put("sortby", String.valueOf(sortType));
        postParams.put("sorttype", String.valueOf(sortBy));

        HttpConnInfo connInfo = new HttpConnInfo(ApiPaths.buildUrl(ApiPaths.TOPIC_REPLIES));
        connInfo.setQueryParams(postParams);
        connInfo.setResponseHandler(80111, new ResponseDataParser(), listener);

        send(connInfo);
    }

    public final void getUserInfo(int gameId, String userId, ResponseCallback listener) {
        // userId + "" turns a null id into the text "null" rather than leaving the entry out.
        LinkedHashMap<String, Object> postParams = buildCommonParams();
        postParams.put("user_id", userId + "");
        postParams.put("game_id", gameId + "");

        HttpConnInfo connInfo = new HttpConnInfo(ApiPaths.buildUrl(ApiPaths.USER_INFO));
        connInfo.setQueryParams(postParams);
        connInfo.setResponseHandler(80307, new ResponseDataParser(), listener);

        send(connInfo);
    }

    public final void postTopic(String content, int category, ArrayList<byte[]> imgs, int gameId, String token,
                                ResponseCallback listener) {
        // game_id and category go in as Integer objects, not strings; signParams concatenates them
        // as plain decimal text, so the signature matches either way.
        LinkedHashMap<String, Object> postParams = buildCommonParams();
        postParams.put("game_id", gameId);
        postParams.put("category", category);
        postParams.put("content", content);

        // Each image is stored under its own key, images0, images1 and so on. With two images the
        // map gets images0 and images1, both byte arrays, and neither becomes part of the signed
        // text.
        if (imgs != null) {
            int len = imgs.size();
            for (int i = 0; i < len; i++) {
                postParams.put("images" + i, imgs.get(i));
            }
        }

        // The token must be in the map before signing so that it is covered by the signature.
        postParams.put("user_token", resolveToken(token));
        // The signature covers only what is in the map at this point; any entry put after this
        // line is sent but not signed.
        String signature = signParams(postParams);
        postParams.put("signature", signature);
        HttpConnInfo connInfo = new HttpConnInfo(ApiPaths.buildUrl(ApiPaths.POST_TOPIC));
        // Multipart is needed because the map can hold raw image bytes, which cannot be sent as
        // plain form fields.
        connInfo.setMultipart(true);
        connInfo.setPostParams(postParams);
        connInfo.setResponseHandler(80102, new ResponseDataParser(), listener);

        send(connInfo);
    }

    public final void postReply(int gameId, String content, ArrayList<byte[]> images, long topicId, String token,
                                ResponseCallback listener) {
        // Same flow as postTopic, but the token is added before the images; this order does not
        // change the signature, because signParams sorts keys before joining them.
        LinkedHashMap<String, Object> postParams = buildCommonParams();
        postParams.put("game_id", gameId);

        postParams.put("content", content);
        postParams.put("topic_id", topicId);
        postParams.put("user_token", resolveToken(token));

        if (images != null) {
            int len = images.size();
            for (int i = 0; i < len; i++) {
                postParams.put("images" + i, images.get(i));
            }
        }

        String signature = signParams(postParams);
        postParams.put("signature", signature);

        HttpConnInfo connInfo = new HttpConnInfo(ApiPaths.buildUrl(ApiPaths.POST_REPLY));
        connInfo.setMultipart(true);
        connInfo.setPostParams(postParams);
        connInfo.setResponseHandler(80112, new ResponseDataParser(), listener);

        send(connInfo);
    }

    public final void reportContent(int gameId, int typeId, int type, String token, ResponseCallback listener) {
        // The content field is a fixed text, and type_id and type go in as Integer objects, so
        // they sign as decimal text.
        LinkedHashMap<String, Object> postParams = buildCommonParams();
        postParams.put("game_id", gameId + "");
        postParams.put("content", "from yoping android sdk");
        postParams.put("type_id", typeId);
        postParams.put("type", type);
        postParams.put("user_token", resolveToken(token));
        String signature = signParams(postParams);
        postParams.put("signature", signature);

        HttpConnInfo connInfo = new HttpConnInfo(ApiPaths.buildUrl(ApiPaths.REPORT));
        connInfo.setPostParams(postParams);
        connInfo.setResponseHandler(80401, new ResponseDataParser(), listener);
        send(connInfo);
    }

    public final void getUserStatus(String game_id, String time, String token, ResponseCallback listener) {

        // 游戏id未到位
        if (TextUtils.isEmpty(game_id) || "0".equals(game_id)) {
            // With an empty or "0" game id no request is sent. The listener, if given, at once
            // receives a failed ServerResponse carrying the same code the normal handler uses, so
            // callers see one code in both cases.
            if (listener != null) {
                listener.onResponse(new ServerResponse(80402, false));
            }
            return;
        }

        // Unlike the other calls, parameters are added straight onto connInfo without
        // buildCommonParams, so only s_s, game_id, time, user_token and signature are sent.
        HttpConnInfo connInfo = new HttpConnInfo(ApiPaths.buildUrl(ApiPaths.GAME_CONFIG));
        if (!TextUtils.isEmpty(BaseInfo.serverSetting)) {
            connInfo.addParam("s_s", BaseInfo.serverSetting);
        }
        connInfo.addParam("game_id", game_id);
        connInfo.addParam("time", time);
        connInfo.addParam("user_token", resolveToken(token));

        // Signs the map returned by getParams; the s_s entry in it is stripped inside signParams,
        // so only game_id, time and user_token count.
        LinkedHashMap<String, Object> signParams = connInfo.getParams();

        String signature = signParams(signParams);
        // Added after signing so the signature never includes itself.
        connInfo.addParam("signature", signature);
        connInfo.setResponseHandler(80402, new ResponseDataParser(), listener);

        send(connInfo);
    }

    public final void rateReply(int gameId, int replyId, long topicId, int action, String token,
                                ResponseCallback listener) {
        // A signed post; the ids and action go in as numbers, and the token is placed before
        // signing so it is covered.
        LinkedHashMap<String, Object> postParams = buildCommonParams();
        postParams.put("game_id", gameId);
        postParams.put("reply_id", replyId);
        postParams.put("topic_id", topicId);
        postParams.put("action", action);
        postParams.put("user_token", resolveToken(token));
        String signature = signParams(postParams);
        postParams.put("signature", signature);
        HttpConnInfo connInfo = new HttpConnInfo(ApiPaths.buildUrl(ApiPaths.RATE_REPLY));
        connInfo.setPostParams(postParams);
        connInfo.setResponseHandler(80114, new ResponseDataParser(), listener);

        send(connInfo);
    }

    public final void rateTopic(int gameId, String topicId, int action, String token, ResponseCallback listener) {
        // topicId is already a string here and goes in unchanged, while game_id is converted with
        // + "".
        LinkedHashMap<String, Object> postParams = buildCommonParams();
        postParams.put("game_id", gameId + "");
        postParams.put("topic_id", topicId);
        postParams.put("action", action);
        postParams.put("user_token", resolveToken(token));
        String signature = signParams(postParams);
        postParams.put("signature", signature);
        HttpConnInfo connInfo = new HttpConnInfo(ApiPaths.buildUrl(ApiPaths.RATE_TOPIC));
        connInfo.setPostParams(postParams);
        connInfo.setResponseHandler(80115, new ResponseDataParser(), listener);

        send(connInfo);
    }

    public final void favoriteTopic(int gameId, int topicId, String token, ResponseCallback listener) {
        // A signed post built like rateTopic, with the Integer topic id signed as decimal text.
        LinkedHashMap<String, Object> postParams = buildCommonParams();
        postParams.put("game_id", gameId + "");
        postParams.put("topic_id", topicId);
        postParams.put("user_token", resolveToken(token));
        String signature = signParams(postParams);
        postParams.put("signature", signature);
        HttpConnInfo connInfo = new HttpConnInfo(ApiPaths.buildUrl(ApiPaths.FAVORITE_TOPIC));
        connInfo.setPostParams(postParams);
        connInfo.setResponseHandler(80113, new ResponseDataParser(), listener);

        send(connInfo);
    }

    public final void deleteReply(int gameId, long topicId, int topicReplyId, String token, ResponseCallback listener) {
        // A signed post; topicId is a long and reply_id an int, both signed through their decimal
        // text.
        LinkedHashMap<String, Object> postParams = buildCommonParams();
        postParams.put("game_id", gameId);
        postParams.put("topic_id", topicId);
        postParams.put("reply_id", topicReplyId);
        postParams.put("user_token", resolveToken(token));
        String signature = signParams(postParams);
        postParams.put("signature", signature);
        HttpConnInfo connInfo = new HttpConnInfo(ApiPaths.buildUrl(ApiPaths.DELETE_REPLY));
        connInfo.setPostParams(postParams);
        connInfo.setResponseHandler(80113, new ResponseDataParser(), listener);

        send(connInfo);
    }

    public final void searchTopics(int game_id, int category, String keyword, int offset, int numofpage, long time,
                                   ResponseCallback listener) {
        // Signed, yet sent as query parameters, so the signature travels in the query too. offset
        // and numofpage go out as pageindex and pagesize, and the keyword is signed as its raw
        // text: "a&b" appears literally in the signed string.
        LinkedHashMap<String, Object> postParams = buildCommonParams();
        postParams.put("game_id", game_id + "");
        postParams.put("category", category + "");
        postParams.put("pageindex", String.valueOf(offset));
        postParams.put("pagesize", String.valueOf(numofpage));
        postParams.put("time", time + "");
        postParams.put("keyword", keyword);
        String signature = signParams(postParams);
        postParams.put("signature", signature);
        HttpConnInfo connInfo = new HttpConnInfo(ApiPaths.buildUrl(ApiPaths.SEARCH_TOPICS));
        connInfo.setQueryParams(postParams);
        connInfo.setResponseHandler(80104, new ResponseDataParser(), listener);

        send(connInfo);
    }

    public final void getUserTopics(String gameId, String userId, int offset, int numofpage, int sortType,
                                      int sortBy, long time, String token, ResponseCallback listener) {
        // Unsigned query request that still carries a user_token, resolved through resolveToken;
        // offset and numofpage become pageindex and pagesize.
        LinkedHashMap<String, Object> postParams = buildCommonParams();
        postParams.put("time", time + "");
        postParams.put("game_id", gameId);
        postParams.put("user_id", userId);
        postParams.put("pageindex", String.valueOf(offset));
        postParams.put("pagesize", String.valueOf(numofpage));
        postParams.put("sortby", String.valueOf(sortType));
        postParams.put("sorttype", String.valueOf(sortBy));
        postParams.put("user_token", resolveToken(token));
        HttpConnInfo connInfo = new HttpConnInfo(ApiPaths.buildUrl(ApiPaths.USER_RANKINGS));
        connInfo.setQueryParams(postParams);
        connInfo.setResponseHandler(80106, new ResponseDataParser(), listener);

        send(connInfo);
    }

    public final void bindSnsAccount(String game_id, String nick_name, String sns_name, String sns_type,
                                     ResponseCallback listener) {
        // Signed post without any user token; the account is identified only by sns_user_id,
        // nickname and snstype.
        LinkedHashMap<String, Object> postParams = buildCommonParams();
        postParams.put("game_id", game_id);
        postParams.put("sns_user_id", sns_name);
        postParams.put("nickname", nick_name);
        postParams.put("snstype", sns_type);
        String signature = signParams(postParams);
        postParams.put("signature", signature);

        HttpConnInfo connInfo = new HttpConnInfo(ApiPaths.buildUrl(ApiPaths.BIND_SNS_ACCOUNT));
        connInfo.setPostParams(postParams);
        connInfo.setResponseHandler(80313, new ResponseDataParser(), listener);

        send(connInfo);
    }

    public final void getUserGames(int user_id, int game_id, String channel_id, int offset, int numofpage,
                                         int sortType, int sortBy, long time, ResponseCallback listener) {
        // 获取用户玩过的游戏
        LinkedHashMap<String, Object> postParams = buildCommonParams();
        // Unsigned query request; each numeric argument is turned into its string form, and
        // channel_id replaces the common value.
        postParams.put("time", time + "");
        postParams.put("user_id", String.valueOf(user_id));
        postParams.put("game_id", String.valueOf(game_id));
        postParams.put("channel_id", channel_id);
        postParams.put("pageindex", String.valueOf(offset));
        postParams.put("pagesize", String.valueOf(numofpage));
        postParams.put("sortby", String.valueOf(sortType));
        postParams.put("sorttype", String.valueOf(sortBy));
        HttpConnInfo connInfo = new HttpConnInfo(ApiPaths.buildUrl(ApiPaths.USER_CHANNEL_LIST));
        connInfo.setQueryParams(postParams);
        connInfo.setResponseHandler(80305, new ResponseDataParser(), listener);

        send(connInfo);
    }

    public final void updateProfile(String game_id, UserInfo userModel, String newpassword, byte[] headdata,
                                    ResponseCallback listener) {
        // Profile fields go through Tools.putNonEmpty, which lets this method send only the fields
        // the caller filled in. The token is resolved from userModel.token, so an empty model
        // token falls back to the stored one.
        LinkedHashMap<String, Object> postParams = buildCommonParams();

        Tools.putNonEmpty(postParams, "city", userModel.city);
        Tools.putNonEmpty(postParams, "email", userModel.email);
        Tools.putNonEmpty(postParams, "gender", userModel.gender);
        Tools.putNonEmpty(postParams, "user_token", resolveToken(userModel.token));
        Tools.putNonEmpty(postParams, "nickname", userModel.nickname);
        Tools.putNonEmpty(postParams, "email", userModel.email);
        // An empty or null new password adds no password key at all, so the profile can be updated
        // without changing it.
        if (!TextUtils.isEmpty(newpassword)) {
            // Only the MD5 hash is placed in the map, so the signature is computed over the hashed
            // value, never the plain text.
            newpassword = Md5Util.md5(newpassword);
            postParams.put("password", newpassword);
        }
        Tools.putNonEmpty(postParams, "game_id", game_id);
        Tools.putNonEmpty(postParams, "headdata", headdata);
        // headdata is removed from signing by name inside signParams, so the uploaded image never
        // affects the signature.
        String signature = signParams(postParams);
        postParams.put("signature", signature);

        HttpConnInfo connInfo = new HttpConnInfo(ApiPaths.buildUrl(ApiPaths.UPDATE_PROFILE));
        // Multipart because headdata may carry raw image bytes.
        connInfo.setMultipart(true);
        connInfo.setPostParams(postParams);
        connInfo.setResponseHandler(80308, new ResponseDataParser(), listener);

        send(connInfo);
    }

    public final void changePassword(String game_id, String password, String newpassword, String user_token,
                                     ResponseCallback listener) {
        // Both passwords are hashed unconditionally, with no empty check as in updateProfile, and
        // the hashes are what get signed and sent.
        LinkedHashMap<String, Object> postParams = buildCommonParams();

        postParams.put("game_id", game_id);
        password = Md5Util.md5(password);
        postParams.put("password", password);
        newpassword = Md5Util.md5(newpassword);
        postParams.put("newpassword", newpassword);
        postParams.put("user_token", resolveToken(user_token));
        String signature = signParams(postParams);
        postParams.put("signature", signature);
        HttpConnInfo connInfo = new HttpConnInfo(ApiPaths.buildUrl(ApiPaths.CHANGE_PASSWORD));

        connInfo.setPostParams(postParams);
        connInfo.setResponseHandler(80313, new ResponseDataParser(), listener);

        send(connInfo);
    }

    public final void bindSns(String game_id, String sns_type, String sns_user_id, ResponseCallback listener) {
        // A signed post with no user token; snstype, game_id and sns_user_id identify the binding.
        LinkedHashMap<String, Object> postParams = buildCommonParams();
        postParams.put("snstype", sns_type);
        postParams.put("game_id", game_id);
        postParams.put("sns_user_id", sns_user_id);
        String signature = signParams(postParams);
        postParams.put("signature", signature);
        HttpConnInfo connInfo = new HttpConnInfo(ApiPaths.buildUrl(ApiPaths.BIND_SNS));
        connInfo.setPostParams(postParams);
        connInfo.setResponseHandler(80313, new ResponseDataParser(), listener);

        send(connInfo);
    }

    public final void login(String username, String password, String game_id, ResponseCallback listener) {
        // The password is replaced by its MD5 hash before it enters the map, so the plain text is
        // never sent or signed.
        LinkedHashMap<String, Object> postParams = buildCommonParams();
        postParams.put("username", username);
        password = Md5Util.md5(password);
        postParams.put("password", password);
        postParams.put("game_id", game_id);
        String signature = signParams(postParams);
        postParams.put("signature", signature);
        HttpConnInfo connInfo = new HttpConnInfo(ApiPaths.buildUrl(ApiPaths.LOGIN));
        connInfo.setPostParams(postParams);
        connInfo.setResponseHandler(80303, new ResponseDataParser(), listener);

        send(connInfo);
    }

    public final void getGameDetail(String game_id, ResponseCallback listener) {
        // Unsigned query request with only the common fields and the given game_id.
        LinkedHashMap<String, Object> postParams = buildCommonParams();
        postParams.put("game_id", game_id);
        HttpConnInfo connInfo = new HttpConnInfo(ApiPaths.buildUrl(ApiPaths.GAME_DETAIL));
        connInfo.setQueryParams(postParams);
        connInfo.setResponseHandler(90114, new ResponseDataParser(), listener);

        send(connInfo);
    }

    public final void getGameStatus(String game_id, ResponseCallback listener) {
        // Built exactly like getGameDetail, differing only in the path used.
        LinkedHashMap<String, Object> postParams = buildCommonParams();
        postParams.put("game_id", game_id);
        HttpConnInfo connInfo = new HttpConnInfo(ApiPaths.buildUrl(ApiPaths.GAME_STATUS));
        connInfo.setQueryParams(postParams);
        connInfo.setResponseHandler(90114, new ResponseDataParser(), listener);

        send(connInfo);
    }

    public final void getLikedUsers(int game_id, String userId, String time, String token, int pageindex,
                                         int pagezise, ResponseCallback listener) {
        // Unsigned query request; time + "" and userId + "" turn null arguments into the text
        // "null".
        LinkedHashMap<String, Object> postParams = buildCommonParams();
        postParams.put("user_id", userId + "");
        postParams.put("game_id", game_id + "");
        postParams.put("time", time + "");
        postParams.put("user_token", resolveToken(token));
        postParams.put("pageindex", pageindex + "");
        postParams.put("pagesize", pagezise + "");
        HttpConnInfo connInfo = new HttpConnInfo(ApiPaths.buildUrl(ApiPaths.USER_PLAY_RECORDS));
        connInfo.setQueryParams(postParams);
        connInfo.setResponseHandler(80301, new ResponseDataParser(), listener);

        send(connInfo);
    }

    public final void register(String game_id, String nick_name, String pwd, ResponseCallback listener) {
        // The password is hashed before insertion, and nick_name is sent under the "username" key.
        LinkedHashMap<String, Object> postParams = buildCommonParams();
        pwd = Md5Util.md5(pwd);
        postParams.put("password", pwd);
        postParams.put("username", nick_name);
        postParams.put("game_id", game_id);
        String signature = signParams(postParams);
        postParams.put("signature", signature);
        HttpConnInfo connInfo = new HttpConnInfo(ApiPaths.buildUrl(ApiPaths.REGISTER));
        connInfo.setPostParams(postParams);
        connInfo.setResponseHandler(80302, new ResponseDataParser(), listener);

        send(connInfo);
    }

    public final void submitUpdate(LinkedHashMap<String, Object> updateParams, String token, ResponseCallback listener) {

        // Works on the caller's own map, without buildCommonParams, and leaves user_token and
        // signature in it afterwards. Passing the same map again would put the old "signature"
        // value into the text that is signed, before it is overwritten.
        updateParams.put("user_token", resolveToken(token));
        String signature = signParams(updateParams);
        updateParams.put("signature", signature);
        HttpConnInfo connInfo = new HttpConnInfo(ApiPaths.buildUrl(ApiPaths.SUBMIT_UPDATE));
        connInfo.setPostParams(updateParams);
        connInfo.setResponseHandler(80304, new ResponseDataParser(), listener);
        send(connInfo);
    }

    public final void bindEmail(String game_id, String email, ResponseCallback listener) {
        // A signed post with no user token; only game_id and email are added to the common fields.
        LinkedHashMap<String, Object> postParams = buildCommonParams();
        postParams.put("game_id", game_id);
        postParams.put("email", email);
        String signature = signParams(postParams);
        postParams.put("signature", signature);
        HttpConnInfo connInfo = new HttpConnInfo(ApiPaths.buildUrl(ApiPaths.BIND_EMAIL));
        connInfo.setPostParams(postParams);
        connInfo.setResponseHandler(80306, new ResponseDataParser(), listener);

        send(connInfo);
    }

    /**
     * 获取首页banner
     */
    public void getBanners(int game_id, String channel_id, ResponseCallback listener) {

        // Unsigned query request; game_id, platform and channel_id replace the common values with
        // the arguments.
        LinkedHashMap<String, Object> postParams = buildCommonParams();

        postParams.put("game_id", game_id + "");
        postParams.put("platform", "android");
        postParams.put("channel_id", channel_id);

        HttpConnInfo connInfo = new HttpConnInfo(ApiPaths.buildUrl(ApiPaths.BANNERS));
        connInfo.setQueryParams(postParams);
        connInfo.setResponseHandler(90201, new ResponseDataParser(), listener);

        send(connInfo);

    }

    /**
     * 获取游戏推荐
     */
    public void getRecommendations(int game_id, String channel_id, ResponseCallback listener) {

        // Built the same way as getBanners, with only a different path and response code.
        LinkedHashMap<String, Object> postParams = buildCommonParams();

        postParams.put("game_id", game_id + "");
        postParams.put("platform", "android");
        postParams.put("channel_id", channel_id);

        HttpConnInfo connInfo = new HttpConnInfo(ApiPaths.buildUrl(ApiPaths.RECOMMENDATIONS));
        connInfo.setQueryParams(postParams);
        connInfo.setResponseHandler(90301, new ResponseDataParser(), listener);

        send(connInfo);

    }

    /**
     * 检测更新版本
     */
    public void checkVersion(String appId, String appver, String channel_id, ResponseCallback listener) {

        // app_key and app_version are overwritten with the arguments, so the server sees the given
        // app rather than the one the SDK is running in.
        LinkedHashMap<String, Object> postParams = buildCommonParams();

        postParams.put("app_key", appId);
        postParams.put("app_version", appver + "");
        postParams.put("channel_id", channel_id);

        HttpConnInfo connInfo = new HttpConnInfo(ApiPaths.buildUrl(ApiPaths.CHECK_VERSION));
        connInfo.setQueryParams(postParams);
        connInfo.setResponseHandler(70001, new ResponseDataParser(), listener);

        send(connInfo);

    }

    /**
     * 提交设备信息
     */
    public void submitDeviceInfo(String open_udid, String device_id, String game_id, String user_token,
                                 ResponseCallback listener) {

        // The common device_id is replaced by the caller's value. A null token leaves user_token
        // out, while an empty one passes the null check and resolveToken swaps in the stored
        // token.
        LinkedHashMap<String, Object> postParams = buildCommonParams();
        postParams.put("device_id", device_id);
        postParams.put("open_udid", open_udid);
        postParams.put("game_id", game_id);
        if (user_token != null) {
            postParams.put("user_token", resolveToken(user_token));
        }
        String signature = signParams(postParams);
        postParams.put("signature", signature);
        HttpConnInfo connInfo = new HttpConnInfo(ApiPaths.buildUrl(ApiPaths.SUBMIT_DEVICE_INFO));
        connInfo.setPostParams(postParams);
        connInfo.setResponseHandler(60001, new ResponseDataParser(), listener);

        send(connInfo);
    }

    /**
     * 取最新消息
     */
    public void getDeviceMessages(String open_udid, String device_id, String game_id, int last_msg_id, int size,
                                  String user_token, ResponseCallback listener) {
        // Unsigned query request; last_msg_id and size are turned into strings, and size is sent
        // as pagesize.
        LinkedHashMap<String, Object> postParams = buildCommonParams();
        postParams.put("device_id", device_id);
        postParams.put("open_udid", open_udid);
        postParams.put("game_id", game_id);
        postParams.put("last_msg_id", last_msg_id + "");
        postParams.put("pagesize", size + "");
        if (user_token != null) {
            postParams.put("user_token", resolveToken(user_token));
        }
        HttpConnInfo connInfo = new HttpConnInfo(ApiPaths.buildUrl(ApiPaths.DEVICE_MESSAGES));
        connInfo.setQueryParams(postParams);
        connInfo.setResponseHandler(60004, new ResponseDataParser(), listener);

        send(connInfo);
    }

    /**
     * 取历史信息
     */
    public void getMessageHistory(String open_udid, String device_id, String game_id, String last_msg_id,
                                  String user_token, ResponseCallback listener) {
        // Like getDeviceMessages, but last_msg_id is already a string and no page size is sent.
        LinkedHashMap<String, Object> postParams = buildCommonParams();
        postParams.put("device_id", device_id);
        postParams.put("open_udid", open_udid);
        postParams.put("game_id", game_id);
        postParams.put("last_msg_id", last_msg_id);
        if (user_token != null) {
            postParams.put("user_token", resolveToken(user_token));
        }
        HttpConnInfo connInfo = new HttpConnInfo(ApiPaths.buildUrl(ApiPaths.MESSAGE_HISTORY));
        connInfo.setQueryParams(postParams);
        connInfo.setResponseHandler(60003, new ResponseDataParser(), listener);

        send(connInfo);
    }

    /**
     * 领取消息奖励
     */
    public void claimRewards(String device_id, String open_udid, String game_id, String msg_id, String user_token,
                              ResponseCallback listener) {
        // A signed post sent as multipart even though every value here is a string.
        LinkedHashMap<String, Object> postParams = buildCommonParams();
        postParams.put("device_id", device_id);
        postParams.put("open_udid", open_udid);
        postParams.put("game_id", game_id);
        postParams.put("msg_id", msg_id);
        if (user_token != null) {
            postParams.put("user_token", resolveToken(user_token));
        }
        String signature = signParams(postParams);
        postParams.put("signature", signature);
        HttpConnInfo connInfo = new HttpConnInfo(ApiPaths.buildUrl(ApiPaths.DELETE_MESSAGE));
        connInfo.setMultipart(true);
        connInfo.setPostParams(postParams);
        connInfo.setResponseHandler(60005, new ResponseDataParser(), listener);

        send(connInfo);
    }

    /**
     * 标记消息为已读
     */
    public void markMessagesRead(String device_id, String open_udid, String game_id, String msg_ids, String user_token,
                               ResponseCallback listener) {
        // msg_ids is one string sent as given; any joining of several ids is left to the caller.
        LinkedHashMap<String, Object> postParams = buildCommonParams();
        postParams.put("device_id", device_id);
        postParams.put("open_udid", open_udid);
        postParams.put("game_id", game_id);
        postParams.put("msg_ids", msg_ids);
        if (user_token != null) {
            postParams.put("user_token", resolveToken(user_token));
        }
        String signature = signParams(postParams);
        postParams.put("signature", signature);
        HttpConnInfo connInfo = new HttpConnInfo(ApiPaths.buildUrl(ApiPaths.DELETE_MESSAGES));
        connInfo.setMultipart(true);
        connInfo.setPostParams(postParams);
        connInfo.setResponseHandler(60006, new ResponseDataParser(), listener);

        send(connInfo);
    }

    /**
     * 删除消息
     */
    public void deleteMessage(String device_id, String open_udid, String msg_id, String game_id, String user_token,
                                ResponseCallback listener) {

        // A signed, non-multipart post; the token is added only when the argument is non-null.
        LinkedHashMap<String, Object> postParams = buildCommonParams();
        postParams.put("device_id", device_id);
        postParams.put("open_udid", open_udid);
        postParams.put("msg_id", msg_id);
        postParams.put("game_id", game_id);
        if (user_token != null) {
            postParams.put("user_token", resolveToken(user_token));
        }
        String signature = signParams(postParams);
        postParams.put("signature", signature);
        HttpConnInfo connInfo = new HttpConnInfo(ApiPaths.buildUrl(ApiPaths.MARK_MESSAGE_READ));
        connInfo.setPostParams(postParams);
        connInfo.setResponseHandler(600010, new ResponseDataParser(), listener);

        send(connInfo);
    }

    /**
     * 清除消息
     */
    public void clearMessages(String device_id, String open_udid, String game_id, String user_token,
                              ResponseCallback listener) {
        // A signed post with device_id, open_udid, game_id and an optional token, and no message
        // id.
        LinkedHashMap<String, Object> postParams = buildCommonParams();
        postParams.put("device_id", device_id);
        postParams.put("open_udid", open_udid);
        postParams.put("game_id", game_id);
        if (user_token != null) {
            postParams.put("user_token", resolveToken(user_token));
        }
        String signature = signParams(postParams);
        postParams.put("signature", signature);
        HttpConnInfo connInfo = new HttpConnInfo(ApiPaths.buildUrl(ApiPaths.CLEAR_MESSAGES));
        connInfo.setPostParams(postParams);
        connInfo.setResponseHandler(600011, new ResponseDataParser(), listener);

        send(connInfo);

    }

    // 绑定三方登陆账号
    public final void bindThirdPartyAccount(String snstype, String sns_user_id, String game_id,
                                            ResponseCallback listener) {
        // A signed post with no user token; the third-party id and type identify the account.
        LinkedHashMap<String, Object> postParams = buildCommonParams();
        postParams.put("snstype", snstype);
        postParams.put("sns_user_id", sns_user_id);
        postParams.put("game_id", game_id);
        String signature = signParams(postParams);
        postParams.put("signature", signature);
        HttpConnInfo connInfo = new HttpConnInfo(ApiPaths.buildUrl(ApiPaths.BIND_THIRD_PARTY_ACCOUNT));
        connInfo.setPostParams(postParams);
        connInfo.setResponseHandler(80303, new ResponseDataParser(), listener);

        send(connInfo);
    }

    // 渠道登录
    public final void bindChannelAccount(String channel_name, String channel_user_id, String game_id,
                                         ResponseCallback listener) {
        // channel_name replaces the common channel_id value, so the channel sent is the one given
        // here.
        LinkedHashMap<String, Object> postParams = buildCommonParams();
        postParams.put("channel_id", channel_name);
        postParams.put("channel_user_id", channel_user_id);
        postParams.put("game_id", game_id);
        String signature = signParams(postParams);
        postParams.put("signature", signature);
        HttpConnInfo connInfo = new HttpConnInfo(ApiPaths.buildUrl(ApiPaths.BIND_CHANNEL_ACCOUNT));
        connInfo.setPostParams(postParams);
        connInfo.setResponseHandler(80303, new ResponseDataParser(), listener);

        send(connInfo);
    }

    // 设备登录
    public final void loginWithDevice(String device_id, String game_id, ResponseCallback listener) {
        // A signed post; device_id replaces the common device id, and platform is set again to the
        // same "android" value.
        LinkedHashMap<String, Object> postParams = buildCommonParams();
        postParams.put("device_id", device_id);
        postParams.put("platform", "android");
        postParams.put("game_id", game_id);
        String signature = signParams(postParams);
        postParams.put("signature", signature);
        HttpConnInfo connInfo = new HttpConnInfo(ApiPaths.buildUrl(ApiPaths.DEVICE_LOGIN));
        connInfo.setPostParams(postParams);
        connInfo.setResponseHandler(80303, new ResponseDataParser(), listener);

        send(connInfo);
    }

    // 设备注册
    public final void registerDevice(String device_id, String game_id, ResponseCallback listener) {
        // Same fields as loginWithDevice, put in a different order; the signature is unaffected
        // because signParams sorts keys.
        LinkedHashMap<String, Object> postParams = buildCommonParams();
        postParams.put("game_id", game_id);
        postParams.put("device_id", device_id);
        postParams.put("platform", "android");
        String signature = signParams(postParams);
        postParams.put("signature", signature);
        HttpConnInfo connInfo = new HttpConnInfo(ApiPaths.buildUrl(ApiPaths.DEVICE_REGISTER));
        connInfo.setPostParams(postParams);
        connInfo.setResponseHandler(80303, new ResponseDataParser(), listener);

        send(connInfo);
    }

    // 获取排行榜成绩
    public void getLeaderboard(String game_id, String user_id, String leaderboard_id, String type, String cursor,
                               String count, ResponseCallback listener) {
        // Unsigned query request; type is optional, but cursor and count are put even when null,
        // because the map accepts null values.
        LinkedHashMap<String, Object> postParams = buildCommonParams();
        postParams.put("game_id", game_id);
        postParams.put("user_id", user_id);
        postParams.put("leaderboard_id", leaderboard_id);
        if (type != null) {
            postParams.put("type", type);
        }
        postParams.put("cursor", cursor);
        postParams.put("count", count);

        HttpConnInfo info = new HttpConnInfo(ApiPaths.buildUrl(ApiPaths.LEADERBOARD));
        info.setQueryParams(postParams);
        info.setResponseHandler(50001, new ResponseDataParser(), listener);
        send(info);
    }

    /**
     * 获取当前排行榜信息（分页）
     */
    public void getLeaderboardPage(String game_id, String user_id, String leaderboard_id, String type, String cursor,
                                   String count, ResponseCallback listener) {
        // Like getLeaderboard, but user_id is optional as well, and cursor and count are sent as
        // pageindex and pagesize.
        LinkedHashMap<String, Object> postParams = buildCommonParams();
        postParams.put("game_id", game_id);
        if (user_id != null) {
            postParams.put("user_id", user_id);
        }
        postParams.put("leaderboard_id", leaderboard_id);
        if (type != null) {
            postParams.put("type", type);
        }
        postParams.put("pageindex", cursor);
        postParams.put("pagesize", count);
        HttpConnInfo info = new HttpConnInfo(ApiPaths.buildUrl(ApiPaths.LEADERBOARD_PAGE));
        info.setQueryParams(postParams);
        info.setResponseHandler(50001, new ResponseDataParser(), listener);
        send(info);
    }

    /**
     * 提交排行榜成绩信息
     */
    public void submitScore(String game_id, String user_token, String leaderboard_id, String scores,
                            ResponseCallback listener) {
        // A signed post; scores is a single string passed through as given.
        LinkedHashMap<String, Object> postParams = buildCommonParams();
        postParams.put("game_id", game_id);
        postParams.put("user_token", resolveToken(user_token));
        postParams.put("leaderboard_id", leaderboard_id);
        postParams.put("scores", scores);
        String signature = signParams(postParams);
        postParams.put("signature", signature);
        HttpConnInfo info = new HttpConnInfo(ApiPaths.buildUrl(ApiPaths.SUBMIT_SCORE));
        info.setPostParams(postParams);
        info.setResponseHandler(500014, new ResponseDataParser(), listener);
        send(info);
    }

    /**
     * 查找好友
     */
    public void searchFriends(String game_id, String user_token, String keyword, String type, String cursor,
                              String count, String time, ResponseCallback listener) {
        // Unsigned query request carrying a resolved token; type is added only when non-null, and
        // cursor, count and time always.
        LinkedHashMap<String, Object> postParams = buildCommonParams();
        postParams.put("game_id", game_id);
        postParams.put("user_token", resolveToken(user_token));
        postParams.put("keyword", keyword);
        if (type != null) {
            postParams.put("type", type);
        }
        postParams.put("cursor", cursor);
        postParams.put("count", count);
        postParams.put("time", time);
        HttpConnInfo info = new HttpConnInfo(ApiPaths.buildUrl(ApiPaths.SEARCH_FRIENDS));
        info.setQueryParams(postParams);
        info.setResponseHandler(50005, new ResponseDataParser(), listener);
        send(info);
    }

    /**
     * 好友列表
     */
    public void getFriendList(String game_id, String user_token, String count, String user_type, String specify,
                              ResponseCallback listener) {
        // Unsigned query request; user_type and specify are added only when non-null.
        LinkedHashMap<String, Object> postParams = buildCommonParams();
        postParams.put("game_id", game_id);
        postParams.put("user_token", resolveToken(user_token));
        postParams.put("count", count);
        if (user_type != null) {
            postParams.put("user_type", user_type);
        }
        if (specify != null) {
            postParams.put("specify", specify);
        }
        HttpConnInfo info = new HttpConnInfo(ApiPaths.buildUrl(ApiPaths.FRIEND_LIST));
        info.setQueryParams(postParams);
        info.setResponseHandler(50005, new ResponseDataParser(), listener);
        send(info);
    }

    /**
     * 推荐好友
     */
    public void getSuggestedUsers(String game_id, String user_token, ResponseCallback listener) {
        // Unsigned query request with only the game id and the resolved token added to the common
        // fields.
        LinkedHashMap<String, Object> postParams = buildCommonParams();
        postParams.put("game_id", game_id);
        postParams.put("user_token", resolveToken(user_token));
        HttpConnInfo info = new HttpConnInfo(ApiPaths.buildUrl(ApiPaths.FRIEND_COUNT));
        info.setQueryParams(postParams);
        info.setResponseHandler(500015, new ResponseDataParser(), listener);
        send(info);
    }

    /**
     * 添加好友请求
     */
    public void addFriend(String game_id, String user_token, String target_user_id, ResponseCallback listener) {
        // A signed post; the token goes in before signing so the server can tie the request to the
        // signed user.
        LinkedHashMap<String, Object> postParams = buildCommonParams();
        postParams.put("game_id", game_id);
        postParams.put("user_token", resolveToken(user_token));
        postParams.put("target_user_id", target_user_id);
        String signature = signParams(postParams);
        postParams.put("signature", signature);
        HttpConnInfo info = new HttpConnInfo(ApiPaths.buildUrl(ApiPaths.ADD_FRIEND));
        info.setPostParams(postParams);
        info.setResponseHandler(50009, new ResponseDataParser(), listener);
        send(info);
    }

    /**
     * 确定好友请求
     */
    public void confirmFriendRequest(String game_id, String user_token, String request_id, ResponseCallback listener) {
        // A signed post identifying the request to accept by request_id.
        LinkedHashMap<String, Object> postParams = buildCommonParams();
        postParams.put("game_id", game_id);
        postParams.put("user_token", resolveToken(user_token));
        postParams.put("request_id", request_id);
        String signature = signParams(postParams);
        postParams.put("signature", signature);
        HttpConnInfo info = new HttpConnInfo(ApiPaths.buildUrl(ApiPaths.CONFIRM_FRIEND_REQUEST));
        info.setPostParams(postParams);
        info.setResponseHandler(50010, new ResponseDataParser(), listener);
        send(info);
    }

    /**
     * 拒绝好友请求
     */
    public void rejectFriendRequest(String game_id, String user_token, String request_id, ResponseCallback listener) {
        // Built like confirmFriendRequest, with its own path and response code.
        LinkedHashMap<String, Object> postParams = buildCommonParams();
        postParams.put("game_id", game_id);
        postParams.put("user_token", resolveToken(user_token));
        postParams.put("request_id", request_id);
        String signature = signParams(postParams);
        postParams.put("signature", signature);
        HttpConnInfo info = new HttpConnInfo(ApiPaths.buildUrl(ApiPaths.REJECT_FRIEND_REQUEST));
        info.setPostParams(postParams);
        info.setResponseHandler(50011, new ResponseDataParser(), listener);
        send(info);
    }

    /**
     * 拒绝全部好友请求
     */
    public void denyAllFriendRequests(String game_id, String user_token, ResponseCallback listener) {
        // A signed post with no request id, since it covers all pending requests.
        LinkedHashMap<String, Object> postParams = buildCommonParams();
        postParams.put("game_id", game_id);
        postParams.put("user_token", resolveToken(user_token));
        String signature = signParams(postParams);
        postParams.put("signature", signature);
        HttpConnInfo info = new HttpConnInfo(ApiPaths.buildUrl(ApiPaths.FRIEND_REQUESTS));
        info.setPostParams(postParams);
        info.setResponseHandler(50011, new ResponseDataParser(), listener);
        send(info);
    }

    /**
     * 好友请求列表
     */
    public void getFriendRequestList(String game_id, String user_token, String cursor, String count, String time,
                                     ResponseCallback listener) {
        // Unsigned query request paged by cursor and count, with time sent as given.
        LinkedHashMap<String, Object> postParams = buildCommonParams();
        postParams.put("game_id", game_id);
        postParams.put("user_token", resolveToken(user_token));
        postParams.put("cursor", cursor);
        postParams.put("count", count);
        postParams.put("time", time);
        HttpConnInfo info = new HttpConnInfo(ApiPaths.buildUrl(ApiPaths.FRIEND_REQUEST_LIST));
        info.setQueryParams(postParams);
        info.setResponseHandler(50008, new ResponseDataParser(), listener);
        send(info);
    }

    /**
     * 好友状态
     */
    public final void getFriendStatus(int gameId, String sourceId, String targetId, ResponseCallback listener) {
        // Signed, yet sent as query parameters, with no user token; sourceId + "" and targetId +
        // "" turn null into "null".
        LinkedHashMap<String, Object> postParams = buildCommonParams();
        postParams.put("source_user_id", sourceId + "");
        postParams.put("target_user_id", targetId + "");
        postParams.put("game_id", gameId + "");
        String signature = signParams(postParams);
        postParams.put("signature", signature);
        HttpConnInfo connInfo = new HttpConnInfo(ApiPaths.buildUrl(ApiPaths.FRIEND_STATUS));
        connInfo.setQueryParams(postParams);
        connInfo.setResponseHandler(50006, new ResponseDataParser(), listener);

        send(connInfo);
    }

    /**
     * 删除好友关系
     */
    public void removeFriend(String game_id, String user_token, String target_user_id, ResponseCallback listener) {
        // A signed post; target_user_id names the friend to remove.
        LinkedHashMap<String, Object> postParams = buildCommonParams();
        postParams.put("game_id", game_id);
        postParams.put("user_token", resolveToken(user_token));
        postParams.put("target_user_id", target_user_id);
        String signature = signParams(postParams);
        postParams.put("signature", signature);
        HttpConnInfo info = new HttpConnInfo(ApiPaths.buildUrl(ApiPaths.REMOVE_FRIEND));
        info.setPostParams(postParams);
        info.setResponseHandler(500013, new ResponseDataParser(), listener);
        send(info);
    }

    /**
     * 好友列表
     */
    public void getChannelFriends(String game_id, String user_token, String channel_id, String platform, int pull,
                            ResponseCallback listener) {
        // Unsigned query request; pull is sent as "joingame", and platform is always set to
        // "android".
        LinkedHashMap<String, Object> postParams = buildCommonParams();
        postParams.put("game_id", game_id);
        postParams.put("user_token", resolveToken(user_token));
        postParams.put("channel_id", channel_id);
        postParams.put("platform", "android");
        postParams.put("joingame", pull + "");
        HttpConnInfo info = new HttpConnInfo(ApiPaths.buildUrl(ApiPaths.JOIN_CHANNEL));
        info.setQueryParams(postParams);
        info.setResponseHandler(50002, new ResponseDataParser(), listener);
        send(info);
    }

    /**
     * 更新标识信息
     */
    public void updateChannelIds(String game_id, String user_token, String channel_id, String tokens,
                                 ResponseCallback listener) {
        // A signed post; tokens is sent under the "ids" key as a single string.
        LinkedHashMap<String, Object> postParams = buildCommonParams();
        postParams.put("game_id", game_id);
        postParams.put("user_token", resolveToken(user_token));
        postParams.put("channel_id", channel_id);
        postParams.put("platform", "android");
        postParams.put("ids", tokens);
        String signature = signParams(postParams);
        postParams.put("signature", signature);
        HttpConnInfo info = new HttpConnInfo(ApiPaths.buildUrl(ApiPaths.UPDATE_CHANNEL_IDS));
        info.setPostParams(postParams);
        info.setResponseHandler(50012, new ResponseDataParser(), listener);
        send(info);
    }

    /**
     * 等待应答的好友请求数目
     */
    public void getFriendRequestCount(String game_id, String user_token, String time, ResponseCallback listener) {
        // Unsigned query request; user_token is added only when the argument is non-null.
        LinkedHashMap<String, Object> postParams = buildCommonParams();
        postParams.put("game_id", game_id);
        if (user_token != null) {
            postParams.put("user_token", resolveToken(user_token));
        }
        postParams.put("time", time);
        HttpConnInfo info = new HttpConnInfo(ApiPaths.buildUrl(ApiPaths.PLAY_HISTORY));
        info.setQueryParams(postParams);
        info.setResponseHandler(50007, new ResponseDataParser(), listener);
        send(info);
    }

    public void getPromotionMessage(String msgId, ResponseCallback listener) {
        // A signed post whose path is a literal string rather than an ApiPaths constant.
        LinkedHashMap<String, Object> postParams = buildCommonParams();
        postParams.put("msg_id", msgId);
        String signature = signParams(postParams);
        postParams.put("signature", signature);
        HttpConnInfo info = new HttpConnInfo(ApiPaths.buildUrl("game/message/promotion"));
        info.setPostParams(postParams);
        info.setResponseHandler(500016, new ResponseDataParser(), listener);
        send(info);
    }

    // MD5 over the app secret followed by the URL-encoded, key-sorted parameters; byte arrays
    // (uploaded images) are not signed
    private static final String signParams(LinkedHashMap<String, Object> params) {

        // The secret is placed in front of the parameter text and is never sent itself, so the
        // server must hold the same secret to recompute the hash.
        String appSecret = ElmeTiaManager.getAppSecret();

        String md5;

        ArrayList<String> tempList = new ArrayList<String>();
        // A TreeSet copy sorts keys in String order, for example "app_key" before "game_id", and
        // the removals below do not touch the map that is sent.
        Set<String> keys = new TreeSet<String>(params.keySet());

        // s_s is excluded, so the server setting can be present or absent without changing the
        // signature.
        if (keys.contains("s_s")) {
            keys.remove("s_s");
        }
        // These two keys are dropped by name whatever their value type, while later image keys
        // such as images1 are skipped by the byte-array check in the loop.
        keys.remove("images0");
        keys.remove("headdata");

        boolean isFirst = true;
        String encoding = "";
        // Values are joined in sorted key order, so the order in which callers put entries never
        // changes the result.
        for (String key : keys) {
            if (params.get(key) instanceof byte[]) {
                continue;
            }

            // "%3D" and "%26" are the percent-encoded forms of "=" and "&", but keys and values
            // themselves are appended raw. {app_key: "k", game_id: 7} gives
            // "app_key%3Dk%26game_id%3D7", and a null value appends "null".
            encoding += ((isFirst ? "" : "%26") + key + "%3D" + params.get(key));
            isFirst = false;
        }

        // The digest comes from Md5Util over the secret followed directly by the joined text, with
        // no separator between them.
        md5 = Md5Util.md5(appSecret + encoding);
        return md5;
    }
}
