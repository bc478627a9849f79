/*
 * Registers a user with the ad server: the user info is URL-encoded, appended to the shared
 * connect parameters and sent as a GET on a background thread. The server's answer is checked
 * there, and failures are reported through the notifier.
 */
package com.jalvatia;

import java.net.URLEncoder;

public class PBRegister{
	public static String registerURLParams;
	private static PBRegisterNotifier registerNotifier = null;
	private static PBURLConnection jalvatiaURLConnection = null;

	public PBRegister() {
		// Static field shared by all instances, so each construction swaps in a new connection
		// object.
		jalvatiaURLConnection = new PBURLConnection();
	}

	public void AddRegister(String userInfo, final PBRegisterNotifier addRegistNotifier){
		PBRegister.registerNotifier = addRegistNotifier;
		
		String data = URLEncoder.encode(userInfo);
		PBRegister.registerURLParams = PBConnectCore.getConnectURLParams() + "&" + "userinfo" + "=" + data;
		// Copied to a final local so the thread uses this call's parameters even if a later call
		// overwrites the static field.
		final String params = PBRegister.registerURLParams;
		
		new Thread(new Runnable () {
			public void run() {
				String urlStr = "http://www.adnet-sdk.example/click/add_register?" + params ;
				// 发送URL请求并等待服务端响应
				String urlRsps = jalvatiaURLConnection.connectToURL(urlStr);
				
				if (urlRsps != null) {
					// Only a body of exactly "1" counts as success, and success is only logged;
					// the notifier hears only about failures.
					if (urlRsps.equals("1")) {
						PBLog.i("PBRegister", "AddRegister Successed!");
					} else {
						addRegistNotifier.getAddRegisterFailed("server add faild.");
					}
				} else {
					addRegistNotifier.getAddRegisterFailed("Network error.");
				}
			}

		}).start();
	}
}
