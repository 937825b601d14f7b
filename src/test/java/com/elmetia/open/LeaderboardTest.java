/*
 * Tests of scores and leaderboards against the test server. Other players' scores and friendships
 * are written straight through ApiClient with each player's own token. The signed-in player's
 * scores go through KTLeaderboard. The score and friends boards are then read back as text of the
 * form "rank:score". The final test fills a friends board of 22 entries and opens the leaderboard
 * dialog. It checks page sizes, the badge row, paging back and forth, an avatar loaded from the
 * server and an invite sent from the friends footer.
 */
package com.elmetia.open;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.elmetia.api.ApiClient;
import com.elmetia.core.CommunityManager;
import com.elmetia.model.BaseInfo;
import com.elmetia.model.FriendRequest;
import com.elmetia.model.UserInfo;
import com.elmetia.res.AppResources.ViewIds;
import com.elmetia.response.parse.FriendRequestPagination;
import com.elmetia.session.UserManager;
import com.elmetia.testing.SdkTestBase;
import com.lanvotec.util.bitmap.BitmapUtil;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 13-15, 65 and 69: scores, both leaderboards, the leaderboard dialog and its images. */
public class LeaderboardTest extends SdkTestBase {

    /** Another player's score, sent straight to the server. */
    private static void score(UserInfo user, String board, long score) {
        // Uses the other player's token, so the score is recorded under that player and not the
        // signed-in one.
        assertTrue(call(cb -> ApiClient.getInstance().submitScore(String.valueOf(gameId), user.token, board,
                String.valueOf(score), cb)).isSuccess());
    }

    /** The signed-in player's score, as the game reports it. */
    private static void report(String board, long score) {
        // Wraps the asynchronous reportScore: it waits for the callback and asserts it succeeded.
        AtomicReference<Boolean> ok = new AtomicReference<Boolean>();
        KTLeaderboard.reportScore(score, board, (success, id, s, e) -> ok.set(success));
        waitFor("score reported", () -> ok.get() != null);
        assertTrue(ok.get());
    }

    /**
     * Bob asks and me accepts: every pending request on the first page of 20 is confirmed. With
     * freshly registered players, the request from other is among them.
     */
    private static void befriend(UserInfo me, UserInfo other) {
        call(cb -> ApiClient.getInstance().addFriend(String.valueOf(gameId), other.token, me.userId, cb));
        ArrayList<FriendRequest> requests = ((FriendRequestPagination) call(cb -> ApiClient.getInstance()
                .getFriendRequestList(String.valueOf(gameId), me.token, "0", "20", "0", cb)).parse()).getRequests();
        for (FriendRequest q : requests) {
            call(cb -> ApiClient.getInstance().confirmFriendRequest(String.valueOf(gameId), me.token, q.getRequestId(), cb));
        }
    }

    /**
     * Blocks until the callback gives a page; an empty board still has to give one, or the wait
     * times out.
     */
    private static KTLeaderboardPaginator game(String board, int start, int count) {
        AtomicReference<KTLeaderboardPaginator> page = new AtomicReference<KTLeaderboardPaginator>();
        KTLeaderboard.gameLeaderboard(board, start, count, (success, id, p, e) -> page.set(p));
        waitFor("game leaderboard", () -> page.get() != null);
        return page.get();
    }

    /**
     * Builds rank and score only, such as "1:80 2:50 3:30", despite the method's name.
     */
    private static String names(KTLeaderboardPaginator page) {
        StringBuilder sb = new StringBuilder();
        for (KTUser u : page.getUsers()) {
            sb.append(u.getRank()).append(':').append(u.getScore()).append(' ');
        }
        return sb.toString().trim();
    }

    @Test
    public void reportScoreKeepsEachPlayersBestScore() {
        UserInfo ann = signIn("Ann");
        report("weekly", 40);
        report("weekly", 90);
        report("weekly", 70);
        KTLeaderboardPaginator page = game("weekly", 0, 10);
        // Reports of 40, 90 and 70 leave one entry holding the best, 90.
        assertEquals("1:90", names(page));

        // With the user cleared, the report must fail with an error, not succeed.
        UserManager.getInstance().changeUser(null);
        AtomicReference<Object[]> result = new AtomicReference<Object[]>();
        KTLeaderboard.reportScore(10, "weekly", (success, id, s, e) -> result.set(new Object[] {success, e}));
        waitFor("refused without a user", () -> result.get() != null);
        assertFalse((Boolean) result.get()[0]);
        assertNotNull(result.get()[1]);
    }

    @Test
    public void gameLeaderboardPagesAllPlayersWithMyRank() {
        UserInfo bob = register("Bob");
        UserInfo carl = register("Carl");
        UserInfo ann = signIn("Ann");
        score(bob, "levels", 80);
        score(carl, "levels", 30);
        report("levels", 50);

        KTLeaderboardPaginator all = game("levels", 0, 10);
        // Bob 80, Ann 50 and Carl 30 come back in descending order, so Ann ranks 2 of 3.
        assertEquals("1:80 2:50 3:30", names(all));
        assertEquals(3, all.getTotal());
        assertEquals(2, all.getMyRank());
        // Start 2 with count 2 asks for ranks 3 and 4. Only 3 players exist, so one item comes
        // back.
        KTLeaderboardPaginator second = game("levels", 2, 2);
        assertEquals("3:30", names(second));
        assertEquals(1, second.getItemCount());
    }

    @Test
    public void friendsLeaderboardRanksMeAmongMyFriends() {
        UserInfo bob = register("Bob");
        UserInfo carl = register("Carl");
        UserInfo ann = signIn("Ann");
        // Only Bob becomes a friend. Carl's 60 stays off the friends board, which lists Bob 80 and
        // then Ann 50.
        befriend(ann, bob);
        score(bob, "arena", 80);
        score(carl, "arena", 60);
        report("arena", 50);

        AtomicReference<KTLeaderboardPaginator> page = new AtomicReference<KTLeaderboardPaginator>();
        KTLeaderboard.friendsLeaderboard("arena", 0, 10, (success, id, p, e) -> page.set(p));
        waitFor("friends leaderboard", () -> page.get() != null);
        assertEquals(2, page.get().getUsers().size());
        assertEquals(bob.userId, page.get().getUsers().get(0).getUserId());
        assertEquals(ann.userId, page.get().getUsers().get(1).getUserId());
        assertEquals("50", page.get().getUsers().get(1).getScore());
    }

    @Test
    public void callsBeforeTheSdkIsReadyRunOnceTheConfigArrives() {
        UserInfo ann = signIn("Ann");
        // Disabling the config makes isReady false. The report must wait until the config comes
        // back, and then succeed.
        BaseInfo.parseBaseInfo("{\"enabled\":\"off\"}");
        assertFalse(BaseInfo.isReady());

        AtomicReference<Boolean> ok = new AtomicReference<Boolean>();
        KTLeaderboard.reportScore(33, "deferred", (success, id, s, e) -> ok.set(success));
        waitFor("deferred score reported", () -> ok.get() != null);
        assertTrue(ok.get());
        assertTrue(BaseInfo.isReady());
        assertEquals("1:33", names(game("deferred", 0, 10)));
    }

    @Test
    public void leaderboardDialogShowsFriendsPagesAvatarsAndInvites() throws Exception {
        UserInfo bob = register("Bob");
        // An 8x8 solid bitmap is uploaded as Bob's JPEG avatar. The returned headUrl must point at
        // the test server so the dialog can load it.
        Bitmap face = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        face.eraseColor(0xff3366cc);
        UserInfo bobbed = (UserInfo) call(cb -> ApiClient.getInstance().updateProfile(String.valueOf(gameId), bob, null,
                BitmapUtil.bitmapToJpeg(face), cb)).parse();
        assertTrue(bobbed.headUrl, bobbed.headUrl.startsWith(server.getBaseUrl()));
        UserInfo ann = signIn("Ann");
        befriend(ann, bob);
        // Twenty friends scoring 100 to 119 fill exactly the first page of the dialog.
        for (int i = 0; i < 20; i++) {
            UserInfo other = register("Fan" + i);
            befriend(ann, other);
            score(other, "dialog", 100 + i);
        }
        score(bob, "dialog", 99);
        // The stranger's 500 is the top score overall but, not being a friend, is not in the
        // dialog's list.
        score(register("Stranger"), "dialog", 500);
        report("dialog", 1);

        BaseInfo.parseBaseInfo("{\"enabled\":\"off\"}"); // the game asks before the config is in
        LanvotecAdapter.showLeaderboard("dialog");
        waitFor("dialog shown", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = (ListView) dialog.findViewById(ViewIds.leaderboardListView);
        // a first page of 20 entries, then the friends footer with "load more"
        waitFor("first page", () -> list.getAdapter() != null && list.getAdapter().getCount() == 21);
        ListAdapter rows = list.getAdapter();
        assertEquals("119", ((TextView) rows.getView(0, null, list).findViewById(ViewIds.rankScore)).getText().toString());
        // the best friend, second overall behind a stranger, wears the first badge
        assertEquals("", ((TextView) rows.getView(0, null, list).findViewById(ViewIds.rankText)).getText().toString());
        View footer = rows.getView(20, null, list);
        waitFor("load more shown", () -> footer.findViewById(ViewIds.loadMore).getVisibility() == View.VISIBLE);

        footer.findViewById(ViewIds.loadMore).performClick();
        // Paging replaces the adapter. The second page has 4 items: the paging footer, Bob, Ann
        // and the friends footer.
        waitFor("second page", () -> list.getAdapter() != rows && list.getAdapter().getCount() == 4);
        ListAdapter second = list.getAdapter();
        // the paging footer comes first, then Bob (21st) and Ann (22nd), then the friends footer
        View bobRow = second.getView(1, null, list);
        assertEquals("99", ((TextView) bobRow.findViewById(ViewIds.rankScore)).getText().toString());
        // Ann's row shows her reported score of 1.
        assertEquals("1", ((TextView) second.getView(2, null, list).findViewById(ViewIds.rankScore)).getText().toString());
        // The row is fetched again on each poll because the avatar is set asynchronously once the
        // image arrives from headUrl.
        waitFor("Bob's avatar from the server", () -> {
            ImageView avatar = (ImageView) second.getView(1, null, list).findViewById(ViewIds.rankAvatar);
            return avatar.getDrawable() instanceof BitmapDrawable;
        });

        // the friends footer lists friends to invite; inviting one sends it to the server
        View friendsFooter = second.getView(3, null, list);
        waitFor("friends to invite", () -> ((android.view.ViewGroup) friendsFooter.findViewById(ViewIds.otherUsers)).getChildCount() > 0);
        // Counted first so that one click on the add button shows up as exactly one more
        // UPDATE_CHANNEL_IDS call.
        int invites = server.calls("UPDATE_CHANNEL_IDS");
        friendsFooter.findViewById(ViewIds.addButton).performClick();
        waitFor("invite sent", () -> server.calls("UPDATE_CHANNEL_IDS") == invites + 1);
        idle();

        // The paging footer at position 0 goes back to the first page of 21 items.
        second.getView(0, null, list).performClick();
        waitFor("back to the first page", () -> list.getAdapter() != second && list.getAdapter().getCount() == 21);
        CommunityManager.getInstance().dismissDialog();
        assertFalse(dialog.isShowing());
    }
}
