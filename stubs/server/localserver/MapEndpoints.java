/*
 * Part of the stand-in for the app's servers (see LocalServer): the instant POI layer and a place's detail.
 */
package localserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

final class MapEndpoints {

    static void register(final LocalServer s) {
        // the places of a keyword (name or category) inside one tile, a page of at most 100, gzip
        s.on("/instantpoi", r -> {
            Map<String, String> f = r.form();
            String kw = f.get("keywords") == null ? "" : f.get("keywords").trim();
            double[] b = LocalServer.box(f.get("geoobj"));
            List<JSONObject> in = new ArrayList<JSONObject>();
            for (JSONObject p : s.list("places")) {
                double x = p.getDouble("x"), y = p.getDouble("y");
                boolean match = p.getString("name").contains(kw) || p.optString("cate").contains(kw);
                if (!kw.isEmpty() && match && b != null && x >= b[0] && x < b[2] && y > b[1] && y <= b[3]) {
                    in.add(p);
                }
            }
            int start = Math.max(0, LocalServer.integer(f.get("start"), 0));
            int count = Math.min(100, LocalServer.integer(f.get("count"), 100));
            JSONArray pois = new JSONArray();
            for (int i = start; i < in.size() && i < start + count; i++) {
                JSONObject p = in.get(i);
                pois.put(new JSONObject().put("id", p.getString("id")).put("name", p.getString("name"))
                        .put("x", p.getDouble("x")).put("y", p.getDouble("y")));
            }
            byte[] body = LocalServer.str(new JSONObject().put("count", in.size()).put("pois", pois)).body;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            GZIPOutputStream gz = new GZIPOutputStream(out);
            gz.write(body);
            gz.close();
            return new LocalServer.Reply(out.toByteArray(), "application/octet-stream");
        });
        // one place by its id, not wrapped in "str"
        s.on("/lbsAdapter/queryDetaillbs.do", r -> {
            JSONObject p = s.row("places", "id", r.form().get("poiid"));
            if (p == null) {
                return new LocalServer.Reply("{}");
            }
            JSONObject a = s.areaAt(p.getDouble("x"), p.getDouble("y"));
            return new LocalServer.Reply(new JSONObject().put("poi", new JSONObject()
                    .put("id", p.getString("id")).put("name", p.getString("name"))
                    .put("address", p.getString("address")).put("tel", p.optString("tel"))
                    .put("x", p.getDouble("x")).put("y", p.getDouble("y"))
                    .put("oritype", p.optString("type")).put("type", p.optString("type"))
                    .put("adcode", a == null ? "" : a.getString("adcode"))
                    .put("level", a == null ? "" : a.getString("level"))).toString());
        });
    }
}
