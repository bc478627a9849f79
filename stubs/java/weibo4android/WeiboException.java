/* Stand-in for the Weibo sign-in and social service's client (an outside service, not served here). */
package weibo4android;

public class WeiboException extends Exception {
    public WeiboException(String msg) {
        super(msg);
    }

    public WeiboException(Exception cause) {
        super(cause);
    }
}
