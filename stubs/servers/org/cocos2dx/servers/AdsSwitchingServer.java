/* Stand-in for the ads switching server at switching.ads.example (the real server is not part of this project): answers the ad configuration held for the requesting appid. */
package org.cocos2dx.servers;

import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class AdsSwitchingServer {
    private record Config(boolean adMob, int interval, int duration) {
    }

    private static final Map<String, Config> CONFIGS = new ConcurrentHashMap<>();
    private static final List<String> REQUESTS = new CopyOnWriteArrayList<>();

    private AdsSwitchingServer() {
    }

    public static void setConfig(String appid, boolean adMob, int interval, int duration) {
        CONFIGS.put(appid, new Config(adMob, interval, duration));
    }

    public static List<String> requests() {
        return Collections.unmodifiableList(REQUESTS);
    }

    public static void reset() {
        CONFIGS.clear();
        REQUESTS.clear();
    }

    static void handle(HttpExchange ex) throws IOException {
        if (!ex.getRequestURI().getPath().equals("/v1/")) {
            StandInServers.answer(ex, 404, null, new byte[0]);
            return;
        }
        Map<String, String> query = StandInServers.query(ex);
        String appid = query.getOrDefault("appid", "");
        REQUESTS.add("appid=" + appid + "&ver=" + query.getOrDefault("ver", ""));
        Config config = CONFIGS.get(appid);
        if (config == null) {
            StandInServers.answer(ex, 404, null, new byte[0]);
            return;
        }
        StandInServers.answer(ex, 200, "application/json; charset=utf-8",
                "{\"other-sdks\":{\"AdMob\":" + (config.adMob() ? 1 : 0) + "},\"JalvaTia\":{\"Impress-Interval\":"
                + config.interval() + ",\"Impress-Duration\":" + config.duration() + "}}");
    }
}
