package com.sytevel.cars;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;

/**
 * The app's start (README): FeedTestBase starts the stub feed server on a loopback port and points the JVM's
 * HTTP proxy at it; the launcher activity starts as Android starts it, and what its feed screen shows is printed.
 */
public class FeedStart extends FeedTestBase {

    @Test
    public void start() throws Exception {
        ChannelsFeed feed = startFeed();
        System.out.println("== feed screen ==");
        if (feed.tvUpdateFeed.getVisibility() == View.VISIBLE) {
            System.out.println(feed.tvUpdateFeed.getText());
        }
        for (int i = 0; feed.customadapter != null && i < feed.customadapter.getCount(); i++) {
            View row = row(feed, i);
            System.out.println(((TextView) row.findViewById(R.id.tvSceneTitle)).getText()
                    + " | channel: " + ((TextView) row.findViewById(R.id.btnChannel)).getText()
                    + " | state: " + feed.feedScenesList.get(i).state
                    + " | buttons: channel" + (row.findViewById(R.id.btnFund).getVisibility() == View.VISIBLE ? ", fund" : ""));
        }
        System.out.println("footer: " + feed.tvManageChannels.getText());
    }
}
