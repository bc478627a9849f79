/*
 * Shows an edit screen for the text of a pending share once an access token exists, and posts that
 * text from a background thread. onCreate first tries to trade the request token held by
 * OAuthConstant for an access token, using the oauth_verifier query parameter of the launching
 * intent's data. Without a token it goes straight back to the sharer's activity. On confirm, the
 * share item held by SHKSinaWeibo decides between a text status update and an image upload.
 * Results are reported as toasts posted through SHKSinaWeibo.mHandler, and both buttons end by
 * returning to the sharer's activity.
 */
package org.cocos2dx.ShareKit;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.io.File;
import java.util.Hashtable;

import org.cocos2dx.FishGame.R;

import weibo4android.Weibo;
import weibo4android.WeiboException;
import weibo4android.http.AccessToken;

public  class SHKOAuthActivity extends Activity implements View.OnClickListener {
	private EditText etTitle;
    /**
     * Gates LogD; while false every LogD call is silent.
     */
    private static boolean bDebug = false;
	private static void LogD(String msg) {
        if (bDebug)
            Log.d("SHKOAuthActivity", msg);
    } 
	/**
	 * Codes read from the item's "shareType" entry; 0 is treated as text, and any value other than
	 * 3 also ends in the text branch through default.
	 */
	private static final int SHKShareTypeUndefined = 0;
	private static final int SHKShareTypeText = 2;
	private static final int SHKShareTypeImage = 3;

	/**
	 * Returns to the activity stored by SHKSharer.initialized; REORDER_TO_FRONT brings an existing
	 * instance forward instead of stacking a new one, and finish drops this screen.
	 */
	private void gotoSHKActivity() {
		Intent intent = new Intent();
		intent.setClass(this, SHKSharer.getActivity().getClass());
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(intent);
		finish();
	}

	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.btnConfirm:
			// The anonymous Thread's field initializers run here on the UI thread, so the title is
			// read before the thread starts and only the network calls run off the UI thread.
			new Thread() {
				EditText etTitle = (EditText) findViewById(R.id.etTitle);
				final String title = etTitle.getText().toString();
				@Override
				public void run() {
					Weibo weibo = OAuthConstant.getInstance().getWeibo();
					// The stored token and secret are applied to the shared Weibo instance before
					// every post.
					weibo.setToken(OAuthConstant.getInstance().getToken(),
					OAuthConstant.getInstance().getTokenSecret());
					try {
						String newTitle = title;
						// An empty title is replaced by a single space before posting.
						if (newTitle.length() == 0) 
							newTitle = " ";
						Hashtable item = SHKSinaWeibo.getShareItem();
						// Unboxing needs a non-null item with an Integer "shareType"; otherwise
						// this throws outside the WeiboException catch.
						int shareType = (Integer)item.get("shareType");
						if (shareType == SHKShareTypeUndefined)
							shareType = SHKShareTypeText;
						LogD("shareType:"+shareType);
						switch(shareType) {
							case SHKShareTypeImage:
								File file = new File((String)item.get("image"));
								LogD("title:"+newTitle);
								LogD("image:"+file.getPath());
								// If the image file is missing, nothing is posted and no toast
								// appears.
								if (file.exists()){
									LogD("uploadStatus begin...");
									weibo.uploadStatus(newTitle, file);
									LogD("uploadStatus end!");
									// The toast is posted through the handler instead of being
									// shown from this worker thread.
									SHKSinaWeibo.mHandler.post(new Runnable(){
										public void run() {
											Toast.makeText(SHKOAuthActivity.this, R.string.strShareWeiboSuccess, 
													Toast.LENGTH_SHORT).show();
										}
									});
								}
								break;
							case SHKShareTypeText:
							default:
								// Text posts show no success toast.
								weibo.updateStatus(newTitle);
								break;
						}

					} catch (WeiboException e) {
						SHKSinaWeibo.mHandler.post(new Runnable(){
							public void run() {
								Toast.makeText(SHKOAuthActivity.this, R.string.strShareWeiboFailed, 
										Toast.LENGTH_SHORT).show();
							}
						});
						
						e.printStackTrace();
					}
				}
			}.start();
		// btnConfirm has no break, so after starting the thread control falls through here and the
		// screen closes at once, without waiting for the post.
		case R.id.btnGiveUp:
			gotoSHKActivity();
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Runs only when no access token is cached. Any exception, including a null URI or request
		// token, leaves the token null.
		if (OAuthConstant.getInstance().getAccessToken() == null) { 
			Uri uri = getIntent().getData();
			AccessToken accessToken = null;
			try {
				accessToken = OAuthConstant.getInstance().getRequestToken()
						.getAccessToken(uri.getQueryParameter("oauth_verifier"));
				OAuthConstant.getInstance().setAccessToken(accessToken);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Checked again after the exchange; if it failed, the user goes back without seeing the
		// editor.
		if (OAuthConstant.getInstance().getAccessToken() == null) {
			gotoSHKActivity();
		} else {
			setContentView(R.layout.sina_weibo_edit_view);

			Button btnGiveUp = (Button) findViewById(R.id.btnGiveUp);
			btnGiveUp.setOnClickListener(this);

			Button btnConfirm = (Button) findViewById(R.id.btnConfirm);
			btnConfirm.setOnClickListener(this);
			Hashtable item = SHKSinaWeibo.getShareItem();
			if (item != null) {
				etTitle =(EditText) findViewById(R.id.etTitle);
				// Prefills the field from the item's title and puts the cursor after the last
				// character.
				final String title = (String)item.get("title");
				if (title != null) {
					etTitle.setText(title);
					etTitle.setSelection(title.length());
				}
			}
		}
	}
}
