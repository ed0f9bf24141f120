/*
 * Reads and writes properties files and downloads URLs to streams or files. The properties helpers
 * share one class-wide lock, so the load, change and store inside storePropertyToFile cannot
 * interleave with another load or store through them. The network helpers block and must run off
 * the main thread.
 */
package com.sytevel.cars.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Properties;

public class Utils {

    public static String getPropertyFromFile(File file, String name) {
        return loadProperties(file).getProperty(name);
    }

    public static synchronized void storePropertyToFile(File file, String name, String value) {
        Properties properties = loadProperties(file);
        properties.setProperty(name, value);
        storeProperties(file, properties);
    }

    static synchronized void storeProperties(File file, Properties properties) {
        // Parent folders are created first, so the first write into a new channel or scene folder
        // works.
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            properties.store(out, null);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    static synchronized Properties loadProperties(File file) {
        Properties properties = new Properties();
        // A missing file gives empty properties, which Scene's constructor reads as nothing
        // stored.
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                properties.load(in);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return properties;
    }

    /** Downloads url into file; false when it could not. Not for the main thread. */
    public static boolean downloadFile(String url, File file) {
        file.getParentFile().mkdirs();
        // The body goes to file + ".part" and is renamed only after the stream has closed, so the
        // target appears only once the whole body is written. The method also returns false when
        // the rename fails.
        File part = new File(file.getPath() + ".part");
        try (OutputStream out = new FileOutputStream(part)) {
            if (!fetch(url, out)) {
                return false;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return part.renameTo(file);
    }

    /** GET of url, its body written to out; false on any failure. Not for the main thread. */
    static boolean fetch(String url, OutputStream out) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // 15 s to connect and 30 s per read. A timeout surfaces as an IOException, so fetch
            // returns false.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            // Any status other than 200 is a failure, and nothing is written.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
