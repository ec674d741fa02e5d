// Stand-in for the ad server (getAd, registerDevice and banner images), in process on 127.0.0.1.
package com.welvinor.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AdServer {
    /** Seed ads by reply slot ("start", "exits"); a test may change or drop them. */
    public final Map<String, JSONObject> ads = new ConcurrentHashMap<>();
    /** Registration ids received by registerDevice. */
    public final List<String> registered = new CopyOnWriteArrayList<>();
    private final HttpServer http;

    public AdServer() throws IOException, JSONException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/api/getAd", ex -> reply(ex, "application/json", getAd().getBytes("UTF-8")));
        http.createContext("/api/registerDevice", ex -> {
            String id = query(ex).get("reg_id");
            // Any non-empty reg_id is kept and answered with status 1; a missing or empty one gets
            // status 0 and is not kept.
            if (id != null && !id.isEmpty()) registered.add(id);
            reply(ex, "application/json", ("{\"status\":" + (id == null || id.isEmpty() ? 0 : 1) + "}").getBytes("UTF-8"));
        });
        http.createContext("/banner/", this::banner);
        http.start();
        ads.put("start", ad("start", "market://details?id=com.example.game"));
        ads.put("exits", ad("exit", "http://ads.example/promo"));
    }

    /** The ad server address as the app's setting takes it (getAd / registerDevice appended). */
    public String url() {
        return host() + "/api/";
    }

    /** Address of a banner image this server draws (any name). */
    public String bannerUrl(String name) {
        return host() + "/banner/" + name + ".png";
    }

    public void stop() {
        http.stop(0);
    }

    private String host() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    private JSONObject ad(String name, String link) throws JSONException {
        return new JSONObject().put("status", 1).put("link", link).put("banner", bannerUrl(name));
    }

    private String getAd() {
        try {
            JSONObject data = new JSONObject();
            for (Map.Entry<String, JSONObject> e : ads.entrySet()) {
                // Each slot's single ad is wrapped in a one-element array; a slot removed from ads
                // is left out of the reply.
                data.put(e.getKey(), new JSONArray().put(e.getValue()));
            }
            return new JSONObject().put("status", 1).put("data", data).toString();
        } catch (JSONException e) {
            return "{\"status\":0}";
        }
    }

    /** Serves a banner as a PNG in one colour taken from its name; other paths are not found. */
    private void banner(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring("/banner/".length());
        if (!name.endsWith(".png")) {
            reply(ex, "text/plain", null);
            return;
        }
        BufferedImage img = new BufferedImage(320, 100, BufferedImage.TYPE_INT_RGB);
        // One flat colour fixed by the name's hash, so the same name always draws the same image,
        // rather than real artwork.
        Color c = new Color(name.hashCode() & 0xffffff);
        for (int y = 0; y < img.getHeight(); y++) {
            for (int x = 0; x < img.getWidth(); x++) img.setRGB(x, y, c.getRGB());
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        reply(ex, "image/png", out.toByteArray());
    }

    private static Map<String, String> query(HttpExchange ex) throws IOException {
        Map<String, String> map = new HashMap<>();
        String q = ex.getRequestURI().getRawQuery();
        for (String pair : q == null ? new String[0] : q.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return map;
    }

    /** Sends the body with status 200, or 404 when there is none. */
    private static void reply(HttpExchange ex, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
        if (body != null) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(body);
            }
        }
        ex.close();
    }
}
