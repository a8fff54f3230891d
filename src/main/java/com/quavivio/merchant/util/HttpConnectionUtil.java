/*
 * Sends blocking HTTP requests and returns the response body as a string, or null on failure. Each
 * public verb method funnels into create, which builds a new client for every call, tags the
 * request with the logged-in user's id and a gzip Accept-Encoding header, and shuts that client's
 * connection manager down afterwards. Bodies marked gzip are inflated before being decoded as
 * UTF-8.
 */
package com.quavivio.merchant.util;

import com.quavivio.merchant.MerchantApp;

import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class HttpConnectionUtil {
	private static final String TAG = HttpConnectionUtil.class.getSimpleName();

	/**
	 * Request kinds that pick the switch branch in create; being private, only the public verb
	 * methods choose them.
	 */
	private static final int GET = 0;
	private static final int POST = 1;
	private static final int PUT = 2;
	private static final int DELETE = 3;
	private static final int POST_MULTIPART = 4;

	public static final int DID_START = 0;
	public static final int DID_ERROR = 1;
	public static final int DID_SUCCEED = 2;

	/**
	 * Sets 30-second connect and read timeouts, a UTF-8 content charset, HTTP/1.0 and the app's
	 * user agent. If building throws, null is returned, the later execute in create then throws,
	 * and create's catch turns that into a null result.
	 */
	private HttpClient createHttpClient() {
		HttpClient httpClient = null;
		try {
			HttpParams params = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(params, 30 * 1000);
			HttpConnectionParams.setSoTimeout(params, 30 * 1000);
			HttpProtocolParams.setContentCharset(params,
					HTTP.UTF_8);
			HttpProtocolParams.setVersion(params,
					HttpVersion.HTTP_1_0);
			HttpProtocolParams.setUserAgent(params, UiCommon.INSTANCE.getUserAgent());
			httpClient = new DefaultHttpClient(params);
		} catch(Exception e) {
			e.printStackTrace();
		}

		return httpClient;
	}

	public String get(String url) {
		return create(GET, url, null);
	}
	
	public String post(String url, List<NameValuePair> params) {
		return create(POST, url, params);
	}
	
	public String put(String url, List<NameValuePair> params) {
		return create(PUT, url, params);
	}
	
	public String delete(String url) {
		return create(DELETE, url, null);
	}
	
	public String postMultipart(String url, List<NameValuePair> params) {
		return create(POST_MULTIPART, url, params);
	}

	// string或null
	private String create(int type, String url, List<NameValuePair> params) {
		HttpClient httpClient = null;
		try {
			httpClient = createHttpClient();
			HttpResponse response = null;
			// An empty User-Id header is sent when nobody is logged in.
			String uid = (MerchantApp.loginUser == null) ? "" : MerchantApp.loginUser.id;
			switch (type) {
			case GET:
				HttpGet get = new HttpGet(url);
				get.setHeader("User-Id", uid);
				get.setHeader("Accept-Encoding", "gzip");
				response = httpClient.execute(get);
				break;
			case POST:
				HttpPost post = new HttpPost(url);
				post.setHeader("User-Id", uid);
				post.setHeader("Accept-Encoding", "gzip");
				// Form fields are URL-encoded in UTF-8 as the request body, and PUT does the same.
				post.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
				response = httpClient.execute(post);
				break;
			case PUT:
				HttpPut put = new HttpPut(url);
				put.setHeader("User-Id", uid);
				put.setHeader("Accept-Encoding", "gzip");
				put.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
				response = httpClient.execute(put);
				break;
			case DELETE:
				HttpDelete delete = new HttpDelete(url);
				delete.setHeader("User-Id", uid);
				delete.setHeader("Accept-Encoding", "gzip");
				response = httpClient.execute(delete);
				break;
			case POST_MULTIPART:// 多部分，未实现
				break;
			default:
				break;
			}
			if (response != null) {
				// The whole body is read into memory first, because only the Content-Encoding
				// header tells whether it must be inflated; any other value leaves the bytes as
				// they are.
				byte[] gzBytes = EntityUtils.toByteArray(response.getEntity()); 
		        Header contentEncoding = response.getFirstHeader("Content-Encoding");  
				if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
					return new String(UiCommon.INSTANCE.byteDecompress(gzBytes) , HTTP.UTF_8);
				} else {
					return new String(gzBytes , HTTP.UTF_8);
				}
			}

		} catch (Exception e) {
			// Any failure, timeouts included, is printed and falls through to the null return.
			e.printStackTrace();
		} finally {
			if (httpClient != null) {
				// Runs on success and on failure alike, since each call owns its client and must
				// release its connections.
				httpClient.getConnectionManager().shutdown();
			}
		}

		return null;
	}

	public void close() {
	}
}
