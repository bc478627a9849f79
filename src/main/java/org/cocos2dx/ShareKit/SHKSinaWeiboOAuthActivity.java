/*
 * Shows the OAuth authorization page from the intent's data URI in a full-window WebView and hands
 * off as soon as that page navigates. A URL starting with SHKSinaWeibo.callbackUriHeader goes to
 * SHKOAuthActivity with the URL as data, carrying the verifier. Any other URL opens in an external
 * viewer, and either way this activity finishes.
 */
package org.cocos2dx.ShareKit;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class SHKSinaWeiboOAuthActivity extends Activity {

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    
        Uri uri = getIntent().getData();
        final WebView web = new WebView(this);
        // requestWindowFeature has to come before setContentView, or the window throws.
        requestWindowFeature(Window.FEATURE_PROGRESS);
        setContentView(web);
        web.requestFocus();
        web.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        web.loadUrl(uri.toString());
        web.setWebViewClient(new WebViewClient() {
            // Returning true stops the WebView from following any navigation itself; the URL is
            // handed to another activity instead.
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Intent intent = new Intent();
                intent.setData(Uri.parse(url));
                if(url.startsWith(SHKSinaWeibo.callbackUriHeader)) {
                	intent.setClass(SHKSinaWeiboOAuthActivity.this, SHKOAuthActivity.class);
                }else {
                	intent.setAction(android.content.Intent.ACTION_VIEW);
                }
                startActivity(intent);
                SHKSinaWeiboOAuthActivity.this.finish();
            return true;
            }
        }
        );
        web.setWebChromeClient(new WebChromeClient() {
  				@Override
  				public boolean onJsAlert(WebView view, String url,
  						String message, JsResult result) {
  					return super.onJsAlert(view, url, message, result);
  				}

  				@Override
  				public boolean onJsConfirm(WebView view, String url,
  						String message, JsResult result) {
  					return super.onJsConfirm(view, url, message, result);
  				}

  				@Override
  				public boolean onJsPrompt(WebView view, String url,
  						String message, String defaultValue, JsPromptResult result) {
  					return super.onJsPrompt(view, url, message, defaultValue, result);
  				}

  				@Override
  				public void onProgressChanged(WebView view, int newProgress) {
  					// WebView reports progress from 0 to 100 while the window feature expects 0 to
  					// 10000, so 45 becomes 4500.
  					SHKSinaWeiboOAuthActivity.this.getWindow().setFeatureInt(Window.FEATURE_PROGRESS, newProgress * 100);
  					super.onProgressChanged(view, newProgress);
  				}

        });// 显示进度条
        web.getSettings().setJavaScriptEnabled(true);
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }
}
