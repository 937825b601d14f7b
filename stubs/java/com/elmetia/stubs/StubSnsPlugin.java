package com.elmetia.stubs;

import android.content.Context;

import com.lanvotec.plugin.KTPlugin;
import com.lanvotec.plugin.KTPluginError;
import com.lanvotec.plugin.KTPluginExecutor;
import com.lanvotec.plugin.sns.KTSNSAccount;
import com.lanvotec.plugin.sns.KTSNSUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * STAND-IN for an SNS sign-in plugin (an outside sign-in service that can't be had here), on the
 * test and example class path only. It is a real KTPlugin of category "sns" that KTSNS reaches
 * through PluginCenter: "authorize" signs in one local account, "requestUserInfo" answers that
 * account's profile, "requestFriends" lists its friends, "postStatus" keeps each post, "logout"
 * signs out. Everything comes from its own state; nothing leaves the process.
 */
public class StubSnsPlugin extends KTPlugin {

    public static final String NAME = "localsns";

    /** The posts received, newest last: the args map of each postStatus call. */
    public static final List<HashMap> posts = new ArrayList<HashMap>();

    /** The local account's user id on the SNS; a test may set another before signing in. */
    public static String userId = "sns-user-1";

    public static String nickname = "Local Player";

    /** The signed-in account's friends on the SNS, as "requestFriends" lists them; a test adds them. */
    public static final List<KTSNSUser> friends = new ArrayList<KTSNSUser>();

    private static KTSNSAccount account;

    @Override
    public void onCreate(Context context) {
    }

    @Override
    public String getName(Context context) {
        return NAME;
    }

    @Override
    public String getCategory(Context context) {
        return "sns";
    }

    @Override
    public int getPriority(Context context) {
        return 0;
    }

    @Override
    public String localizedName(Context context) {
        return "Local SNS";
    }

    @Override
    public String getVersion(Context context) {
        return "1.0";
    }

    @Override
    public Object property(Context context, String key) {
        // one share target; posts carry the topic image's URL as it is
        if ("shareable.targets".equals(key)) {
            return new String[] {"timeline"};
        }
        return "image.path.type".equals(key) ? "url" : "image.type".equals(key) ? "photo" : null;
    }

    @Override
    public ArrayList<KTPluginError> integrationError(Context context, HashMap<String, Object> props) {
        return null;
    }

    public void authorize(Context context, HashMap args, KTPluginExecutor.Callback callback) {
        account = new KTSNSAccount(userId, "token-" + userId + "-" + System.nanoTime());
        KTPluginExecutor.dispatchExecutionSuccess(callback, account);
    }

    public Object account(Context context, HashMap args, KTPluginExecutor.Callback callback) {
        return account;
    }

    public void requestUserInfo(Context context, HashMap args, KTPluginExecutor.Callback callback) {
        if (account == null) {
            KTPluginExecutor.dispatchExecutionFailure(callback, new KTPluginError(11005, "not signed in", "", "", NAME));
            return;
        }
        KTPluginExecutor.dispatchExecutionSuccess(callback,
                new KTSNSUser(account.getUserId(), NAME, nickname, nickname, null, "", 0));
    }

    public void requestFriends(Context context, HashMap args, KTPluginExecutor.Callback callback) {
        if (account == null) {
            KTPluginExecutor.dispatchExecutionFailure(callback, new KTPluginError(11005, "not signed in", "", "", NAME));
            return;
        }
        KTPluginExecutor.dispatchExecutionSuccess(callback, new ArrayList<KTSNSUser>(friends));
    }

    public void postStatus(Context context, HashMap args, KTPluginExecutor.Callback callback) {
        if (account == null) {
            KTPluginExecutor.dispatchExecutionFailure(callback, new KTPluginError(11005, "not signed in", "", "", NAME));
            return;
        }
        posts.add(args);
        KTPluginExecutor.dispatchExecutionSuccess(callback, args);
    }

    public void logout(Context context, HashMap args, KTPluginExecutor.Callback callback) {
        account = null;
        KTPluginExecutor.dispatchExecutionSuccess(callback, null);
    }
}
