/*
 * Sends HTTP requests to the server and returns the response body as a trimmed string, or null on
 * failure. connectToURL does a GET through HttpURLConnection and reads the body only when the
 * status message is OK. The two-argument form just joins URL and query. connectToURLwithPOST posts
 * form fields through the Apache HttpClient, nesting the optional data map under data[key] names.
 * Each call opens and closes its own connection, so an instance keeps no state between requests.
 */
package com.jalvatia;

import android.net.Uri;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

public class PBURLConnection {
	private static final String JALVATIA_URL_CONNECTION = "PBURLConnection";

	/**
	 * 向服务器发送URL请求
	 * @param url
	 * @return RSPS HTTP响应
	 */	
	public String connectToURL(String url){
		String response = null;
		HttpURLConnection conn = null;
		// Spaces are the only characters escaped here, so callers must encode everything else, as
		// PBRegister does for userinfo.
		String requestURL = url.replaceAll(" ", "%20"); 
		PBLog.i(JALVATIA_URL_CONNECTION, "requestURL: "+requestURL);
		
		try {
			conn = (HttpURLConnection) new URL(requestURL).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			// Reading the response message sends the request. The body is read only when the
			// reason phrase is exactly OK; any other status returns null without an exception.
			String responseMessage = conn.getResponseMessage();
			if (responseMessage != null && responseMessage.equals("OK")) {
				conn.connect();
				BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
				StringBuilder sb = new StringBuilder();
				String line;
				while ((line = reader.readLine()) != null) {
					// Each line gets its newline back, and the trim below drops the last one, so a
					// one-line body "1" is returned as "1".
					sb.append(line + '\n');
				}
				
				response = sb.toString().trim();
				PBLog.i(JALVATIA_URL_CONNECTION, "--------------------");
				PBLog.i(JALVATIA_URL_CONNECTION, "response size: "+response.length());
				PBLog.i(JALVATIA_URL_CONNECTION, "response: ");
				PBLog.i(JALVATIA_URL_CONNECTION, ""+response);
				PBLog.i(JALVATIA_URL_CONNECTION, "--------------------");
			}
		} catch (IOException e) {
			PBLog.e(JALVATIA_URL_CONNECTION, "Exception: "+e.toString());
			response = null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
		
		return  response;
	}
	
	public String connectToURL(String url, String params){
		// No separator is added, so params must start with its own ? or &.
		return connectToURL(url+params);
	}

	
	/**
	 * 向服务器发送URLEncodedFormEntity
	 * @param url
	 * @param params
	 * @param data
	 * @return response
	 */
	public String connectToURLwithPOST(String url, Hashtable<String, String> params,
			Hashtable<String,String> data) {
		String response = null;
		try {
			String requestURL = url.replaceAll(" ", "%20");
			PBLog.i(JALVATIA_URL_CONNECTION, "baseURL: "+url);
			PBLog.i(JALVATIA_URL_CONNECTION, "requestURL: "+requestURL);
			HttpPost httpRequest = new HttpPost(requestURL);
			
			List<BasicNameValuePair> nameValuePair = new ArrayList<BasicNameValuePair>();

			// params must not be null; otherwise the exception is caught below and null is
			// returned.
			for (Map.Entry<String, String> entry : params.entrySet()) {
			    nameValuePair.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
			    PBLog.i(JALVATIA_URL_CONNECTION, "key: "+entry.getKey()+", value: "+Uri.encode(entry.getValue()));
			}
			if(data != null && data.size() > 0) {
				for (Map.Entry<String, String> entry : data.entrySet()) {
					// Extra fields are nested by name, e.g. key name with value a is sent as
					// data[name]=a.
					nameValuePair.add(new BasicNameValuePair("data["+entry.getKey()+"]", entry.getValue()));
				    PBLog.i(JALVATIA_URL_CONNECTION, "key: "+entry.getKey()+", value: "+Uri.encode(entry.getValue()));
				}			
			}
			  
			httpRequest.setEntity(new UrlEncodedFormEntity(nameValuePair));
			PBLog.i(JALVATIA_URL_CONNECTION, "HTTP POST: "+httpRequest.toString());
			BasicHttpParams httpParameters = new BasicHttpParams();
			int timeoutConnection = 15000;
			HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
			int timeoutSocket = 30000;
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
			HttpClient httpclient = new DefaultHttpClient(httpParameters);
			HttpResponse httpResponse = httpclient.execute(httpRequest);
			
			// The body is returned whatever the status code, which is only logged.
			response = EntityUtils.toString(httpResponse.getEntity());
			httpclient.getConnectionManager().shutdown();
			PBLog.i(JALVATIA_URL_CONNECTION, "--------------------");
			PBLog.i(JALVATIA_URL_CONNECTION, "response status: "+httpResponse.getStatusLine().getStatusCode());
			PBLog.i(JALVATIA_URL_CONNECTION, "response size: "+response.length());
			PBLog.i(JALVATIA_URL_CONNECTION, "response: ");
			PBLog.i(JALVATIA_URL_CONNECTION, ""+response);
			PBLog.i(JALVATIA_URL_CONNECTION, "--------------------");			
		} catch (Exception e) {
			// Any failure, such as a malformed URL or a network error, is logged here and leaves
			// the response null.
			PBLog.e(JALVATIA_URL_CONNECTION, "Exception: "+e.toString());
		}
		
		return response;
	}
}
