/*
 * Keeps one shared Weibo client and the OAuth request and access tokens in a lazily created
 * singleton. This lets the separate activities of the sign-in flow see the same state.
 */
package org.cocos2dx.ShareKit;

import weibo4android.Weibo;
import weibo4android.http.AccessToken;
import weibo4android.http.RequestToken;

public class OAuthConstant {
	private static OAuthConstant instance = null;

	private Weibo weibo = null;
	private RequestToken requestToken = null;
	private AccessToken accessToken = null;

	/**
	 * Synchronized so that concurrent first calls still create only one instance.
	 */
	public static synchronized OAuthConstant getInstance() {
		if (instance == null) {
			instance = new OAuthConstant();
		}
		return instance;
	}

	public synchronized Weibo getWeibo() {
		if (weibo == null) {
			weibo = new Weibo();
		}
		return weibo;
	}

	public RequestToken getRequestToken() {
		return requestToken;
	}

	public void setRequestToken(RequestToken requestToken) {
		this.requestToken = requestToken;
	}

	public AccessToken getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(AccessToken accessToken) {
		this.accessToken = accessToken;
	}

	/**
	 * Needs a non-null access token to be set first; otherwise this throws NullPointerException,
	 * and so does getTokenSecret.
	 */
	public String getToken() {
		return accessToken.getToken();
	}

	public String getTokenSecret() {
		return accessToken.getTokenSecret();
	}
}
