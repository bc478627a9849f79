/* Stand-in for the game's remote servers (the real servers are not part of this project): one local HTTP server that hands each request to the stand-in for its Host header. */
package org.cocos2dx.servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

public final class StandInServers {
    private static final Map<String, HttpHandler> HOSTS = Map.of(
            "stat.example", StatServer::handle,
            "switching.ads.example", AdsSwitchingServer::handle,
            "redeem.example", RedeemServer::handle,
            "www.jalvatia.org", AdNetworkServer::handle,
            "www.adnet-sdk.example", AdNetworkServer::handle,
            "api.weibo.cn", WeiboSmsServer::handle);

    private static HttpServer server;

    private StandInServers() {
    }

    public static synchronized void start() {
        if (server != null) {
            return;
        }
        int port = Integer.getInteger("standin.port", 80);
        HttpServer created;
        try {
            created = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        created.setExecutor(Executors.newFixedThreadPool(4, task -> {
            Thread thread = new Thread(task, "stand-in-server");
            thread.setDaemon(true);
            return thread;
        }));
        created.createContext("/", StandInServers::dispatch);
        Thread starter = new Thread(created::start, "stand-in-daemon-starter");
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        server = created;
    }

    private static void dispatch(HttpExchange ex) throws IOException {
        String host = ex.getRequestHeaders().getFirst("Host");
        host = host == null ? "" : host.toLowerCase(Locale.ROOT);
        int colon = host.indexOf(':');
        if (colon >= 0) {
            host = host.substring(0, colon);
        }
        HttpHandler handler = HOSTS.get(host);
        if (handler == null) {
            answer(ex, 404, null, new byte[0]);
        } else {
            handler.handle(ex);
        }
    }

    static List<String[]> pairs(HttpExchange ex) {
        List<String[]> pairs = new ArrayList<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw == null) {
            return pairs;
        }
        for (String part : raw.split("&")) {
            if (part.isEmpty()) {
                continue;
            }
            int eq = part.indexOf('=');
            String key = eq < 0 ? part : part.substring(0, eq);
            pairs.add(new String[] {key, eq < 0 ? "" : decode(part.substring(eq + 1))});
        }
        return pairs;
    }

    private static String decode(String raw) {
        try {
            return URLDecoder.decode(raw, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return raw;
        }
    }

    static Map<String, String> query(HttpExchange ex) {
        Map<String, String> query = new LinkedHashMap<>();
        for (String[] pair : pairs(ex)) {
            query.putIfAbsent(pair[0], pair[1]);
        }
        return query;
    }

    static String quote(String s) {
        StringBuilder out = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') {
                out.append('\\').append(c);
            } else if (c < 0x20) {
                out.append(String.format("\\u%04x", (int) c));
            } else {
                out.append(c);
            }
        }
        return out.append('"').toString();
    }

    static void answer(HttpExchange ex, int status, String contentType, String body) throws IOException {
        answer(ex, status, contentType, body.getBytes(StandardCharsets.UTF_8));
    }

    static void answer(HttpExchange ex, int status, String contentType, byte[] body) throws IOException {
        if (contentType != null) {
            ex.getResponseHeaders().set("Content-Type", contentType);
        }
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
        ex.close();
    }
}
