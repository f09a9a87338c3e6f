/*
 * Part of the stand-in for the app's servers (see LocalServer): voice-search correction and the SOAP voice recognizer.
 * The recognizer hears nothing: a plain stand-in, it answers with the places of the request's
 * adCode area once the audio is a well-formed Speex stream.
 */
package localserver;

import com.lantevik.Encryption.Encryption;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xiph.speex.SpeexDecoder;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

final class VoiceEndpoints {
    private static final String NS = "http://tempuri.org/";
    /** The key the recognizer's values are encoded with (Encryption), as the app sets it. */
    private static final String KEY = "YOUR_SERVICE_KEY";
    /** Bits in a frame of each Speex narrowband submode (1..8). */
    private static final int[] NB_BITS = { 0, 43, 119, 160, 220, 300, 364, 492, 79 };

    static void register(final LocalServer s) {
        // keywords=<text>&geoobj=<g>&citycode=<c>&type=0 (the city's places) or 1 (bus lines and
        // stations): code 0000 and the one name the text is or alone is held by, else code 0001
        // and the names holding it, failing those the names sharing most characters with it
        s.on("/lbsAdapter/voiceSearchlbs.do", r -> {
            Map<String, String> f = r.form();
            String kw = f.containsKey("keywords") ? f.get("keywords").trim() : "";
            List<String> names;
            if ("1".equals(f.get("type"))) {
                names = BusEndpoints.names(s);
            } else {
                names = new ArrayList<String>();
                String city = f.get("citycode");
                boolean known = s.row("areas", "citycode", city) != null;
                for (JSONObject p : s.list("places")) {
                    JSONObject a = s.areaAt(p.getDouble("x"), p.getDouble("y"));
                    if (!known || (a != null && a.getString("citycode").equals(city))) {
                        names.add(p.getString("name"));
                    }
                }
            }
            List<String> tips = new ArrayList<String>();
            for (String n : names) {
                if (!kw.isEmpty() && n.contains(kw)) {
                    tips.add(n);
                }
            }
            if (names.contains(kw) || tips.size() == 1) {
                return LocalServer.str(new JSONObject().put("code", "0000")
                        .put("tips", new JSONArray().put(names.contains(kw) ? kw : tips.get(0))));
            }
            for (int best = 2, i = 0; tips.isEmpty() && i < names.size(); i++) {
                String n = names.get(i);
                int c = (int) kw.chars().distinct().filter(ch -> n.indexOf(ch) >= 0).count();
                if (c > best) {
                    best = c;
                    tips.clear();
                }
                if (c == best) {
                    tips.add(n);
                }
            }
            return LocalServer.str(new JSONObject().put("code", "0001").put("tips", new JSONArray(tips)));
        });
        // SOAP 1.1 GetResultByADCode (the app's own address, through the proxy)
        s.on("/CYVoiceService.asmx", r -> {
            Element call = null;
            try {
                call = (Element) DocumentBuilderFactory.newDefaultNSInstance().newDocumentBuilder()
                        .parse(new ByteArrayInputStream(r.body)).getElementsByTagNameNS(NS, "GetResultByADCode").item(0);
            } catch (Exception e) {
                // not XML: a fault below
            }
            String action = String.valueOf(r.headers.get("soapaction")).replace("\"", "");
            byte[] audio = call == null ? null : Base64.getMimeDecoder().decode(value(call, "data"));
            if (!(NS + "GetResultByADCode").equals(action) || audio == null || speexSamples(audio) <= 0) {
                return fault("Server was unable to process request: " + (call == null ? "no GetResultByADCode"
                        : audio == null || audio.length == 0 ? "no data" : "data is not a Speex stream"));
            }
            String adCode = Encryption.Decrypt(value(call, "adCode"), KEY);
            boolean full = "0".equals(value(call, "resultType"));
            JSONObject area = s.row("areas", "adcode", adCode);
            StringBuilder out = new StringBuilder();
            List<JSONObject> near = area == null ? new ArrayList<JSONObject>()
                    : StartEndpoints.nearest(s.list("places"), area.getDouble("x"), area.getDouble("y"), Integer.MAX_VALUE);
            for (int i = 0, n = 0; i < near.size() && n < 5; i++) {
                JSONObject p = near.get(i);
                double x = p.getDouble("x"), y = p.getDouble("y");
                if (!LocalServer.inside(area, x, y)) {
                    continue;
                }
                // id,name,m (the kind of place)[,addr,town,tel,lon,lat]
                out.append(n++ > 0 ? ";" : "").append(p.getString("id")).append(',').append(p.getString("name"))
                        .append(',').append(p.getString("type"));
                if (full) {
                    out.append(',').append(p.getString("address")).append(',').append(s.areaAt(x, y).getString("name"))
                            .append(',').append(p.getString("tel")).append(',').append(x).append(',').append(y);
                }
            }
            String status = out.length() > 0 ? "0" : "1";
            return xml("<GetResultByADCodeResponse xmlns=\"" + NS + "\"><GetResultByADCodeResult><StatusCode>"
                    + Encryption.Encrypt(status, KEY) + "</StatusCode><Result>" + Encryption.Encrypt(out.toString(), KEY)
                    + "</Result></GetResultByADCodeResult></GetResultByADCodeResponse>", 200);
        });
    }

    private static String value(Element call, String name) {
        Node n = call.getElementsByTagNameNS(NS, name).item(0);
        return n == null ? "" : n.getTextContent();
    }

    /**
     * The samples a run of raw Speex narrowband frames (all of one submode) decodes to, or -1 when
     * the data is not one.
     */
    static int speexSamples(byte[] data) {
        int mode = data.length == 0 || (data[0] & 0x80) != 0 ? 0 : (data[0] >> 3) & 15;
        int size = mode < 1 || mode > 8 ? 0 : (NB_BITS[mode] + 7) / 8;
        if (size == 0 || data.length % size != 0) {
            return -1;
        }
        SpeexDecoder dec = new SpeexDecoder();
        dec.init(0, 8000, 1, false);
        short[] pcm = new short[320];
        int n = 0;
        try {
            for (int off = 0; off < data.length; off += size) {
                if (((data[off] >> 3) & 15) != mode || (data[off] & 0x80) != 0) {
                    return -1;
                }
                dec.processData(data, off, size);
                n += dec.getProcessedData(pcm, 0);
            }
        } catch (Exception e) {
            return -1;
        }
        return n;
    }

    private static LocalServer.Reply fault(String why) {
        return xml("<soap:Fault><faultcode>soap:Server</faultcode><faultstring>" + why
                + "</faultstring></soap:Fault>", 500);
    }

    private static LocalServer.Reply xml(String body, int status) {
        LocalServer.Reply reply = new LocalServer.Reply("<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>" + body
                + "</soap:Body></soap:Envelope>");
        reply.type = "text/xml; charset=utf-8";
        reply.status = status;
        return reply;
    }
}
