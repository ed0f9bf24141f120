package com.sytevel.cars;

/** The feed of one channel (extra "channelfolder"), its title in the action bar. */
public class ChannelFeed extends ChannelsFeed {

    @Override
    protected void setChannelTitleToActionBar(String title) {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(title);
        }
    }
}
