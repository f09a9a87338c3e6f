/*
 * Keeps the callbacks waiting for each image URL and fires each list once. put may be called from
 * any thread; refresh takes the whole list out under the lock and then calls every callback.
 */
package com.autonavi.localsearch.imagecache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * @category 等待图片下载的回调，按 url 登记，一个 url 可有多个
 */
public class CallbackManager {

    private HashMap<String, List<ImageLoaderCallback>> mCallbacks = new HashMap<String, List<ImageLoaderCallback>>();

    public synchronized void put(String url, ImageLoaderCallback callback) {
        List<ImageLoaderCallback> list = mCallbacks.get(url);
        if (list == null) {
            list = new ArrayList<ImageLoaderCallback>();
            mCallbacks.put(url, list);
        }
        // Duplicates are kept, so a callback registered twice for one URL is called twice.
        list.add(callback);
    }

    /**
     * 通知并移除该 url 的所有回调。由 ImageCacheManager 的 handler 在 UI 线程调用。
     */
    public void refresh(String url) {
        List<ImageLoaderCallback> list;
        // Only the removal is locked and the callbacks run outside the lock, so a callback may
        // call put; any put after the removal starts a new list for the next refresh.
        synchronized (this) {
            list = mCallbacks.remove(url);
        }
        if (list != null) {
            for (ImageLoaderCallback callback : list) {
                callback.refresh(url);
            }
        }
    }
}
