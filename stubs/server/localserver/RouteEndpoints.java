/*
 * Part of the stand-in for the app's servers (see LocalServer): route start and end candidates and the route-detail ad service.
 */
package localserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;
import java.util.Map;

final class RouteEndpoints {

    static void register(final LocalServer s) {
        // from=<text>&to=<text>&geoobj=<g>: the places whose names hold each text, nearest to
        // the centre of g first (at most 10 each)
        s.on("/lbsAdapter/queryRoutelbs.do", r -> {
            Map<String, String> f = r.form();
            double[] b = LocalServer.box(f.get("geoobj"));
            return LocalServer.str(new JSONObject().put("startpos", candidates(s, f.get("from"), b))
                    .put("endpos", candidates(s, f.get("to"), b)));
        });
        // ...&location_radius_list=<lat>,<lng>,<km>&keyword=<k>: the places within that many km
        // whose names hold the keyword, nearest first, as ads (at most 3)
        s.on("adserver.example", "/adapi/getAdPoiListByLocation", r -> {
            Map<String, String> f = r.form();
            String[] loc = String.valueOf(f.get("location_radius_list")).split(",");
            String kw = f.containsKey("keyword") ? f.get("keyword").trim() : "";
            double lat = LocalServer.num(loc[0], 0), lng = loc.length > 1 ? LocalServer.num(loc[1], 0) : 0;
            double km = loc.length > 2 ? LocalServer.num(loc[2], 3) : 3;
            JSONArray ads = new JSONArray();
            for (JSONObject p : StartEndpoints.nearest(s.list("places"), lng, lat, Integer.MAX_VALUE)) {
                if (ads.length() < 3 && p.getString("name").contains(kw)
                        && LocalServer.metres(p.getDouble("x"), p.getDouble("y"), lng, lat) <= km * 1000) {
                    ads.put(new JSONObject().put("id", p.getString("id")).put("name", p.getString("name"))
                            .put("address", p.getString("address")).put("lat", p.getString("y"))
                            .put("lng", p.getString("x")).put("phone", p.optString("tel"))
                            .put("depth_url", "http://adserver.example/adapi/depth?id=" + p.getString("id")));
                }
            }
            return new LocalServer.Reply(new JSONObject().put("status", "200")
                    .put("result_count", ads.length()).put("depth_list", ads).toString());
        });
        // id=<place id>: the ad's page
        s.on("adserver.example", "/adapi/depth", r -> {
            for (JSONObject p : s.list("places")) {
                if (p.getString("id").equals(r.query.get("id"))) {
                    LocalServer.Reply page = new LocalServer.Reply("<html><body><h3>" + p.getString("name")
                            + "</h3><p>" + p.getString("address") + "</p><p>" + p.optString("tel")
                            + "</p></body></html>");
                    page.type = "text/html; charset=utf-8";
                    return page;
                }
            }
            return null;
        });
    }

    private static JSONArray candidates(LocalServer s, String text, double[] b) throws Exception {
        String t = text == null ? "" : text.trim();
        List<JSONObject> places = b == null ? s.list("places")
                : StartEndpoints.nearest(s.list("places"), (b[0] + b[2]) / 2, (b[1] + b[3]) / 2, Integer.MAX_VALUE);
        JSONArray a = new JSONArray();
        for (JSONObject p : places) {
            if (!t.isEmpty() && a.length() < 10 && p.getString("name").contains(t)) {
                a.put(new JSONObject().put("name", p.getString("name")).put("address", p.getString("address"))
                        .put("x", p.getDouble("x")).put("y", p.getDouble("y")));
            }
        }
        return a;
    }
}
