/*
 * Writes raw image bytes to files in an imageCastCache folder under the app cache directory,
 * pruning older files as new ones are made. saveCacheFile gets a target from createCacheFile,
 * which creates the folder on first use or otherwise trims it to the 20 newest files. The file is
 * named with a random five-character prefix and the given extension.
 */
package com.bratavex.android.utils;

import android.content.Context;

import androidx.annotation.NonNull;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;

public class ImageCacheFiles {

    // Keeps only the 20 most recently modified files
    private static void trimCacheDir(File cacheDir) {
        File[] files = cacheDir.listFiles();
        if (files.length > 20) {
            // Sorting newest-first by lastModified puts the oldest files at index 20 and beyond.
            // For example, with 25 files, entries 20 to 24, the five oldest, are deleted.
            Arrays.sort(files, new Comparator<File>() {
                @Override
                public int compare(File f1, File f2) {
                    return Long.valueOf(f2.lastModified()).compareTo(
                            f1.lastModified());
                }
            });
            for (int iter = 20; iter < files.length; iter++) {
                files[iter].delete();
            }
        }
    }

    @NonNull
    protected static File createCacheFile(Context context, String extension) {
        File cacheDir = new File(context.getCacheDir(), "imageCastCache");
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        } else {
            // The trim runs before the new file is added, so the folder can hold 21 files
            // afterwards.
            trimCacheDir(cacheDir);
        }
        // The extension should be passed without a dot, since one is added: "jpg" yields five
        // random characters followed by ".jpg".
        String prefix = StringUtils.randomAlphanumeric(5);
        return new File(cacheDir, prefix + "." + extension);
    }

    public static File saveCacheFile(Context context, byte[] file, String extension) throws IOException {
        File cacheFile = createCacheFile(context, extension);
        // The stream is closed in finally even if write throws, and the IOException passes to the
        // caller.
        FileOutputStream outputStream = new FileOutputStream(cacheFile);
        try {
            outputStream.write(file);
        } finally {
            outputStream.close();
        }
        return cacheFile.getAbsoluteFile();
    }
}
