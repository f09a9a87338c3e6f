/*
 * Part of the stand-in for the app's servers (see LocalServer): search, category and nearby search, suggestions, POI recommendations, the POI detail page and the ad service.
 */
package localserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class SearchEndpoints {

    /** "从A到B" or "A到B": a route query from A to B. */
    private static final Pattern ROUTE = Pattern.compile("^从?(.*?)到(.+)$");

    static void register(final LocalServer s) {
        s.on("/lbsAdapter/querylbs.do", r -> query(s, r.form()));
        s.on("/lbsAdapter/queryZhoubianlbs.do", r -> {
            Map<String, String> f = r.form();
            double x = LocalServer.num(f.get("x"), 0), y = LocalServer.num(f.get("y"), 0);
            double range = LocalServer.num(f.get("range"), 1000);
            List<JSONObject> hits = new ArrayList<JSONObject>();
            for (JSONObject p : hits(s, f.get("keywords"), x, y)) {
                if (LocalServer.metres(p.getDouble("x"), p.getDouble("y"), x, y) <= range) {
                    hits.add(p);
                }
            }
            return LocalServer.str(list(hits, f));
        });
        s.on("/poirecommend", r -> {
            Map<String, String> f = r.form();
            double x = LocalServer.num(f.get("x"), 0), y = LocalServer.num(f.get("y"), 0);
            List<JSONObject> own = new ArrayList<JSONObject>(), near = new ArrayList<JSONObject>();
            for (JSONObject item : s.list("items")) {
                if (item.optString("poiid").equals(f.get("poiid"))) {
                    own.add(item);
                } else if (StartEndpoints.dist(item, x, y) <= 5000) {
                    near.add(item);
                }
            }
            if ("1".equals(f.get("requesttype"))) {
                return own.isEmpty() ? LocalServer.code(10, null) : LocalServer.code(0,
                        new JSONObject().put("native", StartEndpoints.page(own, f)));
            }
            near = StartEndpoints.nearest(near, x, y, Integer.MAX_VALUE);
            return LocalServer.code(0,
                    new JSONObject().put("near", StartEndpoints.page(near, f)));
        });
        s.on("/lbsAdapter/poiInfolbs.do", r -> {
            JSONObject p = s.row("places", "id", r.query.get("poiid"));
            return p == null ? null : html(p.getString("name"), p.getString("address"), p.getString("cate"),
                    "<a href=\"tel:" + p.getString("tel") + "\">" + p.getString("tel") + "</a>");
        });
        s.on("/lbsAdapter/adcodeInfolbs.do", r -> {
            JSONObject a = s.row("areas", "adcode", r.query.get("adcode"));
            if (a == null) {
                return null;
            }
            int n = 0;
            for (JSONObject p : s.list("places")) {
                n += LocalServer.inside(a, p.getDouble("x"), p.getDouble("y")) ? 1 : 0;
            }
            return html(a.getString("name"), a.getString("city"), a.getString("adcode"), "共" + n + "个地点");
        });
        // The ad service, for result lists (ads.example) and route details (adserver.example): the
        // nearest place within 3 km that matches the keyword (else the nearest of all), as one ad
        // whose landing page is that place's detail page.
        s.on("/adapi/getAdPoiListByLocation", r -> {
            Map<String, String> f = r.form();
            String[] loc = String.valueOf(f.get("location_radius_list")).split(",");
            double y = LocalServer.num(loc[0], 0), x = loc.length > 1 ? LocalServer.num(loc[1], 0) : 0;
            List<JSONObject> near = hits(s, f.get("keyword"), x, y);
            near.addAll(hits(s, "", x, y));
            JSONArray ads = new JSONArray();
            for (JSONObject p : near) {
                if (ads.length() == 0 && "poi".equals(p.getString("srctype"))
                        && LocalServer.metres(p.getDouble("x"), p.getDouble("y"), x, y) <= 3000) {
                    ads.put(new JSONObject().put("id", p.getString("id")).put("name", p.getString("name"))
                            .put("address", p.getString("address")).put("phone", p.getString("tel"))
                            .put("lat", p.getString("y")).put("lng", p.getString("x"))
                            .put("depth_url", "http://203.0.113.10/lbsAdapter/poiInfolbs.do?authority=lbs&poiid="
                                    + p.getString("id")));
                }
            }
            return new LocalServer.Reply(new JSONObject().put("status", "200")
                    .put("result_count", ads.length()).put("depth_list", ads).toString());
        });
    }

    /** A keyword search: a route, a district or city to locate, a correction, or a list. */
    private static LocalServer.Reply query(LocalServer s, Map<String, String> f) throws Exception {
        String kw = f.get("keywords") == null ? "" : f.get("keywords").trim();
        Matcher m = ROUTE.matcher(kw);
        if (m.matches()) {
            return LocalServer.str(new JSONObject().put("querytype", 4)
                    .put("startpos", RouteEndpoints.candidates(s, m.group(1), null))
                    .put("endpos", RouteEndpoints.candidates(s, m.group(2), null)));
        }
        JSONArray areas = new JSONArray();
        for (JSONObject a : s.list("areas")) {
            String name = a.getString("name");
            if (!kw.isEmpty() && (name.equals(kw) || name.equals(kw + "区") || name.equals(kw + "市"))) {
                areas.put(new JSONObject().put("name", name).put("address", a.getString("city"))
                        .put("x", a.getDouble("x")).put("y", a.getDouble("y"))
                        .put("adcode", a.getString("adcode")).put("level", a.getString("level")));
            }
        }
        if (areas.length() > 0) {
            return LocalServer.str(new JSONObject().put("querytype", 1).put("loctype", 0).put("pois", areas));
        }
        double[] b = LocalServer.box(f.get("geoobj"));
        List<JSONObject> hits;
        if (b == null) {
            hits = hits(s, kw, Double.NaN, 0);
        } else {
            double x = (b[0] + b[2]) / 2, y = (b[1] + b[3]) / 2;
            JSONObject city = null;
            for (JSONObject a : s.list("areas")) {
                if ("2".equals(a.optString("level")) && LocalServer.inside(a, x, y)) {
                    city = a;
                }
            }
            hits = new ArrayList<JSONObject>();
            // a map view (wider than a point's box) bounds the search; a point searches its city
            boolean view = b[2] - b[0] > 0.01;
            for (JSONObject p : hits(s, kw, x, y)) {
                double px = p.getDouble("x"), py = p.getDouble("y");
                if (view ? px >= b[0] && px <= b[2] && py >= b[1] && py <= b[3]
                        : city == null || LocalServer.inside(city, px, py)) {
                    hits.add(p);
                }
            }
        }
        if (hits.isEmpty() && kw.length() >= 3) {
            String close = close(s, kw);
            if (!close.isEmpty()) {
                return LocalServer.str(new JSONObject().put("querytype", 2).put("jiucuotishi", close));
            }
        }
        return LocalServer.str(list(hits, f));
    }

    /**
     * The places (as result rows), bus lines and bus stations (by their name, the id that
     * queryBusByIdlbs takes) that match a keyword (all places for an empty one), nearest to x,y
     * first; a bus line stands at its station nearest to x,y. NaN x keeps data order.
     */
    private static List<JSONObject> hits(LocalServer s, String kw, final double x, final double y)
            throws Exception {
        kw = kw == null ? "" : kw.trim();
        List<JSONObject> out = new ArrayList<JSONObject>();
        for (JSONObject p : s.list("places")) {
            if (p.getString("name").contains(kw) || p.getString("address").contains(kw)
                    || Arrays.asList(p.getString("cate").split(";")).contains(kw)) {
                out.add(new JSONObject().put("id", p.getString("id")).put("name", p.getString("name"))
                        .put("address", p.getString("address")).put("tel", p.getString("tel"))
                        .put("x", p.getDouble("x")).put("y", p.getDouble("y"))
                        .put("type", p.getString("type")).put("srctype", "poi"));
            }
        }
        for (JSONObject l : s.list("buslines")) {
            if (!kw.isEmpty() && l.getString("name").contains(kw)) {
                JSONArray st = l.getJSONArray("stations");
                JSONObject at = st.getJSONObject(0);
                for (int i = 1; !Double.isNaN(x) && i < st.length(); i++) {
                    JSONObject o = st.getJSONObject(i);
                    if (LocalServer.metres(o.getDouble("lng"), o.getDouble("lat"), x, y)
                            < LocalServer.metres(at.getDouble("lng"), at.getDouble("lat"), x, y)) {
                        at = o;
                    }
                }
                out.add(new JSONObject().put("name", l.getString("name")).put("srctype", "busline")
                        .put("bus_id", l.getString("id"))
                        .put("x", at.getDouble("lng")).put("y", at.getDouble("lat")));
            }
        }
        for (JSONObject st : BusEndpoints.stations(s).values()) {
            if (!kw.isEmpty() && st.getString("name").contains(kw)) {
                out.add(new JSONObject().put("name", st.getString("name")).put("srctype", "bus")
                        .put("bus_id", st.getString("name")).put("x", st.getDouble("x")).put("y", st.getDouble("y")));
            }
        }
        return Double.isNaN(x) ? out : StartEndpoints.nearest(out, x, y, Integer.MAX_VALUE);
    }

    /** The list answer: total count, bounds of all hits, and the page asked for (0 and 1 first). */
    private static JSONObject list(List<JSONObject> hits, Map<String, String> f) throws Exception {
        double minx = 0, miny = 0, maxx = 0, maxy = 0;
        JSONArray pois = new JSONArray();
        int from = (Math.max(1, LocalServer.integer(f.get("page"), 0)) - 1) * 10;
        for (int i = 0; i < hits.size(); i++) {
            JSONObject p = hits.get(i);
            double x = p.getDouble("x"), y = p.getDouble("y");
            minx = i == 0 ? x : Math.min(minx, x);
            maxx = i == 0 ? x : Math.max(maxx, x);
            miny = i == 0 ? y : Math.min(miny, y);
            maxy = i == 0 ? y : Math.max(maxy, y);
            if (i >= from && i < from + 10) {
                pois.put(p);
            }
        }
        return new JSONObject().put("querytype", 2).put("count", hits.size()).put("minX", minx)
                .put("minY", miny).put("maxX", maxx).put("maxY", maxy).put("pois", pois);
    }

    /** Words in place names and categories that differ from the keyword in one character. */
    private static String close(LocalServer s, String kw) {
        Set<String> words = new LinkedHashSet<String>();
        for (JSONObject p : s.list("places")) {
            for (String t : (p.optString("name") + ";" + p.optString("cate")).split(";")) {
                for (int i = 0; i + kw.length() <= t.length(); i++) {
                    String w = t.substring(i, i + kw.length());
                    int diff = 0;
                    for (int k = 0; k < w.length(); k++) {
                        diff += w.charAt(k) == kw.charAt(k) ? 0 : 1;
                    }
                    if (diff == 1) {
                        words.add(w);
                    }
                }
            }
        }
        StringBuilder sb = new StringBuilder();
        for (String w : words) {
            sb.append(sb.length() > 0 ? ";" : "").append(w);
        }
        return sb.toString();
    }

    private static LocalServer.Reply html(String title, String... lines) {
        StringBuilder sb = new StringBuilder("<html><head><meta charset=\"utf-8\"><title>").append(title)
                .append("</title></head><body><h3>").append(title).append("</h3>");
        for (String l : lines) {
            sb.append("<p>").append(l).append("</p>");
        }
        LocalServer.Reply r = new LocalServer.Reply(sb.append("</body></html>").toString());
        r.type = "text/html; charset=utf-8";
        return r;
    }
}
