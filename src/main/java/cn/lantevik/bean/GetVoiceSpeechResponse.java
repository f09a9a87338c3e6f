/*
 * A list-style ksoap2 holder like the result class above, but its single property is named
 * GetVoiceSpeechResult; parsed VoiceResult values are appended as they arrive.
 */
package cn.lantevik.bean;

import java.util.Hashtable;
import java.util.Vector;

import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;

public class GetVoiceSpeechResponse extends Vector<VoiceResult> implements KvmSerializable{
	
	public static final Class GETVOICESPEECHRESPONSE_CLASS=new GetVoiceSpeechResponse().getClass();
	
	/**
	 * Returns the element at index, so it throws when the list holds fewer than index+1 items.
	 */
	public Object getProperty(int index) {
		return get(index);
	}

	public int getPropertyCount() {
		return 1;
	}

	public void getPropertyInfo(int index, Hashtable properties, PropertyInfo propertyInfo) {
		propertyInfo.name="GetVoiceSpeechResult";
		propertyInfo.type=VoiceResult.VOICERESULT_CLASS ;
	}

	public void setProperty(int index, Object value) {
    	this.add((VoiceResult) value);
	}

}
