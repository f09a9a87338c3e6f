/*
 * Part of the stand-in for the app's servers (see LocalServer): user items, their votes and images, hot items and tags.
 * Items live in data.json's "items", changed in memory for the run: uploaditem adds one with the images it
 * carries (kept in StartEndpoints.sImages, served under /img/), updateitem adds tags and images and moves the
 * user's mark ("votes": uid -> 2 fav, 3 good, 4 common, 5 bad) from one counter to another.
 */
package localserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class ItemEndpoints {

    /** Marks as updateitem's comment names them, at their userstate number (index). */
    static final List<String> MARKS = Arrays.asList("", "create", "fav", "good", "common", "bad");
    /** How each mark weighs in an item's score: fav and good count for it, bad against. */
    static final int[] WEIGHT = { 0, 0, 1, 1, 0, -1 };
    /** The metres of disrange 0..4: 1, 3, 5 and 10 km, then the whole city. */
    static final double[] DISTANCE = { 1000, 3000, 5000, 10000, Double.MAX_VALUE };
    /** The seconds of timerange 0..4: all time, then a day, a week, a month and a year. */
    static final long[] AGE = { Long.MAX_VALUE, 86400, 7 * 86400, 30 * 86400, 365 * 86400 };
    static final String IMG = "http://203.0.113.10/img/";
    private static int sNextId = 1;

    static void register(final LocalServer s) {
        s.on("/uploaditem", r -> {
            Map<String, String> q = r.query;
            List<Map.Entry<String, byte[]>> files = r.files();
            String tags = q.get("tags") == null ? "" : q.get("tags").trim();
            if (files.isEmpty() || tags.isEmpty() || q.get("uid") == null) {
                return LocalServer.code(1, null);
            }
            JSONObject item = new JSONObject();
            synchronized (s) {
                String id = "u" + sNextId++;
                JSONArray big = new JSONArray();
                for (int i = 0; i < files.size(); i++) {
                    big.put(store(id, i, files.get(i).getValue()));
                }
                double x = LocalServer.num(q.get("x"), 0), y = LocalServer.num(q.get("y"), 0);
                item.put("_id", id).put("title", q.get("title")).put("poiname", q.get("poiname"))
                        .put("address", q.get("address")).put("poiid", q.get("poiid"))
                        .put("tags", new JSONArray(tags.split(","))).put("fav", 0).put("good", 0)
                        .put("common", 0).put("bad", 0).put("score", 0).put("loc", new JSONArray().put(x).put(y))
                        .put("smallimage", big.getString(0)).put("bigimage", big)
                        .put("updatetime", System.currentTimeMillis() / 1000).put("uid", q.get("uid"))
                        .put("citycode", q.get("citycode")).put("votes", new JSONObject());
                s.data.getJSONArray("items").put(item);
            }
            return LocalServer.code(0, null);
        });
        s.on("/updateitem", r -> {
            Map<String, String> q = r.query;
            String uid = q.get("uid");
            List<Map.Entry<String, byte[]>> files = r.files();
            synchronized (s) {
                JSONObject item = s.row("items", "_id", q.get("itemid"));
                if (item == null || uid == null) {
                    return LocalServer.code(1, null);
                }
                JSONArray tags = item.getJSONArray("tags");
                for (String t : (q.get("tags") == null ? "" : q.get("tags")).split(",")) {
                    if (!t.trim().isEmpty() && !has(tags, t.trim())) {
                        tags.put(t.trim());
                    }
                }
                JSONArray big = item.getJSONArray("bigimage");
                for (Map.Entry<String, byte[]> f : files) {
                    big.put(store(item.getString("_id"), big.length(), f.getValue()));
                }
                int mark = MARKS.indexOf(q.get("comment"));
                JSONObject votes = item.getJSONObject("votes");
                int old = votes.optInt(uid, 0);
                if (mark >= 2 && mark != old && !uid.equals(item.optString("uid"))) {
                    if (old >= 2) {
                        item.put(MARKS.get(old), item.getInt(MARKS.get(old)) - 1);
                    }
                    item.put(MARKS.get(mark), item.getInt(MARKS.get(mark)) + 1);
                    item.put("score", item.getInt("score") + WEIGHT[mark] - WEIGHT[old]);
                    votes.put(uid, mark);
                }
            }
            return LocalServer.code(0, null);
        });
        s.on("/mapitemdetail", r -> {
            Map<String, String> f = r.form();
            JSONObject item = s.row("items", "_id", f.get("itemid"));
            return item == null ? LocalServer.code(1, null)
                    : LocalServer.code(0, new JSONArray().put(StartEndpoints.itemFor(item, f.get("uid"))));
        });
        s.on("203.0.113.1", "/hotrecommend", r -> {
            Map<String, String> f = r.form();
            long since = System.currentTimeMillis() / 1000 - AGE[range(f.get("timerange"))];
            List<JSONObject> items = new ArrayList<JSONObject>();
            for (JSONObject item : inCity(s, f.get("citycode"))) {
                if (item.optLong("updatetime") >= since) {
                    items.add(item);
                }
            }
            // best first; equal scores newest first
            Collections.sort(items, (a, b) -> a.optInt("score") != b.optInt("score")
                    ? b.optInt("score") - a.optInt("score")
                    : Long.compare(b.optLong("updatetime"), a.optLong("updatetime")));
            return LocalServer.code(0, StartEndpoints.page(items, f));
        });
        s.on("203.0.113.7", "/nearhottag", r -> {
            Map<String, String> f = r.form();
            final Map<String, int[]> tags = new LinkedHashMap<String, int[]>();
            for (JSONObject item : near(s, f)) {
                JSONArray t = item.getJSONArray("tags");
                for (int i = 0; i < t.length(); i++) {
                    int[] cs = tags.get(t.getString(i));
                    if (cs == null) {
                        tags.put(t.getString(i), cs = new int[2]);
                    }
                    cs[0]++;
                    cs[1] += item.optInt("score");
                }
            }
            List<String> names = new ArrayList<String>(tags.keySet());
            // most items first, then best score
            Collections.sort(names, (a, b) -> tags.get(a)[0] != tags.get(b)[0] ? tags.get(b)[0] - tags.get(a)[0]
                    : tags.get(b)[1] - tags.get(a)[1]);
            List<JSONObject> rows = new ArrayList<JSONObject>();
            for (String n : names) {
                rows.add(new JSONObject().put("name", n).put("count", tags.get(n)[0]).put("score", tags.get(n)[1]));
            }
            return LocalServer.code(0, new JSONArray(StartEndpoints.slice(rows, f)));
        });
        s.on("/clicktagdetail", r -> tagDetail(s, r.form(), false));
        s.on("/searchtagdetail", r -> tagDetail(s, r.form(), true));
    }

    /** Items of a tag (or whose title, place, address or tags hold the keyword) in the range, best first. */
    private static LocalServer.Reply tagDetail(LocalServer s, Map<String, String> f, boolean search)
            throws Exception {
        String word = (search ? f.get("keyword") : f.get("tag"));
        word = word == null ? "" : word.trim();
        List<JSONObject> items = new ArrayList<JSONObject>();
        int score = 0;
        for (JSONObject item : near(s, f)) {
            JSONArray tags = item.getJSONArray("tags");
            if (!word.isEmpty() && (search ? (item.optString("title") + "," + item.optString("poiname") + ","
                    + item.optString("address") + "," + tags.join(",")).contains(word) : has(tags, word))) {
                items.add(item);
                score += item.optInt("score");
            }
        }
        Collections.sort(items, (a, b) -> b.optInt("score") - a.optInt("score"));
        return LocalServer.code(0, new JSONObject().put("score", score).put("count", items.size())
                .put("items", StartEndpoints.page(items, f)));
    }

    /** Items of the request's city within the distance of its disrange from its x, y, nearest first. */
    private static List<JSONObject> near(LocalServer s, Map<String, String> f) {
        final double x = LocalServer.num(f.get("x"), 0), y = LocalServer.num(f.get("y"), 0);
        double max = DISTANCE[range(f.get("disrange"))];
        List<JSONObject> out = new ArrayList<JSONObject>();
        for (JSONObject item : inCity(s, f.get("citycode"))) {
            if (StartEndpoints.dist(item, x, y) <= max) {
                out.add(item);
            }
        }
        return StartEndpoints.nearest(out, x, y, Integer.MAX_VALUE);
    }

    /** The items of a city; all of them when the app knows no city code. */
    static List<JSONObject> inCity(LocalServer s, String citycode) {
        List<JSONObject> out = new ArrayList<JSONObject>();
        for (JSONObject item : s.list("items")) {
            if (citycode == null || citycode.isEmpty() || citycode.equals("null")
                    || citycode.equals(item.optString("citycode"))) {
                out.add(item);
            }
        }
        return out;
    }

    private static boolean has(JSONArray a, String v) {
        for (int i = 0; i < a.length(); i++) {
            if (v.equals(a.optString(i))) {
                return true;
            }
        }
        return false;
    }

    private static int range(String r) {
        return Math.min(4, Math.max(0, LocalServer.integer(r, 0)));
    }

    /** Keeps an uploaded picture under a name of its own and gives its address. */
    private static String store(String id, int n, byte[] data) {
        String name = id + "_" + n + ".jpg";
        StartEndpoints.sImages.put(name, data);
        return IMG + name;
    }
}
