/*
 * Part of the stand-in for the app's servers (see LocalServer): bus lines and stations, from
 * data.json's buslines. A line's id is its "id" there (L332...); a station's id is its name, and a
 * station is every stop of that name, on all the lines that stop there.
 */
package localserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class BusEndpoints {

    static void register(final LocalServer s) {
        // keywords=<line or station name>&geoobj=<g>: lines whose names hold the words
        // (searchtype 2), else stations whose names hold them, nearest first (searchtype 1)
        s.on("/lbsAdapter/queryBusLinelbs.do", r -> {
            Map<String, String> f = r.form();
            String kw = f.containsKey("keywords") ? f.get("keywords").trim() : "";
            JSONArray lines = new JSONArray();
            for (JSONObject l : s.list("buslines")) {
                if (!kw.isEmpty() && l.getString("name").contains(kw)) {
                    lines.put(line(l));
                }
            }
            List<JSONObject> found = new ArrayList<JSONObject>();
            for (JSONObject st : stations(s).values()) {
                if (!kw.isEmpty() && st.getString("name").contains(kw)) {
                    found.add(st);
                }
            }
            if (lines.length() > 0 || (found.isEmpty() && kw.matches(".*[0-9路线].*"))) {
                return LocalServer.str(new JSONObject().put("searchtype", 2).put("buslines", lines));
            }
            found = StartEndpoints.nearest(found, LocalServer.box(f.get("geoobj")));
            return LocalServer.str(new JSONObject().put("searchtype", 1).put("pois", new JSONArray(found)));
        });
        // input=<text>: names of lines and stations that hold the text
        s.on("/lbsAdapter/showBuslbs.do", r -> {
            String in = r.form().get("input");
            StringBuilder out = new StringBuilder();
            for (String n : names(s)) {
                if (in != null && !in.isEmpty() && n.contains(in)) {
                    out.append(out.length() > 0 ? "," : "").append(n);
                }
            }
            return LocalServer.str(out.toString());
        });
        // keywords=<line id>
        s.on("/lbsAdapter/queryBusByBusLineIdlbs.do", r -> {
            JSONObject l = s.row("buslines", "id", r.form().get("keywords"));
            JSONArray a = l == null ? new JSONArray() : new JSONArray().put(line(l));
            return LocalServer.str(new JSONObject().put("buslines", a));
        });
        // keywords=<station id>; the app asks on 203.0.113.10 and, from the station screen, .7
        s.on("/lbsAdapter/queryBusByIdlbs.do", r -> {
            JSONObject st = stations(s).get(r.form().get("keywords"));
            JSONArray a = new JSONArray();
            if (st != null) {
                a.put(new JSONObject(st.toString()).put("type", "150700"));
            }
            return LocalServer.str(new JSONObject().put("pois", a));
        });
    }

    /** The names of the lines, then of the stations. */
    static List<String> names(LocalServer s) throws Exception {
        List<String> names = new ArrayList<String>();
        for (JSONObject l : s.list("buslines")) {
            names.add(l.getString("name"));
        }
        names.addAll(stations(s).keySet());
        return names;
    }

    /** Stations by name, each {name, x, y, buslines:{names, ids}} at its first stop's place. */
    static Map<String, JSONObject> stations(LocalServer s) throws Exception {
        Map<String, JSONObject> m = new LinkedHashMap<String, JSONObject>();
        for (JSONObject l : s.list("buslines")) {
            JSONArray stops = l.getJSONArray("stations");
            for (int i = 0; i < stops.length(); i++) {
                JSONObject p = stops.getJSONObject(i);
                JSONObject st = m.get(p.getString("name"));
                if (st == null) {
                    st = new JSONObject().put("name", p.getString("name"))
                            .put("x", String.valueOf(p.getDouble("lng"))).put("y", String.valueOf(p.getDouble("lat")))
                            .put("buslines", new JSONObject().put("names", "").put("ids", ""));
                    m.put(p.getString("name"), st);
                }
                JSONObject bl = st.getJSONObject("buslines");
                String sep = bl.getString("names").isEmpty() ? "" : ";";
                bl.put("names", bl.getString("names") + sep + l.getString("name"));
                bl.put("ids", bl.getString("ids") + sep + l.getString("id"));
            }
        }
        return m;
    }

    /** A line as the app reads it: times, length, ids, the box round its stops, and the stops. */
    private static JSONObject line(JSONObject l) throws Exception {
        JSONArray stops = l.getJSONArray("stations");
        JSONArray out = new JSONArray();
        double minX = 180, minY = 90, maxX = -180, maxY = -90;
        for (int i = 0; i < stops.length(); i++) {
            JSONObject p = stops.getJSONObject(i);
            double x = p.getDouble("lng"), y = p.getDouble("lat");
            minX = Math.min(minX, x);
            maxX = Math.max(maxX, x);
            minY = Math.min(minY, y);
            maxY = Math.max(maxY, y);
            out.put(new JSONObject().put("station",
                    new JSONObject().put("name", p.getString("name")).put("xys", x + ";" + y)));
        }
        return new JSONObject().put("name", l.getString("name")).put("ids", l.getString("id"))
                .put("length", l.getString("length")).put("start_time", l.getString("start_time"))
                .put("end_time", l.getString("end_time")).put("maxY", String.valueOf(maxY))
                .put("minY", String.valueOf(minY)).put("maxX", String.valueOf(maxX))
                .put("minX", String.valueOf(minX)).put("stations", out);
    }
}
