/*
 * Shows a login form pre-filled with the saved account and password, and turns a login tap into an
 * access token for the Sina Weibo sharer. If the typed credentials equal the saved ones and the
 * OAuthConstant singleton already holds a token, it goes straight to SHKOAuthActivity. Otherwise
 * it fetches a token on a worker thread and posts the result to SHKSinaWeibo.mHandler. On success
 * it stores the token, saves the credentials if they changed, opens SHKOAuthActivity and finishes;
 * on failure it shows a toast. The register button leads through two notice dialogs to an SMS
 * registration.
 */
package org.cocos2dx.ShareKit;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import org.cocos2dx.FishGame.R;

import weibo4android.http.AccessToken;

public class SHKSinaWeiboXAuthActivity extends Activity {
	private EditText etAccount = null;
	private EditText etPassword = null;

	private void getAccessToken(final String strUser, final String strPwd) {
		// A null or empty account or password returns with no message and no network call.
		if (strUser == null || strUser.length() <= 0 || strPwd == null
				|| strPwd.length() <= 0) {
			return;
		}

		// A match needs both the account and the password equal to the saved values; a null saved
		// value never matches.
		boolean isSameWithLast = false;
		String strLastUser = SHKSinaWeibo.getLastAccount();
		String strLastPwd = SHKSinaWeibo.getLastPassword();
		if (strLastUser != null && strUser.equals(SHKSinaWeibo.getLastAccount())) {
			if (strLastPwd != null && strPwd.equals(strLastPwd)) {
				isSameWithLast = true;
			}
		}
		// Matching credentials alone are not enough: with no token held, the code still fetches a
		// new one.
		if (isSameWithLast
				&& OAuthConstant.getInstance().getAccessToken() != null) {
			startActivity(new Intent(this, SHKOAuthActivity.class));
			finish();
		} else {
			// Copied into a final local so the anonymous thread and runnable can read it.
			final boolean sameAccount = isSameWithLast;
			new Thread() {
				@Override
				public void run() {
					AccessToken at = null;
					try {
						// Runs on the worker thread; any exception leaves the token null, which
						// leads to the failure toast.
						at = OAuthConstant.getInstance().getWeibo()
								.getXAuthAccessToken(strUser, strPwd);
					} catch (Exception e) {
						e.printStackTrace();
					}

					final AccessToken finalAt = at;
					// Handling of the result is posted to SHKSinaWeibo.mHandler, so the token
					// update, navigation and toast run on that handler's thread, not on the
					// worker.
					SHKSinaWeibo.mHandler.post(new Runnable() {
						@Override
						public void run() {
							if (finalAt != null) {
								OAuthConstant.getInstance()
										.setAccessToken(finalAt);

								// Credentials are written only when they differ from the saved
								// pair, so a repeat login with the same values rewrites nothing.
								if (!sameAccount) {
									SHKSinaWeibo.saveLastAccount(strUser,
											strPwd);
								}

								startActivity(new Intent(
										SHKSinaWeiboXAuthActivity.this,
										SHKOAuthActivity.class));
								finish();
							} else {
								// The toast uses SHKSharer's activity as its context, not this
								// one; the form stays open so the user can retry.
								Toast
										.makeText(SHKSharer.getActivity(),
												R.string.strLoginFailed,
												Toast.LENGTH_LONG).show();
							}
						}
					});
				};
			}.start();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.sina_weibo_login_view);

		etAccount = (EditText) findViewById(R.id.etSinaWeiboLoginAccount);
		// The saved values fill the fields, so a user who just taps login repeats the saved pair
		// and may skip the network.
		etAccount.setText(SHKSinaWeibo.getLastAccount());
		etPassword = (EditText) findViewById(R.id.etSinaWeiboLoginPassword);
		etPassword.setText(SHKSinaWeibo.getLastPassword());

		Button btnLogin = (Button) findViewById(R.id.btnSinaWeiboLoginLogin);
		btnLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The raw field text is passed untrimmed, so leading or trailing spaces count as
				// part of the credentials.
				getAccessToken(etAccount.getText().toString(), etPassword
						.getText().toString());
			}
		});

		Button btnRegister = (Button) findViewById(R.id.btnSinaWeiboLoginRegister);
		btnRegister.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A two-step flow: confirming the first notice opens a second one, and only
				// confirming that calls registerViaSMS and closes this login screen.
				new AlertDialog.Builder(SHKSinaWeiboXAuthActivity.this)
						.setIcon(R.drawable.icon)
						.setTitle(R.string.strAlertDialogSinaWeiboRegisterTitle)
						.setMessage(
								R.string.strAlertDialogRegisterSinaWeiboNotifyBefore)
						.setPositiveButton(R.string.strAlertDialogConfirm,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										new AlertDialog.Builder(
												SHKSinaWeiboXAuthActivity.this)
												.setIcon(
														R.drawable.icon)
												.setTitle(
														R.string.strAlertDialogSinaWeiboRegisterTitle)
												.setMessage(
														R.string.strAlertDialogRegisterSinaWeiboNotifyAfter)
												.setPositiveButton(
														R.string.strAlertDialogConfirm,
														new DialogInterface.OnClickListener() {
															@Override
															public void onClick(
																	DialogInterface dialog,
																	int which) {
																SHKSinaWeibo
																		.registerViaSMS();
																SHKSinaWeiboXAuthActivity.this
																		.finish();
															}
														}).create()
												.show();
									}
								}).setNegativeButton(R.string.strAlertDialogCancel,
								new DialogInterface.OnClickListener() {
									// The empty handler leaves the default behaviour, which
									// dismisses the dialog and keeps the login form.
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
									}
								}).create().show();
			}
		});
	}
}
