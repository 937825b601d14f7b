/*
 * Robolectric tests that drive the SDK panel's profile tab through its real views and check both
 * the screens and the counts the test server keeps per request name (server.calls). Each test
 * first sets up accounts, topics, likes and replies straight through ApiClient, then opens pages
 * by clicking and reads the result from PageStack.getTopPage() or the current tab page. The
 * signed-in user is state in UserManager that every test shares, and it is cleared before each
 * one. Server counts are compared against a value read earlier in the test. The helpers build on
 * each other: openProfileTab underlies openSettings and openLikersProfile, which use openLikers
 * and openFirstRow.
 */
package com.elmetia.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.elmetia.activity.GetPhotoActivity;
import com.elmetia.api.ApiClient;
import com.elmetia.core.UserStatusPuller;
import com.elmetia.model.FriendRequest;
import com.elmetia.model.UserInfo;
import com.elmetia.open.ElmeTia;
import com.elmetia.open.KTAccountManager;
import com.elmetia.res.AppResources.ViewIds;
import com.elmetia.res.R;
import com.elmetia.response.parse.FriendRequestPagination;
import com.elmetia.session.SettingManager;
import com.elmetia.session.UserManager;
import com.elmetia.tab.TabManager;
import com.elmetia.testing.SdkTestBase;
import com.elmetia.tools.GenderMenu;
import com.elmetia.ui.SnsLoginHelper;
import com.lanvotec.util.Persistence;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Jobs 47-55: profiles, friends from a profile, a user's topics and likers, settings, password, email, logout, badges. */
public class ProfileTabTest extends SdkTestBase {

    /**
     * The tests rely on this being the password of accounts made by signIn and register: the
     * password change and loginWithEmailDirect both succeed with it.
     */
    private static final String PASSWORD = "secret";

    @Before
    public void signedOut() {
        // Every test begins signed out. Tests that need a user sign in themselves, and the
        // login-failure test depends on this to reach LoginPage from the profile tab.
        UserManager.getInstance().changeUser(null);
    }

    @Test
    public void profileTabShowsOwnProfileWithSettings() {
        String name = signIn("ann").nickname;
        UserProfilePage page = openProfileTab();
        // The nickname comes from a later load, so the check goes to waitFor instead of being
        // asserted at once. text() returns null while the page is closed, and that never equals
        // the name.
        waitFor("own profile filled", () -> name.equals(text(page, ViewIds.profile_nickname)));
        // Any USER_CHANNEL_LIST request so far is enough; the test does not care how many there
        // were.
        assertTrue(server.calls("USER_CHANNEL_LIST") > 0);
        // the tab shows the avatar in its own icon view
        ImageView icon = (ImageView) TabManager.getInstance().getPageAt(3).getTabView().findViewById(ViewIds.tab_indicator_icon);
        // The tab icon's layout width is compared with the dimension in pixels. Any width equal to
        // or wider than tab_avatar_width fails.
        assertTrue(icon.getLayoutParams().width < icon.getResources().getDimensionPixelSize(R.dimen.tab_avatar_width));

        page.getContentView().findViewById(ViewIds.profile_settings).performClick();
        // idle() runs the main-thread work the click queued, so the settings page is on the stack
        // before the check.
        idle();
        assertTrue(PageStack.getTopPage() instanceof ProfilePage);
    }

    @Test
    public void likersOfMyTopicsAreListedAndOpenTheirProfile() throws Exception {
        // register makes bob without signing him in, and signIn then makes ann the current user.
        UserInfo other = register("bob");
        String bob = other.nickname;
        signIn("ann");
        // bob's like on ann's topic puts bob in ann's like list as its only row, which
        // openLikersProfile requires.
        rateTopic(other, postTopic(UserManager.getInstance().getUser(), "liked topic"));
        // Gives bob a topic of his own, so his topic list has a row to wait for.
        postTopic(other, "topic of the liker");

        UserProfilePage profile = openLikersProfile(bob);
        // Settings are offered only on the signed-in user's own profile, never on another
        // player's.
        assertFalse(profile.getContentView().findViewById(ViewIds.profile_settings).getVisibility() == View.VISIBLE);
        profile.getContentView().findViewById(ViewIds.profile_topic_container).performClick();
        idle();
        ListView topics = (ListView) PageStack.getTopPage().getContentView().findViewById(ViewIds.topicList);
        waitFor("bob's topics listed", () -> topics.getAdapter() != null && topics.getAdapter().getCount() > 0);
        // Uses "" as the default, so a missing cache entry also passes. Only the presence of bob's
        // topic text fails the check.
        assertFalse(Persistence.loadString(activity, "rms_community_datacache_type", // not kept as the user's own
                "rms_community_datacache_name_topic_own", "").contains("topic of the liker"));
        // Closing bob's topic list returns to his profile, whose like count is clicked next.
        PageStack.getTopPage().close();
        idle();
        UserLikedListPage likes = openLikers(profile);
        // bob's topics have no likes, so the empty prompt uses the third-person wording, unlike
        // the own-profile wording in the next test.
        waitFor("no likers of bob's", () -> "Nobody has liked these topics yet.".equals(text(likes, ViewIds.emptyPrompt)));
        assertEquals("Who liked their topics", likes.getTitleBarInfo().title);
    }

    @Test
    public void addAndRemoveFriendFromProfile() throws Exception {
        UserInfo other = register("bob");
        String bob = other.nickname;
        // bob's city is saved on the server so the like-list row can show "Lyon" once the profile
        // closes.
        other.city = "Lyon";
        call(cb -> ApiClient.getInstance().updateProfile(String.valueOf(gameId), other, null, null, cb));
        signIn("ann");
        rateTopic(other, postTopic(UserManager.getInstance().getUser(), "liked topic"));

        UserProfilePage profile = openLikersProfile(bob);
        waitFor("not friends", () -> "Add friend".equals(text(profile, ViewIds.profile_action_text)));
        profile.getContentView().findViewById(ViewIds.profile_action_text).performClick();
        // The label changes only after the friend request reaches the server.
        waitFor("request sent", () -> "Request sent".equals(text(profile, ViewIds.profile_action_text)));

        // bob accepts; the profile then offers removal
        FriendRequestPagination requests = (FriendRequestPagination) call(cb -> ApiClient.getInstance()
                .getFriendRequestList(gameId + "", other.token, "0", "20", "0", cb)).parse();
        // The test takes the first pending request for bob to be ann's.
        FriendRequest request = requests.getRequests().get(0);
        assertTrue(call(cb -> ApiClient.getInstance().confirmFriendRequest(gameId + "", other.token, request.getRequestId(), cb)).isSuccess());
        // Closing the profile uncovers the like list that opened it, which is then the top page.
        profile.close();
        idle();
        ListView likers = (ListView) PageStack.getTopPage().getContentView().findViewById(ViewIds.listView);
        // Row 0 is drawn fresh with a null convertView, so the city shown comes from the data the
        // list now holds.
        assertEquals("Lyon", ((TextView) likers.getAdapter().getView(0, null, likers).findViewById(ViewIds.user_city)).getText().toString());
        // A newly opened profile is used because the old one is closed and text() on it would only
        // return null.
        UserProfilePage again = openFirstRow(likers);
        waitFor("friends", () -> "Remove friend".equals(text(again, ViewIds.profile_action_text)));

        again.getContentView().findViewById(ViewIds.profile_action_text).performClick();
        idle();
        // Removal asks for confirmation first. Only the positive button sends REMOVE_FRIEND.
        ShadowDialog.getLatestDialog().findViewById(ViewIds.positiveButton).performClick();
        waitFor("removed", () -> "Add friend".equals(text(again, ViewIds.profile_action_text)));
        // This is an exact total, not a difference from an earlier count, so this test expects to
        // be the only one removing a friend.
        assertEquals(1, server.calls("REMOVE_FRIEND"));
    }

    @Test
    public void ownTopicsAndLikersListsShowWhatTheyList() throws Exception {
        UserInfo ann = signIn("ann");
        // nCopies puts the same three-byte array into all six slots. Only the number of images
        // matters here.
        ArrayList<byte[]> six = new ArrayList<byte[]>(Collections.nCopies(6, new byte[] {1, 2, 3}));
        call(cb -> ApiClient.getInstance().postTopic("first", 0, six, (int) gameId, ann.token, cb));
        // "second" is posted after "first", so it is newer and should head the list.
        long second = postTopic(ann, "second");
        call(cb -> ApiClient.getInstance().postReply((int) gameId, "a reply", null, second, ann.token, cb));
        UserProfilePage profile = openProfileTab();
        profile.getContentView().findViewById(ViewIds.profile_topic_container).performClick();
        idle();
        UserTopicPage topics = (UserTopicPage) PageStack.getTopPage();
        ListView list = (ListView) topics.getContentView().findViewById(ViewIds.topicList);
        // The count may exceed 2 if the list adds more rows, so the wait uses at least two.
        waitFor("topics listed", () -> list.getAdapter() != null && list.getAdapter().getCount() >= 2);
        assertEquals("second", ((TextView) list.getAdapter().getView(0, null, list).findViewById(ViewIds.topic_title)).getText().toString());
        // the first topic (six pictures) shows them side by side; its row drawn again for the second shows the reply
        View row = list.getAdapter().getView(1, null, list);
        // The row has no parent, so it is measured at an exact 480 px width with unbounded height
        // and then laid out. Without layout every child width stays 0 and the check below could
        // not pass.
        row.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        row.layout(0, 0, 480, row.getMeasuredHeight());
        // A nonzero width for the second image child shows that more than one image gets room in
        // the row.
        assertTrue(((ViewGroup) row.findViewById(ViewIds.topic_image_container)).getChildAt(1).getWidth() > 0);
        // Binds the already laid-out row again as the convertView for position 0, the "second"
        // topic. This checks that a reused row shows the reply view.
        list.getAdapter().getView(0, row, list);
        assertEquals(View.VISIBLE, row.findViewById(ViewIds.topic_latest_reply).getVisibility());

        // The topic list closes so that the profile's like count can be clicked again.
        topics.close();
        idle();
        UserLikedListPage likes = openLikers(profile);
        waitFor("no likers", () -> "Nobody has liked your topics yet.".equals(text(likes, ViewIds.emptyPrompt)));
        assertEquals("Who liked my topics", likes.getTitleBarInfo().title);
    }

    @Test
    public void settingsUploadTheAvatarPickedAndCropped() throws Exception {
        ProfilePage settings = openSettings(signIn("dan").nickname);
        // A baseline, so that exactly one upload caused by this avatar change is counted.
        int uploads = server.calls("UPDATE_PROFILE");
        settings.getContentView().findViewById(ViewIds.avatarItem).performClick();
        // The click only records an intent with Robolectric. The picker is then built by hand from
        // that same intent.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(GetPhotoActivity.class.getName(), started.getComponent().getClassName());

        // The picker and the crop file below use external storage, which is only reachable when it
        // is reported mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        GetPhotoActivity picker = Robolectric.buildActivity(GetPhotoActivity.class, started).setup().get();
        ShadowActivity shadowPicker = shadowOf(picker);
        // The picker's first request for a result is the image pick. It is answered with a real
        // 8x8 JPEG from the cache directory.
        Intent pick = shadowPicker.getNextStartedActivityForResult().intent;
        File picked = writeJpeg(new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.jpg"));
        shadowPicker.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        waitFor("crop asked", () -> "com.android.camera.action.CROP".equals(shadowPicker.peekNextStartedActivityForResult().intent.getAction()));
        // Robolectric never runs the crop activity, so the test itself places an image at this
        // path before reporting the crop as done.
        writeJpeg(new File(Environment.getExternalStorageDirectory(), "lanvotec_tmp.jpg"));
        // The crop result carries no data Intent, so anything the picker uploads here has to come
        // from a file on disk.
        shadowPicker.receiveResult(shadowPicker.getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);

        // The avatar URL is only replaced after the upload, so a "/files/" path in headUrl marks
        // it as done.
        waitFor("avatar uploaded", () -> UserManager.getInstance().getUser().headUrl.contains("/files/"));
        assertEquals(uploads + 1, server.calls("UPDATE_PROFILE"));
        // The picker finishes itself once the cropped image is handled.
        assertTrue(picker.isFinishing());
    }

    @Test
    public void settingsChangeGenderSwitchAndShowPrivacy() {
        ProfilePage settings = openSettings(signIn("eve").nickname);
        settings.getContentView().findViewById(ViewIds.genderItem).performClick();
        idle();
        // The popup the gender row showed is the latest one the application shadow recorded.
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView items = (ListView) menu.getContentView().findViewById(ViewIds.listView);
        items.performItemClick(items.getAdapter().getView(1, null, items), 1, 1);
        waitFor("gender saved", () -> "Female".equals(text(settings, ViewIds.genderText)));
        assertEquals(2, UserManager.getInstance().getUser().gender);
        // without an anchor the menu drops from the window's decor view
        GenderMenu.showGenderMenu(activity, null, settings, false, false, (id, name) -> { });
        PopupWindow noAnchor = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // The reference check shows that a new popup was made and is showing, not the earlier
        // gender menu.
        assertTrue(noAnchor != menu && noAnchor.isShowing());
        // Dismissed so no open popup is left behind in later steps.
        noAnchor.dismiss();

        CheckBox always = (CheckBox) settings.getContentView().findViewById(ViewIds.alwaysSendMessageCheckbox);
        boolean before = SettingManager.getInstance().isAlwaysSendMessage();
        // There is no idle() between the click and the read, so the setting must change inside the
        // click handler.
        always.performClick();
        assertEquals(!before, SettingManager.getInstance().isAlwaysSendMessage());
        always.performClick(); // and back at once
        assertEquals(before, SettingManager.getInstance().isAlwaysSendMessage());

        settings.getContentView().findViewById(ViewIds.privacyItem).performClick();
        waitFor("privacy shown", () -> PageStack.getTopPage() instanceof AgreementPage);
        assertEquals("Privacy policy", text(PageStack.getTopPage(), ViewIds.agreement_title_text));
    }

    @Test
    public void passwordChangeAndEmailBindingRefuseBadInput() {
        ProfilePage settings = openSettings(signIn("fay").nickname);
        String name = UserManager.getInstance().getUser().nickname;
        settings.getContentView().findViewById(ViewIds.passwordItem).performClick();
        idle();
        EditUserProfilePage edit = (EditUserProfilePage) PageStack.getTopPage();
        int changes = server.calls("CHANGE_PASSWORD");
        // "abc" has 3 characters, below the 6 to 18 range, so it is refused with a toast and no
        // request. The unchanged count on the next line shows this.
        submit(edit, PASSWORD, "abc");
        assertEquals("The password must be 6 to 18 characters long.", ShadowToast.getTextOfLatestToast());
        assertEquals(changes, server.calls("CHANGE_PASSWORD"));
        // This input passes the length check but not the server's check of the old password, so
        // the refusal arrives later as a toast.
        submit(edit, "wrongpw1", "newpass1");
        waitFor("wrong password refused", () -> "The password is wrong.".equals(ShadowToast.getTextOfLatestToast()));
        submit(edit, PASSWORD, "newpass1");
        waitFor("password changed", edit::isClosed);
        // A login through ApiClient with the new password shows that the server stored it, not
        // just the screen.
        assertTrue(call(cb -> ApiClient.getInstance().login(name, "newpass1", gameId + "", cb)).isSuccess());

        // This account has no email yet, so the row offers to bind one.
        assertEquals("Bind email", text(settings, ViewIds.emailActionText));
        settings.getContentView().findViewById(ViewIds.emailItem).performClick();
        idle();
        EditUserProfilePage email = (EditUserProfilePage) PageStack.getTopPage();
        assertEquals("Bind email", email.getTitleBarInfo().title);
        assertEquals("Enter your email address.", text(email, ViewIds.action_text));
        int updates = server.calls("UPDATE_PROFILE");
        // A null second value leaves the secondary input as it is. The malformed address is
        // refused before any UPDATE_PROFILE request.
        submit(email, "not-an-email", null);
        assertEquals(updates, server.calls("UPDATE_PROFILE"));
        // The address is built from the unique nickname, so reruns and other accounts don't clash.
        submit(email, name + "@example.com", null);
        waitFor("email bound", email::isClosed);
        waitFor("email shown", () -> (name + "@example.com").equals(text(settings, ViewIds.emailStatusText)));

        ElmeTia.dismiss(); // the profile reloads the user from the server
        // The newly opened settings page must show the address that was loaded again, not one left
        // in the closed page.
        assertEquals(name + "@example.com", text(openSettings(name), ViewIds.emailStatusText));
    }

    @Test
    public void accountWithoutPasswordSetsOne() {
        // A device id made unique with nanoTime gives a new guest account each run, which has no
        // password yet.
        UserInfo guest = (UserInfo) call(cb -> ApiClient.getInstance().loginWithDevice("pt" + System.nanoTime(), gameId + "", cb)).parse();
        // Makes the guest current without going through any login screen.
        UserManager.getInstance().changeUser(guest);
        ProfilePage settings = openSettings(guest.nickname);
        assertEquals("Not set", text(settings, ViewIds.passwordStatusText));
        settings.getContentView().findViewById(ViewIds.passwordItem).performClick();
        idle();
        EditUserProfilePage edit = (EditUserProfilePage) PageStack.getTopPage();
        int updates = server.calls("UPDATE_PROFILE");
        // "new pass" has 8 characters, inside the length range, yet it is refused with no request.
        // The space alone is enough to reject it.
        submit(edit, "new pass", null);
        assertEquals(updates, server.calls("UPDATE_PROFILE"));
        submit(edit, "newpass1", null);
        waitFor("password set", edit::isClosed);
        // The status row must change to "Set" on the settings page, which stays open under the
        // closed edit page.
        waitFor("shown as set", () -> "Set".equals(text(settings, ViewIds.passwordStatusText)));
    }

    @Test
    public void logoutFromSettingsTellsTheGame() {
        // A one-element array lets the lambda write the value. Its null start means "not heard",
        // as distinct from FALSE.
        Boolean[] heard = new Boolean[1];
        KTAccountManager.setLoginStatusChangedListener((isLogin, user) -> heard[0] = isLogin);
        ProfilePage settings = openSettings(signIn("gus").nickname);
        settings.getContentView().findViewById(ViewIds.logoutButton).performClick();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // An account with no email is warned before logout, and the positive button offers to bind
        // one.
        assertTrue(((TextView) dialog.findViewById(ViewIds.message)).getText().toString().contains("No email"));
        assertEquals("Bind email", ((TextView) dialog.findViewById(ViewIds.positiveButton)).getText().toString());
        // The negative button continues with the logout without binding.
        dialog.findViewById(ViewIds.negativeButton).performClick();
        idle();
        assertNull(UserManager.getInstance().getUser());
        assertFalse(KTAccountManager.isLoggedIn());
        assertEquals(Boolean.FALSE, heard[0]);
        assertTrue(settings.isClosed());
        // The listener is static, so it is removed here and cannot catch the sign-ins and
        // sign-outs of later tests.
        KTAccountManager.setLoginStatusChangedListener(null);
    }

    @Test
    public void repeatedLoginFailureOffersEmailBinding() {
        // The user was cleared before the test, so the profile tab asks for login.
        openProfileTab();
        waitFor("login page", () -> PageStack.getTopPage() instanceof LoginPage);
        LoginPage login = (LoginPage) PageStack.getTopPage();
        // A new address each run, so it matches no account and every login fails.
        String email = "nobody" + System.nanoTime() + "@example.com";
        ((TextView) login.getContentView().findViewById(R.id.kt_login_email)).setText(email);
        ((TextView) login.getContentView().findViewById(R.id.kt_login_password)).setText(PASSWORD);
        // A baseline count, so the first failure is seen as a new toast, whatever earlier tests
        // showed.
        int toasts = ShadowToast.shownToastCount();
        login.getContentView().findViewById(R.id.kt_login_submit).performClick();
        waitFor("first failure told", () -> ShadowToast.shownToastCount() > toasts);
        // The dialog noted here lets the wait below tell the new prompt apart from any older
        // dialog.
        Dialog before = ShadowDialog.getLatestDialog();
        login.getContentView().findViewById(R.id.kt_login_submit).performClick();
        // Only the second failure in a row shows the reset prompt. The first one only shows a
        // toast.
        waitFor("prompt", () -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) prompt.findViewById(ViewIds.message)).getText().toString().contains("reset your password"));
        assertEquals("Get mail", ((TextView) prompt.findViewById(ViewIds.positiveButton)).getText().toString());
        prompt.findViewById(ViewIds.positiveButton).performClick();
        idle();
        EmailBindPage bind = (EmailBindPage) PageStack.getTopPage();
        assertEquals("Reset password", bind.getTitleBarInfo().title); // the player stays signed out
        ((TextView) bind.getContentView().findViewById(ViewIds.emailInput)).setText(email);
        int binds = server.calls("BIND_EMAIL"); // other test classes share the server
        bind.getContentView().findViewById(ViewIds.submitButton).performClick();
        waitFor("mail sent", bind::isClosed);
        // The submit sent exactly one BIND_EMAIL request.
        assertEquals(binds + 1, server.calls("BIND_EMAIL"));
        assertEquals("Mail sent. Check your inbox.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void newRepliesAndLikesRaiseTheProfileBadges() throws Exception {
        // Both players are registered but not signed in. ann's topic gets bob's reply and like
        // before she signs in, so her first poll has news to report.
        UserInfo bob = register("bob");
        UserInfo ann = register("ann");
        String name = ann.nickname;
        long topic = postTopic(ann, "topic");
        call(cb -> ApiClient.getInstance().postReply((int) gameId, "a reply", null, topic, bob.token, cb));
        rateTopic(bob, topic);

        ElmeTia.show();
        waitFor("panel shown", ElmeTia::isShowing);
        // Polls are counted from here, so the wait below needs a GAME_CONFIG request made after
        // the sign-in.
        int polls = server.calls("GAME_CONFIG");
        boolean[] done = new boolean[1];
        // Signs in straight through the helper, with no login page. The callback's ok flag marks
        // success.
        SnsLoginHelper.loginWithEmailDirect(activity, name, PASSWORD, (ok, code, msg) -> done[0] = ok);
        // The like flag comes from the poll after sign-in, so the wait needs sign-in, a new poll
        // and the flag together.
        waitFor("signed in and polled", () -> done[0] && server.calls("GAME_CONFIG") > polls
                && UserStatusPuller.getInstance().getChangeFlags().isLikeChanged());
        assertTrue(UserStatusPuller.getInstance().getChangeFlags().isTopicChanged());
        View tab = TabManager.getInstance().getPageAt(3).getTabView();
        // The profile tab's indicator shows the new flag even before the tab is opened.
        assertEquals(View.VISIBLE, tab.findViewById(ViewIds.newFlag).getVisibility());

        UserProfilePage profile = openProfileTab();
        waitFor("own profile filled", () -> name.equals(text(profile, ViewIds.profile_nickname)));
        assertEquals(View.VISIBLE, profile.getContentView().findViewById(ViewIds.profile_topic_badge).getVisibility());
        assertEquals(View.VISIBLE, profile.getContentView().findViewById(ViewIds.profile_praise_badge).getVisibility());

        // signing out while a poll is on its way: its answer raises nothing
        Thread.sleep(1100); // the server counts in seconds
        // Another reply from bob, about one second after the last poll, gives the next poll
        // something new to report.
        call(cb -> ApiClient.getInstance().postReply((int) gameId, "another reply", null, topic, bob.token, cb));
        int before = server.calls("GAME_CONFIG");
        // refresh starts a poll, and the sign-out on the next line comes before its answer is
        // handled.
        UserStatusPuller.getInstance().refresh();
        UserManager.getInstance().changeUser(null);
        waitFor("poll answered", () -> server.calls("GAME_CONFIG") > before);
        // The short sleep and idle() let the poll's answer reach the main thread before the flag
        // is read.
        Thread.sleep(200);
        idle();
        // The flag is read after the answer has been handled, so its being false shows the late
        // answer set nothing after sign-out.
        assertFalse(UserStatusPuller.getInstance().getChangeFlags().isTopicChanged());
    }

    // ------------------------------------------------------------------ helpers

    private static long postTopic(UserInfo author, String text) throws Exception {
        // A text-only topic in category 0, posted as the given author. The id is read from
        // topic.topic_id in the response JSON, and a missing field throws.
        return call(cb -> ApiClient.getInstance().postTopic(text, 0, null, (int) gameId, author.token, cb))
                .getJson().getJSONObject("topic").getLong("topic_id");
    }

    private static void rateTopic(UserInfo user, long topicId) {
        // Rates the topic with the value 1 as the given user and fails the test unless the server
        // accepts it.
        assertTrue(call(cb -> ApiClient.getInstance().rateTopic((int) gameId, topicId + "", 1, user.token, cb)).isSuccess());
    }

    private static String text(NavigablePage page, int id) {
        // Returns null for a closed page instead of reading its views, so waits can keep asking
        // about a page that is going away. String.valueOf turns the CharSequence into a String.
        return page.isClosed() ? null : String.valueOf(((TextView) page.getContentView().findViewById(id)).getText());
    }

    private UserProfilePage openProfileTab() {
        // Shows the panel and waits for it, because the tab views only exist while it is showing.
        ElmeTia.show();
        waitFor("panel shown", ElmeTia::isShowing);
        // The profile is the tab at index 3. The returned page is that tab's page even when a
        // login page has been pushed on top of it.
        TabManager.getInstance().getPageAt(3).getTabView().performClick();
        idle();
        return (UserProfilePage) TabManager.getInstance().getCurrentPage().getPage();
    }

    private ProfilePage openSettings(String name) {
        UserProfilePage page = openProfileTab();
        // Waits for the signed-in name, so the settings button belongs to a fully loaded own
        // profile.
        waitFor("own profile filled", () -> name.equals(text(page, ViewIds.profile_nickname)));
        page.getContentView().findViewById(ViewIds.profile_settings).performClick();
        idle();
        return (ProfilePage) PageStack.getTopPage();
    }

    /** The list of players who liked the profile's topics, opened from its like count. */
    private static UserLikedListPage openLikers(UserProfilePage profile) {
        // Clicking the like-count area pushes the like list, which is then the top page.
        profile.getContentView().findViewById(ViewIds.profile_praise_container).performClick();
        idle();
        return (UserLikedListPage) PageStack.getTopPage();
    }

    /** The own profile's like list, and the profile of its one row, which must be the user named. */
    private UserProfilePage openLikersProfile(String liker) {
        UserProfilePage own = openProfileTab();
        // Waits for a USER_INFO answer and a non-empty nickname. Before that the like count may
        // not work yet.
        waitFor("own profile filled", () -> server.calls("USER_INFO") > 0 && !"".equals(text(own, ViewIds.profile_nickname)));
        UserLikedListPage likes = openLikers(own);
        ListView list = (ListView) likes.getContentView().findViewById(ViewIds.listView);
        // Rows count only after USER_PLAY_RECORDS has been answered and the adapter holds at least
        // one row.
        waitFor("likers listed", () -> server.calls("USER_PLAY_RECORDS") > 0 && list.getAdapter() != null && list.getAdapter().getCount() > 0);
        UserProfilePage profile = openFirstRow(list);
        waitFor("liker's profile filled", () -> liker.equals(text(profile, ViewIds.profile_nickname)));
        return profile;
    }

    private static UserProfilePage openFirstRow(ListView list) {
        // Row 0 is drawn with a null convertView and clicked directly, not through the ListView's
        // item click.
        list.getAdapter().getView(0, null, list).performClick();
        idle();
        return (UserProfilePage) PageStack.getTopPage();
    }

    private static void submit(EditUserProfilePage page, String first, String second) {
        ((TextView) page.getContentView().findViewById(ViewIds.primary_input)).setText(first);
        // A null second value leaves the secondary field untouched, for forms that have only one
        // input.
        if (second != null) {
            ((TextView) page.getContentView().findViewById(ViewIds.secondary_input)).setText(second);
        }
        page.getContentView().findViewById(ViewIds.confirm_button).performClick();
        idle();
    }

    private static File writeJpeg(File file) throws Exception {
        // Makes sure the parent directory exists, since the external-storage path may not exist
        // yet.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // An 8x8 ARGB bitmap compressed as JPEG at quality 90, a real decodable image for the
            // photo picker.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }
}
