/* Stand-in for the Weibo SMS number server at api.weibo.cn (the real server is not part of this project): answers the SMS number held for each carrier as XML. */
package org.cocos2dx.servers;

import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public final class WeiboSmsServer {
    private static final Map<String, String> NUMBERS = new LinkedHashMap<>();
    private static final AtomicInteger REQUESTS = new AtomicInteger();

    static {
        reset();
    }

    private WeiboSmsServer() {
    }

    public static synchronized void setNumber(String carrier, String number) {
        NUMBERS.put(carrier, number);
    }

    public static int requests() {
        return REQUESTS.get();
    }

    public static synchronized void reset() {
        NUMBERS.clear();
        NUMBERS.put("cmcc", "10690000001");
        NUMBERS.put("unicom", "10690000002");
        NUMBERS.put("telecom", "10690000003");
        NUMBERS.put("fallback", "10690000004");
        REQUESTS.set(0);
    }

    static void handle(HttpExchange ex) throws IOException {
        if (!ex.getRequestURI().getPath().equals("/interface/f/ttt/v3/getwmsmsnum.php")) {
            StandInServers.answer(ex, 404, null, new byte[0]);
            return;
        }
        REQUESTS.incrementAndGet();
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><numbers>");
        synchronized (WeiboSmsServer.class) {
            NUMBERS.forEach((carrier, number) -> xml.append('<').append(carrier).append('>')
                    .append(escape(number)).append("</").append(carrier).append('>'));
        }
        StandInServers.answer(ex, 200, "text/xml; charset=utf-8", xml.append("</numbers>").toString());
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
