/*
 * Stand-in for ksoap2-android's org.ksoap2.SoapEnvelope (the app uses it relocated as
 * org.repackage.ksoap2; no registry serves it). A small SOAP 1.1 envelope: writes the header
 * elements and the body, and reads a reply's body back. Only what com.login.account.SoapCallTask
 * calls.
 */
package org.repackage.ksoap2;

import org.kxml2.kdom.Element;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import java.io.IOException;

public class SoapEnvelope {
    public static final int VER11 = 110;
    public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

    public int version;
    public Element[] headerOut;
    public Object bodyOut;
    public Object bodyIn;

    public SoapEnvelope(int version) {
        this.version = version;
    }

    public void write(XmlSerializer writer) throws IOException {
        // Always the SOAP 1.1 namespace, whatever version holds; ksoap2 picks the envelope
        // namespace by version.
        writer.setPrefix("soap", ENV);
        writer.startTag(ENV, "Envelope");
        writer.startTag(ENV, "Header");
        if (headerOut != null) {
            for (Element element : headerOut) {
                element.write(writer);
            }
        }
        writer.endTag(ENV, "Header");
        writer.startTag(ENV, "Body");
        writeBody(writer);
        writer.endTag(ENV, "Body");
        writer.endTag(ENV, "Envelope");
    }

    /**
     * Writes no body in this stub; ksoap2's base envelope writes bodyOut here.
     */
    protected void writeBody(XmlSerializer writer) throws IOException {
    }

    /** Reads the envelope up to and including its Body element. */
    public void parse(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.nextTag();
        parser.require(XmlPullParser.START_TAG, ENV, "Envelope");
        parser.nextTag();
        if (parser.getName().equals("Header")) {
            // The header is skipped, where ksoap2 keeps its elements in headerIn.
            skip(parser);
            parser.nextTag();
        }
        parser.require(XmlPullParser.START_TAG, ENV, "Body");
        parser.nextTag();
        if (parser.getEventType() == XmlPullParser.START_TAG) {
            if (parser.getName().equals("Fault")) {
                SoapFault fault = new SoapFault();
                fault.parse(parser);
                bodyIn = fault;
            } else {
                bodyIn = parseBody(parser);
            }
        }
    }

    protected Object parseBody(XmlPullParser parser) throws IOException, XmlPullParserException {
        // Drops the body and gives null; ksoap2 keeps it as a kdom node in bodyIn.
        skip(parser);
        return null;
    }

    protected static void skip(XmlPullParser parser) throws IOException, XmlPullParserException {
        int depth = 1;
        while (depth > 0) {
            int event = parser.next();
            if (event == XmlPullParser.START_TAG)
                depth++;
            else if (event == XmlPullParser.END_TAG)
                depth--;
            else if (event == XmlPullParser.END_DOCUMENT)
                throw new XmlPullParserException("unexpected end of document");
        }
    }
}
