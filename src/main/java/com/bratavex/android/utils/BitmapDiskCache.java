/*
 * Stores bitmaps in a DiskLruCache and loads them back, one compressed image per key. The
 * constructor opens the cache with app version 1, one value per entry and the given size limit in
 * bytes. putBitmap opens an editor, compresses into it through writeBitmap, then commits or
 * aborts; getBitmap reads value 0 of a snapshot and decodes it. The compression format and quality
 * are set once per instance and used for every write.
 */
package com.bratavex.android.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Objects;

import com.jakewharton.disklrucache.DiskLruCache;

public class BitmapDiskCache {
    private DiskLruCache diskCache;
    /**
     * The only constructor overwrites these JPEG/70 defaults with its arguments.
     */
    private Bitmap.CompressFormat mCompressFormat = Bitmap.CompressFormat.JPEG;
    private int mCompressQuality = 70;

    public BitmapDiskCache(Context context, String uniqueName, int diskCacheSize,
                           Bitmap.CompressFormat compressFormat, int quality) throws IOException {
        // uniqueName is used directly as the cache directory path. A value count of 1 means each
        // key holds a single stream at index 0, which both getBitmap and putBitmap rely on.
        diskCache = DiskLruCache.open(new File(uniqueName),
                1, 1, diskCacheSize);
        mCompressFormat = compressFormat;
        mCompressQuality = quality;
        Objects.requireNonNull(diskCache, "Unable to create mDiskCache");
    }

    /**
     * Returns the result of Bitmap.compress. The stream is closed in finally even if compress
     * throws, but committing or aborting the editor is left to the caller.
     */
    private boolean writeBitmap(Bitmap bitmap, DiskLruCache.Editor editor) throws IOException, FileNotFoundException {
        OutputStream out = null;
        try {
            out = new BufferedOutputStream(editor.newOutputStream(0), 8192);
            return bitmap.compress(mCompressFormat, mCompressQuality, out);
        } finally {
            if (out != null) {
                out.close();
            }
        }
    }

    /**
     * Returns null on a cache miss, on an IOException, or when BitmapFactory cannot decode the
     * stream. A non-null snapshot is closed in finally.
     */
    public Bitmap getBitmap(String key) {
        Bitmap bitmap = null;
        DiskLruCache.Snapshot snapshot = null;
        try {
            snapshot = diskCache.get(key);
            if (snapshot == null) {
                return null;
            }
            final InputStream in = snapshot.getInputStream(0);
            if (in != null) {
                final BufferedInputStream buffIn =
                        new BufferedInputStream(in, 8192);
                bitmap = BitmapFactory.decodeStream(buffIn);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (snapshot != null) {
                snapshot.close();
            }
        }

        return bitmap;

    }

    public void putBitmap(String key, Bitmap data) {
        DiskLruCache.Editor editor = null;
        try {
            // DiskLruCache.edit returns null while another edit on the same key is open, so the
            // write is skipped silently.
            editor = diskCache.edit(key);
            if (editor == null) {
                return;
            }

            if(writeBitmap(data, editor)){
                diskCache.flush();
                editor.commit();
            }
            else {
                editor.abort();
            }
        } catch (IOException e) {
            if (editor != null) {
                try {
                    editor.abort();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
