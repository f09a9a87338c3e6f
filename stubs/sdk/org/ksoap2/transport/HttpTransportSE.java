/*
 * Serializes the envelope to UTF-8, posts it, and parses the normal or error stream back into it,
 * always closing the stream and disconnecting.
 */
package org.ksoap2.transport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.ksoap2.SoapEnvelope;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Stand-in for ksoap2's HttpTransportSE: posts a SOAP 1.1 envelope (UTF-8, Content-Type
 * text/xml;charset=utf-8, the SOAPAction header) through the connection getServiceConnection
 * gives, and parses the answer (or the error body of a failed request) into the envelope. The
 * app always supplies its own connection, so getServiceConnection has no default here.
 */
public abstract class HttpTransportSE {
    protected String url;
    /** ksoap2 keeps request and response dumps when set; this stand-in keeps none. */
    public boolean debug;

    public HttpTransportSE(String url) {
        this.url = url;
    }

    public void call(String soapAction, SoapEnvelope envelope)
            throws IOException, XmlPullParserException {
        StringBuilder xml = new StringBuilder();
        envelope.write(xml);
        byte[] request = xml.toString().getBytes("UTF-8");
        ServiceConnection connection = getServiceConnection();
        try {
            connection.setRequestProperty("SOAPAction", soapAction);
            connection.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
            connection.setRequestMethod("POST");
            connection.connect();
            OutputStream os = connection.openOutputStream();
            os.write(request);
            os.close();
            InputStream is;
            try {
                is = connection.openInputStream();
            } catch (IOException e) {
                is = connection.getErrorStream();
                if (is == null) {
                    throw e;
                }
            }
            try {
                XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
                parser.setInput(is, null);
                envelope.parse(parser);
            } finally {
                is.close();
            }
        } finally {
            connection.disconnect();
        }
    }

    protected abstract ServiceConnection getServiceConnection() throws IOException;
}
