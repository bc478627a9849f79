/* Stand-in for the Weibo sign-in and social service's client (an outside service, not served here). */
package weibo4android.http;

import weibo4android.WeiboException;

public class Response {
    private final int statusCode;
    private final String body;

    Response(int statusCode, String body) {
        this.statusCode = statusCode;
        this.body = body;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String asString() throws WeiboException {
        return body;
    }
}
