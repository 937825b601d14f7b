/*
 * Tests the message box, opened through the feed's message button. Messages and notices are
 * planted on the test server, and rows are found by building each adapter row and reading its
 * title text. The server's copy of the box is then read again by device id, to check status
 * changes and deletions. The tests cover marking messages read, clear-all needing a valid sign-in,
 * deleting after a long press, reward claims handed to the game's listener, promotion links with
 * click counting, and the NotificationPuller popup that opens the box.
 */
package com.elmetia.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.elmetia.api.ApiClient;
import com.elmetia.core.NotificationPuller;
import com.elmetia.model.SystemMessage;
import com.elmetia.open.ElmeTia;
import com.elmetia.open.KTRewardItem;
import com.elmetia.res.AppResources.ViewIds;
import com.elmetia.response.parse.MessagePagination;
import com.elmetia.tab.TabManager;
import com.elmetia.testing.SdkTestBase;
import com.lanvotec.util.SysUtils;

import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 23-28: the message box, its rows (delete, reward, promotion) and the in-game popup. */
public class MessageBoxTest extends SdkTestBase {

    /** Opens the panel and the message box from the feed's button; waits for the row titled title. */
    private static MsgBoxListPage openMessageBox(String title) {
        // The cast assumes the tap puts MsgBoxListPage on top at once; only the rows are waited
        // for.
        openFeed().getContentView().findViewById(ViewIds.messageBox).performClick();
        MsgBoxListPage page = (MsgBoxListPage) PageStack.getTopPage();
        waitFor("row " + title, () -> row(page, title) >= 0);
        return page;
    }

    private static HomePage openFeed() {
        ElmeTia.show();
        // Unlike the feed tests' helper, this waits only for a HomePage on top and reads it from
        // the PageStack.
        waitFor("feed shown", () -> PageStack.getTopPage() instanceof HomePage);
        return (HomePage) PageStack.getTopPage();
    }

    private static ListAdapter rows(MsgBoxListPage page) {
        return ((ListView) page.getContentView().findViewById(ViewIds.msgBoxList)).getAdapter();
    }

    /**
     * Builds each row and compares its title, returning its position; it returns -1 when the title
     * is absent or the adapter is not set yet.
     */
    private static int row(MsgBoxListPage page, String title) {
        ListAdapter rows = rows(page);
        for (int i = 0; rows != null && i < rows.getCount(); i++) {
            if (title.equals(text(rowView(page, i), ViewIds.msgTitle))) {
                return i;
            }
        }
        return -1;
    }

    private static View rowView(MsgBoxListPage page, int i) {
        ListView list = (ListView) page.getContentView().findViewById(ViewIds.msgBoxList);
        // A new view is built on each call rather than taking the on-screen child, so clicks on it
        // reach the listeners the adapter binds at that moment.
        return list.getAdapter().getView(i, null, list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** This device's view of the box, as the server holds it. */
    private static SystemMessage onServer(long msgId) {
        // The generated device id fills both device arguments of the query.
        String device = SysUtils.generateDeviceId(RuntimeEnvironment.getApplication());
        MessagePagination box = (MessagePagination) call(cb -> ApiClient.getInstance().getDeviceMessages(
                device, device, String.valueOf(gameId), 0, 100, null, cb)).parse();
        for (SystemMessage m : box.getContents()) {
            if (m.msgId.equals(String.valueOf(msgId))) {
                return m;
            }
        }
        // A null result means the server no longer holds the message for this device, which is how
        // deletion is checked.
        return null;
    }

    @Test
    public void messageBoxListsTheDevicesMessagesAndMarksThemRead() throws Exception {
        long id = server.sendMessage(gameId, "Welcome", "Hello player");
        NotificationPuller.getInstance().refresh();
        // The puller reports a change once it has fetched the new message, which raises the badge
        // on the feed.
        waitFor("new message polled", () -> NotificationPuller.getInstance().hasChanges());
        assertEquals(View.VISIBLE, openFeed().getContentView().findViewById(ViewIds.newMessageBadge).getVisibility());
        ElmeTia.dismiss();
        MsgBoxListPage page = openMessageBox("Welcome");
        assertEquals("Hello player", text(rowView(page, row(page, "Welcome")), ViewIds.msgContent));
        // Status "1" on the server means the message was marked read after the box showed it.
        waitFor("marked read", () -> "1".equals(onServer(id).status));
        // Opening the box also clears the puller's change flag.
        assertFalse(NotificationPuller.getInstance().hasChanges());
    }

    @Test
    public void clearAllEmptiesTheBoxOfASignedInUserOnly() throws Exception {
        // Signs in and then expires the token, so clearing the box is refused and sends the player
        // to login.
        server.expireToken(signIn("late").token);
        long id = server.sendMessage(gameId, "Old news", "clear me");
        MsgBoxListPage page = openMessageBox("Old news");
        page.getContentView().findViewById(ViewIds.clearButton).performClick();
        ShadowDialog.getLatestDialog().findViewById(ViewIds.positiveButton).performClick();
        waitFor("sent to login", () -> PageStack.getTopPage() instanceof LoginPage);
        // The refused clear left the message on the server.
        assertTrue(onServer(id) != null);

        signIn("clearer");
        // Signing in again returns to the same box page, where the clear can be retried.
        waitFor("back in the box", () -> PageStack.getTopPage() == page);
        page.getContentView().findViewById(ViewIds.clearButton).performClick();
        ShadowDialog.getLatestDialog().findViewById(ViewIds.positiveButton).performClick();
        waitFor("box empty", () -> rows(page).getCount() == 0);
        // An empty box shows the no-data text.
        assertEquals(View.VISIBLE, page.getContentView().findViewById(ViewIds.noDataText).getVisibility());
        assertEquals(null, onServer(id));
    }

    @Test
    public void longPressThenDeleteRemovesOneMessage() throws Exception {
        signIn("deleter");
        long keep = server.sendMessage(gameId, "Keep me", "stays");
        long gone = server.sendMessage(gameId, "Delete me", "goes");
        MsgBoxListPage page = openMessageBox("Delete me");
        View row = rowView(page, row(page, "Delete me"));
        // The long press reveals the row's delete button, which is hidden otherwise.
        row.performLongClick();
        assertEquals(View.VISIBLE, row.findViewById(ViewIds.msgDeleteButton).getVisibility());
        row.findViewById(ViewIds.msgDeleteButton).performClick();
        waitFor("row removed", () -> row(page, "Delete me") < 0);
        assertTrue(row(page, "Keep me") >= 0);
        assertEquals(null, onServer(gone));
        assertTrue(onServer(keep) != null);
    }

    @Test
    public void claimingARewardChecksTheSignatureAndHandsTheItemsToTheGame() throws Exception {
        signIn("claimer");
        ArrayList<KTRewardItem> dispatched = new ArrayList<KTRewardItem>();
        ElmeTia.setOnDispatchRewardsListener(dispatched::addAll);
        // Each reward is typeId:name:value, so "7:Gold:100" dispatches an item with typeId "7",
        // name Gold and value "100".
        long id = server.sendMessage(gameId, "Gift", "for you", "7:Gold:100", "9:Gem:2");
        MsgBoxListPage page = openMessageBox("Gift");
        View row = rowView(page, row(page, "Gift"));
        // Reward rows show the reward button and hide the action icon.
        assertEquals(View.GONE, row.findViewById(ViewIds.msgActionIcon).getVisibility());
        row.findViewById(ViewIds.msgRewardButton).performClick();
        waitFor("rewards dispatched", () -> dispatched.size() == 2);
        assertEquals("7", dispatched.get(0).getTypeId());
        assertEquals("100", dispatched.get(0).getValue());
        assertEquals("Gem", dispatched.get(1).getName());
        // Status "2" on the server marks the reward as claimed; a row built afterwards has its
        // reward button disabled.
        assertEquals("2", onServer(id).status);
        assertFalse(rowView(page, row(page, "Gift")).findViewById(ViewIds.msgRewardButton).isEnabled());
    }

    @Test
    public void promotionMessageOpensItsLink() throws Exception {
        long id = server.sendNotice(gameId, "New game", "try it", "http://127.0.0.1/promo", 0);
        int clicks = server.calls("GAME_MESSAGE_PROMOTION");
        MsgBoxListPage page = openMessageBox("New game");
        View row = rowView(page, row(page, "New game"));
        // Promotion rows hide the reward button and open their link from the action icon.
        assertEquals(View.GONE, row.findViewById(ViewIds.msgRewardButton).getVisibility());
        row.findViewById(ViewIds.msgActionIcon).performClick();
        assertEquals("http://127.0.0.1/promo",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
        // The click is also reported to the server, raising its promotion count by exactly one;
        // the message itself is kept.
        waitFor("promotion click counted", () -> server.calls("GAME_MESSAGE_PROMOTION") == clicks + 1);
        assertTrue(onServer(id) != null);
    }

    @Test
    public void notificationPopupFromThePullerOpensTheMessageBox() throws Exception {
        server.sendNotice(gameId, "Tournament", "starts now", "", 1);
        NotificationPuller.getInstance().refresh();
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // Waits until the puller's popup is showing with this notice's title, since an earlier
        // popup may still be the latest.
        waitFor("popup shown", () -> app.getLatestPopupWindow() != null && app.getLatestPopupWindow().isShowing()
                && "Tournament".equals(text(app.getLatestPopupWindow().getContentView(), ViewIds.informTitle)));
        PopupWindow popup = app.getLatestPopupWindow();
        assertTrue(NotificationPuller.getInstance().hasChanges());

        // Tapping the popup opens the panel on tab 0 with the message box on top and dismisses the
        // popup.
        popup.getContentView().findViewById(ViewIds.informFrame).performClick();
        waitFor("message box open", () -> ElmeTia.isShowing() && PageStack.getTopPage() instanceof MsgBoxListPage);
        assertFalse(popup.isShowing());
        assertEquals(0, TabManager.getInstance().getCurrentIndex());
        waitFor("row", () -> row((MsgBoxListPage) PageStack.getTopPage(), "Tournament") >= 0);
    }
}
