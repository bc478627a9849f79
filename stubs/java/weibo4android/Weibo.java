/*
 * Stand-in for the Weibo sign-in and social service's client (an outside service, not served
 * here). The service is kept on the device: it signs in the accounts that it holds, refuses other
 * passwords, and keeps what each signed-in account posts.
 */
package weibo4android;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import weibo4android.http.AccessToken;
import weibo4android.http.RequestToken;

public class Weibo {
    public static String CONSUMER_KEY = "";
    public static String CONSUMER_SECRET = "";

    private static final String AUTHORIZE_URL = "http://api.weibo.cn/oauth/authorize";

    private static final Map<String, String> passwords = new ConcurrentHashMap<String, String>();
    // access token -> account
    private static final Map<String, String> signedIn = new ConcurrentHashMap<String, String>();
    private static final List<String> posts = new CopyOnWriteArrayList<String>();

    private String token = null;

    /** An account that the service holds. */
    public static void addAccount(String account, String password) {
        passwords.put(account, password);
    }

    /** What was posted, as "account: text" (and " [image file]" for an image). */
    public static List<String> getPosts() {
        return posts;
    }

    /** The service's sign-in page: the account authorizes a request token and gets its verifier. */
    public static String authorize(RequestToken requestToken, String account, String password)
            throws WeiboException {
        checkPassword(account, password);
        return requestToken.authorize(account);
    }

    public static AccessToken signIn(String account) {
        AccessToken accessToken = new AccessToken(UUID.randomUUID().toString(), UUID.randomUUID().toString());
        signedIn.put(accessToken.getToken(), account);
        return accessToken;
    }

    private static void checkPassword(String account, String password) throws WeiboException {
        if (account == null || password == null || !password.equals(passwords.get(account))) {
            throw new WeiboException("Sign-in refused for " + account);
        }
    }

    public void setToken(String token, String tokenSecret) {
        // The secret is ignored and only the token picks the signed-in account, unlike
        // weibo4android, which signs each request with both.
        this.token = token;
    }

    public AccessToken getXAuthAccessToken(String account, String password) throws WeiboException {
        checkPassword(account, password);
        return signIn(account);
    }

    public RequestToken getOAuthRequestToken(String callbackURL) throws WeiboException {
        // The request token is made on the device and never fetched from the service; only an
        // empty consumer key is refused.
        if (CONSUMER_KEY.length() == 0) {
            throw new WeiboException("No consumer key");
        }
        return new RequestToken(UUID.randomUUID().toString(), AUTHORIZE_URL, callbackURL);
    }

    /**
     * updateStatus and uploadStatus return nothing here, while weibo4android returns the posted
     * Status.
     */
    public void updateStatus(String status) throws WeiboException {
        posts.add(account() + ": " + status);
    }

    public void uploadStatus(String status, File image) throws WeiboException {
        posts.add(account() + ": " + status + " [" + image.getName() + "]");
    }

    private String account() throws WeiboException {
        String account = token == null ? null : signedIn.get(token);
        if (account == null) {
            throw new WeiboException("Not signed in");
        }
        return account;
    }
}
