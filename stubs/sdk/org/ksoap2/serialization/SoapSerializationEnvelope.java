/*
 * Writes a SoapObject body as flat text children and reads the answer recursively: mapped classes
 * are filled by property name, and unmapped elements become nested SoapObjects or their text.
 */
package org.ksoap2.serialization;

import java.io.IOException;
import java.util.HashMap;
import java.util.Hashtable;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Stand-in for ksoap2's SoapSerializationEnvelope (SOAP 1.1 only). It writes bodyOut, a
 * SoapObject, as the namespace-qualified body element with one child element a property (in the
 * same namespace when dotNet, unqualified otherwise). It reads the answer's body element into the
 * KvmSerializable class mapped to its namespace and name with addMapping, each child element
 * going to the property of that name, read as that property's type (a mapped class, else a
 * String); an element not mapped becomes a SoapObject of its child elements, its text, or, when
 * empty, a SoapObject named anyType.
 */
public class SoapSerializationEnvelope extends SoapEnvelope {
    public boolean dotNet;
    private final HashMap<String, Class> classes = new HashMap<String, Class>();

    /** Only SOAP 1.1 is written and read, so the version is not kept. */
    public SoapSerializationEnvelope(int version) {
    }

    public void setOutputSoapObject(Object soapObject) {
        bodyOut = soapObject;
    }

    public void addMapping(String namespace, String name, Class clazz) {
        classes.put(namespace + "|" + name, clazz);
    }

    /** The first property of bodyIn. */
    public Object getResponse() throws SoapFault {
        if (bodyIn instanceof SoapFault) {
            throw (SoapFault) bodyIn;
        }
        KvmSerializable body = (KvmSerializable) bodyIn;
        return body == null || body.getPropertyCount() == 0 ? null : body.getProperty(0);
    }

    protected void writeBody(StringBuilder out) {
        SoapObject so = (SoapObject) bodyOut;
        String tag = dotNet ? so.name : "n0:" + so.name;
        out.append('<').append(tag).append(dotNet ? " xmlns=\"" : " xmlns:n0=\"")
                .append(escape(so.namespace)).append("\">");
        for (int i = 0; i < so.getPropertyCount(); i++) {
            PropertyInfo info = new PropertyInfo();
            so.getPropertyInfo(i, null, info);
            if (info.value == null) {
                out.append('<').append(info.name).append(" i:nil=\"true\"/>");
            } else {
                // Writes each value as its toString text with no i:type attribute, whereas ksoap2
                // types each element unless implicitTypes is set.
                out.append('<').append(info.name).append('>').append(escape(info.value.toString()))
                        .append("</").append(info.name).append('>');
            }
        }
        out.append("</").append(tag).append('>');
    }

    protected Object readBody(XmlPullParser p) throws IOException, XmlPullParserException {
        return read(p, null);
    }

    private Object read(XmlPullParser p, Object type) throws IOException, XmlPullParserException {
        if ("true".equals(p.getAttributeValue(XSI, "nil"))) {
            skip(p);
            return null;
        }
        // Chooses a class only by the expected property type or the element's namespace and name,
        // ignoring any xsi:type in the answer, which ksoap2 also uses to look up mappings.
        Class mapped = classes.containsValue(type) ? (Class) type
                : type == null ? classes.get(p.getNamespace() + "|" + p.getName()) : null;
        if (mapped != null) {
            return readSerializable(p, mapped);
        }
        if (type != null) {
            return p.nextText();
        }
        SoapObject so = new SoapObject(p.getNamespace(), p.getName());
        StringBuilder text = new StringBuilder();
        for (int event = p.next(); event != XmlPullParser.END_TAG; event = p.next()) {
            if (event == XmlPullParser.START_TAG) {
                PropertyInfo info = new PropertyInfo();
                info.name = p.getName();
                info.value = read(p, null);
                so.addProperty(info);
            } else if (event == XmlPullParser.TEXT) {
                text.append(p.getText());
            }
        }
        if (so.getPropertyCount() > 0) {
            return so;
        }
        return text.length() > 0 ? text.toString() : new SoapObject(so.namespace, "anyType");
    }

    private Object readSerializable(XmlPullParser p, Class clazz)
            throws IOException, XmlPullParserException {
        KvmSerializable ks;
        try {
            ks = (KvmSerializable) clazz.getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        Hashtable table = new Hashtable();
        while (p.nextTag() == XmlPullParser.START_TAG) {
            PropertyInfo info = null;
            int i = 0;
            for (; i < ks.getPropertyCount(); i++) {
                info = new PropertyInfo();
                ks.getPropertyInfo(i, table, info);
                if (p.getName().equals(info.name)) {
                    break;
                }
            }
            if (i == ks.getPropertyCount()) {
                throw new RuntimeException("Unknown Property: " + p.getName());
            }
            ks.setProperty(i, read(p, info.type));
        }
        return ks;
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;");
    }
}
