package com.sytevel.cars.util;

import android.content.Context;

/** The feed's shared secrets: the AES key and IV of PkcsCrypt, and the suffix of the client id. */
public class HelloWorld {

    private static final String FOUR = "sytevelcarsfeeds";
    private static final String FIVE = "channelsfeed2026";
    private static final String SIX_TWO = "android";

    public HelloWorld(Context context) {
    }

    public String getFour() {
        return FOUR;
    }

    public String getFive() {
        return FIVE;
    }

    public String getSixTwo() {
        return SIX_TWO;
    }
}
