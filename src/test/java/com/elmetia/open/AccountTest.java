/*
 * Tests of the account side of the SDK against the test server from SdkTestBase: KTAccountManager
 * queries and the LanvotecAdapter login, logout and reset calls. Each test registers or logs in,
 * then polls with waitFor until the asynchronous result lands, and checks the account the SDK
 * reports. A login-status listener, installed before every test and removed after it, appends to
 * the statuses list on each change. Tests read how many logins happened, and in what order, from
 * that list's size and last entry.
 */
package com.elmetia.open;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.elmetia.model.UserInfo;
import com.elmetia.session.UserManager;
import com.elmetia.stubs.StubSnsPlugin;
import com.elmetia.testing.SdkTestBase;
import com.lanvotec.plugin.KTPluginError;
import com.lanvotec.plugin.KTPluginExecutor;
import com.lanvotec.plugin.sns.KTSNS;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 10-12 and 20: what the game asks of the account, and the headless account calls. */
public class AccountTest extends SdkTestBase {

    /**
     * One entry per login-status change, in arrival order: the user's nickname on login and "out"
     * on logout. JUnit builds a new test instance per test, so each test starts with an empty
     * list.
     */
    private final List<String> statuses = new ArrayList<String>();

    @Before
    public void listen() {
        // On login the nickname is recorded, so waitFor can wait for a given player's login by
        // name; any logout adds "out".
        KTAccountManager.setLoginStatusChangedListener((in, user) -> statuses.add(in ? user.getNickname() : "out"));
    }

    @After
    public void stopListening() {
        // The listener is static, so clearing it keeps later tests' logins from landing in this
        // instance's list.
        KTAccountManager.setLoginStatusChangedListener(null);
    }

    @Test
    public void currentAccountFollowsLoginAndLogout() {
        assertFalse(KTAccountManager.isLoggedIn());
        assertNull(KTAccountManager.currentAccount());
        // The nanoTime remainder, below 1000000000, gives each run a fresh name, so registering
        // does not clash with an account that already exists.
        String name = "g" + System.nanoTime() % 1000000000;
        LanvotecAdapter.registerWithUserName(name, "secret1");
        // Registration logs in asynchronously; the assertions below run only after isLoggedIn
        // turns true.
        waitFor("logged in", KTAccountManager::isLoggedIn);
        KTUser me = KTAccountManager.currentAccount();
        assertEquals(name, me.getNickname());
        assertEquals("type_email", me.getLoginType());
        // Logout takes effect at once: the next assertions run without waiting.
        LanvotecAdapter.logout();
        assertFalse(KTAccountManager.isLoggedIn());
        assertNull(KTAccountManager.currentAccount());
    }

    @Test
    public void userProfileFetchesAnotherUser() throws Exception {
        UserInfo other = register("other");
        String name = other.nickname;
        String id = other.userId;
        KTUser[] got = new KTUser[1];
        // The user is stored only when the call succeeded and answered for the id asked. Any other
        // answer leaves null, so the wait keeps polling and the test times out instead of passing.
        KTAccountManager.userProfile(id, (ok, userId, user, e) -> got[0] = ok && id.equals(userId) ? user : null);
        waitFor("profile", () -> got[0] != null);
        assertEquals(name, got[0].getNickname());
        assertEquals(id, got[0].getUserId());
    }

    @Test
    public void loginStatusListenerHearsLoginAndLogout() throws Exception {
        String name = register("someone").nickname;
        LanvotecAdapter.loginWithUserName(name, "secret");
        waitFor("told of login", () -> statuses.contains(name));
        LanvotecAdapter.logout();
        // The logout notice must be the newest entry, and it is checked right after the call.
        assertEquals("out", statuses.get(statuses.size() - 1));
    }

    @Test
    public void adapterLogsInByEmailDeviceChannelAndSnsAndSendsResetMail() throws Exception {
        String name = register("mail@example.com").nickname;
        // The wrong password must not count as a login. After the right one, exactly one status
        // entry shows that the failed attempt reported nothing.
        LanvotecAdapter.loginWithUsername(name, "wrong12");
        LanvotecAdapter.loginWithUsername(name, "secret");
        waitFor("email login", () -> statuses.contains(name));
        assertEquals(1, statuses.size());

        // Taken before the reset so that exactly one more BIND_EMAIL call is expected from the
        // reset mail.
        int mails = server.calls("BIND_EMAIL");
        LanvotecAdapter.resetPassword(name);
        waitFor("reset mail", () -> server.calls("BIND_EMAIL") == mails + 1);

        // Each successful login adds one status entry, so sizes 2, 3 and 4 below mark the device,
        // repeat-device and channel logins.
        LanvotecAdapter.loginWithDeviceId("device-" + name);
        waitFor("device login", () -> statuses.size() == 2);
        String guest = KTAccountManager.currentAccount().getUserId();
        LanvotecAdapter.loginWithDeviceId("device-" + name);
        waitFor("same device again", () -> statuses.size() == 3);
        // Logging in twice with the same device id must give back the same guest account.
        assertEquals(guest, KTAccountManager.currentAccount().getUserId());

        LanvotecAdapter.loginWithChannel("GP", "c-" + name);
        waitFor("channel login", () -> statuses.size() == 4);
        // A channel login switches to an account other than the device guest.
        assertFalse(guest.equals(KTAccountManager.currentAccount().getUserId()));

        // without an SNS session the SNS login fails and the channel account stays
        String channelUser = KTAccountManager.currentAccount().getUserId();
        // With every SNS session cleared, loginWithSNS has nothing to authorize with.
        KTSNS.logoutAll(activity);
        LanvotecAdapter.loginWithSNS(StubSnsPlugin.NAME, "nosession-" + name);
        // The failure is seen as a dialog that was shown and is no longer showing.
        waitFor("sns login failed", () -> ShadowDialog.getLatestDialog() != null && !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(channelUser, KTAccountManager.currentAccount().getUserId());

        // the game signed in with its SNS; the new account takes its nickname from the SNS profile
        boolean[] authorized = {false};
        // The failure callback is empty, so a failed authorize shows up as a timeout of the wait
        // below.
        KTSNS.authorize(activity, StubSnsPlugin.NAME, new KTPluginExecutor.Callback() {
            public void onExecutionSuccess(Object o) {
                authorized[0] = true;
            }

            public void onExecutionFailure(KTPluginError e) {
            }
        });
        waitFor("sns session", () -> authorized[0]);
        // The new SNS account submits its profile once; this count lets the wait see that one
        // extra SUBMIT_UPDATE call.
        int updates = server.calls("SUBMIT_UPDATE");
        LanvotecAdapter.loginWithSNS(StubSnsPlugin.NAME, "third-" + name);
        waitFor("sns login", () -> server.calls("SUBMIT_UPDATE") == updates + 1
                && KTAccountManager.isLoggedIn() && StubSnsPlugin.nickname.equals(UserManager.getInstance().getUser().nickname));
        assertEquals(StubSnsPlugin.NAME, UserManager.getInstance().getUser().getSnsType());
        // The listener heard the login under the nickname taken from the SNS profile.
        assertEquals(StubSnsPlugin.nickname, statuses.get(statuses.size() - 1));
    }
}
