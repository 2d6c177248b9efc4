// Stand-in for the picks ad server that com.cmcm.picks talks to: a small HTTP server on
// 127.0.0.1 serving from the data files under stubs/data/picks. "{server}" in a served text file
// becomes this server's address.
//   GET /ads?posid=&offset=&count=  the ads of ads.json listed for posid, from offset, at most count:
//                                   {"code":0,"ads":[...]}; none there: {"code":113}
//   GET a path in redirects.json     302 to the url it names
//   GET /track/<event>               200, empty (tracking pixel)
//   GET any other path               that file under the data folder, 404 if missing
// Every request's path and query is kept in requests().
package com.telbenex.stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PicksServer {
    private final File dataDir;
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private HttpServer server;

    public PicksServer() {
        this(new File("stubs/data/picks"));
    }

    public PicksServer(File dataDir) {
        this.dataDir = dataDir;
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public List<String> requests() {
        return new ArrayList<String>(requests);
    }

    private String read(String name) throws IOException {
        String text = new String(Files.readAllBytes(new File(dataDir, name).toPath()), StandardCharsets.UTF_8);
        return text.replace("{server}", url());
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        requests.add(query == null ? path : path + "?" + query);
        try {
            JSONObject redirects = new JSONObject(read("redirects.json"));
            if (path.equals("/ads")) {
                send(exchange, 200, "application/json; charset=utf-8", ads(query).getBytes(StandardCharsets.UTF_8));
            } else if (redirects.has(path)) {
                exchange.getResponseHeaders().set("Location", redirects.getString(path));
                send(exchange, 302, null, new byte[0]);
            } else if (path.startsWith("/track/")) {
                send(exchange, 200, "text/plain", new byte[0]);
            } else {
                File file = new File(dataDir, path.substring(1));
                if (!file.isFile() || path.contains("..")) {
                    send(exchange, 404, "text/plain", new byte[0]);
                } else if (path.endsWith(".xml") || path.endsWith(".html") || path.endsWith(".json")) {
                    String type = path.endsWith(".xml") ? "text/xml" : path.endsWith(".html") ? "text/html" : "application/json";
                    send(exchange, 200, type + "; charset=utf-8", read(path.substring(1)).getBytes(StandardCharsets.UTF_8));
                } else {
                    send(exchange, 200, path.endsWith(".png") ? "image/png" : "video/mp4", Files.readAllBytes(file.toPath()));
                }
            }
        } catch (Exception e) {
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private String ads(String query) throws Exception {
        Map<String, String> params = new HashMap<String, String>();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int eq = pair.indexOf('=');
            params.put(eq < 0 ? pair : pair.substring(0, eq), eq < 0 ? "" : pair.substring(eq + 1));
        }
        JSONArray all = new JSONObject(read("ads.json")).optJSONArray(String.valueOf(params.get("posid")));
        int offset = params.containsKey("offset") ? Integer.parseInt(params.get("offset")) : 0;
        int count = params.containsKey("count") ? Integer.parseInt(params.get("count")) : 10;
        JSONArray ads = new JSONArray();
        for (int i = offset; all != null && i < all.length() && ads.length() < count; i++) {
            ads.put(all.get(i));
        }
        if (ads.length() == 0) {
            return new JSONObject().put("code", 113).toString();
        }
        return new JSONObject().put("code", 0).put("ads", ads).toString();
    }

    private void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        if (type != null) {
            exchange.getResponseHeaders().set("Content-Type", type);
        }
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
