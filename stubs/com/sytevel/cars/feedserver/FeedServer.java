// Stand-in for the feed server, for the start example and the tests: it runs inside the app's JVM on a free
// loopback port (reach it through http.proxyHost/http.proxyPort, so that the app's HOST stays as written).
// It answers rest/channel/getMult from stubs/feed.json, read at every request, and serves stubs/img/.
package com.sytevel.cars.feedserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sytevel.cars.util.HelloWorld;
import com.sytevel.cars.util.PkcsCrypt;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

public class FeedServer implements HttpHandler {

    static final String[] CHANNEL_FIELDS = {"votevariant0", "votevariant1", "votevariant2"};
    static final String[] SCENE_FIELDS = {"scene_id", "url", "title", "state", "heightpercent", "startfirst",
            "relative", "direction", "votevariant0", "votevariant1", "votevariant2", "sku"};

    private final File folder;
    private final HttpServer server;
    /** The encrypted RSA-2048 public key made at start, sent as each channel's app. */
    private final String app;

    public FeedServer(File folder) throws Exception {
        this.folder = folder;
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        String publicKey = Base64.getEncoder().encodeToString(generator.generateKeyPair().getPublic().getEncoded());
        HelloWorld hello = new HelloWorld(null);
        app = PkcsCrypt.bytesToHex(new PkcsCrypt(hello.getFour(), hello.getFive()).encrypt(publicKey));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.equals("/rest/channel/getMult")) {
                String host = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/";
                reply(exchange, 200, answer(exchange.getRequestURI().getRawQuery(), host).getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/img/") && new File(folder, path).isFile()) {
                reply(exchange, 200, Files.readAllBytes(new File(folder, path).toPath()));
            } else {
                reply(exchange, 404, new byte[0]);
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply(exchange, 500, new byte[0]);
        }
    }

    private static void reply(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The channels asked for by their base64 ids and, with related=yes, their related channels. */
    String answer(String query, String host) throws Exception {
        Map<String, String> params = new LinkedHashMap<String, String>();
        for (String pair : (query == null ? "" : query).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        JSONArray stored = new JSONObject(new String(Files.readAllBytes(new File(folder, "feed.json").toPath()),
                StandardCharsets.UTF_8)).getJSONArray("channels");
        Map<String, JSONObject> channels = new LinkedHashMap<String, JSONObject>();
        for (int i = 0; i < stored.length(); i++) {
            channels.put(stored.getJSONObject(i).getString("url"), stored.getJSONObject(i));
        }
        Map<String, JSONObject> asked = new LinkedHashMap<String, JSONObject>();
        String ids = params.get("ids");
        for (String id : (ids == null ? "" : ids).split(",")) {
            String name = new String(Base64.getDecoder().decode(id), StandardCharsets.UTF_8);
            JSONObject channel = channels.get(name);
            if (channel == null) {
                continue;
            }
            asked.put(name, channel);
            JSONArray related = channel.optJSONArray("related");
            for (int i = 0; related != null && "yes".equals(params.get("related")) && i < related.length(); i++) {
                if (channels.containsKey(related.getString(i))) {
                    asked.put(related.getString(i), channels.get(related.getString(i)));
                }
            }
        }
        JSONArray data = new JSONArray();
        for (JSONObject channel : asked.values()) {
            data.put(channelJson(channel, host));
        }
        return new JSONObject().put("errorcode", 0).put("data", data).toString();
    }

    private JSONObject channelJson(JSONObject stored, String host) throws Exception {
        JSONObject channel = new JSONObject();
        channel.put("url", stored.getString("url"));
        channel.put("title", webSafe(stored, "title"));
        channel.put("description", webSafe(stored, "description"));
        for (String field : CHANNEL_FIELDS) {
            channel.put(field, stored.isNull(field) ? JSONObject.NULL : stored.get(field));
        }
        JSONArray related = stored.optJSONArray("related");
        StringBuilder relatedIds = new StringBuilder();
        for (int i = 0; related != null && i < related.length(); i++) {
            relatedIds.append(i > 0 ? "," : "").append(encode(related.getString(i)));
        }
        channel.put("related", related == null ? JSONObject.NULL : relatedIds.toString());
        channel.put("sharelink", stored.isNull("sharelink") ? JSONObject.NULL : encode(stored.getString("sharelink")));
        channel.put("picture", onHost(stored, "picture", host));
        channel.put("app", app);
        JSONArray scenes = new JSONArray();
        JSONArray storedScenes = stored.getJSONArray("scenes");
        for (int i = 0; i < storedScenes.length(); i++) {
            JSONObject storedScene = storedScenes.getJSONObject(i);
            JSONObject scene = new JSONObject();
            for (String field : SCENE_FIELDS) {
                scene.put(field, storedScene.isNull(field) ? JSONObject.NULL : storedScene.get(field));
            }
            scene.put("preview", onHost(storedScene, "preview", host));
            scene.put("source", onHost(storedScene, "source", host));
            scenes.put(scene);
        }
        channel.put("scenes", scenes);
        return channel;
    }

    private static Object onHost(JSONObject stored, String field, String host) {
        return stored.isNull(field) ? JSONObject.NULL : host + stored.optString(field);
    }

    private static String encode(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    private static Object webSafe(JSONObject stored, String field) {
        return stored.isNull(field) ? JSONObject.NULL
                : Base64.getUrlEncoder().encodeToString(stored.optString(field).getBytes(StandardCharsets.UTF_8));
    }
}
