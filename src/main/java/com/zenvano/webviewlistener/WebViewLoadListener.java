/*
 * A single-method callback; AdContainer calls it with true at most once per container.
 */
package com.zenvano.webviewlistener;

/**
 * Told by an AdContainer when its ad page has finished loading.
 */
public interface WebViewLoadListener {
    public void setHadDone(boolean hadDone);
}
