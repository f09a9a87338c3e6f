/*
 * Starts the camera or the gallery picker for a result, and offers static helpers that read an
 * image's bytes, decode them smaller, and write a bitmap back as a JPEG. An instance keeps the
 * Activity and one lazily made camera file. The Uri handed to the camera and the file read back
 * after the result match only when both come from the same ImageCapture. Every decode runs in two
 * passes: bounds first, then a power-of-two sample from sampleSize. Only the byte-array path then
 * rescales exactly to MAX_SIDE.
 */
package com.autonavi.localsearch.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * Lets the user take a photo or pick one from the album for an item, and scales and saves the
 * chosen image. The result comes back to the activity's onActivityResult with request code 1
 * (camera, photo written to getCapturePhotoFile()) or 2 (album, content Uri in the data).
 */
public class ImageCapture {
    private static final int REQUEST_CAMERA = 1;
    private static final int REQUEST_ALBUM = 2;
    /** Longest side, in pixels, of a scaled image. */
    private static final int MAX_SIDE = 800;

    private Activity mActivity;
    /**
     * Set on the first getCapturePhotoFile call and kept, so every camera launch from this
     * instance targets the same file.
     */
    private File mPhotoFile;

    public ImageCapture(Activity activity) {
        mActivity = activity;
    }

    /**
     * Asks camera or album. Both are started for a result, so the activity stays open.
     */
    public void showSelectDialog() {
        new AlertDialog.Builder(mActivity).setTitle("添加图片")
                .setItems(new String[] { "拍照", "从相册选择" }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent i;
                        // which is the index into the two dialog items: 0 is the camera entry, and
                        // any other index is the album.
                        if (which == 0) {
                            // The file is fixed before the camera starts, so the caller can read
                            // it back later through getCapturePhotoFile on this same instance.
                            Uri out = Uri.fromFile(getCapturePhotoFile());
                            i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            i.putExtra(MediaStore.EXTRA_OUTPUT, out);
                            // Intent.setClipData exists only from API 16, so older devices get
                            // just the EXTRA_OUTPUT extra.
                            if (Build.VERSION.SDK_INT >= 16) {
                                // The grant the platform would add itself; given here, it also
                                // keeps the file Uri from being swapped for a MediaStore one.
                                i.setClipData(ClipData.newRawUri("", out));
                                i.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                                        | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            }
                            mActivity.startActivityForResult(i, REQUEST_CAMERA);
                        } else {
                            // GET_CONTENT with an image MIME type lets any picker app answer.
                            i = new Intent(Intent.ACTION_GET_CONTENT);
                            i.setType("image/*");
                            mActivity.startActivityForResult(i, REQUEST_ALBUM);
                        }
                    }
                }).show();
    }

    /**
     * The file the camera writes to. Each ImageCapture has its own new name, so a photo from an
     * earlier capture is never taken for this one.
     */
    public File getCapturePhotoFile() {
        // Lazy, so a dialog that ends on the album entry never runs newFile and its mkdirs.
        if (mPhotoFile == null) {
            mPhotoFile = newFile("camera");
        }
        return mPhotoFile;
    }

    /** A .jpg file in LBSA/sub on external storage (made if missing) whose name is not taken. */
    private static File newFile(String sub) {
        // The result of mkdirs is ignored, so a directory that cannot be made only shows up later,
        // when the file is opened for writing.
        File dir = new File(Environment.getExternalStorageDirectory(), "LBSA/" + sub);
        dir.mkdirs();
        // Names are epoch milliseconds, bumped by one while taken, e.g. with 1000.jpg present the
        // result is 1001.jpg; the file itself is not created here, so uniqueness holds only
        // against files already on disk.
        long t = System.currentTimeMillis();
        File f = new File(dir, t + ".jpg");
        while (f.exists()) {
            f = new File(dir, ++t + ".jpg");
        }
        return f;
    }

    /**
     * Copies the stream to its end in 4 KB chunks and closes it even when a read throws, and that
     * exception then propagates; an empty stream gives a zero-length array.
     */
    public static byte[] readStream(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        try {
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
        } finally {
            in.close();
        }
        return out.toByteArray();
    }

    /**
     * Decodes the image and scales it down so that its longer side is at most MAX_SIDE.
     */
    public static Bitmap scalImage(byte[] data) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // Bounds-only pass: it fills outWidth and outHeight without allocating pixels, so
        // sampleSize can pick a factor before the real decode.
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, opts);
        // Example: a 3264×2448 photo gets sample 4 and decodes to about 816×612.
        opts.inSampleSize = sampleSize(opts);
        opts.inJustDecodeBounds = false;
        Bitmap bm = BitmapFactory.decodeByteArray(data, 0, data.length, opts);
        // null when the bytes are not an image the platform can decode.
        if (bm == null) {
            return null;
        }
        int w = bm.getWidth(), h = bm.getHeight();
        // Already within MAX_SIDE, including after sampling: the decoded bitmap is returned with
        // no copy.
        if (Math.max(w, h) <= MAX_SIDE) {
            return bm;
        }
        // Continuing the example, 800/816 ≈ 0.980 turns 816×612 into 800×600.
        float scale = (float) MAX_SIDE / Math.max(w, h);
        // Math.max(1, …) keeps a very thin image, e.g. 4000×1 at scale 0.2, from rounding a side
        // to 0, which createScaledBitmap rejects.
        Bitmap scaled = Bitmap.createScaledBitmap(bm, Math.max(1, Math.round(w * scale)),
                Math.max(1, Math.round(h * scale)), true);
        // createScaledBitmap may return its source; only a distinct source is recycled, so the
        // large decode is freed without destroying the result.
        if (scaled != bm) {
            bm.recycle();
        }
        return scaled;
    }

    /** The largest power of two that keeps the longer side at MAX_SIDE or more. */
    private static int sampleSize(BitmapFactory.Options opts) {
        // Integer division: a side of 1599 gives 799 < 800 and keeps 1, 1600 gives 2, and 3264
        // gives 4 because 3264/8 = 408 stops the loop.
        int side = Math.max(opts.outWidth, opts.outHeight);
        int sample = 1;
        while (side / (sample * 2) >= MAX_SIDE) {
            sample *= 2;
        }
        return sample;
    }

    /**
     * Saves the bitmap as a JPEG under external storage and returns its absolute path, or null
     * when it could not be written.
     */
    public static String saveImageToSDCard(Bitmap bitmap) {
        // Each call picks a name in LBSA/photo not yet on disk, so earlier saves are not
        // overwritten.
        File f = newFile("photo");
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(f);
            // Quality is 80 on the 0–100 JPEG scale; the boolean from compress is not checked, so
            // the path is returned whenever no exception is thrown.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
            out.flush();
            // The finally block still closes the stream after this return value is fixed.
            return f.getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            // A failing close is only logged; it does not turn a returned path into null.
            try {
                if (out != null) {
                    out.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Decodes an image file, sampled down when it is much larger than MAX_SIDE; null when it
     * cannot be read.
     */
    public static Bitmap decodeImageFromLocalFile(String path) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        // For an unreadable path the bounds are not filled, sampleSize yields 1 and the second
        // decode returns null.
        BitmapFactory.decodeFile(path, opts);
        // Sampling only, with no exact rescale: the longer side ends below 1600 px, and at 800 or
        // more when the file's side was at least that.
        opts.inSampleSize = sampleSize(opts);
        opts.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, opts);
    }
}
