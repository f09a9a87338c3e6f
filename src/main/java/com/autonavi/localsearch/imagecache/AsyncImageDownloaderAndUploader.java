/*
 * Holds a TaskStack supplied by the caller, along with a soft-reference bitmap map and a picture
 * folder path under external storage; the constructor only stores the stack.
 */
package com.autonavi.localsearch.imagecache;

import android.graphics.Bitmap;
import android.os.Environment;

import com.autonavi.search.util.TaskStack;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;

public class AsyncImageDownloaderAndUploader {

    String mFileDir = Environment.getExternalStorageDirectory() + "/LBSA/pic/";
    private Map<String, SoftReference<Bitmap>> imageCache = new HashMap<String, SoftReference<Bitmap>>();
    public TaskStack mTask = null;

    public AsyncImageDownloaderAndUploader(TaskStack task) {
        mTask = task;
    }
}
