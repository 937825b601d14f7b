/*
 * Drives the feed tab through the panel under Robolectric. The first test posts a topic with one
 * image and registers a second app with a store link. It then opens the feed, waits for the topic,
 * image and game galleries to fill, and taps each one to check which page or browser intent
 * follows. The second test enables the more-games entry through the server's store config and
 * follows it to a store link. The third writes a disabled-features list into the app's manifest
 * metadata and checks what the feed hides or shows. Each test restores server config and static
 * flags in a finally block, so later tests start from the defaults.
 */
package com.elmetia.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.elmetia.api.ApiClient;
import com.elmetia.core.CommunityManager;
import com.elmetia.core.ListItem;
import com.elmetia.listitem.ImageGalleryItem;
import com.elmetia.listitem.TopicListItem;
import com.elmetia.model.BaseInfo;
import com.elmetia.model.GameItem;
import com.elmetia.model.TopicImage;
import com.elmetia.model.Topic;
import com.elmetia.model.UserInfo;
import com.elmetia.open.ElmeTia;
import com.elmetia.open.LanvotecFeatureManager;
import com.elmetia.res.AppResources.ViewIds;
import com.elmetia.tab.TabManager;
import com.elmetia.testing.SdkTestBase;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 19, 21 and 22: the feed tab (HomePage), more games, the manifest feature switches. */
public class FeedTabTest extends SdkTestBase {

    /**
     * Shows the panel and polls until it is up and a HomePage is on top of the PageStack; the page
     * returned comes from TabManager's current tab, which the feed tests expect to be the same
     * HomePage.
     */
    private static HomePage openFeed() {
        ElmeTia.show();
        waitFor("feed shown", () -> ElmeTia.isShowing() && PageStack.getTopPage() instanceof HomePage);
        return (HomePage) TabManager.getInstance().getCurrentPage().getPage();
    }

    /**
     * The view is looked up once, then polled until its adapter is set and holds at least atLeast
     * items, because the adapter only exists after the feed's data has arrived.
     */
    private static AdapterView<?> gallery(HomePage page, int id, int atLeast) {
        AdapterView<?> gallery = (AdapterView<?>) page.getContentView().findViewById(id);
        waitFor("gallery " + id, () -> gallery.getAdapter() != null && gallery.getAdapter().getCount() >= atLeast);
        return gallery;
    }

    /**
     * Scans by game name from position zero; the name must be in the list, because the loop has no
     * upper bound and stops only on a match.
     */
    private static int indexOf(AdapterView<?> games, String name) {
        int i = 0;
        while (!name.equals(((GameItem) ((ListItem) games.getAdapter().getItem(i)).getModel()).getName())) {
            i++;
        }
        return i;
    }

    @Test
    public void homeFeedShowsTopicsImagesAndGamesAndOpensThem() throws Exception {
        UserInfo author = signIn("author");
        // A one-entry image list attached to the topic, so the feed's image gallery also gets an
        // entry for it.
        ArrayList<byte[]> image = new ArrayList<byte[]>(Arrays.asList(new byte[] {1, 2, 3}));
        call(cb -> ApiClient.getInstance().postTopic("feed topic", 1, image, (int) gameId, author.token, cb));
        // A second app with a store URL, so that tapping it in the game gallery leads to a browser
        // intent carrying that URL.
        long other = server.registerApp("other-feed-key", "s", "Other Game");
        server.setStore(other, "http://127.0.0.1/store/other");

        HomePage page = openFeed();
        AdapterView<?> topics = gallery(page, ViewIds.topicGallery, 1);
        AdapterView<?> images = gallery(page, ViewIds.imageGallery, 1);
        AdapterView<?> games = gallery(page, ViewIds.gameGallery, 1);
        // The feed shows only a short list of topics, at most five, whatever the server holds.
        assertTrue(topics.getAdapter().getCount() <= 5);
        assertEquals(View.VISIBLE, page.getContentView().findViewById(ViewIds.messageBox).getVisibility());
        assertEquals(View.GONE, page.getContentView().findViewById(ViewIds.installationsLayout).getVisibility());

        topics.performItemClick(null, 0, 0);
        assertTrue(PageStack.getTopPage() instanceof TopicDetailPage);
        View detail = PageStack.getTopPage().getContentView();
        PageStack.getTopPage().close();
        // Closing starts a slide-out animation, so the view is still attached and animating at
        // this point.
        assertTrue(detail.getParent() != null && detail.getAnimation() != null); // slides out
        // Running the clock 400 ms lets the animation end, after which the page's view has been
        // detached.
        idleFor(400);
        assertNull(detail.getParent());
        images.performItemClick(null, 0, 0);
        assertTrue(PageStack.getTopPage() instanceof TopicDetailPage);
        PageStack.getTopPage().close();
        // A tile built fresh from the adapter carries the listeners it binds; its avatar opens the
        // author's profile rather than the topic.
        View tile = images.getAdapter().getView(0, null, images);
        tile.findViewById(ViewIds.galleryAvatar).performClick();
        assertTrue(PageStack.getTopPage() instanceof UserProfilePage);
        PageStack.getTopPage().close();
        // a topic and a picture whose author is gone, drawn into the views of the ones above
        View row = topics.getAdapter().getView(0, null, topics);
        // A Topic parsed from JSON with only content and no author, bound into the existing row:
        // the text shows, the nickname is empty and the avatar gets no click listener.
        new TopicListItem(page, Topic.fromJson(new JSONObject("{\"content\":\"orphan\"}"))).getView(row, false);
        assertEquals("orphan", ((TextView) row.findViewById(ViewIds.topicContent)).getText().toString());
        assertEquals("", ((TextView) row.findViewById(ViewIds.topicNickname)).getText().toString());
        assertFalse(row.findViewById(ViewIds.topicAvatar).hasOnClickListeners());
        new ImageGalleryItem(TopicImage.fromJson(new JSONObject("{\"content\":\"orphan\"}")), page, images, 0).getView(tile, false);
        assertEquals("orphan", ((TextView) tile.findViewById(ViewIds.galleryText)).getText().toString());

        // The game is found by name and tapped; the browser intent's data must be exactly the
        // store URL set for that app.
        games.performItemClick(null, indexOf(games, "Other Game"), 0);
        Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("http://127.0.0.1/store/other", browser.getDataString());

        page.getContentView().findViewById(ViewIds.messageBox).performClick();
        assertTrue(PageStack.getTopPage() instanceof MsgBoxListPage);
    }

    @Test
    public void moreGamesButtonWhereTheServerAsksListsGamesAndOpensTheStore() throws Exception {
        long other = server.registerApp("other-more-key", "s", "More Game");
        server.setStore(other, "http://127.0.0.1/store/more");
        // Setting a store value with "mainpage" on the test's own game is what turns on module 0
        // once the app config is fetched again.
        server.setStore(gameId, "", "mainpage");
        try {
            // The fetch is asynchronous and its result is ignored; the wait below polls BaseInfo
            // until module 0 reads as enabled.
            CommunityManager.fetchAppConfig(activity, r -> { });
            waitFor("store config", () -> BaseInfo.isModuleEnabled(0));
            HomePage page = openFeed();
            ViewGroup container = page.getContentView();
            // The more-games button is reached as the container's last child, so it must stay the
            // last view added to the feed.
            container.getChildAt(container.getChildCount() - 1).performClick();
            waitFor("more games list", () -> PageStack.getTopPage() instanceof MoreGamesListPage);
            AdapterView<?> list = (AdapterView<?>) PageStack.getTopPage().getContentView()
                    .findViewById(com.elmetia.res.R.id.kt_more_games_list);
            waitFor("games listed", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
            list.getAdapter().getView(indexOf(list, "More Game"), null, list).findViewById(ViewIds.gameIcon).performClick();
            Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals("http://127.0.0.1/store/more", browser.getDataString());
        } finally {
            // The store value is cleared and the config fetched again, so module 0 is off for
            // later tests.
            server.setStore(gameId, "");
            CommunityManager.fetchAppConfig(activity, r -> { });
            waitFor("store config off", () -> !BaseInfo.isModuleEnabled(0));
        }
    }

    @Test
    public void featuresListedInTheManifestAreSwitchedOff() {
        // "album" and "integration_warning" are read the same way; their views belong to other jobs
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric's mutable package info lets the test edit the manifest metadata that
        // fromConfig reads.
        Bundle metaData = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData;
        // Names are separated by spaces; all three are switched off by one entry.
        metaData.putString("ELMETIA_DISABLE_FEATURES", "album integration_warning hide_totalusers");
        try {
            LanvotecFeatureManager.fromConfig(activity);
            HomePage page = openFeed();
            // switching off "hide_totalusers" shows the install counter, from the server's count
            ViewGroup installs = (ViewGroup) page.getContentView().findViewById(ViewIds.installationsLayout);
            // The counter gets more than one child only after the server's install count has
            // arrived.
            waitFor("install counter", () -> installs.getChildCount() > 1);
            assertEquals(View.VISIBLE, installs.getVisibility());
            assertEquals(View.GONE, page.getContentView().findViewById(ViewIds.announcement).getVisibility());
        } finally {
            metaData.remove("ELMETIA_DISABLE_FEATURES");
            // fromConfig keeps its parsed result in this static field, so removing the metadata
            // alone would leave the features off for the tests that follow.
            ReflectionHelpers.setStaticField(LanvotecFeatureManager.class, "sDisabledFeatures", 0L);
        }
    }
}
