/*
 * Sends one HTTP request over a HttpURLConnection and returns the reply as a string, as a file on
 * disk, or as an inflated gzip body. A caller builds the object with a URL and a method, calls
 * connect or connectGzip to open and configure mConnection, then calls one request or store method
 * to write the body and read the reply, and finally calls closeConnection. The request and store
 * methods all share that single mConnection and do nothing when no connection was created. Several
 * entry points append a device id and other client parameters to the body before handing it to
 * requestServer, requestServerByte or requestGzip.
 */
package com.autonavi.search.net;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.autonavi.localsearch.map.Constant;
import com.autonavi.search.location.NetworkManager;
import com.autonavi.search.util.ClientInfoUtil;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class ANServer {
	private String mUrl;
	/**
	 * Names the charset used to decode replies. requestServer uses the platform default when this
	 * is null, and requestServerByte replaces a null or empty value with UTF-8.
	 */
	private String mEncode;
	private String mMethod;
	/**
	 * Set by createConnection or createGzipConnection, and set to null when either of them fails.
	 * A HttpURLConnection carries one exchange, so connect must run again before each new request.
	 */
	HttpURLConnection mConnection;

	public ANServer(String url, String method) {
		this.mUrl = url;
		this.mMethod = method;
		this.mConnection = null;
		this.mEncode = null;
	}

	public ANServer(String url, String method, String encode) {
		this.mUrl = url;
		this.mMethod = method;
		this.mEncode = encode;
		this.mConnection = null;
	}

	public void setMethod(String method) {
		this.mMethod = method;
	}

	public String getMethod() {
		return this.mMethod;
	}

	public void setUrl(String url) {
		this.mUrl = url;
	}

	public String getUrl() {
		return this.mUrl;
	}

	public HttpURLConnection getConnection() {
		return this.mConnection;
	}

	/**
	 * Checks NetworkManager first. When no network is reported it returns false without touching
	 * mConnection, so a connection left from an earlier call stays in place.
	 */
	public boolean connect() {
		NetworkManager nmgr = NetworkManager.getInstance();
		if (nmgr.isNetworkAvailable()) {
			return createConnection();
		} else {
			return false;
		}
	}

	public boolean connect(Context context) {
		NetworkManager nmgr = NetworkManager.getInstance();
		if (nmgr.isNetworkAvailable()) {
			return createConnection();
		} else {
			return false;
		}
	}

	/**
	 * Opens mConnection and sets the method, input and output, a fixed User-Agent, a fresh cookie
	 * and the shared timeouts; nothing is sent until a request method writes or reads. Any
	 * exception, such as a malformed URL or a method name the connection rejects, clears
	 * mConnection and returns false.
	 */
	public boolean createConnection() {
		String host = null;
		try {
			URL url = new URL(this.mUrl);
			NetworkManager nmgr = NetworkManager.getInstance();
			if (nmgr.isCMWap()) {
				String tmp = this.mUrl.substring(7);
				int start = tmp.indexOf("/");
				host = tmp;
				String path = "";
				if (start > 0) {
					host = tmp.substring(0, start);
					path = tmp.substring(start);
				}
				URL pUrl = new URL("http://10.0.0.172" + path);
				this.mConnection = ((HttpURLConnection) pUrl.openConnection());
				this.mConnection.addRequestProperty("X-Online-Host", host);
			} else {
				this.mConnection = ((HttpURLConnection) url.openConnection());
			}
			this.mConnection.setRequestMethod(this.mMethod);
			this.mConnection.setDoInput(true);
			this.mConnection.setDoOutput(true);
			this.mConnection.setRequestProperty("User-Agent", "LBS");
			// getCookie embeds the current time in milliseconds, so each new connection gets a
			// different cookie value.
			this.mConnection.setRequestProperty("Cookie", getCookie());
			this.mConnection.setConnectTimeout(Constant.Global.TIMEOUT);
			this.mConnection.setReadTimeout(Constant.Global.TIMEOUT);
		} catch (Exception e) {
			Log.e("LBSError", "Error on create connection");
			this.mConnection = null;
			return false;
		}
		return true;
	}

	public boolean connectGzip() {
		NetworkManager nmgr = NetworkManager.getInstance();
		if (nmgr.isNetworkAvailable()) {
			return createGzipConnection();
		} else {
			return false;
		}
	}

	/**
	 * Sets up the connection the same way as createConnection, plus an Accept-Encoding header
	 * asking for gzip or deflate. Pair it with requestGzip, which expects a gzip body.
	 */
	public boolean createGzipConnection() {
		String host = null;
		try {
			URL url = new URL(this.mUrl);
			NetworkManager nmgr = NetworkManager.getInstance();
			if (nmgr.isCMWap()) {
				String tmp = this.mUrl.substring(7);
				int start = tmp.indexOf("/");
				host = tmp;
				String path = "";
				if (start > 0) {
					host = tmp.substring(0, start);
					path = tmp.substring(start);
				}
				URL pUrl = new URL("http://10.0.0.172" + path);
				this.mConnection = ((HttpURLConnection) pUrl.openConnection());
				this.mConnection.addRequestProperty("X-Online-Host", host);
			} else {
				this.mConnection = ((HttpURLConnection) url.openConnection());
			}
			this.mConnection.setRequestMethod(this.mMethod);
			this.mConnection.setDoInput(true);
			this.mConnection.setDoOutput(true);
			this.mConnection.setRequestProperty("User-Agent", "LBS");
			this.mConnection.setRequestProperty("Accept-Encoding",
					"gzip, deflate");
			this.mConnection.setRequestProperty("Cookie", getCookie());
			this.mConnection.setConnectTimeout(Constant.Global.TIMEOUT);
			this.mConnection.setReadTimeout(Constant.Global.TIMEOUT);
		} catch (Exception e) {
			Log.e("LBSError", "Error on create connection");
			this.mConnection = null;
			return false;
		}
		return true;
	}

	/**
	 * Appends the authority flag and the device id to the form body, then sends it through
	 * requestServer. A null data becomes the text null ahead of the parameters.
	 */
	public String requestServerEx(String data) {
		data = data + "&authority=lbs&uid="
				+ ClientInfoUtil.getInstance().getDeviceIdEx();
		return requestServer(data);
	}

	/**
	 * Passes the body through unchanged, with no client parameters added.
	 */
	public String requestTagServer(String data) {
		return requestServer(data);
	}

	/**
	 * Appends the device id, the parameter string from ClientInfoUtil.toPostString and the
	 * authority flag before sending through requestServer.
	 */
	public String requestServerImp(String data) {
		data = data + "&uid=" + ClientInfoUtil.getInstance().getDeviceIdEx()
				+ "&" + ClientInfoUtil.getInstance().toPostString()
				+ "&authority=lbs";
		return requestServer(data);
	}

	/**
	 * Adds the same parameters as requestServerImp, but the reply is read as raw bytes by
	 * requestServerByte, so line breaks survive.
	 */
	public String requestServerImpByte(String data) {
		data = data + "&uid=" + ClientInfoUtil.getInstance().getDeviceIdEx()
				+ "&" + ClientInfoUtil.getInstance().toPostString()
				+ "&authority=lbs";
		return requestServerByte(data);
	}

	/**
	 * 将数据存到文件
	 * 
	 * @param data
	 * @param name
	 */
	public void storeDataWithHandler(String data, String name, Handler handler) {
		// Messages to the handler use what 1 for progress, with arg1 as a percentage, and what 0
		// for failure.
		Message msg = null;
		try {
			if (this.mConnection != null) {
				BufferedWriter bwr = null;
				// The body is written only for a POST; for any other method, data is ignored.
				if (this.mMethod.equalsIgnoreCase("post")) {
					OutputStream out = this.mConnection.getOutputStream();
					if (data != null) {
						bwr = new BufferedWriter(new OutputStreamWriter(out));
						bwr.write(data);
						bwr.flush();
					}
				}
				int size = 0;
				int byteSoFar = 0;
				int byteNotified = 0;
				long now = System.currentTimeMillis();
				long timeLastNotification = now;
				InputStream in = this.mConnection.getInputStream();
				FileOutputStream fos = new FileOutputStream(name);
				// getContentLength returns -1 when the server sends no length, and the progress
				// code below allows for that.
				int len = this.mConnection.getContentLength();

				// The read chunk is about a twentieth of the length, with a floor of 1024 bytes.
				// For 100000 bytes the buffer is 5000; an unknown length of -1 gives 0 by integer
				// division and falls back to 1024.
				int ability = len / 20;
				if (ability < 1024) {
					ability = 1024;
				}

				byte[] buffer = new byte[ability];
				while (((size = in.read(buffer, 0, ability)) > 0)) {
					fos.write(buffer, 0, size);
					byteSoFar += size;
					now = System.currentTimeMillis();
					if (handler != null) {
						// A progress message goes out when the declared length is reached, or when
						// more than 4096 new bytes have arrived and more than 1500 ms have passed
						// since the last message. This limits how often the handler is woken.
						if ((byteSoFar == len)
								|| (byteSoFar - byteNotified > 4096 && now
										- timeLastNotification > 1500)) {
							byteNotified = byteSoFar;
							timeLastNotification = now;
							msg = handler.obtainMessage();
							// The percentage is computed in long; an unknown or zero length reports
							// 0 until the download ends.
							msg.arg1 = len > 0 ? (int) ((long) byteSoFar * 100 / len) : 0;
							msg.what = 1;
							handler.sendMessage(msg);
						}
					}
				}
				// Without a known length, no message in the loop can have reported 100, so one
				// final 100 percent message marks completion.
				if (handler != null && len <= 0) {
					msg = handler.obtainMessage();
					msg.arg1 = 100;
					msg.what = 1;
					handler.sendMessage(msg);
				}
				try {
					if (bwr != null)
						bwr.close();
					if (in != null)
						in.close();
					if (fos != null)
						fos.close();
				} catch (Exception e) {
					if (handler != null) {
						msg.what = 0;
						msg.sendToTarget();
					}
					Log.e("LBSError", e.getMessage());
				} finally {
					if (bwr != null)
						bwr.close();
					if (in != null)
						in.close();
					if (fos != null)
						fos.close();
				}
			}
		} catch (Exception e) {
			// Any failure, including failing to open the target file, sends what 0 with arg1 -1.
			if (handler != null) {
				msg = handler.obtainMessage();
				msg.what = 0;
				msg.arg1 = -1;
				msg.sendToTarget();
			}
		}
	}

	/**
	 * Appends the authority flag and the device id as requestServerEx does, but reads the reply
	 * through requestGzip.
	 */
	public String requestServerGzip(String data) {
		data = data + "&authority=lbs&uid="
				+ ClientInfoUtil.getInstance().getDeviceIdEx();
		return requestGzip(data);
	}

	/**
	 * Writes the body whatever mMethod is, inflates the reply through GZIPInputStream, and builds
	 * the string with the platform default charset rather than mEncode. A reply that is not gzip
	 * makes the GZIPInputStream constructor throw; that is caught and gives null, as does a
	 * missing connection.
	 */
	public String requestGzip(String data) {
		String ret = null;
		InputStream in = null;
		GZIPInputStream greader = null;
		ByteArrayOutputStream byout = null;
		try {
			if (this.mConnection != null) {
				OutputStream out = this.mConnection.getOutputStream();
				BufferedWriter bwr = null;
				if (data != null) {
					bwr = new BufferedWriter(new OutputStreamWriter(out));
					bwr.write(data);
					bwr.flush();
				}
				in = this.mConnection.getInputStream();
				int size = 0;
				greader = new GZIPInputStream(new BufferedInputStream(in));
				byout = new ByteArrayOutputStream();

				byte[] buffer = new byte[1024];
				while ((size = greader.read(buffer)) != -1) {
					byout.write(buffer, 0, size);
				}
				byte rec[] = byout.toByteArray();
				ret = new String(rec);
				try {
					if (bwr != null)
						bwr.close();
					if (in != null)
						in.close();
					if (greader != null)
						greader.close();
					if (byout != null)
						byout.close();
				} catch (Exception e) {
					Log.e("LBSError", e.getMessage());
				} finally {
					if (bwr != null)
						bwr.close();
					if (in != null)
						in.close();
					if (greader != null)
						greader.close();
					if (byout != null)
						byout.close();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * 将数据存到文件
	 * 
	 * @param data
	 * @param name
	 * @return false when there is no connection or the data could not be stored
	 */
	public boolean storeData(String data, String name) {
		// Copies the whole reply to the file at name in 1024-byte chunks. Unlike
		// storeDataWithHandler, it writes the body for any method and reports nothing until it
		// returns.
		try {
			if (this.mConnection != null) {
				OutputStream out = this.mConnection.getOutputStream();
				BufferedWriter bwr = null;
				if (data != null) {
					bwr = new BufferedWriter(new OutputStreamWriter(out));
					bwr.write(data);
					bwr.flush();
				}
				int size = 0;
				InputStream in = this.mConnection.getInputStream();
				FileOutputStream fos = new FileOutputStream(name);
				byte[] buffer = new byte[1024];
				// The loop ends at end of stream, where read returns -1.
				while ((size = in.read(buffer, 0, 1024)) > 0) {
					fos.write(buffer, 0, size);
				}
				try {
					if (bwr != null)
						bwr.close();
					if (in != null)
						in.close();
					if (fos != null)
						fos.close();
				} catch (Exception e) {
					Log.e("LBSError", e.getMessage());
				} finally {
					if (bwr != null)
						bwr.close();
					if (in != null)
						in.close();
					if (fos != null)
						fos.close();
				}
				// Returning true means the copy finished. An exception while opening the file,
				// writing or reading falls through to false.
				return true;
			}
		} catch (Exception e) {
		}
		return false;
	}

	/**
	 * Collects the whole reply as bytes before decoding it, so unlike requestServer the reply's
	 * line breaks are kept. Returns null when mConnection is null or any step throws.
	 */
	public String requestServerByte(String data) {
		String ret = null;
		try {
			if (this.mConnection != null) {
				OutputStream out = this.mConnection.getOutputStream();
				BufferedWriter bwr = null;
				if (data != null) {
					bwr = new BufferedWriter(new OutputStreamWriter(out));
					bwr.write(data);
					bwr.flush();
				}
				InputStream in = this.mConnection.getInputStream();
				// The body is read in chunks of up to 1 MiB until the end of the stream.
				byte[] buf = new byte[1048576];
				int byteRead = 0;

				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				int n;
				while ((n = in.read(buf, 0, buf.length)) != -1) {
					bos.write(buf, 0, n);
				}
				// buf now holds all collected bytes, so byteRead is the total reply length, not
				// the size of the last chunk.
				buf = bos.toByteArray();
				byteRead = buf.length;
				// A gzip copy of those bytes is written to a fixed path on the sdcard before
				// decoding, when that path is writable.
				try {
					GZIPOutputStream gos = new GZIPOutputStream(
							new FileOutputStream("/sdcard/lbsa/instantcepoi"));
					gos.write(buf, 0, byteRead);
					gos.flush();
					gos.close();
				} catch (Exception e) {
					Log.e("LBSError", "Error on write gzip copy");
				}
				// Storing UTF-8 back into mEncode means later requestServer calls on this object
				// also decode as UTF-8 instead of the platform default.
				if (TextUtils.isEmpty(this.mEncode))
					this.mEncode = "UTF-8";
				ret = new String(buf, 0, byteRead, this.mEncode);
				try {
					if (bwr != null)
						bwr.close();
				} catch (Exception e) {
					Log.e("LBSError", e.getMessage());
				} finally {
					if (bwr != null)
						bwr.close();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Writes data whatever mMethod is, then reads the reply line by line. readLine drops line
	 * terminators and the lines are joined with nothing between them, so a reply a\nb comes back
	 * as ab. Returns null when mConnection is null or any step throws.
	 */
	public String requestServer(String data) {
		String ret = null;
		try {
			if (this.mConnection != null) {
				OutputStream out = this.mConnection.getOutputStream();
				BufferedWriter bwr = null;
				if (data != null) {
					bwr = new BufferedWriter(new OutputStreamWriter(out));
					bwr.write(data);
					bwr.flush();
				}
				InputStream in = this.mConnection.getInputStream();
				BufferedReader brr = null;
				// mEncode selects the charset; null falls back to the platform default.
				if (this.mEncode != null) {
					brr = new BufferedReader(
							new InputStreamReader(in, this.mEncode));
				} else {
					brr = new BufferedReader(new InputStreamReader(in));
				}
				String line = null;
				StringBuffer sb = new StringBuffer();
				while ((line = brr.readLine()) != null) {
					sb.append(line);
				}
				ret = sb.toString();
				try {
					if (bwr != null)
						bwr.close();
					if (brr != null)
						brr.close();
				} catch (Exception e) {
					Log.e("LBSError", e.getMessage());
				} finally {
					if (bwr != null)
						bwr.close();
					if (brr != null)
						brr.close();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Disconnects but leaves mConnection set, so getConnection still returns the closed connection
	 * until connect runs again.
	 */
	public void closeConnection() {
		try {
			if (this.mConnection != null)
				this.mConnection.disconnect();
		} catch (Exception e) {
			Log.e("LBSError", e.getMessage());
		}
	}

	/**
	 * Builds the cookie from a fixed prefix and the current time in milliseconds, ending in a
	 * semicolon.
	 */
	private String getCookie() {
		return "com.autonavi.search.lbs." + System.currentTimeMillis() + ";";
	}
}
