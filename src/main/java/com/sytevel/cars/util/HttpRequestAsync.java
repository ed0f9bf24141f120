/*
 * Fetches one URL with Utils.fetch on an AsyncTask and keeps the body as UTF-8 text. Call
 * initialize before execute, because the execute arguments are ignored.
 */
package com.sytevel.cars.util;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

/** GET of one URL in the background; the body is kept, null on any failure. */
public class HttpRequestAsync extends AsyncTask<String, Integer, Boolean> {

    private String url;
    private String responseData;

    public void initialize(String url) {
        this.url = url;
    }

    /**
     * Null until a run succeeds, and it stays null after a failed run.
     */
    public String getResponseData() {
        return responseData;
    }

    @Override
    protected Boolean doInBackground(String... params) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if (!Utils.fetch(url, body)) {
            return false;
        }
        try {
            responseData = body.toString("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new AssertionError(e);
        }
        return true;
    }
}
