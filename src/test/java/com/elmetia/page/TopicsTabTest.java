/*
 * Robolectric tests of the panel's topics tab: browsing by category with paging and
 * pull-to-refresh, keyword search, trimming the image cache, publishing topics and replies with
 * images, likes, reports, deletes, sharing and the full-screen preview. Data is posted as the
 * current user through ApiClient, then pages are opened by clicks and checked through their views,
 * toasts, popups and the server's per-request counts. List rows are read as models through
 * ItemAdapter.fromAdapterView and ListItem.getModel, so checks don't depend on how rows are drawn.
 * Pages opened on top of the tab are taken from PageStack.getTopPage().
 */
package com.elmetia.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.elmetia.activity.GetPhotoActivity;
import com.elmetia.activity.PhotoResultHolder;
import com.elmetia.api.ApiClient;
import com.elmetia.core.CommunityManager;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.ListItem;
import com.elmetia.core.MainPane;
import com.elmetia.model.Topic;
import com.elmetia.model.TopicReply;
import com.elmetia.network.ServerResponse;
import com.elmetia.open.ElmeTia;
import com.elmetia.res.AppResources.ViewIds;
import com.elmetia.session.UserManager;
import com.elmetia.stubs.StubSnsPlugin;
import com.elmetia.tab.TabManager;
import com.elmetia.testing.SdkTestBase;
import com.elmetia.tools.CategoryMenu;
import com.elmetia.widget.KTPaneDialog;
import com.elmetia.widget.YoMoveImage;
import com.lanvotec.imagecache.ImageCache;
import com.lanvotec.plugin.KTPluginExecutor;
import com.lanvotec.plugin.KTPluginError;
import com.lanvotec.plugin.sns.KTSNS;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Jobs 29-39: the topics tab, a topic's detail page, publishing, replies, sharing, previews. */
public class TopicsTabTest extends SdkTestBase {

    /** The category only the browse test posts in (the stand-in server's second one). */
    private static final int QUESTIONS = 2;

    @Test
    public void browseCategoryPageThroughAndPullToRefresh() {
        signIn("browser");
        for (int i = 0; i < 16; i++) {
            // Sixteen topics in one category, one more than the 15 rows the first page shows.
            postTopic("question " + i, QUESTIONS, null);
        }
        TopicListPage page = openTopics();
        ListView list = (ListView) page.getContentView().findViewById(ViewIds.listView);
        // The first page holds 15 rows even with more topics on the server.
        waitFor("first page of all topics", () -> rows(list) == 15);
        assertEquals("All categories", text(page, ViewIds.classifyText));

        page.getContentView().findViewById(ViewIds.classifyButton).performClick();
        pickPopupItem(2); // "All categories", "General", "Questions"
        // The topic count label reports all 16 while the list holds only the first 15.
        waitFor("first page of the category", () -> rows(list) == 15 && text(page, ViewIds.topicCount).startsWith("16 "));
        assertEquals("Questions", text(page, ViewIds.classifyText));
        // Newest first: the last topic posted, "question 15", is row 0.
        assertEquals("question 15", topicAt(list, 0).getContent());

        // Position 14 is the last row of the 15 loaded, which starts the next page.
        list.setSelection(14); // near the end: the next page loads
        // The second page adds the one remaining topic, 15 + 1 = 16 rows.
        waitFor("second page", () -> rows(list) == 16);
        assertEquals("question 0", topicAt(list, 15).getContent());

        // A 17th topic that the list cannot know about until it is refreshed.
        postTopic("question 16", QUESTIONS, null);
        list.setSelection(0); // back at the top, where a pull refreshes
        idle();
        // The pull only refreshes from the top, so the selection is reset to 0 and idle() lets it
        // settle first.
        pull(page.getPullRefreshView());
        waitFor("refreshed list", () -> text(page, ViewIds.topicCount).startsWith("17 "));
        assertEquals("question 16", topicAt(list, 0).getContent());

        // without an anchor the menu drops from the window's decor view
        String[] picked = new String[1];
        // The positions chosen here match those of the class button's menu: position 1 gives
        // "General".
        CategoryMenu.showCategoryMenu(activity, null, page, false, true, 0, (id, name) -> picked[0] = name);
        pickPopupItem(1);
        assertEquals("General", picked[0]);
    }

    @Test
    public void fullImageCacheDropsItsOldestImages() throws Exception {
        // The cache only uses the disk when external storage is reported mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File dir = new File(Environment.getExternalStorageDirectory(), "trim/image_cache");
        dir.mkdirs();
        long now = System.currentTimeMillis();
        for (int i = 0; i < 2000; i++) { // an image an hour for 83 days, k0 the newest
            File image = new File(dir, "k" + i + ".cache");
            image.createNewFile();
            // File ki is i hours old, so a higher number means an older file.
            image.setLastModified(now - i * 3600000L);
        }
        // Points the cache at the prepared directory, so the new image lands beside the 2000 old
        // files.
        ImageCache.setBaseDir("trim");
        try {
            // Storing one more image into the full cache starts the trim.
            ImageCache.cacheImage("http://example.com/new.png", Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888), false);
            for (int i = 0; i < 2000; i++) {
                // Exactly the 1800 newest survive. For example, k1799 must remain and k1800
                // through k1999 must be gone. The message names the file that fails.
                assertEquals("k" + i, i < 1800, new File(dir, "k" + i + ".cache").exists());
            }
        } finally {
            // Restores the default base directory in finally, so a failed check does not leave
            // later tests on the trimmed cache.
            ImageCache.setBaseDir("elmetia/images");
        }
    }

    @Test
    public void searchByKeywordRefusesAnEmptyOne() {
        signIn("searcher");
        postTopic("the dragon cave is hard", 1, null);
        postTopic("where is the blue key", 1, null);
        TopicListPage page = openTopics();
        ListView list = (ListView) page.getContentView().findViewById(ViewIds.listView);
        waitFor("topics", () -> rows(list) > 0);
        EditText input = (EditText) page.getContentView().findViewById(ViewIds.searchInput);
        View search = page.getContentView().findViewById(ViewIds.searchButton);

        int searches = server.calls("SEARCH_TOPICS");
        // An empty input shows a toast and sends no SEARCH_TOPICS request, as the unchanged count
        // shows.
        search.performClick();
        assertEquals("Please enter a search word.", ShadowToast.getTextOfLatestToast());
        assertEquals(searches, server.calls("SEARCH_TOPICS"));

        // Upper-case words match the lower-case content, so the search ignores case.
        input.setText("DRAGON cave");
        search.performClick();
        waitFor("search result", () -> rows(list) == 1);
        assertEquals("the dragon cave is hard", topicAt(list, 0).getContent());

        // Clearing the input brings the full list back with no button press.
        input.setText("");
        waitFor("the list again", () -> rows(list) > 1);
    }

    @Test
    public void publishTopicWithScreenshotAsksForLoginFirst() throws Exception {
        TopicListPage page = openTopics();
        // A signed-out player who taps publish gets the login page, not the category menu.
        page.getContentView().findViewById(ViewIds.publishButton).performClick();
        idle();
        assertTrue(PageStack.getTopPage() instanceof LoginPage);
        // Closes the login page so the tab is on top again before signing in through the test
        // base.
        PageStack.getTopPage().close();

        signIn("author");
        page.getContentView().findViewById(ViewIds.publishButton).performClick();
        pickPopupItem(0); // "General"
        PublishTopicPage publish = (PublishTopicPage) PageStack.getTopPage();
        ((EditText) publish.getContentView().findViewById(ViewIds.topic_content_edit)).setText("my castle");
        ElmeTia.update(); // the game's frame call: the SDK saves the screenshot it asked for on opening
        publish.getContentView().findViewById(ViewIds.topic_add_image).performClick();
        pickPopupItem(0); // "Take screenshot"
        ImageView image = (ImageView) publish.getContentView().findViewById(ViewIds.game_image);
        assertNotNull(image);
        // the thumbnail replaces the placeholder once the page holds the screenshot's bytes to send
        waitFor("screenshot attached", () -> image.getDrawable() instanceof BitmapDrawable);

        int posts = server.calls("POST_TOPIC");
        // The title bar's right button posts the topic.
        publish.getContentView().findViewById(ViewIds.titleRightButton).performClick();
        waitFor("topic posted", () -> publish.isClosed());
        assertEquals(posts + 1, server.calls("POST_TOPIC"));
        assertEquals("Topic posted.", ShadowToast.getTextOfLatestToast());

        ListView list = (ListView) page.getContentView().findViewById(ViewIds.listView);
        waitFor("new topic listed", () -> rows(list) > 0 && "my castle".equals(topicAt(list, 0).getContent()));
        // Downloads the first image URL of the new top row, to check what the server stored.
        byte[] jpeg = download(topicAt(list, 0).getImageUrls().get(0));
        // 0xFF 0xD8 is the JPEG start-of-image marker, so the stored screenshot is a JPEG.
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
    }

    @Test
    public void topicsTabListsATopicPostedAfterASecondListOverItCloses() {
        signIn("informer");
        CommunityManager.getInstance().openDefault(); // the topics tab with a second list on top
        waitFor("panel shown", ElmeTia::isShowing);
        // The tab's own page, as distinct from the second list, which is the top of the stack.
        TopicListPage page = (TopicListPage) TabManager.getInstance().getCurrentPage().getPage();
        NavigablePage second = PageStack.getTopPage();
        assertTrue(second instanceof TopicListPage && second != page);
        // The second list is closed before publishing, so the post is made from the tab's page.
        second.close();
        idle();
        page.getContentView().findViewById(ViewIds.publishButton).performClick();
        pickPopupItem(0); // "General"
        PublishTopicPage publish = (PublishTopicPage) PageStack.getTopPage();
        ((EditText) publish.getContentView().findViewById(ViewIds.topic_content_edit)).setText("after the second list");
        publish.getContentView().findViewById(ViewIds.titleRightButton).performClick();
        ListView list = (ListView) page.getContentView().findViewById(ViewIds.listView);
        // The new topic must reach the top of the tab's list after the list that covered it has
        // closed.
        waitFor("new topic listed", () -> publish.isClosed() && rows(list) > 0
                && "after the second list".equals(topicAt(list, 0).getContent()));
    }

    @Test
    public void readTopicReplyWithImageLikeAndFavourite() throws Exception {
        signIn("reader");
        postTopic("a topic to read", 1, null);
        // A baseline, so the wait needs a TOPIC_REPLIES answer made for this detail page.
        int loads = server.calls("TOPIC_REPLIES");
        TopicDetailPage detail = openFirstTopic();
        ListView replies = (ListView) detail.getContentView().findViewById(ViewIds.topicReplyList);
        // A new topic has no replies. Rows are 0 only once loading is done, since rows() gives -1
        // before that.
        waitFor("replies loaded", () -> server.calls("TOPIC_REPLIES") > loads && rows(replies) == 0);
        // The topic's text sits in a header row of the reply list, so it is found by scanning the
        // rows.
        assertEquals("a topic to read", headerText(detail, ViewIds.topicContent));
        // Starts after the header views, so only the rows that follow them are checked.
        for (int i = replies.getHeaderViewsCount(); i < replies.getAdapter().getCount(); i++) {
            // every reply has loaded, so no footer still spins
            View footer = replies.getAdapter().getView(i, null, replies);
            assertNotEquals(View.VISIBLE, footer.findViewById(ViewIds.footerProgress).getVisibility());
        }

        detail.getContentView().findViewById(ViewIds.addReplyButton).performClick();
        PublishReplyPage reply = (PublishReplyPage) PageStack.getTopPage();
        ((EditText) reply.getContentView().findViewById(ViewIds.reply_content_edit)).setText("nice one");
        reply.getContentView().findViewById(ViewIds.reply_add_image).performClick();
        pickPopupItem(1); // "Open file": the photo picker
        // The page starts the picker only as a recorded intent, so it is built by hand here.
        Intent pick = shadowOf(activity).getNextStartedActivity();
        GetPhotoActivity picker = Robolectric.buildActivity(GetPhotoActivity.class, pick).setup().get();
        File photo = new File(activity.getFilesDir(), "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write(jpeg(0xFF00AA00));
        }
        // Answers the picker's pick request with the photo file's URI.
        shadowOf(picker).receiveResult(shadowOf(picker).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        waitFor("photo attached", () -> picker.isFinishing()
                && reply.getContentView().findViewById(ViewIds.game_image) != null // added once the photo is read
                && ((ImageView) reply.getContentView().findViewById(ViewIds.game_image)).getDrawable() != null);
        reply.getContentView().findViewById(ViewIds.titleRightButton).performClick();
        waitFor("reply listed", () -> reply.isClosed() && rows(replies) == 1);
        assertEquals("Reply posted.", ShadowToast.getTextOfLatestToast());
        // The posted reply carries the one attached photo.
        assertEquals(1, replyAt(replies, 0).getImages().size());

        // The like and favourite buttons are in the header row, not in the detail page's own
        // views.
        View likeButton = headerView(detail, ViewIds.topicLikeButton);
        likeButton.performClick();
        waitFor("topic liked", () -> "Liked.".equals(ShadowToast.getTextOfLatestToast()));
        // Liking raises the count shown on the button, so it contains "1".
        assertTrue(((TextView) likeButton).getText().toString().contains("1"));
        headerView(detail, ViewIds.topicFavoriteButton).performClick();
        waitFor("topic favourite", () -> "Added to favourites".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void photoPickedWithoutAFilePathStillFinishesThePicker() {
        boolean[] told = {false};
        // The picker reports to the page through this static callback. Here it only records that
        // it was called.
        PhotoResultHolder.callback = (bitmap, path) -> told[0] = true;
        // Built without an intent, so no page is involved.
        GetPhotoActivity picker = Robolectric.buildActivity(GetPhotoActivity.class).setup().get();
        shadowOf(picker).receiveResult(shadowOf(picker).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        waitFor("picker finished and the page told", () -> picker.isFinishing() && told[0]);
    }

    @Test
    public void likeReportAndDeleteReplies() {
        signIn("other");
        Topic topic = postTopic("replies here", 1, null);
        // The first reply is by "other", so it is not the replier's to delete.
        postReply(topic, "not mine");
        signIn("replier");
        postReply(topic, "mine");
        TopicDetailPage detail = openFirstTopic();
        ListView replies = (ListView) detail.getContentView().findViewById(ViewIds.topicReplyList);
        // Two replies, with "not mine" as row 0 and "mine" as row 1.
        waitFor("replies loaded", () -> rows(replies) == 2);

        View other = rowView(replies, 0);
        assertEquals("not mine", ((TextView) other.findViewById(ViewIds.reply_count)).getText().toString());
        other.findViewById(ViewIds.reply_like_icon).performClick();
        waitFor("reply liked", () -> "Liked.".equals(ShadowToast.getTextOfLatestToast()));
        // The row is drawn again to read the updated like count.
        assertTrue(((TextView) rowView(replies, 0).findViewById(ViewIds.reply_like_count)).getText().toString().contains("1"));

        // The report icon shows on another player's reply.
        assertEquals(View.VISIBLE, other.findViewById(ViewIds.reply_event_icon).getVisibility());
        int reports = server.calls("REPORT");
        other.findViewById(ViewIds.reply_event_icon).performClick();
        confirm();
        // Confirming the report sends exactly one REPORT request.
        waitFor("reported", () -> server.calls("REPORT") == reports + 1);

        View mine = rowView(replies, 1);
        // The delete icon shows on the reply the signed-in player wrote.
        assertEquals(View.VISIBLE, mine.findViewById(ViewIds.reply_delete_icon).getVisibility());
        mine.findViewById(ViewIds.reply_delete_icon).performClick();
        confirm();
        waitFor("reply deleted", () -> rows(replies) == 1);
        assertEquals("Reply deleted.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareTopicToSnsAndClaimShareReward() {
        signIn("sharer");
        // A topic with one image, so that the share carries an image URL.
        postTopic("share me", 1, jpeg(0xFFCC0000));
        // Authorizes the test SNS plugin first, so sharing can post without a login step. Both
        // callbacks are empty.
        KTSNS.authorize(activity, StubSnsPlugin.NAME, new KTPluginExecutor.Callback() {
            public void onExecutionSuccess(Object o) {
            }

            public void onExecutionFailure(KTPluginError e) {
            }
        });
        TopicDetailPage detail = openFirstTopic();
        // Baselines for device registration, plugin posts and message fetches, all read before the
        // share.
        int registers = server.calls("DEVICE_REGISTER");
        int posts = StubSnsPlugin.posts.size();
        int messages = server.calls("MESSAGE_HISTORY");
        detail.getContentView().findViewById(ViewIds.titleRightButton).performClick();
        PopupWindow panel = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        GridView grid = (GridView) panel.getContentView().findViewById(ViewIds.snsShareGrid);
        // Taps the icon of the first cell in the share grid.
        grid.getAdapter().getView(0, null, grid).findViewById(ViewIds.snsShareItemIcon).performClick();
        // A share counts as done once the plugin has recorded the post and the device has been
        // registered once.
        waitFor("shared", () -> StubSnsPlugin.posts.size() == posts + 1 && server.calls("DEVICE_REGISTER") == registers + 1);
        HashMap post = StubSnsPlugin.posts.get(posts);
        assertEquals("share me", post.get("text"));
        // The shared image is the server's stored copy, under "/files/".
        assertTrue(String.valueOf(post.get("image")).contains("/files/"));
        assertEquals("Shared.", ShadowToast.getTextOfLatestToast());
        // the first share of this device earns a reward: the SDK fetches its messages at once
        waitFor("messages fetched for the reward", () -> server.calls("MESSAGE_HISTORY") == messages + 1);
    }

    @Test
    public void viewTopicImageFullScreen() {
        signIn("viewer");
        postTopic("look at this", 1, jpeg(0xFF0000CC));
        TopicDetailPage detail = openFirstTopic();
        // The image container is in a header row of the reply list, so headerView finds it.
        android.view.ViewGroup images = (android.view.ViewGroup) headerView(detail, ViewIds.topic_image_container);
        images.getChildAt(0).performClick();
        ScreenshotPreviewPage preview = (ScreenshotPreviewPage) PageStack.getTopPage();
        YoMoveImage image = (YoMoveImage) preview.getContentView().findViewById(ViewIds.previewImage);
        // The full image loads later, so its drawable is waited for.
        waitFor("full image loaded", () -> image.getDrawable() != null);
        // a tap: the unzoomed image takes the down only, and closes when no second tap follows
        image.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // Lets 500 ms pass with no second tap, after which the preview closes itself.
        idleFor(500);
        assertTrue(preview.isClosed());
        assertTrue(PageStack.getTopPage() == detail);
        images.getChildAt(0).performClick(); // again: Back closes the preview, not the panel
        NavigablePage again = PageStack.getTopPage();
        ((KTPaneDialog) MainPane.getCurrentHost()).onBackPressed();
        assertTrue(again.isClosed() && PageStack.getTopPage() == detail && ElmeTia.isShowing());
    }

    // ---------------------------------------------------------------- helpers

    private static Topic postTopic(String content, int category, byte[] image) {
        // A null image gives an empty list, not null, so postTopic always receives a list.
        ArrayList<byte[]> images = new ArrayList<byte[]>();
        if (image != null) {
            images.add(image);
        }
        // Posts as the current user, so the author is whoever signed in last.
        ServerResponse r = call(cb -> ApiClient.getInstance().postTopic(content, category, images, (int) gameId,
                UserManager.getInstance().getToken(), cb));
        // optJSONObject gives null if the response has no "topic" object.
        return Topic.fromJson(r.getJson().optJSONObject("topic"));
    }

    private static void postReply(Topic topic, String content) {
        // Posts an empty image list and fails the test unless the server accepts the reply.
        assertTrue(call(cb -> ApiClient.getInstance().postReply((int) gameId, content, new ArrayList<byte[]>(),
                topic.getTopicId(), UserManager.getInstance().getToken(), cb)).isSuccess());
    }

    private TopicListPage openTopics() {
        ElmeTia.show();
        // Also waits for the tab at index 1 to exist, because tabs may appear after the panel
        // shows.
        waitFor("panel shown", () -> ElmeTia.isShowing() && TabManager.getInstance().getPageAt(1) != null);
        TabManager.getInstance().getPageAt(1).getTabView().performClick();
        idle();
        // The topics tab's page is the current tab page, not necessarily the top of the stack.
        return (TopicListPage) TabManager.getInstance().getCurrentPage().getPage();
    }

    private TopicDetailPage openFirstTopic() {
        TopicListPage page = openTopics();
        ListView list = (ListView) page.getContentView().findViewById(ViewIds.listView);
        waitFor("topics", () -> rows(list) > 0);
        // The first row lies after the header views, and its position doubles as its id.
        int position = list.getHeaderViewsCount();
        // The null view is allowed here because the click goes to the list's item listener with
        // position and id only.
        list.performItemClick(null, position, position);
        idle();
        return (TopicDetailPage) PageStack.getTopPage();
    }

    /** A finger dragging the list down and letting go. */
    private static void pull(View view) {
        // Uses a single uptime as the base, and each event's time is offset from it by its y
        // value.
        long t = android.os.SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 20, 0));
        // Moves from y=60 to y=620 in 40 px steps: 15 moves, dragging the list down 600 px from
        // the y=20 down.
        for (int y = 60; y <= 620; y += 40) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 50, y, 0));
        }
        // Releases at the last point, 700 ms after the down.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_UP, 50, 620, 0));
    }

    private static int rows(ListView list) {
        // Reads the count from the list's ItemAdapter, not from its ListView adapter.
        ItemAdapter adapter = ItemAdapter.fromAdapterView(list);
        // Returns -1 while no ItemAdapter is attached, so waits such as rows(list) == 0 cannot
        // pass before data arrives.
        return adapter == null ? -1 : adapter.getCount();
    }

    private static TopicReply replyAt(ListView list, int i) {
        // Casts the row's model to a reply. Positions count the ItemAdapter's rows only.
        return (TopicReply) ((ListItem) ItemAdapter.fromAdapterView(list).getItem(i)).getModel();
    }

    /** A small JPEG of one colour. */
    private static byte[] jpeg(int color) {
        // A 40x30 bitmap in one colour, compressed as JPEG at quality 90.
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    private static Topic topicAt(ListView list, int i) {
        return (Topic) ((ListItem) ItemAdapter.fromAdapterView(list).getItem(i)).getModel();
    }

    /** The row as the list draws it, with its listeners bound. */
    private static View rowView(ListView list, int i) {
        // Builds the row view through ListItem itself, so its click listeners are bound as the
        // list's rows have them.
        return ((ListItem) ItemAdapter.fromAdapterView(list).getItem(i)).getView(null, false);
    }

    private static String text(NavigablePage page, int id) {
        // Unlike the profile test's helper, this does not check for a closed page. It is only used
        // on pages that are open.
        return ((TextView) page.getContentView().findViewById(id)).getText().toString();
    }

    private static View headerView(TopicDetailPage detail, int id) {
        ListView replies = (ListView) detail.getContentView().findViewById(ViewIds.topicReplyList);
        // Scans every position and returns the first match, so an id repeated in later rows is
        // never reached.
        for (int i = 0; i < replies.getAdapter().getCount(); i++) {
            View v = replies.getAdapter().getView(i, null, replies);
            if (v != null && v.findViewById(id) != null) {
                return v.findViewById(id);
            }
        }
        // Returns null when no row holds the id. The callers then fail on a cast or a click.
        return null;
    }

    private static String headerText(TopicDetailPage detail, int id) {
        return ((TextView) headerView(detail, id)).getText().toString();
    }

    /** Taps the item at that position in the menu the page popped up last. */
    private static void pickPopupItem(int position) {
        // idle() first, so the popup the last click asked for has been shown and recorded.
        idle();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView list = (ListView) popup.getContentView().findViewById(ViewIds.listView);
        // Clicks by position with the position as id. A null view is enough for the menu's item
        // listener.
        list.performItemClick(null, position, position);
        idle();
    }

    /** Presses the positive button of the confirmation the page shows. */
    private static void confirm() {
        // Lets the confirmation dialog appear before its positive button is pressed, then runs
        // what the press queued.
        idle();
        ShadowDialog.getLatestDialog().findViewById(ViewIds.positiveButton).performClick();
        idle();
    }

    private static byte[] download(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            // Reads until read returns 0 or -1, and only the bytes each read filled are kept.
            for (int n; (n = in.read(buf)) > 0;) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        }
    }
}
