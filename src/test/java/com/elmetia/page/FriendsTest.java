/*
 * Exercises the friends features against the test server. The helpers wrap ApiClient calls that
 * read a user's pending requests and friends, send a request and make two users friends, without
 * going through any page. Page helpers open the panel on tab 2 and poll, letting the looper clock
 * advance, until a page of the wanted type is on top or a list holds the wanted number of rows.
 * The tests cover the public KTFriendship calls and the request list's accept, reject and deny-all
 * flows, including what happens after failed calls. They also cover suggested friends, SNS invites
 * through StubSnsPlugin's shared friend and post lists, count refresh, and the request poll behind
 * the tab badge. The acting user comes from signIn; the others are only registered.
 */
package com.elmetia.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.elmetia.api.ApiClient;
import com.elmetia.core.FriendStatusPuller;
import com.elmetia.listitem.FriendRequestItem;
import com.elmetia.model.FriendRequest;
import com.elmetia.model.UserInfo;
import com.elmetia.model.UserProfile;
import com.elmetia.open.ElmeTia;
import com.elmetia.open.KTFriendship;
import com.elmetia.open.KTUser;
import com.elmetia.res.AppResources.ViewIds;
import com.elmetia.response.parse.FriendRequestPagination;
import com.elmetia.response.parse.UserListPagination;
import com.elmetia.session.UserManager;
import com.elmetia.stubs.StubSnsPlugin;
import com.elmetia.tab.TabManager;
import com.elmetia.testing.SdkTestBase;
import com.lanvotec.plugin.sns.KTSNSUser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 16-18 and 40-46: the friends tab, friend requests, suggestions, SNS invites, the poll. */
public class FriendsTest extends SdkTestBase {

    /**
     * Reads the user's pending requests straight from the server with their token and parses the
     * paginated reply, so assertions do not depend on what any page shows.
     */
    private static ArrayList<FriendRequest> requestsOf(UserInfo user) {
        return ((FriendRequestPagination) call(cb -> ApiClient.getInstance().getFriendRequestList(
                String.valueOf(gameId), user.token, "0", "20", "0", cb)).parse()).getRequests();
    }

    /**
     * Reads the user's friend list from the server the same way, parsing the reply as a user list
     * page.
     */
    private static List<UserProfile> friendsOf(UserInfo user) {
        return ((UserListPagination) call(cb -> ApiClient.getInstance().getChannelFriends(
                String.valueOf(gameId), user.token, "GP", "android", 0, cb)).parse()).getUsers();
    }

    private static void request(UserInfo from, UserInfo to) {
        // Adds a pending request from one user to the other; it is not confirmed here.
        call(cb -> ApiClient.getInstance().addFriend(String.valueOf(gameId), from.token, to.userId, cb));
    }

    /**
     * The other user sends a request and then me confirms every pending request it holds, so any
     * request already pending for me is accepted too; call it before planting requests that must
     * stay pending.
     */
    private static void befriend(UserInfo me, UserInfo other) {
        request(other, me);
        for (FriendRequest q : requestsOf(me)) {
            call(cb -> ApiClient.getInstance().confirmFriendRequest(String.valueOf(gameId), me.token, q.getRequestId(), cb));
        }
    }

    /** Opens the panel on the friends tab and waits until a page of that type is on top. */
    private static <T extends NavigablePage> T openFriendsTab(Class<T> type) {
        ElmeTia.show();
        waitFor("panel shown", ElmeTia::isShowing);
        // Tab index 2 is the friends tab; tapping its tab view opens whichever friends page fits
        // the signed-in state.
        TabManager.getInstance().getPageAt(2).getTabView().performClick();
        return waitForTop(type);
    }

    /** waitFor that lets the looper's clock run too: pages hand their results on with short delays. */
    private static void waitRunning(String what, BooleanSupplier condition) {
        waitFor(what, () -> {
            // Each poll first runs the clock 20 ms, so results that pages post with a delay get
            // delivered while the condition is retried.
            idleFor(20);
            return condition.getAsBoolean();
        });
    }

    @SuppressWarnings("unchecked")
    private static <T extends NavigablePage> T waitForTop(Class<T> type) {
        waitRunning(type.getSimpleName() + " on top", () -> PageStack.isTopPageOfType(type));
        return (T) PageStack.getTopPage();
    }

    private static ListView waitForRows(NavigablePage page, int listId, int rows) {
        ListView list = (ListView) page.getContentView().findViewById(listId);
        // Waits for an exact count, not a minimum, so a list that has more rows than expected also
        // times out.
        waitRunning(rows + " rows", () -> list.getAdapter() != null && list.getAdapter().getCount() == rows);
        return list;
    }

    /** The row the list shows at that position, as a player taps it. */
    private static View row(ListView list, int position) {
        waitRunning("row " + position + " laid out", () -> list.getChildCount() > position);
        // getChildAt indexes the visible children, which match adapter positions only while the
        // list is scrolled to the top.
        return list.getChildAt(position);
    }

    @Test
    public void sendFriendRequestsSendsOneRequestPerKnownUser() {
        UserInfo bob = register("Bob");
        signIn("Ann");
        // -1 means the listener has not run yet and -2 means it reported failure; any other value
        // is the count it reported.
        int[] sent = {-1};
        KTFriendship.sendFriendRequests(2, new ArrayList<String>(Arrays.asList(bob.userId, "999999")),
                (ok, count, error) -> sent[0] = ok ? count : -2);
        waitFor("listener called", () -> sent[0] != -1);
        // Two ids were sent but the made-up one names no user, so only Bob's request counts and
        // one request is reported.
        assertEquals(1, sent[0]);
        assertEquals(1, requestsOf(bob).size());
    }

    @Test
    public void friendListReturnsTheFriends() {
        UserInfo ann = signIn("Ann");
        UserInfo bob = register("Bob");
        befriend(ann, bob);
        List<KTUser> got = new ArrayList<KTUser>();
        boolean[] done = {false};
        KTFriendship.friendList((ok, users, total, error) -> {
            got.addAll(users);
            // Done only when the call succeeded and the reported total equals the number of users
            // delivered.
            done[0] = ok && total == users.size();
        });
        waitFor("friend list", () -> done[0]);
        assertEquals(1, got.size());
        assertEquals(bob.userId, got.get(0).getUserId());
        assertEquals(bob.nickname, got.get(0).getNickname());
    }

    @Test
    public void showFriendRequestsViewLandsOnTheRequestList() {
        UserInfo ann = signIn("Ann");
        request(register("Bob"), ann);
        KTFriendship.showFriendRequestsView();
        FriendRequestListPage page = waitForTop(FriendRequestListPage.class);
        // The request list is opened inside the friends tab, at index 2.
        assertEquals(2, TabManager.getInstance().getCurrentIndex());
        waitForRows(page, ViewIds.friendRequestList, 1);
        // a request whose sender is gone still draws, with no name
        View orphan = new FriendRequestItem(page, FriendRequest.fromJson(new JSONObject())).getView(null, false);
        assertEquals("", ((TextView) orphan.findViewById(ViewIds.userName)).getText().toString());
    }

    @Test
    public void signedOutFriendsTabOffersLogin() {
        FriendsEntryPage entry = openFriendsTab(FriendsEntryPage.class);
        // With no one signed in the tab shows its entry page, whose access button leads to login.
        entry.getContentView().findViewById(ViewIds.accessButton).performClick();
        waitForTop(LoginPage.class);
    }

    @Test
    public void myFriendsListsSearchesAndShowsTheRequestBadge() {
        UserInfo ann = signIn("Ann");
        befriend(ann, register("Bob"));
        befriend(ann, register("Carl"));
        UserInfo dave = register("Dave");
        request(dave, ann);

        MyFriendsPage page = openFriendsTab(MyFriendsPage.class);
        ListView friends = waitForRows(page, ViewIds.friends_list, 3); // title + 2 friends
        View badge = page.getContentView().findViewById(ViewIds.requests_badge);
        // The badge only turns visible once the pending-request count has been fetched.
        waitFor("request badge", () -> badge.getVisibility() == View.VISIBLE);
        assertEquals("1", ((TextView) page.getContentView().findViewById(ViewIds.requests_count_text)).getText().toString());
        assertEquals(1, ((AdapterView<?>) page.getContentView().findViewById(ViewIds.requests_gallery)).getAdapter().getCount());

        ((EditText) page.getContentView().findViewById(ViewIds.search_input)).setText("Carl");
        page.getContentView().findViewById(ViewIds.search_button).performClick();
        waitFor("one friend found", () -> friends.getAdapter().getCount() == 2);
        assertTrue(((TextView) row(friends, 1).findViewById(ViewIds.userName)).getText().toString().startsWith("Carl"));
    }

    @Test
    public void requestsAreAcceptedRejectedAndDeniedAndTheLastClosesThePage() {
        UserInfo ann = signIn("Ann");
        UserInfo bob = register("Bob");
        request(bob, ann);
        request(register("Carl"), ann);
        KTFriendship.showFriendRequestsView();
        FriendRequestListPage page = waitForTop(FriendRequestListPage.class);
        ListView rows = waitForRows(page, ViewIds.friendRequestList, 2);

        View first = row(rows, 0); // newest first: Carl
        // A long press reveals the row's action buttons; the secondary one rejects the request.
        first.performLongClick();
        first.findViewById(ViewIds.requestSecondaryButton).performClick(); // reject
        waitFor("one left", () -> rows.getAdapter().getCount() == 1);
        // Accepting the only remaining request empties the list, and the page closes on its own.
        row(rows, 0).findViewById(ViewIds.requestPrimaryButton).performClick(); // accept Bob
        waitFor("page closed", page::isClosed);
        // The cached request count on Ann's user object is set back to zero as well.
        assertEquals("0", ann.friends.getFriendRequestCount());
        assertEquals(bob.userId, friendsOf(ann).get(0).getUserId());
        assertTrue(requestsOf(ann).isEmpty());

        // Dismissing the panel lets the next showFriendRequestsView open the request list again
        // with the new requests.
        ElmeTia.dismiss();
        request(register("Dave"), ann);
        request(register("Eve"), ann);
        KTFriendship.showFriendRequestsView();
        FriendRequestListPage again = waitForTop(FriendRequestListPage.class);
        waitForRows(again, ViewIds.friendRequestList, 2);
        // Deny all first asks for confirmation in a dialog; its positive button carries the action
        // out.
        again.getContentView().findViewById(ViewIds.titleRightButton).performClick(); // deny all
        ShadowDialog.getLatestDialog().findViewById(ViewIds.positiveButton).performClick();
        waitFor("page closed", again::isClosed);
        assertTrue(requestsOf(ann).isEmpty());
        // Deny all touches only pending requests: Bob, accepted earlier, is still Ann's one
        // friend.
        assertEquals(1, friendsOf(ann).size());
    }

    @Test
    public void requestListIsLeftAfterAFailedRequest() throws Exception {
        UserInfo ann = signIn("Ann");
        server.expireToken(ann.token); // the fetch fails and no list is shown; Ann stays signed in
        // A baseline count, so the wait below sees the toast raised by this refused fetch and not
        // an earlier one.
        int toasts = ShadowToast.shownToastCount();
        KTFriendship.showFriendRequestsView();
        FriendRequestListPage page = waitForTop(FriendRequestListPage.class);
        waitFor("fetch refused", () -> ShadowToast.shownToastCount() > toasts);
        page.getContentView().findViewById(ViewIds.titleLeftButton).performClick(); // back
        // Back still closes the page even though no list was ever loaded.
        assertTrue(page.isClosed());

        ElmeTia.dismiss();
        UserInfo bob = signIn("Bob");
        request(register("Carl"), bob);
        KTFriendship.showFriendRequestsView();
        FriendRequestListPage again = waitForTop(FriendRequestListPage.class);
        waitForRows(again, ViewIds.friendRequestList, 1);
        bob.token = "ended"; // the server no longer knows this session: deny all signs Bob out
        again.getContentView().findViewById(ViewIds.titleRightButton).performClick();
        ShadowDialog.getLatestDialog().findViewById(ViewIds.positiveButton).performClick();
        // The refused deny-all call clears the signed-in user, yet the page stays open until back
        // is pressed.
        waitFor("signed out", () -> UserManager.getInstance().getUser() == null);
        again.getContentView().findViewById(ViewIds.titleLeftButton).performClick();
        assertTrue(again.isClosed());
    }

    @Test
    public void suggestedFriendsGetOneBatchRequest() {
        UserInfo gus = register("Gus");
        UserInfo finn = register("Finn");
        UserInfo eve = register("Eve");
        UserInfo ann = signIn("Ann");
        // Ann has no friends, so the friends tab opens NoFriendsPage; its add text leads to the
        // SNS friends page.
        NoFriendsPage none = openFriendsTab(NoFriendsPage.class);
        none.getContentView().findViewById(ViewIds.add_text).performClick();
        SnsFriendsPage sns = waitForTop(SnsFriendsPage.class);
        row(waitForRows(sns, ViewIds.snsFriendList, 2), 1).performClick(); // "Player"
        SuggestedFriendsPage page = waitForTop(SuggestedFriendsPage.class);
        ListView list = (ListView) page.getContentView().findViewById(ViewIds.suggestedFriendsList);
        // Polls for at least three suggestions; Gus, Finn and Eve were registered for this.
        waitRunning("suggestions", () -> list.getAdapter() != null && list.getAdapter().getCount() >= 3);

        // Newest first puts Eve at 0, Finn at 1 and Gus at 2.
        View gusRow = row(list, 2); // newest first
        gusRow.findViewById(ViewIds.userContainer).performClick(); // uncheck Gus
        list.getAdapter().getView(2, gusRow, list); // the list binds the row again
        assertFalse(((CheckBox) gusRow.findViewById(ViewIds.userCheckbox)).isChecked());
        // The title's right button sends one request for every user still checked, then the tab
        // returns to its friends page.
        page.getContentView().findViewById(ViewIds.titleRightButton).performClick();
        waitForTop(NoFriendsPage.class); // MyFriendsPage, which finds Ann without friends yet

        assertEquals(1, requestsOf(eve).size());
        assertEquals(1, requestsOf(finn).size());
        // Gus was unchecked, so only Eve and Finn receive a request, each one from Ann.
        assertTrue(requestsOf(gus).isEmpty());
        assertEquals(ann.userId, requestsOf(eve).get(0).getUser().getUserId());
    }

    @Test
    public void snsFriendsAreInvitedWithOnePost() {
        signIn("Ann");
        // The stub's friend list is shared static state, so it is cleared before these two friends
        // are added.
        StubSnsPlugin.friends.clear();
        StubSnsPlugin.friends.add(new KTSNSUser("f1", StubSnsPlugin.NAME, "Zoe", "Zoe", null, "", 0));
        StubSnsPlugin.friends.add(new KTSNSUser("f2", StubSnsPlugin.NAME, "Yan", "Yan", null, "", 0));
        // A baseline count of posts, so the waits below detect only this test's invites.
        int posts = StubSnsPlugin.posts.size();

        NoFriendsPage none = openFriendsTab(NoFriendsPage.class);
        none.getContentView().findViewById(ViewIds.add_image).performClick();
        SnsFriendsPage sns = waitForTop(SnsFriendsPage.class);
        row(waitForRows(sns, ViewIds.snsFriendList, 2), 0).performClick(); // the stand-in SNS
        SnsFriendPage page = waitForTop(SnsFriendPage.class);
        ListView rows = waitForRows(page, ViewIds.snsFriendList, 2);
        row(rows, 0).performClick();
        // Both friends are selected before the title's right button sends the invite.
        row(rows, 1).performClick();
        page.getContentView().findViewById(ViewIds.titleRightButton).performClick();
        waitFor("invite posted", () -> StubSnsPlugin.posts.size() > posts);

        HashMap post = StubSnsPlugin.posts.get(StubSnsPlugin.posts.size() - 1);
        // The selected names are joined into the post text, each one prefixed with an at sign.
        assertTrue(String.valueOf(post.get("text")).contains("@Zoe@Yan"));
        // After the invite is posted the send button is disabled until friends are selected again.
        assertFalse(page.getContentView().findViewById(ViewIds.titleRightButton).isEnabled());
        assertEquals(0, rows.getLeft()); // the list starts at its pull view's left edge

        page.close(); // the friend page opened again is the one reset after its invite
        row(waitForRows(sns, ViewIds.snsFriendList, 2), 0).performClick();
        SnsFriendPage again = waitForTop(SnsFriendPage.class);
        row(waitForRows(again, ViewIds.snsFriendList, 2), 0).performClick();
        again.getContentView().findViewById(ViewIds.titleRightButton).performClick();
        // A second post proves the reopened page still accepts a selection and sends its own
        // invite.
        waitFor("second invite posted", () -> StubSnsPlugin.posts.size() > posts + 1);
        assertFalse(again.getContentView().findViewById(ViewIds.titleRightButton).isEnabled());
    }

    @Test
    public void noFriendsPageShowsForANewUserAndRefreshesTheCounts() {
        UserInfo ann = signIn("Ann");
        ann.friends.setCount("5"); // stale counts from an earlier session
        ann.friends.setFriendRequestCount("3");
        openFriendsTab(NoFriendsPage.class);
        // Opening the tab fetches fresh counts from the server, which overwrite the stale values
        // set above.
        waitFor("counts refreshed", () -> "0".equals(ann.friends.getFriendRequestCount()));
        assertEquals("0", ann.friends.getCount());
    }

    @Test
    public void friendRequestPollRaisesTheFriendsTabBadge() throws Exception {
        // Registered only, not signed in, so the poll has not started and the flag starts hidden.
        UserInfo ann = register("Ann");
        ElmeTia.show();
        waitFor("panel shown", ElmeTia::isShowing);
        View flag = TabManager.getInstance().getPageAt(2).getTabView().findViewById(ViewIds.newFlag);
        assertFalse(flag.getVisibility() == View.VISIBLE);

        request(register("Bob"), ann);
        UserManager.getInstance().changeUser(ann); // signing in starts the poll
        waitFor("badge shown", () -> flag.getVisibility() == View.VISIBLE);
        assertTrue(FriendStatusPuller.getInstance().hasChanges());
        // The poll stores the pending count on Ann's user object as well as raising the flag.
        assertEquals("1", ann.friends.getFriendRequestCount());

        // signing out while a poll is on its way: its answer raises nothing
        request(register("Cid"), ann);
        // A baseline count of the server calls the poll makes, used to tell when the next poll has
        // been answered.
        int polls = server.calls("PLAY_HISTORY");
        FriendStatusPuller.getInstance().refresh();
        // Signing out right after the poll starts means its answer arrives with no user signed in.
        UserManager.getInstance().changeUser(null);
        waitFor("poll answered", () -> server.calls("PLAY_HISTORY") > polls);
        // The short sleep plus idling lets the late answer be delivered; hasChanges must still
        // read false.
        Thread.sleep(200);
        idle();
        assertFalse(FriendStatusPuller.getInstance().hasChanges());
    }
}
