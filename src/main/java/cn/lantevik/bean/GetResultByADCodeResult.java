/*
 * Collects VoiceResult items from a ksoap2 SOAP response: the list itself is the payload, and each
 * value that ksoap2 passes to setProperty is appended in the order it arrives.
 */
package cn.lantevik.bean;

import java.util.Hashtable;
import java.util.Vector;

import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;

public class GetResultByADCodeResult extends Vector<VoiceResult> implements KvmSerializable {  
       
    /**
     * Class object taken from one throwaway instance, for code that must name this type.
     */
    public static final Class GETRESULTBYADCODERESULT=new GetResultByADCodeResult().getClass();
  
    public Object getProperty(int index) {  
        return get(index);  
    }  
  
    public int getPropertyCount() {  
        return 1;  
    }  
  
    public void getPropertyInfo(int index, Hashtable properties, PropertyInfo propertyInfo) {  
        propertyInfo.name = "GetResultByADCodeResult";
        propertyInfo.type = VoiceResult.VOICERESULT_CLASS;
    }  
  

    /**
     * The index is ignored; a value that is not a VoiceResult throws ClassCastException.
     */
    public void setProperty(int index, Object value) {  
    	this.add((VoiceResult) value);
    }   
}
