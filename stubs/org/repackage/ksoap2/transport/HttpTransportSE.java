/*
 * Stand-in for ksoap2-android's HttpTransportSE (relocated as org.repackage.ksoap2; not served by
 * any registry): posts a SOAP 1.1 envelope over HttpURLConnection with a SOAPAction header and
 * reads the reply (also on an HTTP error status, which carries a Fault) back into the envelope.
 */
package org.repackage.ksoap2.transport;

import org.kxml2.io.KXmlParser;
import org.kxml2.io.KXmlSerializer;
import org.repackage.ksoap2.SoapEnvelope;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpTransportSE {
    private String url;
    private int timeout;

    public HttpTransportSE(String url, int timeout) {
        this.url = url;
        this.timeout = timeout;
    }

    public void call(String soapAction, SoapEnvelope envelope) throws IOException, XmlPullParserException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        KXmlSerializer writer = new KXmlSerializer();
        writer.setOutput(buffer, "UTF-8");
        envelope.write(writer);
        writer.flush();
        byte[] request = buffer.toByteArray();

        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(timeout);
        connection.setReadTimeout(timeout);
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        // Only these two headers are set; ksoap2 also sends its own User-Agent and asks for gzip,
        // which it then unpacks.
        connection.setRequestProperty("SOAPAction", soapAction);
        // Always text/xml, even for a SOAP 1.2 envelope; ksoap2 sends application/soap+xml for
        // that version.
        connection.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
        connection.setFixedLengthStreamingMode(request.length);
        OutputStream out = connection.getOutputStream();
        out.write(request);
        out.close();

        InputStream in;
        try {
            in = connection.getInputStream();
        } catch (IOException e) {
            in = connection.getErrorStream();
            if (in == null)
                throw e;
        }
        try {
            XmlPullParser parser = new KXmlParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            parser.setInput(in, null);
            envelope.parse(parser);
        } finally {
            in.close();
            connection.disconnect();
        }
    }
}
