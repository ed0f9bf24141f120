package com.sytevel.cars;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.sytevel.cars.feedserver.FeedServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

/**
 * The app's start (README): the stub feed server on a loopback port, the JVM's HTTP proxy pointed at it,
 * then the launcher activity started as Android starts it; prints what the feed screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedStart {

    @Test
    public void start() throws Exception {
        FeedServer server = new FeedServer(new File("stubs"));
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        try {
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            ChannelsFeed feed = Robolectric.buildActivity(ChannelsFeed.class, launcher).setup().get();
            long end = System.currentTimeMillis() + 30000;
            while (System.currentTimeMillis() < end && (feed.channel_progress.getVisibility() == View.VISIBLE
                    || feed.channelRequestInprogress || feed.customadapter == null)
                    && feed.tvUpdateFeed.getVisibility() != View.VISIBLE) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(50);
            }
            System.out.println("== feed screen ==");
            if (feed.tvUpdateFeed.getVisibility() == View.VISIBLE) {
                System.out.println(feed.tvUpdateFeed.getText());
            }
            for (int i = 0; feed.customadapter != null && i < feed.customadapter.getCount(); i++) {
                View row = feed.customadapter.getView(i, null, feed.channel_listview);
                System.out.println(((TextView) row.findViewById(R.id.tvSceneTitle)).getText()
                        + " | channel: " + ((TextView) row.findViewById(R.id.btnChannel)).getText()
                        + " | state: " + feed.feedScenesList.get(i).state
                        + " | buttons: channel" + (row.findViewById(R.id.btnFund).getVisibility() == View.VISIBLE ? ", fund" : ""));
            }
            System.out.println("footer: " + feed.tvManageChannels.getText());
        } finally {
            server.stop();
        }
    }
}
