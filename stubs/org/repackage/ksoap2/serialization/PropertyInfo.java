/*
 * Stand-in for ksoap2-android's PropertyInfo (relocated as org.repackage.ksoap2; not served by any
 * registry): one named value of a SOAP request.
 */
package org.repackage.ksoap2.serialization;

public class PropertyInfo {
    public String name;
    public Object value;
    public Object type;

    public void setName(String name) {
        this.name = name;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public void setType(Object type) {
        this.type = type;
    }
}
