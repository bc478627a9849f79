/* Stand-in for the ad network servers at www.jalvatia.org and www.adnet-sdk.example (the real servers are not part of this project): records device connects, user ids and registers, and verifies completed pay-per-actions. */
package org.cocos2dx.servers;

import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class AdNetworkServer {
    private static final String TEXT = "text/plain; charset=utf-8";
    private static final Map<String, String> APPS = new ConcurrentHashMap<>();
    private static final List<Map<String, String>> CONNECTS = new CopyOnWriteArrayList<>();
    private static final List<String> ACTIONS = new CopyOnWriteArrayList<>();
    private static final List<String> USER_IDS = new CopyOnWriteArrayList<>();
    private static final List<String> REGISTERS = new CopyOnWriteArrayList<>();

    private AdNetworkServer() {
    }

    public static void addApp(String appId, String secretKey) {
        APPS.put(appId, secretKey);
    }

    public static List<Map<String, String>> connects() {
        return Collections.unmodifiableList(CONNECTS);
    }

    public static List<String> actions() {
        return Collections.unmodifiableList(ACTIONS);
    }

    public static List<String> userIds() {
        return Collections.unmodifiableList(USER_IDS);
    }

    public static List<String> registers() {
        return Collections.unmodifiableList(REGISTERS);
    }

    public static void reset() {
        APPS.clear();
        CONNECTS.clear();
        ACTIONS.clear();
        USER_IDS.clear();
        REGISTERS.clear();
    }

    static void handle(HttpExchange ex) throws IOException {
        Map<String, String> query = StandInServers.query(ex);
        switch (ex.getRequestURI().getPath()) {
            case "/click/connect" -> {
                if (query.containsKey("verifier")) {
                    action(ex, query);
                } else {
                    CONNECTS.add(Collections.unmodifiableMap(query));
                    boolean known = APPS.containsKey(query.getOrDefault("app_id", ""));
                    StandInServers.answer(ex, 200, TEXT, known ? "ok" : "unknown app");
                }
            }
            case "/click/set_publisher_user_id" -> {
                if (query.containsKey("publisher_user_id")) {
                    USER_IDS.add(query.get("publisher_user_id"));
                }
                StandInServers.answer(ex, 200, TEXT, "ok");
            }
            case "/click/add_register" -> {
                String userinfo = query.getOrDefault("userinfo", "");
                if (!userinfo.isEmpty()) {
                    REGISTERS.add(userinfo);
                }
                StandInServers.answer(ex, 200, TEXT, userinfo.isEmpty() ? "0" : "1");
            }
            default -> StandInServers.answer(ex, 404, null, new byte[0]);
        }
    }

    private static void action(HttpExchange ex, Map<String, String> query) throws IOException {
        List<String> appIds = StandInServers.pairs(ex).stream()
                .filter(pair -> pair[0].equals("app_id")).map(pair -> pair[1]).toList();
        String timestamp = query.get("timestamp");
        // the app_id is the action's; the verifier is signed by the app that the action belongs to
        boolean success = appIds.size() == 1 && timestamp != null && APPS.entrySet().stream().anyMatch(app -> query.get("verifier")
                .equals(sha256(app.getKey() + ":" + query.getOrDefault("udid", "") + ":" + timestamp + ":" + app.getValue())));
        if (success) {
            ACTIONS.add(appIds.get(0));
        }
        StandInServers.answer(ex, 200, "text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<PBConnectReturnObject><Success>" + success + "</Success></PBConnectReturnObject>");
    }

    private static String sha256(String s) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(digest);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
