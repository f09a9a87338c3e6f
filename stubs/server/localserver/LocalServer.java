/*
 * Stand-in for the app's servers (location, search, bus, item, user, ad, voice, update and log
 * services). One HTTP server on 127.0.0.1 at the JVM's http.proxyPort: the app keeps its fixed
 * addresses and reaches this server through the http.proxyHost/http.proxyPort setting, so the
 * request line carries the whole address. Each request is answered by its path (and host where
 * two hosts share a path) from the small data set in data.json and from what the app sent.
 */
package localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class LocalServer {

    /** One request as the app sent it. */
    public static final class Request {
        public String method;
        public String host;
        public String path;
        public Map<String, String> query;
        public byte[] body;
        public Map<String, String> headers = new HashMap<String, String>();

        public String text() {
            return new String(body, StandardCharsets.UTF_8);
        }

        /** The body as the app writes it: k=v pairs joined by '&', values not percent-encoded. */
        public Map<String, String> form() {
            return pairs(text(), false);
        }

        /** The file parts of a multipart/form-data body, in order: each file's name and bytes. */
        public List<Map.Entry<String, byte[]>> files() {
            List<Map.Entry<String, byte[]>> out = new ArrayList<Map.Entry<String, byte[]>>();
            String type = headers.get("content-type");
            int b = type == null ? -1 : type.indexOf("boundary=");
            if (b < 0) {
                return out;
            }
            String sep = "\r\n--" + type.substring(b + 9).trim();
            String all = "\r\n" + new String(body, StandardCharsets.ISO_8859_1);
            for (String part : all.split(Pattern.quote(sep))) {
                int head = part.indexOf("\r\n\r\n");
                Matcher name = FILE_NAME.matcher(head < 0 ? "" : part.substring(0, head));
                if (name.find()) {
                    out.add(Map.entry(name.group(1),
                            part.substring(head + 4).getBytes(StandardCharsets.ISO_8859_1)));
                }
            }
            return out;
        }
    }

    /** An answer: status, content type and body. */
    public static final class Reply {
        public int status = 200;
        public String type = "text/plain; charset=utf-8";
        public byte[] body;

        public Reply(String text) {
            body = text.getBytes(StandardCharsets.UTF_8);
        }

        public Reply(byte[] data, String type) {
            body = data;
            this.type = type;
        }
    }

    private static final Pattern FILE_NAME = Pattern.compile("filename=\"([^\"]*)\"");

    public interface Endpoint {
        Reply handle(Request r) throws Exception;
    }

    private static LocalServer sServer;

    private final Map<String, Endpoint> mEndpoints = new HashMap<String, Endpoint>();
    /** Every request received, newest last, for tests to look at. */
    public final List<Request> requests = Collections.synchronizedList(new ArrayList<Request>());
    public JSONObject data;
    private HttpServer mHttp;

    private LocalServer() throws Exception {
        reset();
    }

    /**
     * Back to the shipped data and answers, with nothing stored from earlier requests: a new run
     * of the servers.
     */
    public synchronized void reset() throws Exception {
        InputStream in = LocalServer.class.getResourceAsStream("data.json");
        data = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        requests.clear();
        StartEndpoints.reset();
        UpkeepEndpoints.reset();
        StartEndpoints.register(this);
        SearchEndpoints.register(this);
        BusEndpoints.register(this);
        MapEndpoints.register(this);
        RouteEndpoints.register(this);
        ItemEndpoints.register(this);
        UserEndpoints.register(this);
        VoiceEndpoints.register(this);
        UpkeepEndpoints.register(this);
    }

    /** Starts the server once for this JVM, on the port of the http.proxyPort setting. */
    public static synchronized LocalServer start() throws Exception {
        if (sServer == null) {
            LocalServer s = new LocalServer();
            int port = Integer.parseInt(System.getProperty("http.proxyPort", "18631"));
            s.mHttp = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
            s.mHttp.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "local-server");
                t.setDaemon(true);
                return t;
            }));
            s.mHttp.createContext("/", s::serve);
            s.mHttp.start();
            sServer = s;
        }
        return sServer;
    }

    /** The port it listens on. */
    public int port() {
        return mHttp.getAddress().getPort();
    }

    public static LocalServer get() {
        return sServer;
    }

    /** Answers requests to this path (on any host). */
    public void on(String path, Endpoint e) {
        mEndpoints.put(path, e);
    }

    /** Answers requests to this path on this host only. */
    public void on(String host, String path, Endpoint e) {
        mEndpoints.put(host + path, e);
    }

    /** The newest request to a path, or null. */
    public Request last(String path) {
        synchronized (requests) {
            for (int i = requests.size() - 1; i >= 0; i--) {
                if (requests.get(i).path.equals(path)) {
                    return requests.get(i);
                }
            }
        }
        return null;
    }

    /** How many requests went to a path. */
    public int count(String path) {
        int n = 0;
        synchronized (requests) {
            for (Request r : requests) {
                n += r.path.equals(path) ? 1 : 0;
            }
        }
        return n;
    }

    private void serve(HttpExchange ex) {
        try {
            URI uri = ex.getRequestURI();
            Request r = new Request();
            r.method = ex.getRequestMethod();
            r.host = uri.getHost() != null ? uri.getHost() : ex.getRequestHeaders().getFirst("Host");
            r.path = uri.getRawPath();
            r.query = pairs(uri.getRawQuery(), true);
            r.body = ex.getRequestBody().readAllBytes();
            for (String k : ex.getRequestHeaders().keySet()) {
                r.headers.put(k.toLowerCase(), ex.getRequestHeaders().getFirst(k));
            }
            requests.add(r);
            Endpoint e = mEndpoints.get(r.host + r.path);
            if (e == null) {
                e = mEndpoints.get(r.path);
            }
            if (e == null) { // a path registered with a trailing '/' answers everything under it
                e = mEndpoints.get(r.path.substring(0, r.path.lastIndexOf('/') + 1));
            }
            Reply reply = e == null ? null : e.handle(r);
            if (reply == null) {
                reply = new Reply("not found");
                reply.status = 404;
            }
            ex.getResponseHeaders().set("Content-Type", reply.type);
            ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
            OutputStream out = ex.getResponseBody();
            out.write(reply.body);
            out.close();
        } catch (Throwable t) {
            t.printStackTrace();
            try {
                ex.sendResponseHeaders(500, -1);
            } catch (Exception ignored) {
            }
        } finally {
            ex.close();
        }
    }

    // ---- helpers shared by the endpoints ----

    static Map<String, String> pairs(String s, boolean decode) {
        Map<String, String> m = new LinkedHashMap<String, String>();
        if (s == null) {
            return m;
        }
        for (String p : s.split("&")) {
            int i = p.indexOf('=');
            String k = i < 0 ? p : p.substring(0, i);
            String v = i < 0 ? "" : p.substring(i + 1);
            if (decode) {
                try {
                    v = URLDecoder.decode(v, "UTF-8");
                } catch (Exception ignored) {
                }
            }
            if (!k.isEmpty() && !m.containsKey(k)) {
                m.put(k, v);
            }
        }
        return m;
    }

    /** The envelope most lbsAdapter answers use: {"str": inner}. */
    static Reply str(Object inner) throws Exception {
        return new Reply(new JSONObject().put("str", inner).toString());
    }

    /** The envelope of the item services: {"code": code, "data": data}. */
    static Reply code(int code, Object data) throws Exception {
        JSONObject o = new JSONObject().put("code", code);
        if (data != null) {
            o.put("data", data);
        }
        return new Reply(o.toString());
    }

    static double num(String s, double def) {
        try {
            return Double.parseDouble(s.trim());
        } catch (Exception e) {
            return def;
        }
    }

    static int integer(String s, int def) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return def;
        }
    }

    /** Metres between two points given in degrees. */
    static double metres(double lng1, double lat1, double lng2, double lat2) {
        double r = 6371000, p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
        double dp = p2 - p1, dl = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dp / 2) * Math.sin(dp / 2)
                + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 2 * r * Math.asin(Math.sqrt(a));
    }

    /** A geo object "lng1;lat1;lng2;lat2" (or with commas) as {minx, miny, maxx, maxy}, or null. */
    static double[] box(String geo) {
        if (geo == null) {
            return null;
        }
        String[] p = geo.split("[;,]");
        if (p.length < 4) {
            return null;
        }
        double x1 = num(p[0], 0), y1 = num(p[1], 0), x2 = num(p[2], 0), y2 = num(p[3], 0);
        if (x1 == 0 && x2 == 0) {
            return null;
        }
        return new double[] { Math.min(x1, x2), Math.min(y1, y2), Math.max(x1, x2), Math.max(y1, y2) };
    }

    /** Whether a point lies in the box of an area of data.json. */
    static boolean inside(JSONObject area, double lng, double lat) {
        return lng >= area.optDouble("minx") && lng <= area.optDouble("maxx")
                && lat >= area.optDouble("miny") && lat <= area.optDouble("maxy");
    }

    /** The area (district first, then city) that holds a point, from data.json's areas. */
    JSONObject areaAt(double lng, double lat) {
        for (JSONObject a : list("areas")) {
            if (inside(a, lng, lat)) {
                return a;
            }
        }
        return null;
    }

    /** The first row of a data.json list whose field holds this value, or null. */
    JSONObject row(String name, String field, String value) {
        for (JSONObject o : list(name)) {
            if (o.optString(field).equals(value)) {
                return o;
            }
        }
        return null;
    }

    /** The rows of a data.json list as a Java list. */
    List<JSONObject> list(String name) {
        List<JSONObject> out = new ArrayList<JSONObject>();
        JSONArray a = data.optJSONArray(name);
        for (int i = 0; a != null && i < a.length(); i++) {
            out.add(a.optJSONObject(i));
        }
        return out;
    }
}
