/*
 * Part of the stand-in for the app's servers (see LocalServer): route start and end candidates.
 */
package localserver;

import org.json.JSONArray;
import org.json.JSONObject;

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
    }

    /**
     * At most 10 places whose names hold the text, as route end points: nearest to the middle of b
     * first, in data order without b.
     */
    static JSONArray candidates(LocalServer s, String text, double[] b) throws Exception {
        String t = text == null ? "" : text.trim();
        JSONArray a = new JSONArray();
        for (JSONObject p : StartEndpoints.nearest(s.list("places"), b)) {
            if (!t.isEmpty() && a.length() < 10 && p.getString("name").contains(t)) {
                a.put(new JSONObject().put("name", p.getString("name")).put("address", p.getString("address"))
                        .put("x", p.getDouble("x")).put("y", p.getDouble("y")).put("type", p.getString("type")));
            }
        }
        return a;
    }
}
