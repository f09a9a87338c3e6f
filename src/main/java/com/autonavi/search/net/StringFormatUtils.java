/*
 * Builds a URL query string from a map: one encoded key=value pair per entry, in the map's
 * iteration order.
 */
package com.autonavi.search.net;

import java.net.URLEncoder;
import java.util.Map;

public class StringFormatUtils {

    /**
     * 把参数拼成 GET 查询串："?k1=v1&k2=v2"，值按 UTF-8 编码；没有参数时为 ""。
     */
    public static String populateGetParams(Map<String, String> params) {
        StringBuilder sb = new StringBuilder();
        try {
            for (Map.Entry<String, String> e : params.entrySet()) {
                // The builder is empty only before the first pair, so that pair gets '?' and the
                // rest get '&'; a null value leaves "k=" with nothing after it, e.g. a then b with
                // b null gives ?a=1&b=.
                sb.append(sb.length() == 0 ? '?' : '&');
                sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=');
                if (e.getValue() != null) {
                    sb.append(URLEncoder.encode(e.getValue(), "UTF-8"));
                }
            }
        } catch (java.io.UnsupportedEncodingException e) {
            // UTF-8 is always there
        }
        return sb.toString();
    }
}
