/*
 * Stand-in for the Weibo sign-in and social service's client (an outside service, not served
 * here). A request token becomes an access token once its account has authorized it on the
 * service's page and the verifier that the page gave comes back.
 */
package weibo4android.http;

import java.util.UUID;

import weibo4android.Weibo;
import weibo4android.WeiboException;

public class RequestToken {
    private final String token;
    private final String authorizeURL;
    private final String callbackURL;
    private String account = null;
    private String verifier = null;

    public RequestToken(String token, String authorizeURL, String callbackURL) {
        this.token = token;
        this.authorizeURL = authorizeURL;
        this.callbackURL = callbackURL;
    }

    public String getToken() {
        return token;
    }

    public String getAuthenticationURL() {
        return authorizeURL + "?oauth_token=" + token;
    }

    /** Where the service's page sends the browser once the account has authorized the token. */
    public String getCallbackURL() {
        return callbackURL + "?oauth_token=" + token + "&oauth_verifier=" + verifier;
    }

    public String authorize(String account) {
        this.account = account;
        verifier = UUID.randomUUID().toString().substring(0, 8);
        return verifier;
    }

    public AccessToken getAccessToken(String oauthVerifier) throws WeiboException {
        // The verifier is checked and the access token made on the device, where weibo4android
        // exchanges them with the service over HTTP.
        if (verifier == null || !verifier.equals(oauthVerifier)) {
            throw new WeiboException("Request token not authorized");
        }
        return Weibo.signIn(account);
    }
}
