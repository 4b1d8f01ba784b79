/*
 * Stand-in for ksoap2-android's SoapPrimitive (relocated as org.repackage.ksoap2; not served by any
 * registry): a reply element holding only text; toString() gives the text.
 */
package org.repackage.ksoap2.serialization;

public class SoapPrimitive {
    String namespace;
    String name;
    String value;

    public SoapPrimitive(String namespace, String name, String value) {
        this.namespace = namespace;
        this.name = name;
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
