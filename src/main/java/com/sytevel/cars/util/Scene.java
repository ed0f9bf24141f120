/*
 * Holds one scene's fields, loaded from and saved to scene.properties in a folder named after the
 * scene's url. The constructor reads what is stored and keeps the defaults when nothing is;
 * updateScene writes the fields back, and Channel and SceneActivity call it after changing them.
 * Frames and the downloaded source sit in the same folder. Favourites are kept apart in one
 * favorites.properties keyed by url. Scenes are equal when their urls are, and Channel relies on
 * this to replace list entries.
 */
package com.sytevel.cars.util;

import android.content.Context;

import java.io.File;
import java.util.Properties;

/** A scene of a channel, stored in its own folder under the channel's: scene.properties and its frames. */
public class Scene {

    static final String FAVORITES_FILE = "favorites.properties";

    public final String channelFolder;
    public String url;
    public String scene_id;
    public String title;
    /**
     * The string "null" stands for no preview; getPreviewImageById then downloads nothing.
     */
    public String preview = "null";
    public String source;
    public String direction;
    public String voteVariant0;
    public String voteVariant1;
    public String voteVariant2;
    public String sku;
    /**
     * The adapter offers funding for state 2; the state is 0 when nothing is stored.
     */
    public byte state;
    public short heightpercent;
    public boolean startfirst;
    public boolean relative;
    public boolean downloaded;
    public boolean funded;
    public long timeAppears;
    public File previewFile;

    final Context context;
    private final File folder;

    public Scene(Context context, String channelFolder, String url) {
        this.context = context;
        this.channelFolder = channelFolder;
        this.url = url;
        folder = new File(Channel.getScenesFolder(context, channelFolder),
                Base64.encode(url.getBytes()).replace('/', '_'));
        Properties p = Utils.loadProperties(getInfoFile());
        // With nothing stored, the fields keep their defaults: preview "null", flags false and
        // numbers 0.
        if (p.isEmpty()) {
            return;
        }
        scene_id = p.getProperty("scene_id");
        title = p.getProperty("title");
        preview = p.getProperty("preview", "null");
        source = p.getProperty("source");
        direction = p.getProperty("direction");
        voteVariant0 = p.getProperty("votevariant0");
        voteVariant1 = p.getProperty("votevariant1");
        voteVariant2 = p.getProperty("votevariant2");
        sku = p.getProperty("sku");
        // A malformed number in the file makes its parse throw, and the constructor fails.
        state = Byte.parseByte(p.getProperty("state", "0"));
        heightpercent = Short.parseShort(p.getProperty("heightpercent", "0"));
        startfirst = Boolean.parseBoolean(p.getProperty("startfirst"));
        relative = Boolean.parseBoolean(p.getProperty("relative"));
        downloaded = Boolean.parseBoolean(p.getProperty("downloaded"));
        funded = Boolean.parseBoolean(p.getProperty("funded"));
        timeAppears = Long.parseLong(p.getProperty("timeAppears", "0"));
    }

    private File getInfoFile() {
        return new File(folder, "scene.properties");
    }

    static String getStoredUrl(File sceneFolder) {
        return Utils.getPropertyFromFile(new File(sceneFolder, "scene.properties"), "url");
    }

    /** Stores the given scene's fields. */
    public void updateScene(Scene scene) {
        // Writes into the argument's own file, not necessarily this one's, and replaces the whole
        // file. A field set to null disappears and reads back as null, or as "null" for preview.
        Properties p = new Properties();
        put(p, "url", scene.url);
        put(p, "scene_id", scene.scene_id);
        put(p, "title", scene.title);
        put(p, "preview", scene.preview);
        put(p, "source", scene.source);
        put(p, "direction", scene.direction);
        put(p, "votevariant0", scene.voteVariant0);
        put(p, "votevariant1", scene.voteVariant1);
        put(p, "votevariant2", scene.voteVariant2);
        put(p, "sku", scene.sku);
        put(p, "state", String.valueOf(scene.state));
        put(p, "heightpercent", String.valueOf(scene.heightpercent));
        put(p, "startfirst", String.valueOf(scene.startfirst));
        put(p, "relative", String.valueOf(scene.relative));
        put(p, "downloaded", String.valueOf(scene.downloaded));
        put(p, "funded", String.valueOf(scene.funded));
        put(p, "timeAppears", String.valueOf(scene.timeAppears));
        Utils.storeProperties(scene.getInfoFile(), p);
    }

    private static void put(Properties p, String name, String value) {
        // Null values are left out, since Properties rejects null.
        if (value != null) {
            p.setProperty(name, value);
        }
    }

    /** The file of frame id; frame 0, the preview, is downloaded from preview when missing. */
    public File getPreviewImageById(int id) {
        File frame = new File(folder, "frame" + id);
        // Only frame 0 is ever fetched, and other ids just name a file that may not exist. The
        // download runs on the calling thread.
        if (id == 0 && !frame.exists() && preview != null && !preview.equals("null")) {
            Utils.downloadFile(preview, frame);
        }
        return frame;
    }

    /** Where the scene's source is kept once downloaded. */
    public File getSourceFile() {
        return new File(folder, "source");
    }

    public static boolean isSceneInFavorites(Context context, Scene scene) {
        return "true".equals(Utils.getPropertyFromFile(new File(context.getFilesDir(), FAVORITES_FILE), scene.url));
    }

    public static void setSceneInFavorites(Context context, Scene scene, boolean favorite) {
        // Unmarking stores "false" rather than removing the key; isSceneInFavorites treats both
        // cases alike.
        Utils.storePropertyToFile(new File(context.getFilesDir(), FAVORITES_FILE), scene.url, String.valueOf(favorite));
    }

    @Override
    public boolean equals(Object other) {
        // Identity rests on the url alone, so scenes with the same url in different channels count
        // as equal.
        return other instanceof Scene && url.equals(((Scene) other).url);
    }

    @Override
    public int hashCode() {
        return url.hashCode();
    }
}
