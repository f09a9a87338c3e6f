/*
 * Accessors through which the envelope fills objects.
 */
package org.ksoap2.serialization;

import java.util.Hashtable;

/**
 * Stand-in for ksoap2's KvmSerializable: an object the SOAP parser fills property by property;
 * getPropertyInfo names each property and gives its type.
 */
public interface KvmSerializable {
    Object getProperty(int index);

    int getPropertyCount();

    void getPropertyInfo(int index, Hashtable properties, PropertyInfo info);

    void setProperty(int index, Object value);
}
