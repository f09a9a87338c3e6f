/*
 * Caches HTTP response strings keyed by request URL, in memory through soft references and
 * persistently through DbHelper. put writes to both stores; get reads the memory entry and asks
 * the database only when the entry exists but its string has been cleared by the collector. One
 * lazily created instance is shared.
 */
package com.autonavi.localsearch.cache;

import com.autonavi.localsearch.model.DbHelper;

import java.lang.ref.SoftReference;
import java.util.HashMap;

/**
 * 
 * @category http download result cache
 */
public class HttpResultCache {

    public static HttpResultCache getInstance() {
        if(_instance == null)
            _instance = new HttpResultCache();

        return _instance;
    }

    public void hasKey(String key) {

    }

    public void put(String key, String value) {
        int pos = key.indexOf("?");
        int servBegin = key.lastIndexOf("/", pos);
        String serverName = key.substring(servBegin + 1, pos);
        _cache.put(key, new SoftReference<String>(value));
        DbHelper.getInstance().saveHttpResult(key, value, serverName);
    }

    public void clear() {
        _cache.clear();
        DbHelper.getInstance().dropHttpResultTable();
    }

    public String get(String key) {
        SoftReference<String> ref = _cache.get(key);
        String ret = null;
        // A key never put in this process returns null even if the database holds it, since the
        // database is read only for a present but cleared reference.
        if (ref != null) {
            ret = ref.get();
            if (ret == null) {
                // retrieve from database
                ret = DbHelper.getInstance().getCacheHttpResult(key);
            }
        }
        return ret;
    }

    public void removeByServer(String serverName) {
        DbHelper.getInstance().clearCacheHttpByServer(serverName);
        // The whole memory map is dropped, not only that server's keys, so gets for any server
        // return null until put again.
        _cache.clear();
    }

    ///////////////////////////////////////////////////////////
    // Private
    ///////////////////////////////////////////////////////////
    private static HttpResultCache _instance = null;
    /**
     * Soft values let the collector drop strings under memory pressure while the keys stay, which
     * is what lets get reach the database.
     */
    private final HashMap<String, SoftReference<String>> _cache = new HashMap<String, SoftReference<String>>();

    private HttpResultCache() {
    }
}
