/*
 * Loads images by URL through three tiers: a bounded in-memory ImageCacheQueue of soft references,
 * a file cache in the LBSA/pic folder on external storage, and a network download queued on a
 * TaskStack. get returns the live memory bitmap, else decodes the cached file into memory, else
 * registers the caller's callback, queues a download and returns mDefaultBitmap. A finished
 * download is saved to the file cache and posted to handler, which has CallbackManager refresh the
 * listeners for that URL; a listener then calls get again, now served from the file. display and
 * createImageViewCallback tie this flow to an ImageView tagged with its URL.
 */
package com.autonavi.localsearch.imagecache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.autonavi.localsearch.R;
import com.autonavi.localsearch.model.ImageInfo;
import com.autonavi.search.util.TaskStack;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.ReferenceQueue;
import java.net.URL;

/**
 * 
 * @category 图片软引用队列。实现图片的内存缓存功能
 */
public class ImageCacheManager {
    /**
     * Returned whenever an image is not yet available; it stays null until initDefaultBitmap runs,
     * and display reads its size, so initDefaultBitmap must be called before display.
     */
    public static Bitmap mDefaultBitmap = null;
    public static ImageCacheManager mInstance = null;
    /**
     * Holds up to 1000 entries before the oldest is evicted.
     */
    private ImageCacheQueue mCache = new ImageCacheQueue(1000);
    private String mCachDir = Environment.getExternalStorageDirectory() + "/LBSA/pic/";
    private CallbackManager mCallbackManager = new CallbackManager();
    /**
     * Handler() binds to the looper of the thread that first calls getInstance, so messages, and
     * the view updates they trigger, run on that thread.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            // what 0 marks a saved download carrying its URL; a failed download sends what 1,
            // which lands in default, so its callbacks are not called.
            case 0:
                String url = msg.getData().getString("url");
                mCallbackManager.refresh(url);
                break;
            default:
                break;
            }
        }

    };
    private ReferenceQueue<Bitmap> mQueue = new ReferenceQueue<Bitmap>();
    private TaskStack mTaskStack = new TaskStack();

    private ImageCacheManager() {
        checkCacheDir();
    }

    public static ImageCacheManager getInstance() {
        if (mInstance == null)
            mInstance = new ImageCacheManager();
        return mInstance;
    }

    public void initDefaultBitmap(Context context) {
        // The platform's picture_frame drawable serves as the placeholder.
        Drawable d = context.getResources().getDrawable(android.R.drawable.picture_frame);
        mDefaultBitmap = drawableToBitmap(d);
    }

    public static Bitmap drawableToBitmap(Drawable drawable) {
        // The bitmap takes the drawable's intrinsic size; a drawable without one reports -1 and
        // createBitmap throws. Non-opaque drawables get ARGB_8888 to keep alpha, opaque ones the
        // smaller RGB_565.
        Bitmap bitmap = Bitmap.createBitmap(

        drawable.getIntrinsicWidth(),

        drawable.getIntrinsicHeight(),

        drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888

                : Bitmap.Config.RGB_565);

        Canvas canvas = new Canvas(bitmap);

        // Bounds must be set before draw, or the drawable paints into an empty rectangle.
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable

        .getIntrinsicHeight());

        drawable.draw(canvas);

        return bitmap;

    }

    public void display(ImageView imageView, String url) {
        // The URL tag records which image this view now wants; the callback compares against it,
        // so a view reassigned to another URL drops the earlier result.
        imageView.setTag(R.id.item_detail_adapter_logo_img, url);
        // No callback here, so this only measures what is already available or the placeholder and
        // never starts a download.
        Bitmap bitmap = this.get(url, null);
        ImageInfo imageInfo = new ImageInfo();
        imageInfo.mHeight = bitmap.getHeight();
        imageInfo.mWidth = bitmap.getWidth();
        imageInfo.fitWidth();
        // Only views that also carry the gallery tag are resized to the fitted size.
        if (imageView.getTag(R.id.item_detail_gallery_item_pic_iv) != null) {
            imageView.setLayoutParams(new RelativeLayout.LayoutParams(imageInfo.mScaleWidth, imageInfo.mScaleHeight));
        }
        // The second get registers the callback; on a miss it queues the download and shows the
        // placeholder until refresh.
        imageView.setImageBitmap(this.get(url, createImageViewCallback(imageView, url)));
    }

    public ImageLoaderCallback createImageViewCallback(final ImageView imageView, final String url) {
        return new ImageLoaderCallback() {
            @Override
            public void refresh(String url) {
                // A mismatch means the view now shows another URL, so the update is skipped.
                if (url.equals(imageView.getTag(R.id.item_detail_adapter_logo_img))) {
                    Bitmap bitmap =  ImageCacheManager.this.get(url, null);
                    ImageInfo info = new ImageInfo();
                    info.mHeight = bitmap.getHeight();
                    info.mWidth = bitmap.getWidth();
                    info.fitWidth();
                    if (imageView.getTag(R.id.item_detail_gallery_item_pic_iv) != null) {
                        imageView.setLayoutParams(new RelativeLayout.LayoutParams(info.mScaleWidth, info.mScaleHeight));
                    }
                    imageView.setImageBitmap(ImageCacheManager.this.get(url, null));
                }
            }
        };
    }

    /**
     * Makes sure the cache folder exists; a plain file at that path is deleted and replaced by a
     * directory.
     */
    private void checkCacheDir() {
        File dir = new File(mCachDir);
        if (!dir.exists()) {
            dir.mkdirs();
        } else {
            if (dir.isFile()) {
                dir.delete();
                dir.mkdirs();
            }
        }
    }

    public String extractFileName(String url) {
        int pos = url.lastIndexOf("/");
        String name = url.substring(pos + 1);
        return name;
    }

    public String getCacheFileName(String url) {
        String name = extractFileName(url);
        // mCachDir already ends with '/', so the path holds a double slash.
        return mCachDir + "/" + name;
    }

    /**
     * Copies in 1 KB chunks until read returns -1; any I/O exception goes to the caller, and true
     * is the only value returned.
     */
    private boolean saveImageToLocal(String fileName, InputStream in) throws Exception {
        File file = new File(fileName);
        FileOutputStream fout = new FileOutputStream(file);
        byte[] buf = new byte[1024];
        int len = 0;
        while ((len = in.read(buf)) != -1) {
            fout.write(buf, 0, len);
        }
        fout.close();
        in.close();
        return true;
    }

    public void put(String url, Bitmap bmp, int quality) {
        synchronized (this) {
            // Tying the ref to mQueue lets refreshCache find it once the collector clears the
            // bitmap.
            mCache.put(url, new BitmapRef(url, bmp, mQueue));
        }
    }

    public Bitmap get(String url, ImageLoaderCallback callback) {
        Log.e("ImageCache", "-----------------------" + mCache.size() + " ------------------------------");
        BitmapRef ref;
        synchronized (this) {
            ref = mCache.get(url);
        }
        Bitmap bmp = null;
        if (ref != null) {
            // A present ref with a null bitmap means the collector cleared it; refreshCache then
            // drops every cleared entry on mQueue before the file is tried.
            bmp = (Bitmap) ref.get();
            if (bmp != null) {
                return bmp;
            }
            refreshCache();
            Log.e("SoftReference", "-----------------------get from Cache it workes:" + mCache.size() + " ------------------------------");
        }
        // lookupFileEx stores a freshly decoded ref that is read back on the next line; if
        // decoding yielded null, the code falls through to the download step.
        if (lookupFileEx(url) == true) {
            bmp = mCache.get(url).get();
            if (bmp != null) {
                return bmp;
            }
            refreshCache();
            Log.e("SoftReference", "------------------------after lookupFileEx it workes:" + mCache.size() + " ------------------------------");
        }

        // Without a callback a miss only returns the placeholder; with one, the callback is stored
        // under the URL before the task is queued so refresh can find it.
        if (callback != null) {
            mCallbackManager.put(url, callback);
            addDownloadTask(url);
        }
        return mDefaultBitmap;
    }
    
    public void remove( BitmapRef br ) {
    	if (mCache != null && br != null) {
			// The reference is cleared first, then the key leaves both the map and the key queue.
			br.clear();
			mCache.remove( br.mUrl );
		}
    }

    public void refreshCache() {
        BitmapRef ref = null;
        // Drains every reference the collector has cleared and enqueued and drops its URL; only
        // refs created with mQueue show up here.
        while ((ref = (BitmapRef) mQueue.poll()) != null) {
            ref.clear();
            mCache.remove(ref.mUrl);
        }

    }

    public void cleanCache() {
    	refreshCache();

		// Unlike eviction in ImageCacheQueue, this recycles no bitmaps.
		mCache.clear();
    }

    // 从本地缓存目录读取图片并放入内存缓存，文件存在时返回true
    public boolean lookupFileEx(String url) {
        boolean ret = false;
        FileInputStream fis = null;
        try {
            String filename = getCacheFileName(url);
            File file = new File(filename);
            // A missing file returns false; a file that exists but cannot be decoded still returns
            // true with an empty ref.
            if (file.exists() == true) {
                fis = new FileInputStream(filename);
                Bitmap bitmap = BitmapFactory.decodeStream(fis);
                BitmapRef bref = new BitmapRef(url, bitmap, mQueue);
                mCache.put(url, bref);
                ret = true;
            }
        } catch (FileNotFoundException e) {
            ret = false;
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {

                }
            }
        }
        return ret;
    }

    // 从本地缓存目录读取图片，文件不存在时返回null
    private Bitmap lookupFile(String url) {
        // Same path mapping as lookupFileEx, but returns the decoded bitmap without touching the
        // memory cache; a missing file yields null through FileNotFoundException.
        Bitmap bitmap = null;
        FileInputStream fis = null;
        try {
            String filename = getCacheFileName(url);
            fis = new FileInputStream(filename);
            bitmap = BitmapFactory.decodeStream(fis);
        } catch (FileNotFoundException e) {
            bitmap = null;
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {

                }
            }
        }
        return bitmap;
    }

    public void addDownloadTask(final String url) {
        // The task downloads on whichever thread TaskStack runs it and reports through handler, so
        // callbacks run on the handler's thread.
        Runnable r = new Runnable() {
            @Override
            public void run() {
                boolean ret = downloadImage(url);
                Message msg = handler.obtainMessage();
                if (ret) {
                    Bundle bd = new Bundle();
                    bd.putString("url", url);
                    msg.what = 0;
                    msg.setData(bd);
                } else {
                    msg.what = 1;
                }
                msg.sendToTarget();
            }
        };
        mTaskStack.push(r);
    }

    public boolean downloadImage(String url) {
        boolean ret = false;
        try {
            // Any failure, such as a malformed URL or a network error, is caught and yields false,
            // which becomes a what 1 message.
            URL uri = new URL(url);
            InputStream in = uri.openStream();
            if (in != null) {
                String filename = getCacheFileName(url);
                ret = saveImageToLocal(filename, in);
            }
        } catch (Exception e) {
           
        }
        return ret;
    }
}
