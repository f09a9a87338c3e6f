/*
 * Subclasses ksoap2's HttpTransportSE. call only delegates to the parent.
 */
package com.lantevik.getsoapobject;

import java.io.IOException;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.ksoap2.transport.ServiceConnection;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Routes ksoap2 calls through LantevikServiceConnectionSE so that its timeouts apply.
 */
public class LantevikHttpTransportSE extends HttpTransportSE {
	
	@Override
	public void call(String args0, SoapEnvelope args1) throws IOException,XmlPullParserException {
		super.call(args0, args1);
	}

	public LantevikHttpTransportSE(String url) {
		super(url);

	}

	/**
	 * HttpTransportSE gets its connection from this method when a call runs, so overriding it
	 * swaps in the custom connection for the stored url.
	 */
	protected ServiceConnection getServiceConnection()throws IOException {

		return new LantevikServiceConnectionSE(url);
	}	
}
