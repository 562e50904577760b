/*
 * Stand-in for ksoap2's HttpTransportSE (no registry here serves ksoap2). call() POSTs the
 * envelope's request as a plain SOAP 1.1 envelope and parses the reply into envelope.bodyIn: a
 * Fault becomes a SoapFault; otherwise the body's first element becomes a SoapObject whose
 * properties are its child elements (nested SoapObject, text, or an empty "anyType" SoapObject).
 */
package org.ksoap2.transport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class HttpTransportSE {
    private static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
    private final String url;

    public HttpTransportSE(String url) {
        this.url = url;
    }

    public void call(String soapAction, SoapSerializationEnvelope envelope) throws IOException, XmlPullParserException {
        SoapObject request = (SoapObject) envelope.bodyOut;
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><v:Envelope xmlns:v=\""
                + ENV + "\"><v:Body><n0:" + request.getName() + " xmlns:n0=\"" + escape(request.getNamespace()) + "\">");
        for (int i = 0; i < request.getPropertyCount(); i++) {
            String name = request.getPropertyName(i);
            sb.append('<').append(name).append('>').append(escape(String.valueOf(request.getProperty(i))))
                    .append("</").append(name).append('>');
        }
        sb.append("</n0:").append(request.getName()).append("></v:Body></v:Envelope>");

        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        con.setDoOutput(true);
        con.setRequestMethod("POST");
        con.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
        con.setRequestProperty("SOAPAction", soapAction);
        OutputStream out = con.getOutputStream();
        out.write(sb.toString().getBytes("UTF-8"));
        out.close();
        int status = con.getResponseCode();
        if (status != 200 && status != 500) {
            throw new IOException("HTTP request failed, HTTP status: " + status);
        }
        InputStream in = status == 200 ? con.getInputStream() : con.getErrorStream();
        try {
            envelope.bodyIn = parse(in);
        } finally {
            in.close();
            con.disconnect();
        }
    }

    private static Object parse(InputStream in) throws IOException, XmlPullParserException {
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(true);
        XmlPullParser p = factory.newPullParser();
        p.setInput(in, null);
        while (!(p.next() == XmlPullParser.START_TAG && "Body".equals(p.getName()))) {
            if (p.getEventType() == XmlPullParser.END_DOCUMENT) {
                throw new XmlPullParserException("no SOAP Body");
            }
        }
        while (p.next() != XmlPullParser.START_TAG) {
            if (p.getEventType() == XmlPullParser.END_TAG) {
                return null;
            }
        }
        SoapObject body = (SoapObject) element(p, true);
        if ("Fault".equals(p.getName()) && ENV.equals(p.getNamespace())) {
            SoapFault fault = new SoapFault();
            fault.faultstring = body.getPropertySafelyAsString("faultstring", "");
            return fault;
        }
        return body;
    }

    /** Reads the element the parser stands on, up to its end tag. */
    private static Object element(XmlPullParser p, boolean top) throws IOException, XmlPullParserException {
        SoapObject obj = new SoapObject(p.getNamespace(), p.getName());
        StringBuilder text = new StringBuilder();
        int event;
        while ((event = p.next()) != XmlPullParser.END_TAG) {
            if (event == XmlPullParser.START_TAG) {
                obj.addProperty(p.getName(), element(p, false));
            } else if (event == XmlPullParser.TEXT) {
                text.append(p.getText());
            }
        }
        if (top || obj.getPropertyCount() > 0) {
            return obj;
        }
        // A child that holds only text becomes a plain String here, where ksoap2 gives a
        // SoapPrimitive. Both print as the text, but a cast to SoapPrimitive fails with this
        // class.
        return text.length() > 0 ? text.toString() : new SoapObject(p.getNamespace(), "anyType");
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
