/*
 * Holds the two string properties of one voice-service item and exposes them to ksoap2 through
 * KvmSerializable, so a SOAP reply can fill it by index: index 0 is StatusCode and every other
 * index is Result.
 */
package cn.lantevik.bean;

import java.util.Hashtable;

import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;

/**
 * One item of the voice service's answer: its status code and result, both as the encrypted hex
 * the service sends (see Encryption).
 */
public class VoiceResult implements KvmSerializable {

    public static final Class VOICERESULT_CLASS = new VoiceResult().getClass();

    private String statusCode;
    private String result;

    public String getStatusCode() {
        return statusCode;
    }

    public String getResult() {
        return result;
    }

    /**
     * Any index but 0 reads result, and getPropertyInfo and setProperty use the same split, so the
     * three methods must change together with the count of 2.
     */
    public Object getProperty(int index) {
        return index == 0 ? statusCode : result;
    }

    public int getPropertyCount() {
        return 2;
    }

    public void getPropertyInfo(int index, Hashtable properties, PropertyInfo propertyInfo) {
        propertyInfo.name = index == 0 ? "StatusCode" : "Result";
        propertyInfo.type = PropertyInfo.STRING_CLASS;
    }

    public void setProperty(int index, Object value) {
        if (index == 0) {
            statusCode = (String) value;
        } else {
            result = (String) value;
        }
    }
}
