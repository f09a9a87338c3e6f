/*
 * Adapts an HttpURLConnection to ksoap2's ServiceConnection interface. The constructor opens and
 * configures the connection, and each other method forwards to it.
 */
package com.lantevik.getsoapobject;

import com.lantevik.global.GlobalParam;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.ksoap2.transport.ServiceConnection;

public class LantevikServiceConnectionSE implements ServiceConnection{
	private static HttpURLConnection connection;
	
	public LantevikServiceConnectionSE(String url) throws IOException {
		// openConnection does not contact the server yet; connect or the stream getters do that.
		// The connect timeout is fixed at 30000 ms and the read timeout comes from
		// GlobalParam.timeout. Output is enabled so that the SOAP envelope can be written as the
		// request body, and caching is off.
		connection = (HttpURLConnection)
			(new URL(url)).openConnection();
		connection.setConnectTimeout(30000);
		connection.setUseCaches(false); 
		connection.setDoOutput(true); 
		connection.setDoInput(true);
		connection.setReadTimeout(GlobalParam.timeout);
	}
	
	public void connect() throws IOException {
		connection.connect();	
	}
	
	public void disconnect() {
		connection.disconnect();
	}

	public void setRequestProperty(String string, String soapAction) {

		connection.setRequestProperty(string, soapAction);
	}
	
	public void setRequestMethod(String requestMethod) throws IOException {
		connection.setRequestMethod(requestMethod);
	}
	
	public OutputStream openOutputStream() throws IOException {
		return connection.getOutputStream();
	}
	
	public InputStream openInputStream() throws IOException {
		return connection.getInputStream();
		
	}

	
	/**
	 * Returns the body of a failed response, or null when there is none.
	 */
	public InputStream getErrorStream() {
		return connection.getErrorStream();
	}
	
}
