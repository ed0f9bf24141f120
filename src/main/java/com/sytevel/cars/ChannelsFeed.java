/*
 * Shows a scrollable feed of scenes gathered from locally stored channels and keeps it in step
 * with a JSON service. The feed holds every channel, or the single channel named by the
 * "channelfolder" extra, or only favorited scenes when the favorites flag is set. onCreate builds
 * the request URL once from the channel ids, screen size and an encrypted client id, then either
 * shows cached scenes or starts a ChannelDataRequest. updateChannelData turns a response into
 * Channel and Scene objects, and updateFeedView rereads the channels and runs LoadList, which
 * filters and sorts scenes for CustomArrayAdapter. A stored response hash and a last-update
 * timestamp decide when to refetch, and a validated "app" value enables the in-app billing
 * inventory check.
 */
package com.sytevel.cars;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sytevel.cars.util.Base64;
import com.sytevel.cars.util.Base64DecoderException;
import com.sytevel.cars.util.Channel;
import com.sytevel.cars.util.ConnectionDetector;
import com.sytevel.cars.util.CustomArrayAdapter;
import com.sytevel.cars.util.HelloWorld;
import com.sytevel.cars.util.HttpRequestAsync;
import com.sytevel.cars.util.IabHelper;
import com.sytevel.cars.util.IabResult;
import com.sytevel.cars.util.Inventory;
import com.sytevel.cars.util.PkcsCrypt;
import com.sytevel.cars.util.Purchase;
import com.sytevel.cars.util.Scene;
import com.sytevel.cars.util.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChannelsFeed extends AppCompatActivity implements View.OnClickListener {

    /**
     * Set in onCreate when a non-empty "channelfolder" extra is present; it turns off the footer
     * and the "related" parameter, and lets channels in any state into the feed.
     */
    public boolean singlechannel = false;
    public ListView channel_listview;
    public static final String appInfoFileName = "global.properties";
    /**
     * The scene list behind the adapter, and the list that "Position" results index into. LoadList
     * assigns it; the list built in onCreate is a separate local with the same name.
     */
    List<Scene> feedScenesList;
    Intent intent;
    DisplayMetrics metrics;
    ArrayList<Channel> mFeed;
    Channel mChannel;
    RelativeLayout rlChannelRowChMain;
    TextView tvManageChannels;
    TextView tvUpdateFeed;
    /**
     * List position that LoadList scrolls to after each load; its pre-draw listener holds drawing
     * until the list reports this position as first visible.
     */
    int positionToSave;
    protected LoadList loadList;
    protected CustomArrayAdapter customadapter;
    protected File appInfoFile;
    protected ProgressBar channel_progress;
    private SharedPreferences settings;

    static final String SHARED_PREFS_NAME = "channelsFeedSettings";
    /**
     * Age limit used by isRegularUpdateRequired: after a list load, stored data older than this
     * triggers an automatic request.
     */
    static final long regularUpdateTimeMillis = 14400000; //4 hours 14400000
    /**
     * Minimum gap that isChannelRequestAllowed enforces between manual menu updates.
     */
    static final long minUpdateTimeMillis = 4000; //4 seconds
    /**
     * Preference key for the String.hashCode of the last applied response; 0 is read as "nothing
     * stored yet".
     */
    static final String HASH_PREF_NAME = "channelsDataHash";

    /**
     * Static, so every instance of this activity shares it; it holds either the Base64 of the
     * single folder or the list from Channel.getAllChannelsList, and it is recomputed in onCreate,
     * updateFeedView and onActivityResult.
     */
    static String channelIds;
    static final String HOST = "http://feeds.example/";
    static final String REST = "rest";
    static final String channelRest = "rest/channel/getMult?ids=";
    boolean favorites = false;
    /**
     * onCreate appends the query once: for ids "abc" on a 1080x1920 screen in the combined feed,
     * it becomes HOST +
     * "rest/channel/getMult?ids=abc&width=1080&height=1920&client=<id>&related=yes".
     */
    protected String channelURL = HOST+channelRest;
    /**
     * True between ChannelDataRequest's onPreExecute and onPostExecute; while it is set,
     * isChannelRequestAllowed refuses manual updates.
     */
    protected boolean channelRequestInprogress = false;
    private HelloWorld hello;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Full-screen flags are set before setContentView, so the first layout already fills the
        // whole window.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.view_channel_feed_list);
        // Runs before the views, the ids and the URL are prepared, so whatever it does to
        // favorites already counts for the "related" parameter and the channel filter below.
        setFavoritesMode();
        channel_listview = findViewById(R.id.lvList);
        channel_progress = findViewById(R.id.pbFeed);
        tvUpdateFeed = findViewById(R.id.tvUpdateFeed);
        tvUpdateFeed.setVisibility(View.INVISIBLE);
        appInfoFile = new File(getApplicationContext().getFilesDir(), appInfoFileName);

        settings = getSharedPreferences(SHARED_PREFS_NAME, 0);
        metrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        intent = getIntent();
        final String channelfolder = intent.getStringExtra("channelfolder");
        // A non-empty folder extra selects single-channel mode and encodes the folder as the only
        // id; otherwise every stored channel is requested.
        if(channelfolder!=null && channelfolder.length()>0){
            channelIds = Base64.encode(channelfolder.getBytes());
            singlechannel = true;
        }else{
            channelIds = Channel.getAllChannelsList(getApplicationContext(), appInfoFile);
        }
        hello = new HelloWorld(getApplicationContext());
        String channelClientId = "";

        // The client id is the hex of this class's name encrypted with HelloWorld's values,
        // followed by getSixTwo(); if any step throws, the id stays empty and the URL carries
        // "client=" with no value.
        try {
            String pre = PkcsCrypt.bytesToHex(new PkcsCrypt(hello.getFour(), hello.getFive()).encrypt(this.getClass().getName()));
            String post = hello.getSixTwo();
            channelClientId = pre+post;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Restores the stored app value before any list load, so that LoadList can decide whether
        // to start the billing check.
        initApp();
        String related = "";
        // Only the combined feed asks the service for related channels.
        if(!favorites && !singlechannel){
            related = "&related=yes";
        }
        channelURL = channelURL + channelIds + "&width=" + metrics.widthPixels + "&height=" + metrics.heightPixels+"&client="+channelClientId+related;
        // Reads the channels from local storage, without the network.
        mFeed = Channel.getChannels(getApplicationContext(), channelIds);
        if(singlechannel){
            // Relies on getChannels returning at least one channel for the encoded folder.
            setChannelTitleToActionBar(mFeed.get(0).getChannelTitle());
        }
        List<Scene> feedScenesList = new ArrayList<Scene>();
        for(Channel channel : mFeed){
            // A channel counts when it is initialised and is either in state 1 or in
            // single-channel or favorites mode, the same rule updateFeedView uses.
            if(channel.inited && (channel.state == 1 || singlechannel || favorites)){
                channel.updateScenesList();
                feedScenesList.addAll(channel.scenesList);
            }
        }
        // With nothing cached the feed is fetched from the network at once; otherwise
        // updateFeedView rereads the channels and shows them, and LoadList may still schedule a
        // refresh later.
        if(feedScenesList.isEmpty()){
            requestChannelUpdate();
        }else{
            updateFeedView();
        }
        // The footer with the channel-management links exists only in the combined feed, so its
        // views are looked up and wired only here.
        if ( !singlechannel && !favorites) {
            final LayoutInflater footerinflater = (LayoutInflater) ChannelsFeed.this
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View footerView = footerinflater.inflate(R.layout.activity_channels_footer, null,
                    false);
            channel_listview.addFooterView(footerView);
            rlChannelRowChMain = findViewById(R.id.rlChannelRowChMain);
            tvManageChannels = findViewById(R.id.tvManageChannels);
            tvManageChannels.setOnClickListener(this);
            rlChannelRowChMain.setOnClickListener(this);
        }
    }

    /**
     * Does nothing in this class; onCreate calls it only in single-channel mode, with the first
     * channel's title.
     */
    protected void setChannelTitleToActionBar(String title) {
    }

    /**
     * Does nothing in this class, so favorites stays false unless an override changes it.
     */
    protected void setFavoritesMode(){
    }

    /**
     * Holds the string "null" until setApp accepts a value; LoadList and
     * onFundAndDownloadButtonClicked test for exactly that string.
     */
    public String app = "null";
    /**
     * Exactly 392 characters taken from letters, digits, '/' and '+'; any '=' padding or other
     * character makes the value fail.
     */
    static final String appRegex = "^[a-zA-Z0-9/+]{392}$";

    /**
     * Works only when online: it decrypts the "app" preference written by updateChannelData and
     * passes it to setApp; if decryption throws, the stored value is reset to "null".
     */
    private void initApp(){
        ConnectionDetector cd = new ConnectionDetector(getApplicationContext());
        if (cd.isConnectedToInternet()){
            String mApp = settings.getString("app", "null");
            if(!mApp.equals("null")){
                try {
                    mApp = new String(new PkcsCrypt(hello.getFour(), hello.getFive()).decrypt(mApp));
                    setApp(mApp);
                } catch (Exception e) {
                    e.printStackTrace();
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putString("app", "null");
                    // The commit result does not change what happens next; both branches are
                    // empty.
                    if (editor.commit()) {
                    } else {
                    }
                    // setApp ignores "null", so this leaves app as it was, which during onCreate
                    // is still the initial "null".
                    setApp("null");
                }
            }
        }
    }

    /**
     * When offline it shows the tap-to-retry text (onClick routes tvUpdateFeed back here) and
     * hides the spinner. When online it starts a request without the isChannelRequestAllowed check
     * used by the menu path.
     */
    protected void requestChannelUpdate(){
        ConnectionDetector cd = new ConnectionDetector(getApplicationContext());
        if (!cd.isConnectedToInternet()){
            // Internet Connection is not present
            Toast.makeText(getApplicationContext(), R.string.message_cant_connect_feed, Toast.LENGTH_LONG).show();
            tvUpdateFeed.setVisibility(View.VISIBLE);
            channel_progress.setVisibility(View.GONE);
            tvUpdateFeed.setOnClickListener(this);
        }else{
            Toast.makeText(getApplicationContext(), R.string.message_update_requested, Toast.LENGTH_SHORT).show();
            tvUpdateFeed.setVisibility(View.INVISIBLE);
            channel_progress.setVisibility(View.VISIBLE);
            ChannelDataRequest channelRequest = new ChannelDataRequest();
            channelRequest.initialize(channelURL);
            channelRequest.execute();
        }
    }

    /**
     * Accepts a value only if it is non-null, is not "null" or "undefined" in any letter case, and
     * matches appRegex in full; anything else leaves app unchanged.
     */
    public void setApp(String mApp) {
        if(mApp!=null && !mApp.equalsIgnoreCase("null") && !mApp.equalsIgnoreCase("undefined")){
            Pattern p = Pattern.compile(appRegex);
            Matcher m = p.matcher(mApp);
            if (m.matches()) {
                this.app = mApp;
            }
        }
    }

    /**
     * Offline always gives false. A missing or unparsable timestamp gives true. Otherwise the
     * result is true only when more than 4 hours have passed: stored 1,000,000 and now 15,400,001
     * gives a gap of 14,400,001 > 14,400,000, so true.
     */
    protected boolean isRegularUpdateRequired(){
        boolean isUpdateRequired = false;
        ConnectionDetector cd = new ConnectionDetector(getApplicationContext());
        if (!cd.isConnectedToInternet()){
            // Internet Connection is not present
            isUpdateRequired = false;
        }else{
            String lastUpdated = Utils.getPropertyFromFile(appInfoFile,
                    getResources().getString(R.string.last_update_property));
            if(lastUpdated!=null && lastUpdated.length()>0){
                try {
                    if ((System.currentTimeMillis() - Long.parseLong(lastUpdated))
                            > regularUpdateTimeMillis) {
                        isUpdateRequired = true;
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    isUpdateRequired = true;
                }
            }else{
                isUpdateRequired = true;
            }
        }
        return isUpdateRequired;
    }

    /**
     * A request in flight always blocks a new one. Otherwise this mirrors isRegularUpdateRequired
     * with a 4-second gap: stored 10,000 and now 13,000 gives 3,000, which is not > 4,000, so
     * false. Connectivity is left to the caller.
     */
    protected boolean isChannelRequestAllowed(){
        boolean isRequestAllowed = false;
        if(channelRequestInprogress){
            isRequestAllowed = false;
        }else{
            String lastUpdated = Utils.getPropertyFromFile(appInfoFile,
                    getResources().getString(R.string.last_update_property));
            if(lastUpdated!=null && lastUpdated.length()>0){
                try {
                    if ((System.currentTimeMillis() - Long.parseLong(lastUpdated))
                            > minUpdateTimeMillis) {
                        isRequestAllowed = true;
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    isRequestAllowed = true;
                }
            }else{
                isRequestAllowed = true;
            }
        }
        return isRequestAllowed;
    }

    /**
     * Recomputes channelIds the same way onCreate does, rereads every channel so that scenes saved
     * by updateChannelData are seen, refreshes each qualifying channel's scene list, and then
     * builds the list off the main thread in LoadList.
     */
    protected void updateFeedView(){
        final String channelfolder = intent.getStringExtra("channelfolder");
        if(channelfolder!=null && channelfolder.length()>0){
            channelIds = Base64.encode(channelfolder.getBytes());
            singlechannel = true;
        }else{
            channelIds = Channel.getAllChannelsList(getApplicationContext(), appInfoFile);
        }
        // The old list is emptied and the field then points to a new list returned by getChannels.
        mFeed.clear();
        mFeed = Channel.getChannels(getApplicationContext(), channelIds);
        for(Channel channel : mFeed){
            if(channel.inited && (channel.state == 1 || singlechannel || favorites)){
                channel.updateScenesList();
            }
        }
        loadList = new LoadList();
        loadList.execute("");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_channel_feed, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every listed item reports itself as handled; any other id goes to the superclass.
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.menu_action_share:
                actionShare();
                break;
            case R.id.menu_action_favorites:
                openFavorites();
                break;
            case R.id.action_update:
                ConnectionDetector cd = new ConnectionDetector(getApplicationContext());
                    // When a request is in flight or the last update is under 4 seconds old,
                    // nothing happens and no message is shown.
                    if (cd.isConnectedToInternet()){
                        if(isChannelRequestAllowed()){
                            Toast.makeText(getApplicationContext(), R.string.message_update_requested, Toast.LENGTH_SHORT).show();
                            channel_progress.setVisibility(View.VISIBLE);
                            ChannelDataRequest channelRequest = new ChannelDataRequest();
                            channelRequest.initialize(channelURL);
                            channelRequest.execute();
                        }
                    }else{
                        // Internet Connection is not present
                        Toast.makeText(getApplicationContext(), R.string.message_cant_connect_feed, Toast.LENGTH_LONG).show();
                    }
                break;
            case R.id.menu_action_channels:
                openChannelsSummary();
                break;
            case R.id.menu_action_wallpaper_settings:
                openWallpaperSettings();
                break;
            case R.id.menu_action_propose:
                openPropose();
                break;
            case R.id.menu_action_feedback:
                openFeedback();
                break;
            case R.id.menu_action_about:
                openAbout();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    /**
     * All screens opened from here use request code 1; onActivityResult tells results apart by
     * their extras, not by the code.
     */
    private void openFavorites() {
        Intent intent = new Intent(getApplicationContext(),
                ChannelsFeedFavorites.class);

        try {
            startActivityForResult(intent, 1);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    private void openChannelsSummary() {
        Intent intent = new Intent(getApplicationContext(),
                ChannelsSummaryActivity.class);

        try {
            startActivityForResult(intent, 1);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    private void openWallpaperSettings() {
        Intent intent = new Intent(getApplicationContext(),
                WallpaperSettingsActivity.class);

        try {
            startActivityForResult(intent, 1);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    private void openPropose() {
        Intent intent = new Intent(getApplicationContext(),
                ProposeContent.class);

        try {
            startActivityForResult(intent, 1);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    private void openFeedback() {
        Intent intent = new Intent(getApplicationContext(),
                FeedbackActivity.class);

        try {
            startActivityForResult(intent, 1);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    private void openAbout() {
        Intent intent = new Intent(getApplicationContext(),
                AboutActivity.class);

        try {
            startActivityForResult(intent, 1);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * In single-channel mode the channel's own share link is used when it is not "null"; otherwise
     * the link of the channel whose encoded URL equals the root_channel resource is used. The
     * chooser title appends that channel's title.
     */
    private void actionShare() {
        String sharelink = getApplicationContext().getResources().getString(R.string.menu_channel_share_text);
        Channel channelinf = null;

        if(singlechannel){
            channelinf = mFeed.get(0);
            if(channelinf.getChannelShareLink().equals("null")){
                channelinf = null;
            }else{
                try {
                    // Share links are stored in Base64 and decoded here with the platform default
                    // charset; if decoding fails, the default share text resource stays in place.
                    sharelink = new String(Base64.decode(channelinf.getChannelShareLink()));
                } catch (Base64DecoderException e) {
                    e.printStackTrace();
                }
            }
        }

        if(channelinf == null){
            List<Channel> channelsList = Channel.getChannels(getApplicationContext(), Channel.getAllChannelsList(getApplicationContext(), appInfoFile));
            for(Channel channel : channelsList){
                if(channel.getEncodedUrl().equals(getApplicationContext().getResources().getString(R.string.root_channel))){
                    channelinf = channel;
                    break;
                }
            }
            try {
                String link = channelinf.getChannelShareLink();
                if(!link.equals("null")){
                    sharelink = new String(Base64.decode(link));
                }
            } catch (Base64DecoderException e) {
                e.printStackTrace();
            }
        }

        if(!sharelink.equals("null")){
            Intent i = new Intent(Intent.ACTION_SEND);
            i.setType("text/plain");
            i.putExtra(Intent.EXTRA_TEXT, sharelink);
            startActivity(Intent.createChooser(i, new StringBuilder(getApplicationContext().getResources().getString(R.string.channel_share_text)).append(" ").append(channelinf.getChannelTitle()).toString()));
        }
    }

    protected Intent getDefaultIntent() {
        // Builds a plain-text ACTION_SEND intent that carries only the default share text, without
        // any channel link.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, getResources().getText(R.string.menu_channel_share_text));
        return intent;
    }

    /**
     * Both interval checks read this timestamp; ChannelDataRequest writes it for every response
     * that arrives, whether or not the data changed.
     */
    protected void storeLastUpdateTime(){
        Utils.storePropertyToFile(appInfoFile,
                getResources().getString(R.string.last_update_property), String.valueOf(System.currentTimeMillis()));
    }

    /**
     * HttpRequestAsync subclass: callers call initialize(url) and then execute(), and the body is
     * read through getResponseData() once it finishes.
     */
    public class ChannelDataRequest extends HttpRequestAsync {

        @Override
        protected void onPreExecute() {
            channelRequestInprogress = true;
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            try{
                channel_progress.setVisibility(View.GONE);
                if(getResponseData()!=null){
                    storeLastUpdateTime();
                    int currentDataHash = settings.getInt(HASH_PREF_NAME, 0);
                    int newDataHash = getResponseData().hashCode();
                    if(currentDataHash!=0 && currentDataHash==newDataHash){
                        Toast.makeText(getApplicationContext(), R.string.message_update_uptodate, Toast.LENGTH_SHORT).show();
                    }else{
                        Toast.makeText(getApplicationContext(), R.string.message_update_received, Toast.LENGTH_SHORT).show();
                        // Runs before the new hash is saved below, so its own hash check still
                        // sees the old value and goes on to refresh the view.
                        updateChannelData(getResponseData());
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putInt(HASH_PREF_NAME, newDataHash);
                        editor.commit();
                    }
                }else{
                    Toast.makeText(getApplicationContext(), R.string.message_cant_connect_feed, Toast.LENGTH_LONG).show();
                }
            }catch(NullPointerException e){
                e.printStackTrace();
            }
            channelRequestInprogress = false;
            super.onPostExecute(result);
        }

    }

    /**
     * A missing "errorcode" or any key read with get, getInt or getBoolean that is absent throws
     * JSONException. The outer catch then skips the remaining channels, the view refresh and the
     * hash update.
     */
    public void updateChannelData(String channelData){
        if(channelData!=null){
        try{
            JSONObject jsonRootObject = new JSONObject(channelData);
            // Only errorcode 0 is applied; any other code leaves every stored channel and scene
            // untouched.
            if(jsonRootObject.getInt("errorcode") == 0){
                JSONArray channelsArray = jsonRootObject.optJSONArray("data");
                if(channelsArray!=null) {
                    for (int i = 0; i < channelsArray.length(); i++) {
                        JSONObject channelInfo = channelsArray.getJSONObject(i);
                        Channel channel = new Channel(getApplicationContext(), channelInfo.getString("url"));
                        try {
                            // Text fields arrive as web-safe Base64, and each field is set only
                            // when it is not the literal "null". A decoding failure skips the rest
                            // of this channel's fields, but its scenes below are still parsed.
                            if(!channelInfo.get("description").toString().equalsIgnoreCase("null")){
                                channel.setChannelDescription(new String(Base64.decodeWebSafe(channelInfo.get("description").toString())));
                            }
                            if(!channelInfo.get("title").toString().equalsIgnoreCase("null")){
                                channel.setChannelTitle(new String(Base64.decodeWebSafe(channelInfo.get("title").toString())));
                            }
                            if(!channelInfo.get("votevariant0").toString().equalsIgnoreCase("null")){
                                channel.setChannelVoteVariant0(channelInfo.get("votevariant0").toString());
                            }
                            if(!channelInfo.get("votevariant1").toString().equalsIgnoreCase("null")){
                                channel.setChannelVoteVariant1(channelInfo.get("votevariant1").toString());
                            }
                            if(!channelInfo.get("votevariant2").toString().equalsIgnoreCase("null")){
                                channel.setChannelVoteVariant2(channelInfo.get("votevariant2").toString());
                            }
                            // The related-channel list is overwritten only from the entry whose
                            // encoded URL equals the root_channel resource.
                            if(!channelInfo.get("related").toString().equalsIgnoreCase("null") && channel.getEncodedUrl().equals(getApplicationContext().getResources().getString(R.string.root_channel))){
                                Channel.overwriteRelatedChannels(channel, getApplicationContext(), channelInfo.get("related").toString());
                            }
                            if(!channelInfo.get("sharelink").toString().equalsIgnoreCase("null")){
                                channel.setChannelShareLink(channelInfo.get("sharelink").toString());
                            }
                            if(!channelInfo.get("picture").toString().equalsIgnoreCase("null")){
                                String newPic = channelInfo.get("picture").toString();
                                // The picture file is refreshed only when the URL is new or
                                // different, which avoids downloading the same picture again on
                                // every update.
                                if(channel.mPictureUrl==null || !channel.mPictureUrl.equals(newPic)){
                                    channel.setChannelPictureUrl(newPic);
                                    channel.updateChannelPictureFile(channel.mPictureUrl);
                                }
                            }
                            if(!channelInfo.get("app").toString().equalsIgnoreCase("null")){
                                String mApp = channelInfo.get("app").toString();
                                // The server value must be one or more lowercase letters or
                                // digits. It is stored as received for initApp to decrypt on the
                                // next start, and it is decrypted here for immediate use. If
                                // decryption fails, the raw value is passed on and setApp accepts
                                // it only if it matches appRegex.
                                Pattern p = Pattern.compile("^[a-z0-9]+$");
                                Matcher m = p.matcher(mApp);
                                if (m.matches()) {
                                    SharedPreferences.Editor editor = settings.edit();
                                    editor.putString("app", mApp);
                                    if (editor.commit()) {
                                    } else {
                                    }
                                    try {
                                        mApp = new String(new PkcsCrypt(hello.getFour(), hello.getFive()).decrypt(mApp));
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    setApp(mApp);
                                }
                            }
                        } catch (Base64DecoderException e) {
                            e.printStackTrace();
                        }
                        // optString gives "" for missing text keys, and preview defaults to
                        // "null". The narrowing casts wrap values out of range, for example a
                        // state of 300 becomes the byte 44.
                        JSONArray scenesArray = channelInfo.optJSONArray("scenes");
                        if(scenesArray!=null) {
                            for (int j = 0; j < scenesArray.length(); j++) {
                                JSONObject sceneInfo = scenesArray.getJSONObject(j);
                                Scene scene = new Scene(getApplicationContext(), channel.mUrl, sceneInfo.optString("url"));
                                scene.scene_id = sceneInfo.optString("scene_id");
                                scene.url = sceneInfo.optString("url");
                                scene.title = sceneInfo.optString("title");
                                scene.preview = sceneInfo.optString("preview", "null");
                                scene.state = (byte) sceneInfo.getInt("state");
                                scene.heightpercent = (short) sceneInfo.getInt("heightpercent");
                                scene.source = sceneInfo.optString("source");
                                scene.startfirst = sceneInfo.getBoolean("startfirst");
                                scene.relative = sceneInfo.getBoolean("relative");
                                scene.direction = sceneInfo.optString("direction");
                                scene.voteVariant0 = sceneInfo.optString("votevariant0");
                                scene.voteVariant1 = sceneInfo.optString("votevariant1");
                                scene.voteVariant2 = sceneInfo.optString("votevariant2");
                                scene.sku = sceneInfo.optString("sku");
                                channel.addScene(scene);
                            }
                        }
                    }
                    // The same hash check as in ChannelDataRequest: when it matches a stored
                    // non-zero hash, the view is not rebuilt.
                    int currentDataHash = settings.getInt(HASH_PREF_NAME, 0);
                    int newDataHash = channelData.hashCode();
                    if(currentDataHash!=0 && currentDataHash==newDataHash){
                        return;
                    }
                    updateFeedView();
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putInt(HASH_PREF_NAME, newDataHash);
                    editor.commit();
                }
            }
        }catch(JSONException e){
            e.printStackTrace();
        }
        }
    }

    /**
     * The listener has an empty body, so tapping a row does nothing here.
     */
    protected void setItemClickListener(){
        this.channel_listview
                .setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> arg0, View v,
                                            int position, long arg3) {
                    }

                });
    }

    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // "channelsupdated" rereads the channel set (in single-channel mode the ids stay as they
        // are) and rebuilds the list.
        if (data != null) {
            if (data.getExtras().containsKey("channelsupdated")) {
                if(!singlechannel){
                    channelIds = Channel.getAllChannelsList(getApplicationContext(), appInfoFile);
                }
                updateFeedView();
            }
            if (data.getExtras().containsKey("SceneUpdated")) {
                // "Position" indexes feedScenesList. An out-of-range index, or a list that has not
                // been built yet, throws and is caught, so the other extras are still handled.
                if(data.getIntExtra("Position", -1) != -1){
                    try{
                        Scene scene = feedScenesList.get(data.getIntExtra("Position", -1));
                        scene.downloaded = data.getBooleanExtra("FramesDownloaded", false);
                        scene.previewFile = scene.getPreviewImageById(data.getIntExtra("CurrentFrame", 0));
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
                // A funded scene changes what the list shows, so fund states are synced and the
                // list rebuilt; other changes only push the updated list to the adapter.
                if(data.getBooleanExtra("scenefunded", false)){
                    feedScenesList = Channel.syncScenesFundState(feedScenesList);
                    updateFeedView();
                }else{
                    customadapter.updateData(feedScenesList);
                }
            }
        }
    }

    /**
     * Builds the shown list in the background, then sets the adapter, restores the scroll
     * position, and may start a regular update on the UI thread.
     */
    protected class LoadList extends AsyncTask<String, Integer, String> {

        @Override
        protected void onPreExecute() {
            channel_progress.setVisibility(View.VISIBLE);
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            if(feedScenesList!=null){
                feedScenesList.clear();
            }
            feedScenesList = new ArrayList<Scene>();
            for(Channel channel : mFeed){
                // The same channel rule as onCreate, without the inited check.
                if(channel.state != 1 && !singlechannel && !favorites){
                    continue;
                }
                for(Scene scene : channel.scenesList){
                    // contains relies on Scene.equals to drop a scene that appears in more than
                    // one channel. Favorites mode keeps only favorited scenes; otherwise scenes in
                    // state 0 are hidden.
                    if(!feedScenesList.contains(scene)){
                        if(favorites){
                            if(Scene.isSceneInFavorites(getApplicationContext(), scene)){
                                feedScenesList.add(scene);
                            }
                        }else if(scene.state != 0){
                            feedScenesList.add(scene);
                        }
                    }
                }
            }
            // Scenes are grouped into 4000-unit buckets of timeAppears, and newer buckets come
            // first: 10,000 and 11,000 both round to bucket 3, while 9,000 rounds to 2. Within a
            // bucket, scenes of the same channel are ordered by state text and then url, others by
            // url, all descending.
            Collections.sort(feedScenesList, new Comparator<Scene>() {
                @Override
                public int compare(Scene object1, Scene object2) {
                    Long a = Long.valueOf(Math.round(object2.timeAppears / 4000.0f));
                    Long b = Long.valueOf(Math.round(object1.timeAppears / 4000.0f));
                    if(a.equals(b)){
                        if(object2.channelFolder.equals(object1.channelFolder)){
                            if(String.valueOf(object2.state).equals(String.valueOf(object1.state))){
                                return object2.url.compareTo(object1.url);
                            }else{
                                return String.valueOf(object2.state).compareTo(String.valueOf(object1.state));
                            }
                        }else{
                            return object2.url.compareTo(object1.url);
                        }
                    }else{
                        return a.compareTo(b);
                    }
                }
            });
            boolean thereIsOnFundStuff = false;
            // Single-channel mode regroups the list into states 3, then 2, then 1, keeping the
            // sorted order within each group and dropping scenes in any other state.
            if(singlechannel){
                // order by scene state: 3 first, then 2, then 1
                ArrayList<Scene> tempFeedScenesList = new ArrayList<Scene>();
                for(Scene scene : feedScenesList){
                    if(scene.state == 3){
                        tempFeedScenesList.add(scene);
                    }
                }
                for(Scene scene : feedScenesList){
                    if(scene.state == 2){
                        tempFeedScenesList.add(scene);
                        thereIsOnFundStuff = true;
                    }
                }
                for(Scene scene : feedScenesList){
                    if(scene.state == 1){
                        tempFeedScenesList.add(scene);
                    }
                }
                feedScenesList.clear();
                feedScenesList.addAll(tempFeedScenesList);
                tempFeedScenesList.clear();
            }else{
                for(Scene scene : feedScenesList){
                    if(scene.state == 2){
                        thereIsOnFundStuff = true;
                    }
                }
            }

            // The adapter gets the keys "0" through "n-1", one for each scene.
            String[] keys = new String[feedScenesList.size()];
            for (int i = 0; i < feedScenesList.size(); i++) {
                keys[i] = String.valueOf(i);
            }
            customadapter = new CustomArrayAdapter(getApplicationContext(),
                    R.layout.rowlayout, feedScenesList, keys, metrics, ChannelsFeed.this);
            // The billing check runs only when a validated app value exists and at least one shown
            // scene is in state 2.
            if(!ChannelsFeed.this.app.equals("null") && thereIsOnFundStuff){
                initInAppStuff(ChannelsFeed.this.app);
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            channel_listview.setAdapter(customadapter);
            setItemClickListener();
            customadapter.notifyDataSetChanged();
            channel_progress.setVisibility(View.GONE);
            // An automatic refresh can follow a load, but any response resets the timestamp and an
            // unchanged response does not reload the list, so this does not repeat without end.
            if(isRegularUpdateRequired()){
                requestChannelUpdate();
            }
            // Posting the scroll runs it after the adapter's first layout; the pre-draw listener
            // skips frames until that position is first visible and then removes itself.
            channel_listview.post(new Runnable() {
                public void run() {
                    channel_listview.setSelection(positionToSave);
                }
            });
            channel_listview.getViewTreeObserver().addOnPreDrawListener(
                    new ViewTreeObserver.OnPreDrawListener() {
                        public boolean onPreDraw() {
                            if (channel_listview.getFirstVisiblePosition() == positionToSave) {
                                channel_listview.getViewTreeObserver().removeOnPreDrawListener(this);
                                return true;
                            } else {
                                return false;
                            }
                        }
                    });
        }
    }

    /**
     * Created by initInAppStuff and disposed and set to null in onDestroy; each billing callback
     * returns early once it is null.
     */
    IabHelper mHelper;
    static final int RC_REQUEST = 10001;
    static final String TAG = "IabChannelFeedActivity";

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "Destroying helper.");
        if (mHelper != null) {
            mHelper.dispose();
            mHelper = null;
        }
    }

    /**
     * Errors are logged and also shown to the user in a dialog.
     */
    void complain(String message) {
        Log.e(TAG, "**** TrivialDrive Error: " + message);
        alert(message);
    }

    /**
     * A dialog whose only button is a neutral "OK" that just closes it.
     */
    void alert(String message) {
        AlertDialog.Builder bld = new AlertDialog.Builder(this);
        bld.setMessage(message);
        bld.setNeutralButton("OK", null);
        Log.d(TAG, "Showing alert dialog: " + message);
        bld.create().show();
    }

    /**
     * The app value is passed to the helper as its Base64 public key. Setup is asynchronous; on
     * success the owned purchases are queried and handled by mGotInventoryListener.
     */
    private void initInAppStuff(String base64EncodedPublicKey){
        if(base64EncodedPublicKey!=null && !base64EncodedPublicKey.equals("null")){
            ConnectionDetector cd = new ConnectionDetector(getApplicationContext());
            if (cd.isConnectedToInternet()){
                Log.d(TAG, "Creating IAB helper.");
                mHelper = new IabHelper(this, base64EncodedPublicKey);
                mHelper.enableDebugLogging(true);
                Log.d(TAG, "Starting setup.");
                mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                    public void onIabSetupFinished(IabResult result) {
                        Log.d(TAG, "Setup finished.");

                        if (!result.isSuccess()) {
                            complain("Problem setting up in-app billing: " + result);
                            return;
                        }

                        // The activity may have been destroyed, and the helper disposed, while
                        // setup was running.
                        if (mHelper == null) return;

                        Log.d(TAG, "Setup successful. Querying inventory.");
                        mHelper.queryInventoryAsync(mGotInventoryListener);
                    }
                });
            }
        }
    }

    /**
     * A shown scene is marked funded and saved when the inventory holds a purchase for its sku
     * that passes verifyDeveloperPayload. The adapter is refreshed only if at least one scene
     * changed.
     */
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            Log.d(TAG, "Query inventory finished.");
            if (mHelper == null) return;
            if (result.isFailure()) {
                complain("Failed to query inventory: " + result);
                return;
            }
            Log.d(TAG, "Query inventory was successful.");
            boolean fundedViaQuery = false;
            for(Scene scene : feedScenesList){
                Purchase sceneFundPurchase = inventory.getPurchase(scene.sku);
                Log.d(TAG, "Scene "+scene.url+" sku is "+scene.sku);
                boolean mIsSceneFunded = (sceneFundPurchase != null && verifyDeveloperPayload(sceneFundPurchase));
                Log.d(TAG, "Scene is " + (mIsSceneFunded ? "FUNDED" : "NOT FUNDED"));
                if(mIsSceneFunded){
                    scene.funded = true;
                    scene.updateScene(scene);
                    fundedViaQuery = true;
                }
            }
            if(fundedViaQuery){
                customadapter.updateData(feedScenesList);
            }

            Log.d(TAG, "Initial inventory query finished; enabling main UI.");
        }
    };

    /**
     * After a successful, verified purchase, the first shown scene with the same sku is marked
     * funded, saved, and opened with a download requested.
     */
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);
            if (mHelper == null) return;
            if (result.isFailure()) {
                complain("Error purchasing: " + result);
                return;
            }
            if (!verifyDeveloperPayload(purchase)) {
                complain("Error purchasing. Authenticity verification failed.");
                return;
            }
            Log.d(TAG, "Purchase successful.");
            for(Scene scene : feedScenesList){
                if(purchase.getSku().equals(scene.sku)){
                    Log.d(TAG, "Purchase is scene fund.");
                    scene.funded = true;
                    scene.updateScene(scene);
                    openScene(scene, true);
                    return;
                }
            }
        }
    };

    /**
     * True only when the payload is one or more ASCII letters or digits; an empty payload gives
     * false.
     */
    boolean verifyDeveloperPayload(Purchase p) {
        String payload = p.getDeveloperPayload();
        String regex = "^[a-zA-Z0-9]+$";
        Pattern ap = Pattern.compile(regex);
        Matcher m = ap.matcher(payload);
        boolean isExpired = m.matches();
        return isExpired;
    }

    /**
     * Sends the fund request to SceneActivity together with the app value; while app is still
     * "null" the click does nothing.
     */
    public void onFundAndDownloadButtonClicked(Scene scene) {
        Log.d(TAG, "Fund and Download button clicked.");
        if(!app.equals("null")){
            Intent intent = new Intent(getApplicationContext(),
                    SceneActivity.class)
                    .putExtra("url", scene.url)
                    .putExtra("channelfolder", scene.channelFolder)
                    .putExtra("fundrequested", true)
                    .putExtra("apprequested", app);
            try {
                startActivityForResult(intent, 1);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    private void openScene(Scene scene, boolean downloadRequested) {
        Intent intent = new Intent(getApplicationContext(),
                SceneActivity.class)
                .putExtra("url", scene.url)
                .putExtra("channelfolder", scene.channelFolder)
                .putExtra("downloadrequested", downloadRequested);
        try {
            startActivityForResult(intent, 1);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }

    }

    /**
     * Opens the scene's own channel from mChannelFeed and passes the clicked row's list position,
     * taken from getPositionForView.
     */
    public void openChannel(Scene scene, View v, ChannelsFeed mChannelFeed){
        Intent intent = new Intent(getApplicationContext(),
                ChannelFeed.class)
                .putExtra("channelfolder", scene.channelFolder)
                .putExtra("Position", mChannelFeed.channel_listview.getPositionForView(v));
        try {
            mChannelFeed.startActivityForResult(intent, 1);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * In the combined feed with related set, the first initialised, non-root channel in mFeed that
     * contains the scene's url is opened instead of the scene's own folder; otherwise it acts like
     * the overload above.
     */
    public void openChannel(Scene scene, View v, ChannelsFeed mChannelFeed, boolean related){
        Channel relatedChannel = null;
        if(!singlechannel && related){
            boolean found = false;
            for(Channel channel : mFeed){
                if(channel.inited && !channel.getEncodedUrl().equals(getResources().getString(R.string.root_channel)) && channel.hasScene(scene.url)){
                    found = true;
                    relatedChannel = channel;
                }
                if(found){
                    break;
                }
            }
        }
        Intent intent = new Intent(getApplicationContext(),
                ChannelFeed.class)
                .putExtra("channelfolder", relatedChannel != null ? relatedChannel.mUrl : scene.channelFolder)
                .putExtra("Position", mChannelFeed.channel_listview.getPositionForView(v));
        try {
            mChannelFeed.startActivityForResult(intent, 1);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        // The footer row and its text both open the channel summary, and the retry text starts a
        // new update request.
        switch (v.getId()) {
            case R.id.rlChannelRowChMain:
            case R.id.tvManageChannels:
                openChannelsSummary();
                break;
            case R.id.tvUpdateFeed:
                requestChannelUpdate();
                break;
            default:
                break;
        }
    }
}
