/*
 * Performs blocking HTTP GET and POST requests with the Apache HttpClient and reads the whole
 * response body as text. get returns the body to the caller, while post only logs it. Both log any
 * failure instead of throwing, so a caller of get sees failure only as a null result; DataStat
 * calls get from its own threads.
 */
package org.cocos2dx.lib;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

class HTTPMethod {

	private static final String TAG = "HTTPMethod";
	
	public   static String  get(String URL) {
        BufferedReader in = null;
        String ret = null;
        try {
            HttpClient client = new DefaultHttpClient();
            HttpGet request = new HttpGet(URL);
            HttpResponse response = client.execute(request);
            in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
            StringBuffer sb = new StringBuffer("");
            String line = "";
            String NL = System.getProperty("line.separator");
            while ((line = in.readLine()) != null) {
                // Each line is followed by the platform line separator, so the returned text ends
                // with one and the terminators actually received are not kept.
                sb.append(line + NL);
            }
            in.close();
            client.getConnectionManager().shutdown();
            ret = sb.toString();
        } catch (Exception e) {
           // Any connection, protocol or I/O failure lands here and leaves ret null.
           Log.e(TAG, e.toString());
        } finally {
            if (in != null) {
                try {
                    // Closes the reader on the failure path too; on success it was already closed
                    // above, and closing a BufferedReader again has no effect.
                    in.close();
                } catch (IOException e) {
                    Log.e(TAG, e.toString());
                }
            }
        }
        return ret;
    }
	
	public   static void  post(String URL, List<NameValuePair> paramsList) {
		//1. 获取客户端	
		//2. 创建一个请求
		//3. 执行请求，返回的结果保存到response
		//4. 获得返回的数据		
		//5. 显示结果
		BufferedReader in = null;
        try {
        	HttpClient client = new DefaultHttpClient();
            HttpPost request = new HttpPost(URL);
            
            // The name-value pairs are sent as a form-encoded request body.
            request.setEntity(new UrlEncodedFormEntity(paramsList));
        
            HttpResponse response = client.execute(request);
            in = new BufferedReader( new InputStreamReader(response.getEntity().getContent()));
            StringBuffer sb = new StringBuffer("");
            String line = "";
            String NL = System.getProperty("line.separator");
            while ((line = in.readLine()) != null) {
                sb.append(line + NL);
            }
            in.close();
            client.getConnectionManager().shutdown();
            String result = sb.toString();
            // The response body is only written to the log; callers get no result and no signal of
            // failure.
            Log.i(TAG, result);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                	 Log.e(TAG, e.toString());
                }
            }
        }
	}
}
