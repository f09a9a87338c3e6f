/*
 * Holds only name, type and value.
 */
package org.ksoap2.serialization;

/**
 * Stand-in for ksoap2's PropertyInfo (2.x API): a named, typed value of a SOAP object.
 */
public class PropertyInfo {
    public static final Class STRING_CLASS = "".getClass();

    public String name;
    public Object type;
    public Object value;

    public void setName(String name) {
        this.name = name;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
