/* Stand-in for the redeem code server at redeem.example (the real server is not part of this project): checks signed requests against the codes it holds and spends them when told. */
package org.cocos2dx.servers;

import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class RedeemServer {
    private static final String JSON = "application/json; charset=utf-8";
    private static final Map<String, Integer> CODES = new ConcurrentHashMap<>();
    private static final Set<String> SPENT = ConcurrentHashMap.newKeySet();

    private RedeemServer() {
    }

    public static void addCode(String code, int coins) {
        CODES.put(code, coins);
    }

    public static boolean isSpent(String code) {
        return SPENT.contains(code);
    }

    public static void reset() {
        CODES.clear();
        SPENT.clear();
    }

    public static long sign(String s) {
        if (s == null || s.length() == 0) return 0x1;
        long sign = 0;
        for (int i = s.length() - 1; i >= 0; i--) {
            char c = s.charAt(i);
            sign = sign << 6 & 0x0FFFFFFF;
            sign = sign + c + (c << 14);
            long high = sign & 0xFE00000;
            if (high != 0) sign = sign ^ (high >> 21);
        }
        return sign;
    }

    static void handle(HttpExchange ex) throws IOException {
        if (!ex.getRequestURI().getPath().equals("/bydr/index.php")) {
            StandInServers.answer(ex, 404, null, new byte[0]);
            return;
        }
        Map<String, String> query = new HashMap<>();
        for (String[] pair : StandInServers.pairs(ex)) {
            query.putIfAbsent(pair[0].substring(pair[0].lastIndexOf('/') + 1), pair[1]);
        }
        String code = query.getOrDefault("code", "");
        String timestamp = query.getOrDefault("timestamp", "");
        String status = query.getOrDefault("status", "");
        Integer coins = CODES.get(code);
        String reply;
        if (!String.valueOf(sign(code + "," + timestamp + "," + status)).equals(query.get("sign"))) {
            reply = "{\"status\":\"bad sign\"}";
        } else if (coins == null) {
            reply = "{\"status\":\"invalid code\"}";
        } else if (status.equals("used")) {
            SPENT.add(code);
            reply = "{\"status\":\"ok\"}";
        } else if (SPENT.contains(code)) {
            reply = "{\"status\":\"code used\"}";
        } else {
            String info = String.valueOf(coins);
            reply = "{\"status\":\"ok\",\"info\":" + StandInServers.quote(info)
                    + ",\"sign\":" + StandInServers.quote(String.valueOf(sign(info + "," + timestamp))) + "}";
        }
        StandInServers.answer(ex, 200, JSON, reply);
    }
}
