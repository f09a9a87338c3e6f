/*
 * Part of the stand-in for the app's servers (see LocalServer): banner ads and their logs, the
 * update check, the package download and the error-log upload.
 */
package localserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class UpkeepEndpoints {

    /** Ad log entries (JSON text) as the app sent them, oldest first. */
    public static final List<String> sAdLogs = Collections.synchronizedList(new ArrayList<String>());
    /** A test may take the package off the server. */
    public static volatile boolean packageGone;

    static void reset() {
        sAdLogs.clear();
        packageGone = false;
    }

    static void register(final LocalServer s) {
        // The ad service: ads for the three places nearest to the position sent, nearer ones
        // weighing more. The page calls the app through its "zenvano" interface.
        s.on("ads.example", "/adapi/getAds", r -> {
            String t = r.text();
            JSONObject msg = new JSONObject(t.substring(t.indexOf('=') + 1)).getJSONObject("msg");
            List<JSONObject> near = StartEndpoints.nearest(s.list("places"), msg.optDouble("Lng"),
                    msg.optDouble("Lat"), 3);
            JSONArray data = new JSONArray();
            for (int i = 0; i < near.size(); i++) {
                JSONObject p = near.get(i);
                String id = "ad-" + p.getString("id"), tel = p.getString("tel");
                JSONObject poi = new JSONObject().put("Name", p.getString("name"))
                        .put("Address", p.getString("address")).put("Phone", tel)
                        .put("x", String.valueOf(p.getDouble("x"))).put("y", String.valueOf(p.getDouble("y")))
                        .put("Poiid", p.getString("id")).put("CityCode", "010").put("ScrType", "poi");
                String html = "<html><body><a href=\"javascript:zenvano.startWebActivity()\">"
                        + p.getString("name") + "</a><a href=\"javascript:zenvano.poisToMap()\">"
                        + "<img src=\"http://ads.example/images/formAd/open.png\"/></a>"
                        + "<a href=\"javascript:zenvano.dialogToTel('" + tel + "')\">" + tel
                        + "</a></body></html>";
                JSONObject ad = new JSONObject().put("Status", 200).put("AdId", id)
                        .put("ClickUrl", "http://ads.example/adapi/page?adid=" + id).put("AdHtml", html)
                        .put("ActionId", 1).put("Weight", near.size() - i)
                        .put("POIList", new JSONArray().put(poi));
                data.put(new JSONObject().put("msg", ad.toString()));
            }
            return new LocalServer.Reply(new JSONObject().put("Status", 200).put("data", data).toString());
        });
        s.on("ads.example", "/adapi/adLogs", r -> {
            JSONArray logs = new JSONArray(LocalServer.pairs(r.text(), true).get("logs"));
            for (int i = 0; i < logs.length(); i++) {
                sAdLogs.add(logs.getJSONObject(i).toString());
            }
            return new LocalServer.Reply(new JSONObject().put("Status", 200).toString());
        });
        // The update service: a newer version than the one sent gives hasnewpackage.
        s.on("/lbsa/checkversion", r -> {
            JSONObject v = s.data.getJSONObject("version");
            return LocalServer.str(new JSONObject()
                    .put("hasnewpackage", newer(v.getString("name"), r.form().get("version")))
                    .put("newversion", v.getString("name")).put("newpackageversion", v.getString("code")));
        });
        s.on("/lbsa/LBSA.apk", r -> {
            if (packageGone) {
                return null;
            }
            JSONObject v = s.data.getJSONObject("version");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ZipOutputStream zip = new ZipOutputStream(out);
            // The package served here is a zip with one entry, "version", holding the name and
            // code, unlike a real Android package, which must also hold a manifest and compiled
            // code, so it cannot be installed.
            zip.putNextEntry(new ZipEntry("version"));
            zip.write((v.getString("name") + "," + v.getString("code")).getBytes(StandardCharsets.UTF_8));
            zip.close();
            return new LocalServer.Reply(out.toByteArray(), "application/vnd.android.package-archive");
        });
        s.on("/log/upload", r -> new LocalServer.Reply("ok"));
    }

    /** Whether dotted version a is above b. */
    static boolean newer(String a, String b) {
        String[] x = a.split("\\."), y = (b == null ? "" : b).split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = LocalServer.integer(i < x.length ? x[i] : "0", 0)
                    - LocalServer.integer(i < y.length ? y[i] : "0", 0);
            if (d != 0) {
                return d > 0;
            }
        }
        return false;
    }
}
