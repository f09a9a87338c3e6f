/*
 * Wraps Apache HttpClient for one-shot GET and POST requests that return the body as a string, or
 * the fixed strings TimeOut or UnKnown when a request fails. execute chooses POST when form pairs
 * are given and GET when a parameter map is given, then turns the string into a DataSet carrying a
 * network status code. Each request builds a new client through onCreateHttpClient, so calls share
 * no connection pool. getImageIcon and convertStreamToString work with raw response streams
 * instead of finished strings.
 */
package com.autonavi.search.net;

import android.text.TextUtils;

import com.autonavi.localsearch.model.DataSet;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

/**
 * 实现Http请求相关的工作
 */
public class MyHttpHelper {
	/**
	 * 执行一次HTTP POST请求
	 * 
	 * @param url
	 *            请求的URL
	 * @return 请求返回的内容
	 */
	public static String doPost(String url, List<NameValuePair> nameValuePairs) {

		HttpClient httpclient = onCreateHttpClient();

		HttpPost httppost = new HttpPost(url);

		String strResult = "";

		// ClientProtocolException is caught before IOException because it is a subclass of it.
		// Here it yields TimeOut, while other I/O errors, socket timeouts included, yield UnKnown.
		try {
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs,
					HTTP.UTF_8));

			HttpResponse response = httpclient.execute(httppost);

			StatusLine statusLine = response.getStatusLine();
			// Any status other than 200 gives UnKnown. A missing status line is treated as success
			// and the body is read.
			if (statusLine != null
					&& statusLine.getStatusCode() != HttpStatus.SC_OK) {
				strResult = "UnKnown";
			} else {
				HttpEntity entity = response.getEntity();

				strResult = EntityUtils.toString(entity);
			}
		} catch (ClientProtocolException e) {
			strResult = "TimeOut";
			e.printStackTrace();
		} catch (IOException e) {
			strResult = "UnKnown";
			e.printStackTrace();
		}
		return strResult;
	}

	/**
	 * Reads with the platform default charset and adds a newline after every line, the last
	 * included, so a\r\nb becomes a\nb\n. The stream is closed in all cases, and a read error
	 * returns what was read so far.
	 */
	public static String convertStreamToString(InputStream is) {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();

		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				sb.append((new StringBuilder(String.valueOf(line))).append(
						"\n").toString());
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return sb.toString();
	}

	/**
	 * 执行一次HTTP GET请求
	 * 
	 * @param url
	 *            请求的URL
	 * @return 请求返回的内容
	 */
	public static String doGet(String url) {
		// A non-200 status is turned into an exception so that it reaches the generic catch and
		// yields UnKnown; only SocketTimeoutException yields TimeOut. The connection manager is
		// shut down in finally whether or not the request worked.
		HttpClient httpClient = null;
		String resp = null;
		try {
			httpClient = onCreateHttpClient();
			HttpGet request = new HttpGet();
			request.setURI(new URI(url));

			HttpResponse httpResponse = httpClient.execute(request);
			StatusLine statusLine = httpResponse.getStatusLine();
			if (statusLine != null) {
				if (statusLine.getStatusCode() != HttpStatus.SC_OK) {
					throw new Exception("Argument is error");
				}
			}

			// UTF-8 applies only when the response declares no charset of its own.
			resp = EntityUtils.toString(httpResponse.getEntity(), HTTP.UTF_8);
		} catch (SocketTimeoutException e) {
			resp = "TimeOut";
			e.printStackTrace();
		} catch (Exception e) {
			resp = "UnKnown";
			e.printStackTrace();
		} finally {
			if (httpClient != null && httpClient.getConnectionManager() != null) {
				httpClient.getConnectionManager().shutdown();
			}
		}

		return resp;
	}

	/**
	 * 加载在线图标
	 */
	public static InputStream getImageIcon(String imageUrl) {
		// Returns the open body stream for the caller to read and close, or null when the request
		// throws an IOException.
		InputStream fis = null;
		// 模拟一个http请求,设置http请求要求的各种参数等
		HttpGet httpget = new HttpGet(imageUrl);
		try {
			// 执行请求
			HttpResponse response = onCreateHttpClient().execute(httpget);
			HttpEntity entity = response.getEntity();
			// 获得传输流
			fis = entity.getContent();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return fis;
	}

	/**
	 * Connections wait up to 30 s to connect and 55 s for data. Plain http on port 80 and https on
	 * 443 are registered, and the thread-safe connection manager lets the client be used from
	 * several threads.
	 */
	private static HttpClient onCreateHttpClient() {
		HttpParams params = new BasicHttpParams();

		// Set the timeout in milliseconds until a connection is established.
		int timeoutConnection = 30000;
		HttpConnectionParams.setConnectionTimeout(params, timeoutConnection);
		// Set the default socket timeout (SO_TIMEOUT) in milliseconds which is
		// the timeout for waiting for data.
		int timeoutSocket = 55000;
		HttpConnectionParams.setSoTimeout(params, timeoutSocket);

		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		// ISO-8859-1 is the default body charset. doPost overrides it by giving UTF-8 to its form
		// entity.
		HttpProtocolParams.setContentCharset(params, HTTP.ISO_8859_1);
		HttpProtocolParams.setUseExpectContinue(params, true);

		SchemeRegistry schReg = new SchemeRegistry();
		schReg.register(new Scheme("http", PlainSocketFactory
				.getSocketFactory(), 80));
		schReg.register(new Scheme("https", SSLSocketFactory
				.getSocketFactory(), 443));

		ClientConnectionManager conMgr = new ThreadSafeClientConnManager(
				params, schReg);

		DefaultHttpClient httpClient = new DefaultHttpClient(conMgr, params);

		return httpClient;
	}

	/**
	 * POST takes precedence when nameValuePairs is non-null, and maps is then ignored. When both
	 * are null, content stays empty and null is returned, the same as for an empty reply body.
	 */
	public static DataSet execute(String httpUrl,
			List<NameValuePair> nameValuePairs, Map<String, String> maps) {
		String url = "";
		String content = "";
		DataSet dataSet = null;
		if (nameValuePairs != null) {
			content = doPost(httpUrl, nameValuePairs);
		} else if (maps != null) {
			// The output of populateGetParams is appended directly after httpUrl.
			url = httpUrl + StringFormatUtils.populateGetParams(maps);
			content = doGet(url);
		}

		if (!TextUtils.isEmpty(content)) {
			dataSet = new DataSet();
			// Status 3 marks UnKnown and 2 marks TimeOut, with no content set; status 1 means a
			// body was received. A body whose text is exactly UnKnown or TimeOut cannot be told
			// apart from a failure.
			if (content.equals("UnKnown")) {
				dataSet.setNetStatus("3");

			} else if (content.equals("TimeOut")) {
				dataSet.setNetStatus("2");

			} else {
				dataSet.setNetStatus("1");
				dataSet.setContent(content);
			}
		}
		return dataSet;
	}
}
