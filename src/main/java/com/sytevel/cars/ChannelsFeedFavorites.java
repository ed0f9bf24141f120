package com.sytevel.cars;

/** The feed of the scenes marked favourite. */
public class ChannelsFeedFavorites extends ChannelsFeed {

    @Override
    protected void setFavoritesMode() {
        favorites = true;
    }
}
