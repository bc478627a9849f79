/*
 * Stand-in for the Weibo sign-in and social service's client (an outside service, not served
 * here): a plain HTTP GET.
 */
package weibo4android.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import weibo4android.WeiboException;

public class HttpClient {
    /**
     * Requests go out unsigned, and a status of 400 or more still gives a Response, where
     * weibo4android throws a WeiboException.
     */
    public Response get(String url) throws WeiboException {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            int status = conn.getResponseCode();
            InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (in != null) {
                byte[] buf = new byte[4096];
                for (int n; (n = in.read(buf)) > 0;) {
                    body.write(buf, 0, n);
                }
                in.close();
            }
            conn.disconnect();
            return new Response(status, body.toString("UTF-8"));
        } catch (IOException e) {
            throw new WeiboException(e);
        }
    }
}
