/*
 * Part of the stand-in for the app's servers (see LocalServer): user items by mark, sign-in and profiles.
 * Sign-in is a plain stand-in over data.json's users: a user signs in by login name or uid.
 */
package localserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

final class UserEndpoints {

    static void register(final LocalServer s) {
        // useritem: commentstate 0 all of the user's items, 1 created, 2..5 marked fav/good/common/bad
        s.on("/useritem", r -> {
            Map<String, String> f = r.form();
            String uid = f.get("uid");
            int state = LocalServer.integer(f.get("commentstate"), 0);
            int[] counts = new int[6];
            List<JSONObject> items = new ArrayList<JSONObject>();
            synchronized (s) {
                for (JSONObject item : s.list("items")) {
                    int mark = StartEndpoints.itemFor(item, uid).getInt("userstate");
                    counts[mark]++;
                    if (mark > 0 && (state == 0 || state == mark)) {
                        items.add(item);
                    }
                }
            }
            // newest first
            Collections.sort(items, (a, b) -> Long.compare(b.optLong("updatetime"), a.optLong("updatetime")));
            JSONObject data = new JSONObject().put("items", StartEndpoints.page(items, f));
            for (int i = 1; i < ItemEndpoints.MARKS.size(); i++) {
                data.put(ItemEndpoints.MARKS.get(i), counts[i]);
            }
            return LocalServer.code(0, data);
        });
        // login: code 2 unknown name or wrong password, code 1 e-mail not verified
        s.on("/login", r -> {
            Map<String, String> f = r.form();
            JSONObject u = user(s, f.get("loginname"));
            if (u == null || !u.optString("password").equals(f.get("password"))) {
                return LocalServer.code(2, null);
            }
            if (!u.optBoolean("verified")) {
                return LocalServer.code(1, null);
            }
            JSONObject data = new JSONObject();
            for (String k : new String[] { "uid", "nickname", "mail", "gender", "birth", "phone" }) {
                data.put(k, u.optString(k));
            }
            return LocalServer.code(0, data);
        });
        // userinfo: multipart with the profile in the query string; the old password must match
        s.on("/userinfo", r -> {
            Map<String, String> q = r.query;
            synchronized (s) {
                JSONObject u = user(s, q.get("uid"));
                if (u == null || !u.optString("password").equals(q.get("oldpasswd"))) {
                    return LocalServer.code(2, null);
                }
                u.put("nickname", q.get("nickname")).put("gender", q.get("gender"))
                        .put("birth", q.get("birthday")).put("phone", q.get("phone")).put("mail", q.get("mail"));
                if (q.get("newpasswd") != null && !q.get("newpasswd").isEmpty()) {
                    u.put("password", q.get("newpasswd"));
                }
            }
            return LocalServer.code(0, null);
        });
    }

    /** The user with this login name or uid, or null. */
    static JSONObject user(LocalServer s, String name) {
        JSONArray users = s.data.optJSONArray("users");
        for (int i = 0; name != null && i < users.length(); i++) {
            JSONObject u = users.optJSONObject(i);
            if (name.equals(u.optString("loginname")) || name.equals(u.optString("uid"))) {
                return u;
            }
        }
        return null;
    }
}
