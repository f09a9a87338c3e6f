/*
 * Keeps properties in insertion order; getProperty by name returns the first match and throws a
 * RuntimeException when none matches.
 */
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Stand-in for ksoap2's SoapObject: an element with a namespace, a name and an ordered list of
 * named properties (Strings or nested SoapObjects). toString gives name{prop=value; ...}, so an
 * empty untyped element reads "anyType{}".
 */
public class SoapObject implements KvmSerializable {
    final String namespace;
    final String name;
    private final ArrayList<PropertyInfo> properties = new ArrayList<PropertyInfo>();

    public SoapObject(String namespace, String name) {
        this.namespace = namespace;
        this.name = name;
    }

    public void addProperty(PropertyInfo info) {
        properties.add(info);
    }

    public Object getProperty(String name) {
        for (PropertyInfo info : properties) {
            if (name.equals(info.name)) {
                return info.value;
            }
        }
        throw new RuntimeException("illegal property: " + name);
    }

    public Object getProperty(int index) {
        return properties.get(index).value;
    }

    public int getPropertyCount() {
        return properties.size();
    }

    public void getPropertyInfo(int index, Hashtable table, PropertyInfo info) {
        PropertyInfo p = properties.get(index);
        info.name = p.name;
        info.type = p.type;
        info.value = p.value;
    }

    public void setProperty(int index, Object value) {
        properties.get(index).value = value;
    }

    public String toString() {
        StringBuilder b = new StringBuilder(name).append('{');
        for (PropertyInfo info : properties) {
            b.append(info.name).append('=').append(info.value).append("; ");
        }
        return b.append('}').toString();
    }
}
