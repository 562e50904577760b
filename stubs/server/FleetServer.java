/*
 * Stand-in for the app's SOAP fleet server (http://ws.example/axis2/services/Mobile), which can't
 * be had here: a plain server, not a rebuild, that answers the six calls NetworkUtilities makes,
 * computed from the request and a data file (see sample-data.xml). It reads the file again on
 * every request, so a changed file is served at once; session tokens live in memory.
 *
 * Run: java stubs/server/FleetServer.java PORT DATAFILE
 * and point the app at it with -Dac2.url=http://127.0.0.1:PORT/axis2/services/Mobile
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class FleetServer {
    static final int NO_CLIENT = 0x09010107, NO_USER = 0x09010102, WRONG_PASSWORD = 0x09010103,
            INVALID_SESSION = 0x0B010102, ACTION_DENIED = 0x0C010105,
            INVALID_DATE_RANGE = 0x0D010702, NO_OBJECT_PERMISSION = 0x0D010603;

    /** token -> the logged-in user element */
    static final Map<String, Element> sessions = new ConcurrentHashMap<>();
    static File dataFile;

    static class Fault extends Exception {
        final int code;

        Fault(int code) {
            this.code = code;
        }
    }

    public static void main(String[] args) throws Exception {
        dataFile = new File(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/axis2/services/Mobile", FleetServer::handle);
        server.start();
        System.out.println("FleetServer listening on http://127.0.0.1:" + args[0] + "/axis2/services/Mobile");
    }

    static void handle(HttpExchange ex) {
        int status = 200;
        String body;
        try {
            Element call = firstChild(child(parse(ex.getRequestBody()).getDocumentElement(), "Body"));
            Element data = parse(new java.io.FileInputStream(dataFile)).getDocumentElement();
            body = answer(call, data);
        } catch (Fault f) {
            status = 500;
            String code = String.format("0x%08X", f.code);
            body = "<v:Fault><faultcode>" + code + "</faultcode><faultstring>" + code + "</faultstring></v:Fault>";
        } catch (Exception e) {
            status = 500;
            body = "<v:Fault><faultcode>v:Server</faultcode><faultstring>" + esc(String.valueOf(e)) + "</faultstring></v:Fault>";
        }
        byte[] out = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><v:Envelope xmlns:v=\"http://schemas.xmlsoap.org/soap/envelope/\"><v:Body>"
                + body + "</v:Body></v:Envelope>").getBytes(StandardCharsets.UTF_8);
        try (OutputStream os = ex.getResponseBody()) {
            ex.getResponseHeaders().set("Content-Type", "text/xml;charset=utf-8");
            ex.sendResponseHeaders(status, out.length);
            os.write(out);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static String answer(Element call, Element data) throws Fault {
        String name = call.getLocalName();
        StringBuilder sb = new StringBuilder();
        if (name.equals("lurq")) {
            Element company = byAttr(data, "company", "name", text(call, "c"));
            if (company == null) throw new Fault(NO_CLIENT);
            Element user = byAttr(company, "user", "name", text(call, "u"));
            if (user == null) throw new Fault(NO_USER);
            if (!user.getAttribute("sha1").equalsIgnoreCase(text(call, "p"))) throw new Fault(WRONG_PASSWORD);
            String token = UUID.randomUUID().toString();
            sessions.put(token, user);
            sb.append(tag("sessionId", token));
            return wrap("logonUResponse", sb);
        }
        Element user = sessions.get(text(call, "sessionId"));
        if (user == null) throw new Fault(INVALID_SESSION);
        Element company = byAttr(data, "company", "name", ((Element) user.getParentNode()).getAttribute("name"));
        if (company == null) throw new Fault(INVALID_SESSION);
        switch (name) {
        case "gorq":
            for (Element v : children(company, "vehicle")) {
                sb.append("<o>").append(tag("i", v.getAttribute("id"))).append(tag("n", v.getAttribute("name")))
                        .append(tag("t", v.getAttribute("type"))).append("</o>");
            }
            return wrap("getObjectsResponse", sb);
        case "gsrq": {
            long since = Long.parseLong(text(call, "ts"));
            long newest = since;
            StringBuilder stats = new StringBuilder();
            for (Element oid : children(call, "oid")) {
                Element v = byAttr(company, "vehicle", "id", oid.getTextContent().trim());
                Element last = null;
                for (Element s : v == null ? List.<Element>of() : children(v, "status")) {
                    if (last == null || ts(s, "ts") > ts(last, "ts")) last = s;
                }
                if (last == null || ts(last, "ts") <= since) continue;
                newest = Math.max(newest, ts(last, "ts"));
                stats.append("<s>").append(tag("i", last.getAttribute("id"))).append(tag("oi", v.getAttribute("id")));
                for (String f : new String[] {"ts", "gps", "l", "a", "v", "lon", "lat", "ign", "dn", "dlm", "dpn"}) {
                    stats.append(tag(f, last.getAttribute(f)));
                }
                stats.append("</s>");
            }
            sb.append(tag("ts", String.valueOf(newest))).append(stats);
            return wrap("getStatusesResponse", sb);
        }
        case "ghsrq":
        case "gtrdrq": {
            long from = Long.parseLong(text(call, "od"));
            long to = Long.parseLong(text(call, "do"));
            if (from >= to) throw new Fault(INVALID_DATE_RANGE);
            Element v = byAttr(company, "vehicle", "id", text(call, "oid"));
            if (v == null) throw new Fault(NO_OBJECT_PERMISSION);
            if (name.equals("ghsrq")) {
                for (Element p : children(v, "point")) {
                    if (ts(p, "ts") < from || ts(p, "ts") > to) continue;
                    sb.append("<p>").append(tag("ts", p.getAttribute("ts"))).append(tag("lon", p.getAttribute("lon")))
                            .append(tag("lat", p.getAttribute("lat"))).append(tag("sp", p.getAttribute("sp"))).append("</p>");
                }
                return wrap("getHistoryStatusResponse", sb);
            }
            for (Element t : children(v, "trip")) {
                if (ts(t, "start") >= to || ts(t, "stop") <= from) continue;
                sb.append("<r>").append(tag("tsStart", t.getAttribute("start"))).append(tag("tsStop", t.getAttribute("stop")))
                        .append(tag("typ", t.getAttribute("drive"))).append(tag("det", t.getAttribute("det")))
                        .append(tag("dis", t.getAttribute("dis"))).append("</r>");
            }
            return wrap("getTripReportDataResponse", sb);
        }
        case "gdrrq":
            if (!"true".equals(user.getAttribute("statusRequest"))
                    || byAttr(company, "vehicle", "id", text(call, "i")) == null) throw new Fault(ACTION_DENIED);
            return wrap("getDevResponseResponse", sb);
        default:
            throw new IllegalArgumentException("unknown call " + name);
        }
    }

    static Document parse(java.io.InputStream in) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        try (in) {
            return f.newDocumentBuilder().parse(in);
        }
    }

    static List<Element> children(Element parent, String name) {
        List<Element> list = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && (name == null || name.equals(((Element) n).getLocalName()))) list.add((Element) n);
        }
        return list;
    }

    static Element child(Element parent, String name) {
        List<Element> list = children(parent, name);
        return list.isEmpty() ? null : list.get(0);
    }

    static Element firstChild(Element parent) {
        return children(parent, null).get(0);
    }

    static Element byAttr(Element parent, String name, String attr, String value) {
        for (Element e : children(parent, name)) {
            if (e.getAttribute(attr).equals(value)) return e;
        }
        return null;
    }

    static String text(Element parent, String name) {
        Element e = child(parent, name);
        return e == null ? "" : e.getTextContent().trim();
    }

    static long ts(Element e, String attr) {
        return Long.parseLong(e.getAttribute(attr));
    }

    static String tag(String name, String value) {
        return "<" + name + ">" + esc(value) + "</" + name + ">";
    }

    static String wrap(String name, StringBuilder content) {
        return "<ns:" + name + " xmlns:ns=\"http://io.mobile.ws.ac2.garrinix.pl\">" + content + "</ns:" + name + ">";
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
