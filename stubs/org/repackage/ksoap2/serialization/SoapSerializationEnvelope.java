/*
 * Stand-in for ksoap2-android's SoapSerializationEnvelope (relocated as org.repackage.ksoap2; not
 * served by any registry). Writes the output SoapObject as the body element with one child
 * element per property (in the method's namespace when dotNet is set, as .NET services expect),
 * and reads the reply body into SoapObject/SoapPrimitive values.
 */
package org.repackage.ksoap2.serialization;

import org.repackage.ksoap2.SoapEnvelope;
import org.repackage.ksoap2.SoapFault;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import java.io.IOException;

public class SoapSerializationEnvelope extends SoapEnvelope {
    public boolean dotNet;

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    public void setOutputSoapObject(Object soapObject) {
        bodyOut = soapObject;
    }

    /** The first value of the reply's body element; a Fault is thrown. */
    public Object getResponse() throws SoapFault {
        if (bodyIn instanceof SoapFault)
            throw (SoapFault) bodyIn;
        SoapObject reply = (SoapObject) bodyIn;
        if (reply == null || reply.getPropertyCount() == 0)
            return null;
        return reply.getProperty(0);
    }

    @Override
    protected void writeBody(XmlSerializer writer) throws IOException {
        SoapObject method = (SoapObject) bodyOut;
        writer.startTag(method.namespace, method.name);
        String childNamespace = dotNet ? method.namespace : "";
        for (PropertyInfo property : method.properties) {
            writer.startTag(childNamespace, property.name);
            if (property.value != null)
                writer.text(property.value.toString());
            writer.endTag(childNamespace, property.name);
        }
        writer.endTag(method.namespace, method.name);
    }

    @Override
    protected Object parseBody(XmlPullParser parser) throws IOException, XmlPullParserException {
        return read(parser);
    }

    private Object read(XmlPullParser parser) throws IOException, XmlPullParserException {
        String namespace = parser.getNamespace();
        String name = parser.getName();
        SoapObject object = null;
        StringBuilder text = new StringBuilder();
        while (true) {
            int event = parser.next();
            if (event == XmlPullParser.START_TAG) {
                if (object == null)
                    object = new SoapObject(namespace, name);
                PropertyInfo property = new PropertyInfo();
                property.name = parser.getName();
                property.value = read(parser);
                object.addProperty(property);
            } else if (event == XmlPullParser.TEXT) {
                text.append(parser.getText());
            } else if (event == XmlPullParser.END_TAG) {
                break;
            } else if (event == XmlPullParser.END_DOCUMENT) {
                throw new XmlPullParserException("unexpected end of document");
            }
        }
        return object != null ? object : new SoapPrimitive(namespace, name, text.toString());
    }
}
