// Stand-in for the theme-list server: HTTP on 127.0.0.1 (a free port), serving pages of themes from
// a data file (default stubs/data/themes.json) and one placeholder PNG (stubs/data/preview.png)
// for every preview url.
//   GET <url()>themes?type=<list type>&key=<theme key>&page=<1..>&size=<n>
//     -> {"page":p,"hasMore":bool,"themes":[{"package","title","author","downloads","recommend",
//        "preview"}]}; the theme whose package is the key is left out (related themes of it).
//   GET <url()>preview/<package>.png -> the placeholder PNG.
package com.telbenex.stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each themes request rereads the data file, drops the theme whose package equals key, adds
 * preview links built from url(), and slices the rest by page and size, so page 2 of size 10 gives
 * items 10 to 19. A missing page or size, or a query pair without '=', answers 400 with the
 * exception text. start() must run before url() or stop().
 */
public class ThemeListServer {
    private final String dataFile;
    private HttpServer server;

    public ThemeListServer() {
        this("stubs/data/themes.json");
    }

    public ThemeListServer(String dataFile) {
        this.dataFile = dataFile;
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/themes", this::themes);
        server.createContext("/api/preview/", this::preview);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** The base url the app's theme_server_url setting takes. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/api/";
    }

    private void themes(HttpExchange exchange) throws IOException {
        try {
            Map<String, String> query = new HashMap<>();
            String raw = exchange.getRequestURI().getRawQuery();
            for (String pair : raw == null ? new String[0] : raw.split("&")) {
                int eq = pair.indexOf('=');
                query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
            int page = Integer.parseInt(query.get("page"));
            int size = Integer.parseInt(query.get("size"));
            JSONArray all = new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)),
                    StandardCharsets.UTF_8)).getJSONArray("themes");
            JSONArray related = new JSONArray();
            for (int i = 0; i < all.length(); i++) {
                JSONObject theme = all.getJSONObject(i);
                if (!theme.getString("package").equals(query.get("key"))) {
                    theme.put("preview", url() + "preview/" + theme.getString("package") + ".png");
                    related.put(theme);
                }
            }
            JSONArray themes = new JSONArray();
            for (int i = (page - 1) * size; i >= 0 && i < Math.min(page * size, related.length()); i++) {
                themes.put(related.get(i));
            }
            JSONObject body = new JSONObject().put("page", page).put("themes", themes)
                    .put("hasMore", page * size < related.length());
            send(exchange, 200, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            send(exchange, 400, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private void preview(HttpExchange exchange) throws IOException {
        send(exchange, 200, "image/png", Files.readAllBytes(Paths.get("stubs/data/preview.png")));
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body)
            throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
