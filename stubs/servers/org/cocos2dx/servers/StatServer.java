/* Stand-in for the statistics server at stat.example (the real server is not part of this project): records install/update/session reports and offers the newest held release on checkupdate. */
package org.cocos2dx.servers;

import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class StatServer {
    private static final String JSON = "application/json; charset=utf-8";
    private static final List<Map<String, String>> REPORTS = new CopyOnWriteArrayList<>();
    private static final Map<String, Map<String, byte[]>> RELEASES = new ConcurrentHashMap<>();
    private static volatile boolean accepting = true;

    private StatServer() {
    }

    public static List<Map<String, String>> reports() {
        return Collections.unmodifiableList(REPORTS);
    }

    public static void setAccepting(boolean accept) {
        accepting = accept;
    }

    public static void addRelease(String path, String versionName, byte[] apk) {
        RELEASES.computeIfAbsent(path, p -> new ConcurrentHashMap<>()).put(versionName, apk.clone());
    }

    public static void reset() {
        REPORTS.clear();
        RELEASES.clear();
        accepting = true;
    }

    static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (path.startsWith("/apk/") && path.endsWith(".apk")) {
            serveApk(ex, path.substring(5, path.length() - 4));
        } else if (path.equals("/index.php")) {
            report(ex, StandInServers.query(ex));
        } else {
            StandInServers.answer(ex, 404, null, new byte[0]);
        }
    }

    private static void serveApk(HttpExchange ex, String pathAndVersion) throws IOException {
        int slash = pathAndVersion.lastIndexOf('/');
        Map<String, byte[]> versions = slash < 0 ? null : RELEASES.get(pathAndVersion.substring(0, slash));
        byte[] apk = versions == null ? null : versions.get(pathAndVersion.substring(slash + 1));
        if (apk == null) {
            StandInServers.answer(ex, 404, null, new byte[0]);
        } else {
            StandInServers.answer(ex, 200, "application/vnd.android.package-archive", apk);
        }
    }

    private static void report(HttpExchange ex, Map<String, String> query) throws IOException {
        String op = String.valueOf(query.get("op"));
        switch (op) {
            case "install", "update", "session" -> {
                if (!accepting) {
                    StandInServers.answer(ex, 200, JSON, "{\"status\":\"busy\"}");
                    return;
                }
                REPORTS.add(Collections.unmodifiableMap(query));
                StandInServers.answer(ex, 200, JSON, "{\"status\":\"ok\"}");
            }
            case "checkupdate" -> checkUpdate(ex, query.getOrDefault("path", ""), query.getOrDefault("version", ""));
            default -> StandInServers.answer(ex, 400, JSON, "{\"status\":\"unknown op\"}");
        }
    }

    private static void checkUpdate(HttpExchange ex, String path, String version) throws IOException {
        Map<String, byte[]> versions = RELEASES.get(path);
        String url = "";
        if (versions != null && !versions.isEmpty()) {
            version = Collections.max(versions.keySet(), Comparator.comparingDouble(Float::parseFloat));
            url = "http://stat.example/apk/" + path + "/" + version + ".apk";
        }
        StandInServers.answer(ex, 200, JSON, "{\"version_now\":" + StandInServers.quote(version)
                + ",\"url\":" + StandInServers.quote(url) + ",\"path\":" + StandInServers.quote(path) + "}");
    }
}
