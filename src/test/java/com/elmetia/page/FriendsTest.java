package com.elmetia.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.elmetia.api.ApiClient;
import com.elmetia.core.FriendStatusPuller;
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

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 16-18 and 40-46: the friends tab, friend requests, suggestions, SNS invites, the poll. */
public class FriendsTest extends SdkTestBase {

    private static ArrayList<FriendRequest> requestsOf(UserInfo user) {
        return ((FriendRequestPagination) call(cb -> ApiClient.getInstance().getFriendRequestList(
                String.valueOf(gameId), user.token, "0", "20", "0", cb)).parse()).getRequests();
    }

    private static List<UserProfile> friendsOf(UserInfo user) {
        return ((UserListPagination) call(cb -> ApiClient.getInstance().joinChannel(
                String.valueOf(gameId), user.token, "GP", "android", 0, cb)).parse()).getUsers();
    }

    private static void request(UserInfo from, UserInfo to) {
        call(cb -> ApiClient.getInstance().addFriend(String.valueOf(gameId), from.token, to.userId, cb));
    }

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
        TabManager.getInstance().getPageAt(2).getTabView().performClick();
        return waitForTop(type);
    }

    @SuppressWarnings("unchecked")
    private static <T extends NavigablePage> T waitForTop(Class<T> type) {
        waitFor(type.getSimpleName() + " on top", () -> PageStack.isTopPageOfType(type));
        return (T) PageStack.getTopPage();
    }

    private static ListAdapter waitForRows(NavigablePage page, int listId, int rows) {
        ListView list = (ListView) page.getContentView().findViewById(listId);
        waitFor(rows + " rows", () -> list.getAdapter() != null && list.getAdapter().getCount() == rows);
        return list.getAdapter();
    }

    private static View row(ListAdapter adapter, int position) {
        return adapter.getView(position, null, null);
    }

    @Test
    public void sendFriendRequestsSendsOneRequestPerKnownUser() {
        UserInfo bob = register("Bob");
        signIn("Ann");
        int[] sent = {-1};
        KTFriendship.sendFriendRequests(2, new ArrayList<String>(Arrays.asList(bob.userId, "999999")),
                (ok, count, error) -> sent[0] = ok ? count : -2);
        waitFor("listener called", () -> sent[0] != -1);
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
        assertEquals(2, TabManager.getInstance().getCurrentIndex());
        waitForRows(page, ViewIds.friendRequestList, 1);
    }

    @Test
    public void signedOutFriendsTabOffersLogin() {
        FriendsEntryPage entry = openFriendsTab(FriendsEntryPage.class);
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
        ListAdapter friends = waitForRows(page, ViewIds.friends_list, 3); // title + 2 friends
        View badge = page.getContentView().findViewById(ViewIds.requests_badge);
        waitFor("request badge", () -> badge.getVisibility() == View.VISIBLE);
        assertEquals("1", ((TextView) page.getContentView().findViewById(ViewIds.requests_count_text)).getText().toString());
        assertEquals(1, ((AdapterView<?>) page.getContentView().findViewById(ViewIds.requests_gallery)).getAdapter().getCount());

        ((EditText) page.getContentView().findViewById(ViewIds.search_input)).setText("Carl");
        page.getContentView().findViewById(ViewIds.search_button).performClick();
        ListAdapter found = ((ListView) page.getContentView().findViewById(ViewIds.friends_list)).getAdapter();
        assertEquals(2, found.getCount());
        assertTrue(((TextView) row(found, 1).findViewById(ViewIds.userName)).getText().toString().startsWith("Carl"));
        assertEquals(3, friends.getCount());
    }

    @Test
    public void requestsAreAcceptedRejectedAndDeniedAndTheLastClosesThePage() {
        UserInfo ann = signIn("Ann");
        UserInfo bob = register("Bob");
        request(bob, ann);
        request(register("Carl"), ann);
        KTFriendship.showFriendRequestsView();
        FriendRequestListPage page = waitForTop(FriendRequestListPage.class);
        ListAdapter rows = waitForRows(page, ViewIds.friendRequestList, 2);

        View first = row(rows, 0); // newest first: Carl
        first.performLongClick();
        first.findViewById(ViewIds.requestSecondaryButton).performClick(); // reject
        waitFor("one left", () -> rows.getCount() == 1);
        row(rows, 0).findViewById(ViewIds.requestPrimaryButton).performClick(); // accept Bob
        waitFor("page closed", page::isClosed);
        assertEquals("0", ann.friends.getFriendRequestCount());
        assertEquals(bob.userId, friendsOf(ann).get(0).getUserId());
        assertTrue(requestsOf(ann).isEmpty());

        request(register("Dave"), ann);
        request(register("Eve"), ann);
        page = new FriendRequestListPage();
        PageStack.open(page);
        waitForRows(page, ViewIds.friendRequestList, 2);
        page.getContentView().findViewById(ViewIds.titleRightButton).performClick();
        ShadowDialog.getLatestDialog().findViewById(ViewIds.positiveButton).performClick();
        FriendRequestListPage denied = page;
        waitFor("page closed", denied::isClosed);
        assertTrue(requestsOf(ann).isEmpty());
        assertEquals(1, friendsOf(ann).size());
    }

    @Test
    public void suggestedFriendsGetOneBatchRequest() {
        UserInfo gus = register("Gus");
        UserInfo finn = register("Finn");
        UserInfo eve = register("Eve");
        UserInfo ann = signIn("Ann");
        NoFriendsPage none = openFriendsTab(NoFriendsPage.class);
        none.getContentView().findViewById(ViewIds.add_text).performClick();
        SnsFriendsPage sns = waitForTop(SnsFriendsPage.class);
        ListAdapter snsRows = waitForRows(sns, ViewIds.snsFriendList, 2);
        row(snsRows, 1).performClick(); // "Player"
        SuggestedFriendsPage page = waitForTop(SuggestedFriendsPage.class);
        ListView list = (ListView) page.getContentView().findViewById(ViewIds.suggestedFriendsList);
        waitFor("suggestions", () -> list.getAdapter() != null && list.getAdapter().getCount() >= 3);

        View eveRow = row(list.getAdapter(), 0); // newest first: Eve, Finn, Gus
        row(list.getAdapter(), 1);
        View gusRow = row(list.getAdapter(), 2);
        gusRow.findViewById(ViewIds.userContainer).performClick(); // uncheck Gus
        int adds = server.calls("ADD_FRIEND");
        View btn = page.getContentView().findViewById(ViewIds.titleRightButton);
        System.out.println("DBG btn " + btn.getVisibility() + " " + btn.hasOnClickListeners() + " sel=" + page.getSelectedIds());
        btn.performClick();
        for (int i = 0; i < 50; i++) { idle(); try { Thread.sleep(20); } catch (Exception e) { } }
        System.out.println("DBG adds " + (server.calls("ADD_FRIEND") - adds) + " top=" + PageStack.getTopPage());
        waitForTop(MyFriendsPage.class);

        assertEquals(1, requestsOf(eve).size());
        assertEquals(1, requestsOf(finn).size());
        assertTrue(requestsOf(gus).isEmpty());
        assertEquals(ann.userId, requestsOf(eve).get(0).getUser().getUserId());
    }

    @Test
    public void snsFriendsAreInvitedWithOnePost() {
        signIn("Ann");
        StubSnsPlugin.friends.clear();
        StubSnsPlugin.friends.add(new KTSNSUser("f1", StubSnsPlugin.NAME, "Zoe", "Zoe", null, "", 0));
        StubSnsPlugin.friends.add(new KTSNSUser("f2", StubSnsPlugin.NAME, "Yan", "Yan", null, "", 0));
        int posts = StubSnsPlugin.posts.size();

        NoFriendsPage none = openFriendsTab(NoFriendsPage.class);
        none.getContentView().findViewById(ViewIds.add_image).performClick();
        SnsFriendsPage sns = waitForTop(SnsFriendsPage.class);
        row(waitForRows(sns, ViewIds.snsFriendList, 2), 0).performClick(); // the stand-in SNS
        SnsFriendPage page = waitForTop(SnsFriendPage.class);
        ListAdapter rows = waitForRows(page, ViewIds.snsFriendList, 2);
        row(rows, 0).performClick();
        row(rows, 1).performClick();
        page.getContentView().findViewById(ViewIds.titleRightButton).performClick();
        waitFor("invite posted", () -> StubSnsPlugin.posts.size() > posts);

        HashMap post = StubSnsPlugin.posts.get(StubSnsPlugin.posts.size() - 1);
        assertTrue(String.valueOf(post.get("text")).contains("@Zoe@Yan"));
        assertFalse(page.getContentView().findViewById(ViewIds.titleRightButton).isEnabled());
    }

    @Test
    public void noFriendsPageShowsForANewUserAndCachesTheCounts() {
        UserInfo ann = signIn("Ann");
        openFriendsTab(NoFriendsPage.class);
        waitFor("counts cached", () -> "0".equals(ann.friends.getFriendRequestCount()));
        assertEquals("0", ann.friends.getCount());
    }

    @Test
    public void friendRequestPollRaisesTheFriendsTabBadge() {
        UserInfo ann = register("Ann");
        ElmeTia.show();
        waitFor("panel shown", ElmeTia::isShowing);
        View flag = TabManager.getInstance().getPageAt(2).getTabView().findViewById(ViewIds.newFlag);
        assertFalse(flag.getVisibility() == View.VISIBLE);

        request(register("Bob"), ann);
        UserManager.getInstance().changeUser(ann); // signing in starts the poll
        waitFor("badge shown", () -> flag.getVisibility() == View.VISIBLE);
        assertTrue(FriendStatusPuller.getInstance().hasChanges());
        assertEquals("1", ann.friends.getFriendRequestCount());
    }
}
