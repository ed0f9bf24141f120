/*
 * Shared setup for the feed tests under Robolectric. Each test gets a new FeedServer that reads
 * the stubs folder, and the JVM's HTTP proxy properties send the app's requests to it. Activities
 * go through their full start-up, and a ChannelsFeed is then settled: the helpers poll the
 * activity's flags while running the main looper, so work that finishes on other threads can post
 * its results back. The row helpers build list rows through the feed's own adapter.
 */
package com.sytevel.cars;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.sytevel.cars.feedserver.FeedServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The stub feed server behind the JVM's HTTP proxy, and the waits for the feed's background work. */
@RunWith(RobolectricTestRunner.class)
public abstract class FeedTestBase {

    FeedServer server;

    @Before
    public void startServer() throws Exception {
        // A new server for each test, stopped in stopServer, so each test gets its own port and
        // its own key. The stubs path is relative to the directory the tests run in.
        server = new FeedServer(new File("stubs"));
        // This is set after the server starts because the port is only known then; the server
        // binds port 0, which picks a free one.
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    static <T extends Activity> T start(Class<T> type, Intent intent) throws InterruptedException {
        // setup() runs create, start, postCreate, resume and visible, so the feed's start-up work
        // has begun before settle is called.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        if (activity instanceof ChannelsFeed) {
            settle((ChannelsFeed) activity);
        }
        return activity;
    }

    static ChannelsFeed startFeed() throws InterruptedException {
        return start(ChannelsFeed.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    /** Waits until no request or list load runs, then lets the main thread run what they posted. */
    static void settle(ChannelsFeed feed) throws InterruptedException {
        // At most 400 rounds of 50 ms, about 20 seconds, before the test fails. Each round runs
        // the main looper first so that posted results apply before the flags are checked.
        for (int i = 0; i < 400; i++) {
            idle();
            if (!feed.channelRequestInprogress && feed.channel_progress.getVisibility() != View.VISIBLE) {
                // A second idle runs whatever the finished work posted just before the check.
                idle();
                return;
            }
            Thread.sleep(50);
        }
        fail("the feed did not settle");
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void await(java.util.concurrent.Callable<Boolean> done) throws Exception {
        // Unlike settle, this gives up silently after about 10 seconds (200 × 50 ms), and the
        // caller's own assertion then fails.
        for (int i = 0; i < 200 && !done.call(); i++) {
            Thread.sleep(50);
            idle();
        }
    }

    static View row(ChannelsFeed feed, int position) {
        // No recycled view is passed, so no earlier row view is handed back for reuse.
        return feed.customadapter.getView(position, null, feed.channel_listview);
    }

    static List<String> rows(ChannelsFeed feed) {
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < feed.customadapter.getCount(); i++) {
            titles.add(((TextView) row(feed, i).findViewById(R.id.tvSceneTitle)).getText().toString());
        }
        return titles;
    }

    static int rowOf(ChannelsFeed feed, String title) {
        // Gives -1 when no row has that title, and the first match when titles repeat.
        return rows(feed).indexOf(title);
    }

    /** Makes the stored last update look older than four hours. */
    static void ageLastUpdate(ChannelsFeed feed) {
        // Sets the time 5 hours back (5 × 3,600,000 ms), one hour past the four-hour limit.
        com.sytevel.cars.util.Utils.storePropertyToFile(feed.appInfoFile,
                feed.getString(R.string.last_update_property), String.valueOf(System.currentTimeMillis() - 5 * 3600000L));
    }
}
