/*
 * Part of the stand-in for the app's servers (see LocalServer): location (aps), city code and
 * address of a point, users made on first start, the home screen's quick-search slots and
 * recommended items, recommended tags, and the images that items name.
 */
package localserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

public final class StartEndpoints {

    /** Quick-search slots by uid, as updatequicksearch sent them: "keyword,type,pos|...". */
    static final Map<String, String> sQuickSearch = new HashMap<String, String>();
    /** Image bytes that the app uploaded, by the last segment of their address. */
    static final Map<String, byte[]> sImages = new HashMap<String, byte[]>();
    private static int sNextUid = 20001;
    /** How long the location service takes to answer, in ms (a test may make it hang). */
    public static volatile long apsDelay;
    /** Whether inituser answers the new user's password too, or the uid only (a test may ask so). */
    public static volatile boolean initUserPassword = true;

    static void reset() {
        sQuickSearch.clear();
        sImages.clear();
        apsDelay = 0;
        initUserPassword = true;
    }

    static void register(final LocalServer s) {
        s.on("/aps", r -> {
            Thread.sleep(apsDelay);
            return aps(s, new JSONObject(r.text()));
        });
        s.on("/lbsAdapter/queryRangelbs.do", r -> {
            double[] b = LocalServer.box(r.form().get("geoobj"));
            JSONObject a = b == null ? null : s.areaAt((b[0] + b[2]) / 2, (b[1] + b[3]) / 2);
            return LocalServer.str(a == null ? new JSONObject()
                    : new JSONObject().put("citycode", a.getString("citycode")));
        });
        s.on("/lbsAdapter/queryPoslbs.do", r -> {
            Map<String, String> f = r.form();
            double x = LocalServer.num(f.get("x"), 0), y = LocalServer.num(f.get("y"), 0);
            JSONObject district = s.areaAt(x, y);
            if (district == null) {
                return null; // no address known there: not found
            }
            List<JSONObject> near = nearest(s.list("places"), x, y, 2);
            StringBuilder names = new StringBuilder();
            for (JSONObject p : near) {
                names.append(names.length() > 0 ? "、" : "").append(p.getString("name"));
            }
            // a city-level area has no district part
            String part = "2".equals(district.optString("level")) ? "" : district.getString("name");
            return LocalServer.str(district.getString("city") + "," + part + "," + names);
        });
        s.on("/inituser", r -> {
            JSONObject u;
            synchronized (s) {
                u = new JSONObject().put("uid", String.valueOf(sNextUid++))
                        .put("password", Long.toHexString(Double.doubleToLongBits(Math.random())));
                s.data.getJSONArray("users").put(new JSONObject(u.toString()).put("verified", false)
                        .put("imei", r.form().get("imei")));
            }
            if (!initUserPassword) {
                u.remove("password");
            }
            return LocalServer.code(0, u);
        });
        s.on("/customquicksearch", r -> {
            String slots = sQuickSearch.get(r.form().get("uid"));
            if (slots == null) {
                slots = s.data.getString("quicksearch");
            }
            JSONArray a = new JSONArray();
            for (String slot : slots.split("\\|")) {
                String[] p = slot.split(",", -1);
                if (p.length == 3) {
                    a.put(new JSONObject().put("keyword", p[0]).put("type", Integer.parseInt(p[1]))
                            .put("pos", Integer.parseInt(p[2])));
                }
            }
            return LocalServer.code(0, a);
        });
        s.on("/updatequicksearch", r -> {
            Map<String, String> f = r.form();
            sQuickSearch.put(f.get("uid"), f.get("quicksearch"));
            return LocalServer.code(0, null);
        });
        s.on("/mainpagerecommend", r -> {
            Map<String, String> f = r.form();
            final double x = LocalServer.num(f.get("x"), 0), y = LocalServer.num(f.get("y"), 0);
            List<JSONObject> items = s.list("items");
            // best first; equal scores nearest first
            Collections.sort(items, (a, b) -> a.optInt("score") != b.optInt("score")
                    ? b.optInt("score") - a.optInt("score")
                    : Double.compare(dist(a, x, y), dist(b, x, y)));
            return LocalServer.code(0, page(items, f));
        });
        s.on("/tagrecommend", r -> {
            Map<String, String> f = r.form();
            Map<String, Integer> counts = tagCounts(s, f.get("citycode"));
            List<String> tags = new ArrayList<String>(counts.keySet());
            Collections.sort(tags, (a, b) -> counts.get(b) - counts.get(a));
            int count = LocalServer.integer(f.get("count"), 30);
            return LocalServer.code(0, new JSONArray(tags.subList(0, Math.min(count, tags.size()))));
        });
        s.on("/lbsAdapter/promptlbs.do", r -> {
            Map<String, String> f = r.form();
            String input = f.get("input") == null ? "" : f.get("input").trim();
            List<JSONObject> places = nearest(s.list("places"), LocalServer.box(f.get("geoobj")));
            StringBuilder sb = new StringBuilder();
            for (int i = 0, n = 0; !input.isEmpty() && i < places.size() && n < 10; i++) {
                if (places.get(i).getString("name").contains(input)) {
                    sb.append(n++ > 0 ? "," : "").append(places.get(i).getString("name"));
                }
            }
            return LocalServer.str(sb.toString());
        });
        s.on("/img/", r -> image(r.path.substring(r.path.lastIndexOf('/') + 1)));
    }

    /** A location from the known towers sent, else the last position sent; else nothing. */
    private static LocalServer.Reply aps(LocalServer s, JSONObject q) throws Exception {
        double lat = 0, lng = 0, radius = 0;
        int n = 0;
        JSONArray cells = q.optJSONArray("cell_towers");
        for (int i = 0; cells != null && i < cells.length(); i++) {
            JSONObject c = cells.getJSONObject(i);
            for (JSONObject k : s.list("cells")) {
                if (k.getString("lac").equals(c.optString("lac"))
                        && k.getString("cellid").equals(c.optString("cellid"))) {
                    lat += k.getDouble("lat");
                    lng += k.getDouble("lon");
                    radius = Math.max(radius, k.getDouble("radius"));
                    n++;
                }
            }
        }
        JSONArray wifis = q.optJSONArray("wifi_towers");
        for (int i = 0; wifis != null && i < wifis.length(); i++) {
            for (JSONObject k : s.list("wifis")) {
                if (k.getString("mac").equalsIgnoreCase(wifis.getJSONObject(i).optString("mac"))) {
                    lat += k.getDouble("lat");
                    lng += k.getDouble("lon");
                    radius = Math.max(radius, 100);
                    n++;
                }
            }
        }
        if (n > 0) {
            lat /= n;
            lng /= n;
        } else if (q.has("lastx") && q.has("lasty")) {
            lng = q.getDouble("lastx");
            lat = q.getDouble("lasty");
            radius = q.optDouble("lastr", 1000);
        } else {
            return new LocalServer.Reply("{}");
        }
        return new LocalServer.Reply(new JSONObject().put("lat", lat).put("lon", lng)
                .put("radius", radius).put("gpsx", lng).put("gpsy", lat).toString());
    }

    /** Metres from a place or station (x, y) or an item (loc) to x, y. */
    static double dist(JSONObject o, double x, double y) {
        JSONArray loc = o.optJSONArray("loc");
        return loc != null ? LocalServer.metres(loc.optDouble(0), loc.optDouble(1), x, y)
                : LocalServer.metres(o.optDouble("x"), o.optDouble("y"), x, y);
    }

    /** The first n rows (places, stations, result rows or items), nearest to x, y first. */
    static List<JSONObject> nearest(List<JSONObject> rows, final double x, final double y, int n) {
        List<JSONObject> l = new ArrayList<JSONObject>(rows);
        Collections.sort(l, (a, b) -> Double.compare(dist(a, x, y), dist(b, x, y)));
        return l.subList(0, Math.min(n, l.size()));
    }

    /** The rows nearest to the middle of a box {minx, miny, maxx, maxy} first; as they are without one. */
    static List<JSONObject> nearest(List<JSONObject> rows, double[] b) {
        return b == null ? rows : nearest(rows, (b[0] + b[2]) / 2, (b[1] + b[3]) / 2, Integer.MAX_VALUE);
    }

    /** Page "page" (0-based) of "count" rows (10 unless asked). */
    static List<JSONObject> slice(List<JSONObject> rows, Map<String, String> f) {
        int count = LocalServer.integer(f.get("count"), 10);
        int from = Math.min(rows.size(), Math.max(0, LocalServer.integer(f.get("page"), 0)) * count);
        return rows.subList(from, Math.min(rows.size(), from + count));
    }

    /** The page of items asked for, each item as the asking user (uid) sees it. */
    static JSONArray page(List<JSONObject> items, Map<String, String> f) throws Exception {
        JSONArray a = new JSONArray();
        for (JSONObject item : slice(items, f)) {
            a.put(itemFor(item, f.get("uid")));
        }
        return a;
    }

    /** An item as the app reads it, with userstate for this user (1 created, 2..5 marked). */
    static JSONObject itemFor(JSONObject item, String uid) throws Exception {
        JSONObject o = new JSONObject(item.toString());
        o.remove("votes");
        o.remove("uid");
        o.remove("citycode");
        JSONObject votes = item.optJSONObject("votes");
        int state = uid != null && uid.equals(item.optString("uid")) ? 1
                : votes == null ? 0 : votes.optInt(uid == null ? "" : uid, 0);
        return o.put("userstate", state);
    }

    /** How many items of a city carry each tag (all cities when the app knows no city code). */
    static Map<String, Integer> tagCounts(LocalServer s, String citycode) {
        Map<String, Integer> counts = new LinkedHashMap<String, Integer>();
        for (JSONObject item : ItemEndpoints.inCity(s, citycode)) {
            JSONArray tags = item.optJSONArray("tags");
            for (int i = 0; tags != null && i < tags.length(); i++) {
                Integer c = counts.get(tags.optString(i));
                counts.put(tags.optString(i), c == null ? 1 : c + 1);
            }
        }
        return counts;
    }

    /** An uploaded image, or a plain placeholder picture in a colour of its own name. */
    static LocalServer.Reply image(String name) throws Exception {
        byte[] up = sImages.get(name);
        if (up != null) {
            return new LocalServer.Reply(up, "image/jpeg");
        }
        BufferedImage img = new BufferedImage(96, 72, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = img.createGraphics();
        g.setColor(new Color(Color.HSBtoRGB((name.hashCode() & 0xff) / 255f, 0.5f, 0.85f)));
        g.fillRect(0, 0, 96, 72);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return new LocalServer.Reply(out.toByteArray(), "image/png");
    }
}
