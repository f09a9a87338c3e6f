/*
 * Wraps a SOAP 1.1 request in Envelope and Body tags and parses the answer into bodyIn, skipping
 * any Header, as a SoapFault or the subclass's readBody result.
 */
package org.ksoap2;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Stand-in for ksoap2's SoapEnvelope: a SOAP 1.1 envelope. It writes and reads the Envelope and
 * Body elements; a subclass writes bodyOut and reads bodyIn. A Fault in the answer's body becomes
 * a SoapFault in bodyIn.
 */
public abstract class SoapEnvelope {
    public static final int VER11 = 110;
    public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
    public static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";

    public Object bodyIn;
    public Object bodyOut;

    /**
     * Writes into a StringBuilder, where ksoap2's write takes an XmlSerializer.
     */
    public void write(StringBuilder out) {
        out.append("<?xml version=\"1.0\" encoding=\"utf-8\"?><v:Envelope xmlns:i=\"").append(XSI)
                .append("\" xmlns:v=\"").append(ENV).append("\"><v:Body>");
        writeBody(out);
        out.append("</v:Body></v:Envelope>");
    }

    public void parse(XmlPullParser p) throws IOException, XmlPullParserException {
        p.nextTag();
        p.require(XmlPullParser.START_TAG, ENV, "Envelope");
        p.nextTag();
        if (ENV.equals(p.getNamespace()) && "Header".equals(p.getName())) {
            skip(p);
            p.nextTag();
        }
        p.require(XmlPullParser.START_TAG, ENV, "Body");
        bodyIn = null;
        if (p.nextTag() != XmlPullParser.START_TAG) {
            return;
        }
        if (ENV.equals(p.getNamespace()) && "Fault".equals(p.getName())) {
            SoapFault fault = new SoapFault();
            while (p.nextTag() == XmlPullParser.START_TAG) {
                if ("faultstring".equals(p.getName())) {
                    fault.faultstring = p.nextText();
                } else {
                    skip(p);
                }
            }
            bodyIn = fault;
        } else {
            bodyIn = readBody(p);
        }
    }

    protected abstract void writeBody(StringBuilder out);

    /** Reads the element the parser stands on, up to and including its end tag. */
    protected abstract Object readBody(XmlPullParser p) throws IOException, XmlPullParserException;

    /** Skips the element the parser stands on, up to and including its end tag. */
    protected static void skip(XmlPullParser p) throws IOException, XmlPullParserException {
        for (int depth = 1; depth > 0;) {
            int event = p.next();
            if (event == XmlPullParser.START_TAG) {
                depth++;
            } else if (event == XmlPullParser.END_TAG) {
                depth--;
            }
        }
    }
}
