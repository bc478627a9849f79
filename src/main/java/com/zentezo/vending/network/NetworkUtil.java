/*
 * Builds Apache HttpClient instances for the app's server calls, configured from the active
 * Android connection. createHttpClient checks for an active network, applies the shared static
 * timeouts, and routes through an HTTP proxy when getProxyHost recognises the network's extra
 * info. It then asks getTrustUrl for a URL and, only if that URL begins with "https", registers an
 * https scheme backed by a keystore file read from app storage. The remaining static helpers
 * return fixed host, port, URL and certificate strings, and fill phone and pad configuration
 * objects with the same host and port.
 */
package com.zentezo.vending.network;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.ccit.wlan.IPDress_ForPad;
import com.ccit.wlan.phone.IPDress_ForPhone;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URI;
import java.security.KeyStore;

import org.apache.http.HttpHost;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpParams;

public class NetworkUtil {

	/**
	 * Both timeouts are in milliseconds and default to 10000; they are static, so every client
	 * built afterwards shares them.
	 */
	private static int socketTimeout = 10 * 1000;// 10s
	private static int connectTimeout = 10 * 1000;// 10s

	public static String serverAddress = null;
	public static String pendingUrl = null;
	public static String proxyAddress = null;

	/**
	 * Affects only clients created after this call, because createHttpClient copies the current
	 * values into new params each time.
	 */
	public static void setTimeouts(int socket, int connect) {
		socketTimeout = socket;
		connectTimeout = connect;
	}

	/**
	 * 始终返回 true
	 */
	public static boolean isNetworkSupported(Context ctx) {
		return true;
	}

	/**
	 * 始终返回 true
	 */
	public static boolean isNetworkReady(Context context) {
		return true;
	}

	/**
	 * 获取当前使用网络的不同代理方式，得到不同的代理IP地址
	 * 
	 * @param context
	 * @return
	 */
	public static String getProxyHost(Context context) {
        String result = null;
        ConnectivityManager cnnm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network means no connection, so callers get null instead of a proxy host.
        NetworkInfo info = cnnm.getActiveNetworkInfo();

        if (info == null) {
            AppLogger.log(2, "NetworkUtil",
                    "network not exists, pls check network");
            return null;
        }

        // Matching uses prefixes of the connection's extra info: for example "cmwapX" selects the
        // first fixed proxy and "cmmmX" the second. A null or unmatched value leaves result null,
        // which createHttpClient reads as "connect directly".
        String netType = info.getExtraInfo();
        // 上网类型判断,从中取出对应的IP地址
        if (netType != null && netType.startsWith("cmwap")) {
            result = "10.0.0.172";
        }else if(netType != null && netType.startsWith("cmmm")){
            result = "192.168.11.5";
        }
        return result;
	}

	/**
	 * 从自定义http连接中获取的httpClient，不一定支持https访问，如果希望能支持，就得装载证书。 从本地读取存储的证书，生成SSLSocketFactory，传递至httpClient，使其可以信任本地证书
	 * 这样，自定义的httpClient 才可以用HttpPost请求去访问https://开头的路径（因为有可能是需要SSL交互的）
	 * 
	 * @param httpClient
	 *            已自定义参数如代理等的httpClient
	 * @param ctx
	 * @param path
	 *            需要装证书的路径，从中取出端口号
	 */
	private static void installTrustStore(HttpClient httpClient, Context ctx,
			String path) throws Exception {
		// The keystore file name is built from this type string, giving "keystore.bks" under the
		// app's files directory, while the KeyStore object itself uses the platform default type,
		// which is logged just before.
		String ks = "bks";
		AppLogger.log(0, "NetworkUtil",
				"keystore.type=" + KeyStore.getDefaultType());
		KeyStore localTrustStore = KeyStore.getInstance(KeyStore
				.getDefaultType());
		PackageManager packageManager = ctx.getPackageManager();
		String filePath = null;
		try {
			// dataDir is the app's private data directory; the trust store is read from its
			// "files" subfolder.
			filePath = packageManager
					.getApplicationInfo(ctx.getPackageName(), 0).dataDir;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		File file = new File(filePath + "/files/keystore." + ks);
		InputStream in = new FileInputStream(file);
		// The stream is closed only after a successful load; if load throws, the exception goes
		// straight to the caller.
		localTrustStore.load(in, "<keystore-password>".toCharArray());
		in.close();

		SSLSocketFactory ssf = new SSLSocketFactory(localTrustStore);
		// Strict hostname checking requires the server certificate's name to match the requested
		// host, including for wildcard names.
		ssf.setHostnameVerifier(SSLSocketFactory.STRICT_HOSTNAME_VERIFIER);

		URI uri = new URI(path);
		int port = uri.getPort();

		Scheme sch = new Scheme("https", ssf, port);
		httpClient.getConnectionManager().getSchemeRegistry().register(sch);
	}

	/**
	 * return a pre-setup http client with proxy support, timeouts setup.
	 * 
	 * @return
	 */
	public static HttpClient createHttpClient(Context context) {
		DefaultHttpClient result = null;
		ConnectivityManager cnnm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Without an active network no client is built and callers receive null.
		NetworkInfo info = cnnm.getActiveNetworkInfo();

		if (info == null) {
			AppLogger.log(2, "NetworkUtil",
					"network not exists, pls check network");
			return null;
		}

		HttpParams httpParams = new BasicHttpParams();

		// set connect timeout
		httpParams.setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT,
				connectTimeout);

		// set socket timeout
		httpParams.setParameter(CoreConnectionPNames.SO_TIMEOUT,
				socketTimeout);

		// set proxy in httpParams
		String proxyHost = getProxyHost(context);
		// Proxies always use port 80 over plain HTTP, whichever proxy host was chosen.
		if (proxyHost != null) {
			HttpHost proxy = new HttpHost(proxyHost, 80, "http");
			httpParams.setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
		}

		result = new DefaultHttpClient(httpParams);
		
		// The URL is fetched here only to decide whether to install the local trust store and
		// which port to bind it to.
		String url = getTrustUrl(context);
		// set trust https
		if (url.startsWith("https")) {
			try{
				installTrustStore(result, context, url);
			}catch(Exception e){
				// A failed trust-store setup is logged and the client is still returned, without
				// the custom https scheme.
				AppLogger.log(2, "NetworkUtil", "", e);
			}
		}
		
		if (result == null) {
			AppLogger.log(2, "NetworkUtil", "client is null!!!");
		}
		return result;
	}

	/**
	 * Fixed server host name, also used by the phone and pad configurations below.
	 */
	public static String getHost() {
		return "service.example";
	}

	public static String getPort2() {
	    return"8089";
	}

	/**
	 * 获取信任URL
	 * 
	 * @param context
	 * @return
	 */
	public static String getTrustUrl(Context context){
		// Returns null when there is no active network, so callers must check before using the
		// result.
		ConnectivityManager cnnm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cnnm.getActiveNetworkInfo();
		
		if (info == null) {
			AppLogger.log(2, "NetworkUtil",
					"network not exists, pls check network");
			return null;
		}else{
			info.getExtraInfo();
			return "http://service.example:8089/trust";
		}
	}
	
	/**
	 * Gives the "taac" endpoint on the same host and port as the trust URL and logs it before
	 * returning; null with no active network.
	 */
	public static String getTaacUrl(Context context){
		ConnectivityManager cnnm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cnnm.getActiveNetworkInfo();
		if (info == null) {
			AppLogger.log(2, "NetworkUtil",
					"network not exists, pls check network");
			return null;
		}else{
			info.getExtraInfo();
		    String url = "http://service.example"+":"+"8089/taac";
			AppLogger.log(0, "NetworkUtil", "Copyright url-->"+url);
			return url;
		}
	}
	/**
	 * Returns a fixed Base64 string held in code; nothing here reads or checks it.
	 */
	public static String getCertificate(){
		return "MIICZzCCAdKgAwIBAgIDNJv2MAsGCSqGSIb3DQEBBTAzMQswCQYDVQQGEwJDTjEkMCIGA1UEAwwbQ01DQSBhcHBsaWNhdGlvbiBzaWduaW5nIENBMB4XDTExMDMyNDAyMjExOFoXDTMxMDMyNDAyMjExOFowXjELMAkGA1UEBhMCQ04xMzAxBgNVBAMMKuS4reWbveenu+WKqOe7iOerr+W6lOeUqOeJiOadg+S/neaKpOWjsOaYjjEaMBgGA1UEBRMRMjAxMTAzMjQxMDI0MjIyMjUwgZ0wCwYJKoZIhvcNAQEBA4GNADCBiQKBgQDb7UlB5k4kdWACNBmHM+Dw9NSD0Q4o7CR3gTaciZQlXeoCCwuYSAWuhoI5ujQsM47eH12OlIn2IwKYObwa6iVY6CLVnEhPkqQfLXPNCoOI+fFdKqLO1YD0+RRj+4oUXi7vAVBEASeyhZesT8P6m2nPpiExlZjDqJYzX/MKYcIkvwIDAQABo2QwYjATBgNVHSUEDDAKBggrBgEFBQcDAzAfBgNVHSMEGDAWgBSXIbIlzOk/0qZTaEGW5ldxZ9uyjTALBgNVHQ8EBAMCB4AwHQYDVR0OBBYEFDTw9zOSP/ZHrahKl9qApKmRNJZiMAsGCSqGSIb3DQEBBQOBgQB6KJgdTQoNXy4xErgbtiRXz7L+J05HM3K6ZFBUE4/cOFcEXiEuu2YekT+pAZcPm2A6iRdYSKo7LCMIDEZUXdMKzTzkxmk39wy05QAyS6QjW8AWp9A9ufvd741IOnjnRGfN4hzuxPjRHEG86T/+nkmYkVgl7gfLJ7mBpyRNKkzIDg==";
	}
	
	public static IPDress_ForPhone createPhoneConfig(){
        IPDress_ForPhone phone_appSecSerConfig = new IPDress_ForPhone();
        // The secure-certificate service address is written as "host:port", using the same fixed
        // port 8089 as the URLs above.
        phone_appSecSerConfig.setStrApplySecCertIP(NetworkUtil.getHost()+":"+"8089");
        phone_appSecSerConfig.setStrSMSNumber("10600000");
        return phone_appSecSerConfig;
	}
	
	public static IPDress_ForPad createPadConfig(){
        IPDress_ForPad pad_appSecSerConfig = new IPDress_ForPad();
        // Pad devices get the same "host:8089" address for all three services, where the phone
        // configuration sets an SMS number instead.
        pad_appSecSerConfig.setStrApplySecCertIP(NetworkUtil.getHost()+":"+"8089");
        pad_appSecSerConfig.setStrGetDeviceName(NetworkUtil.getHost()+":"+"8089");
        pad_appSecSerConfig.setStrDeviceOuthIp(NetworkUtil.getHost()+":"+"8089");
        return pad_appSecSerConfig;
	}
}
