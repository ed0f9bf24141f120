/*
 * End-to-end tests of the feed. Most tests start the launcher ChannelsFeed against the stub server
 * from FeedTestBase and check toasts, list rows, stored channel data and files. Starting the feed
 * several times within one test reuses the files the app stored, which is how the later starts see
 * the stored feed. The last test drives Channel and Scene storage directly, without an activity.
 */
package com.sytevel.cars;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;

import com.sytevel.cars.util.Channel;
import com.sytevel.cars.util.Scene;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

public class FeedUpdateTest extends FeedTestBase {

    /**
     * Three base64 ids, comma-separated, in the order the stored list must hold them.
     */
    static final String ROOT_AND_RELATED = "Y2Fycw==,Y2xhc3NpY3M=,cmFjaW5n";

    @Test
    public void firstStartFillsTheFeedFromTheServer() throws Exception {
        ChannelsFeed feed = startFeed();
        assertTrue(ShadowToast.showedToast(feed.getString(R.string.message_update_requested)));
        assertTrue(ShadowToast.showedToast(feed.getString(R.string.message_update_received)));
        // These titles come from stubs/feed.json through the server, in the order the adapter
        // shows them.
        assertEquals(Arrays.asList("Sedan in the rain", "Roadster in the hills", "Rally car in the dust",
                "Formula car at night", "GT in the pit lane", "Coupe at sunset"), rows(feed));
        // Only the second row's scene shows the fund button; the first row must not show it.
        assertEquals(View.VISIBLE, row(feed, 1).findViewById(R.id.btnFund).getVisibility());
        assertEquals(View.GONE, row(feed, 0).findViewById(R.id.btnFund).getVisibility());
        assertEquals(1, feed.channel_listview.getFooterViewsCount());
        assertEquals(ROOT_AND_RELATED, Channel.getAllChannelsList(feed, feed.appInfoFile));
        final File picture = new File(feed.getFilesDir(), "channels/cars/picture");
        // settle does not wait for this file, so await polls for it for up to about 10 seconds.
        await(() -> picture.exists());
        assertTrue(picture.length() > 0);
    }

    @Test
    public void laterStartShowsTheStoredFeedAndAsksOnlyAfterFourHours() throws Exception {
        startFeed();
        // Clears the first start's toasts so that the checks below see only the later starts.
        ShadowToast.reset();
        ChannelsFeed later = startFeed();
        assertEquals(6, rows(later).size());
        assertFalse(ShadowToast.showedToast(later.getString(R.string.message_update_requested)));
        // Only once the stored last update is five hours old does a start ask the server again.
        // The server's data has not changed, so the answer is that the feed is up to date.
        ageLastUpdate(later);
        ChannelsFeed old = startFeed();
        assertTrue(ShadowToast.showedToast(old.getString(R.string.message_update_requested)));
        assertTrue(ShadowToast.showedToast(old.getString(R.string.message_update_uptodate)));
    }

    @Test
    public void offlineShowsTheRetryTextThatAsksAgain() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // The network info is kept so it can be restored before the retry click.
        android.net.NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        ChannelsFeed feed = startFeed();
        assertEquals(feed.getString(R.string.message_cant_connect_feed), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, feed.tvUpdateFeed.getVisibility());
        shadowOf(cm).setActiveNetworkInfo(online);
        // The retry text asks again, and settle then waits for that new request.
        feed.tvUpdateFeed.performClick();
        settle(feed);
        assertEquals(6, rows(feed).size());
    }

    @Test
    public void updateMenuAsksAfterFourSecondsAndTellsWhatCame() throws Exception {
        ChannelsFeed feed = startFeed();
        ShadowToast.reset();
        // An update right after the start shows no toast at all.
        shadowOf(feed).clickMenuItem(R.id.action_update);
        assertEquals(0, ShadowToast.shownToastCount());
        ageLastUpdate(feed);
        shadowOf(feed).clickMenuItem(R.id.action_update);
        settle(feed);
        assertEquals(feed.getString(R.string.message_update_uptodate), ShadowToast.getTextOfLatestToast());
        // With the server stopped the request fails, so the third update ends with the
        // can't-connect message.
        server.stop();
        ageLastUpdate(feed);
        shadowOf(feed).clickMenuItem(R.id.action_update);
        settle(feed);
        assertEquals(feed.getString(R.string.message_cant_connect_feed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void appKeyIsTakenOnlyWhole() throws Exception {
        ChannelsFeed feed = startFeed();
        assertEquals(392, feed.app.length());
        // Two starts against the same server keep the same key.
        assertEquals(feed.app, startFeed().app);
        ChannelsFeed other = startFeed();
        other.app = "null";
        // Neither a key missing its first character nor one whose last character is replaced by
        // '=' replaces the stored value, so it stays "null".
        other.setApp(feed.app.substring(1));
        other.setApp(feed.app.substring(0, 391) + "=");
        assertEquals("null", other.app);
    }

    @Test
    public void storageSurvivesNewObjectsAndKeepsFirstArrival() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        Channel channel = new Channel(ctx, "vans");
        assertFalse(channel.inited);
        // A channel that was never stored starts uninitialised, in state 1, with the text "null"
        // as its share link.
        assertEquals(1, channel.state);
        assertEquals("null", channel.getChannelShareLink());
        channel.setChannelTitle("Vans");
        channel.setState(0);
        Scene scene = new Scene(ctx, "vans", "a/b");
        scene.title = "Van";
        channel.addScene(scene);
        // The first addScene stamps the scene's arrival time.
        long firstArrival = scene.timeAppears;
        assertTrue(firstArrival > 0);

        // A new object for the same url reads back what the first object stored.
        Channel again = new Channel(ctx, "vans");
        assertTrue(again.inited);
        assertEquals("Vans", again.getChannelTitle());
        assertEquals(0, again.state);
        again.updateScenesList();
        assertTrue(again.hasScene("a/b"));
        Scene arriving = new Scene(ctx, "vans", "a/b");
        assertEquals("Van", arriving.title);
        // The 5 ms pause makes any new stamp differ, so an equal time shows that the first arrival
        // is kept.
        Thread.sleep(5);
        again.addScene(arriving);
        assertEquals(firstArrival, new Scene(ctx, "vans", "a/b").timeAppears);

        File appInfo = new File(ctx.getFilesDir(), ChannelsFeed.appInfoFileName);
        Channel.overwriteRelatedChannels(channel, ctx, "dmFucw==,Y2Fycw==");
        // getAllChannelsList does not give the ids back in the order passed to
        // overwriteRelatedChannels; this line fixes the expected order.
        assertEquals("Y2Fycw==,dmFucw==", Channel.getAllChannelsList(ctx, appInfo));
        // getChannels resolves the id to a Channel whose mUrl is the url the channel was built
        // with above.
        assertEquals("vans", Channel.getChannels(ctx, "dmFucw==").get(0).mUrl);
    }
}
