/*
 * Keeps one channel's data on disk and rebuilds channels from the comma-separated id lists that
 * the feed stores. The constructor reads the state and the picture url once. Every setter writes
 * straight through to channel.properties, which also marks the channel inited. Scenes live in a
 * scenes folder under the channel's folder: updateScenesList rebuilds scenesList from those
 * folders, and addScene saves one scene and puts it in the list. The static helpers build the id
 * list from the root_channel resource plus the related property of the app info file, then decode
 * each id into a Channel.
 */
package com.sytevel.cars.util;

import android.content.Context;
import android.os.AsyncTask;

import com.sytevel.cars.ChannelsFeed;
import com.sytevel.cars.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * A channel, stored in files/channels/&lt;mUrl&gt;/: its fields in channel.properties, its picture, and a folder per scene.
 * Channel lists travel as the comma-separated base64 ids of the folder names (getEncodedUrl()).
 */
public class Channel {

    static final String CHANNELS_FOLDER = "channels";
    static final String RELATED_PROPERTY = "related";

    public final String mUrl;
    public boolean inited;
    /**
     * 1 shows the channel in the feed and 0 hides it; a channel without a stored state counts as
     * shown.
     */
    public int state = 1;
    public String mPictureUrl;
    public List<Scene> scenesList = new ArrayList<Scene>();

    private final Context context;
    private final File folder;
    private final File infoFile;

    public Channel(Context context, String mUrl) {
        this.context = context;
        this.mUrl = mUrl;
        folder = getFolder(context, mUrl);
        infoFile = new File(folder, "channel.properties");
        // True once channel.properties exists, whether or not a field was ever set in it.
        inited = infoFile.exists();
        String storedState = get("state");
        if (storedState != null) {
            // A stored state that is not an integer makes parseInt throw, and the constructor
            // fails.
            state = Integer.parseInt(storedState);
        }
        mPictureUrl = get("picture");
    }

    private String get(String name) {
        return Utils.getPropertyFromFile(infoFile, name);
    }

    private void put(String name, String value) {
        Utils.storePropertyToFile(infoFile, name, value);
        // Storing any field marks the channel inited, which matches what the constructor would
        // read back.
        inited = true;
    }

    public String getEncodedUrl() {
        return Base64.encode(mUrl.getBytes());
    }

    public String getChannelTitle() {
        return get("title");
    }

    public void setChannelTitle(String title) {
        put("title", title);
    }

    public void setChannelDescription(String description) {
        put("description", description);
    }

    public void setChannelVoteVariant0(String variant) {
        put("votevariant0", variant);
    }

    public void setChannelVoteVariant1(String variant) {
        put("votevariant1", variant);
    }

    public void setChannelVoteVariant2(String variant) {
        put("votevariant2", variant);
    }

    /** The base64 share link, "null" when there is none. */
    public String getChannelShareLink() {
        String link = get("sharelink");
        return link == null ? "null" : link;
    }

    public void setChannelShareLink(String link) {
        put("sharelink", link);
    }

    public void setChannelPictureUrl(String url) {
        mPictureUrl = url;
        put("picture", url);
    }

    public void setState(int state) {
        this.state = state;
        put("state", String.valueOf(state));
    }

    public File getChannelPictureFile() {
        return new File(folder, "picture");
    }

    /** Downloads the picture into the channel's folder, in the background. */
    public void updateChannelPictureFile(final String url) {
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            public void run() {
                // Nothing reports the outcome. A failed download renames nothing, so the picture
                // file keeps its earlier contents.
                Utils.downloadFile(url, getChannelPictureFile());
            }
        });
    }

    static File getFolder(Context context, String mUrl) {
        return new File(new File(context.getFilesDir(), CHANNELS_FOLDER), mUrl);
    }

    static File getScenesFolder(Context context, String mUrl) {
        return new File(getFolder(context, mUrl), "scenes");
    }

    /** Stores the scene at once; a scene keeps the time of its first arrival. */
    public void addScene(Scene scene) {
        // 0 marks a scene not seen before; a scene reloaded from storage keeps its stored time.
        if (scene.timeAppears == 0) {
            scene.timeAppears = System.currentTimeMillis();
        }
        scene.updateScene(scene);
        // Scene.equals compares urls only, so a scene with the url of a listed one replaces it in
        // place instead of being added twice.
        int index = scenesList.indexOf(scene);
        if (index >= 0) {
            scenesList.set(index, scene);
        } else {
            scenesList.add(scene);
        }
    }

    public void updateScenesList() {
        scenesList = new ArrayList<Scene>();
        File[] sceneFolders = getScenesFolder(context, mUrl).listFiles();
        // listFiles gives null when the scenes folder does not exist yet; the list then stays
        // empty.
        if (sceneFolders == null) {
            return;
        }
        for (File sceneFolder : sceneFolders) {
            String url = Scene.getStoredUrl(sceneFolder);
            // Folders with no stored url are skipped.
            if (url != null) {
                scenesList.add(new Scene(context, mUrl, url));
            }
        }
    }

    public boolean hasScene(String url) {
        for (Scene scene : scenesList) {
            if (scene.url.equals(url)) {
                return true;
            }
        }
        return false;
    }

    /** The root channel's id followed by the stored related ids. */
    public static String getAllChannelsList(Context context, File appInfoFile) {
        String ids = context.getResources().getString(R.string.root_channel);
        String related = Utils.getPropertyFromFile(appInfoFile, RELATED_PROPERTY);
        if (related != null) {
            for (String id : related.split(",")) {
                // Wrapping both sides in commas matches whole ids only: with ids "AB" the id "A"
                // is still added, since ",AB," does not contain ",A,". Ids already present,
                // including repeats within related, are dropped, and so are the empty pieces that
                // ",," leaves.
                if (id.length() > 0 && !(("," + ids + ",").contains("," + id + ","))) {
                    ids = ids + "," + id;
                }
            }
        }
        return ids;
    }

    /** One Channel per id of the list, stored or not. */
    public static ArrayList<Channel> getChannels(Context context, String ids) {
        ArrayList<Channel> channels = new ArrayList<Channel>();
        for (String id : ids.split(",")) {
            // An id that fails to decode is logged and skipped, and the other ids still become
            // channels.
            try {
                if (id.length() > 0) {
                    channels.add(new Channel(context, new String(Base64.decode(id))));
                }
            } catch (Base64DecoderException e) {
                e.printStackTrace();
            }
        }
        return channels;
    }

    public static void overwriteRelatedChannels(Channel channel, Context context, String related) {
        Utils.storePropertyToFile(new File(context.getFilesDir(), ChannelsFeed.appInfoFileName),
                RELATED_PROPERTY, related);
    }

    /** Reloads each scene's funded flag from storage. */
    public static List<Scene> syncScenesFundState(List<Scene> scenes) {
        for (Scene scene : scenes) {
            // A fresh Scene reads scene.properties again, so this picks up a funded flag saved by
            // another Scene object, such as SceneActivity's.
            scene.funded = new Scene(scene.context, scene.channelFolder, scene.url).funded;
        }
        return scenes;
    }
}
