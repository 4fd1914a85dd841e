/*
 * Caches bitmaps keyed by a URI and an optional extra parameter, in two layers: an in-memory map
 * with soft values, and PNG files in the app cache directory under images. Reads check memory
 * first, then decode the file and put the result back in memory; inserts write to both layers.
 * Beside each PNG sits an empty .lru file whose modification time records the last access, and
 * cleanOldImages uses those times to delete pairs not touched for more than three hours. Most file
 * work runs while holding the instance lock.
 */
package com.sylaza.beluga.images;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.sylaza.beluga.annotations.FromApplication;
import com.sylaza.beluga.common.Base64;
import com.sylaza.beluga.debug.BLog;
import com.google.common.collect.MapMaker;
import com.google.inject.Inject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.concurrent.ConcurrentMap;

public class ImageCache {
    private static final String TAG = "ImageCache";

    /**
     * Touch files are rewritten only when their time is more than 30 minutes old, which limits
     * disk writes on reads; as a result, a file's recorded age can lag its real last access by up
     * to 30 minutes.
     */
    final private static long CACHE_UPDATE_TIME = 30 * 60 * 1000; // 30 minutes

    /**
     * Two keys are equal when their URIs are equal and their extra parameters are both null or
     * equal, so new Key(u) and new Key(u, null) address the same entry; hashCode combines the same
     * two fields to stay consistent with equals.
     */
    public static class Key {
        private final Uri uri;
        private final String extraParam;

        public Key(Uri uri, String extraParam) {
            this.uri = uri;
            this.extraParam = extraParam;
        }

        public Key(Uri uri) {
            this.uri = uri;
            this.extraParam = null;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Key key = (Key) o;

            if (extraParam != null ? !extraParam.equals(key.extraParam) : key.extraParam != null)
                return false;
            return uri.equals(key.uri);

        }

        @Override
        public int hashCode() {
            int result = uri.hashCode();
            result = 31 * result + (extraParam != null ? extraParam.hashCode() : 0);
            return result;
        }
    }


    final private Context context;

    private final ConcurrentMap<Key, Bitmap> inMemoryCache;



    @Inject
    public ImageCache(@FromApplication Context context) {
        this.context = context;
        // Soft values let the garbage collector drop bitmaps under memory pressure, so a key that
        // was inserted can later miss here and be served from disk instead.
        this.inMemoryCache = new MapMaker()
                .initialCapacity(128)
                .concurrencyLevel(4)
                .softValues()
                .makeMap();
    }

    /**
     * Returns a file URI only when the PNG exists on disk, and refreshes its access time; an entry
     * held only in memory yields null.
     */
    public Uri getCachedImageUri(Key key) {
        try {
            synchronized (this) {
                Uri associatedUri;
                File imgFile = getImageFile(key);
                if (imgFile.exists()) {
                    markForLru(key);
                    associatedUri = Uri.fromFile(imgFile);
                } else {
                    associatedUri = null;
                }

                return associatedUri;
            }
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    public Bitmap getCachedImage(Key key) {
        {

            // On a memory hit only the access-time mark touches the disk.
            Bitmap bmp = inMemoryCache.get(key);
            if (bmp != null) {
                markForLru(key);
                return bmp;
            }
        }

           try {
               synchronized (this) {
                   Bitmap bmp = null;
                   File imgFile = getImageFile(key);
                   if (imgFile.exists()) {
                       // decodeFile returns null for an image it cannot read, in which case
                       // nothing is cached and null is returned.
                       bmp = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                       if (bmp != null) {
                           inMemoryCache.put(key, bmp);
                           return bmp;
                       }
                   }

                   return null;
               }
           } catch (UnsupportedEncodingException e) {
               return null;
           }
    }

    public void insertCachedImage(Key key, Bitmap bmp) {
        // The bitmap goes into memory first, so it is served even if writing the file below fails.
        inMemoryCache.put(key, bmp);

        synchronized (this) {
            try {
                File imgFile = getImageFile(key);
                imgFile.createNewFile();
                try (FileOutputStream ostream = new FileOutputStream(imgFile)) {
                    // The file is written as PNG to match its .png name; an IOException here is
                    // logged and the access mark is skipped.
                    bmp.compress(Bitmap.CompressFormat.PNG, 100, ostream);
                }

                markForLru(key);
            } catch (UnsupportedEncodingException e) {
                // ignore
            } catch (IOException e) {
                BLog.i(TAG, "IOException = " + e.getMessage());
            }
        }

    }

    /**
     * Works in two passes. First, every .png without a .lru gets a fresh one, so an image with no
     * recorded access starts its three-hour clock now rather than being kept indefinitely. Then
     * every .lru older than three hours is deleted together with its .png. For example, a file
     * last marked 3 hours 1 minute ago is removed, while one marked 2 hours 59 minutes ago is
     * kept.
     */
    public void cleanOldImages() {
        File cacheDir = getImageDirectory();
        File[] imageFiles = cacheDir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                return filename.endsWith(".png");
            }
        });

        // Make sure all image files have a corresponding last accessed time file
        for (File f : imageFiles) {
            synchronized (this) {
                File timeFile = getImageFileWithExtensionFromOtherFile(f, ".lru");
                if (!timeFile.exists()) {
                    try {
                        timeFile.createNewFile();
                    } catch (IOException e) {
                        // Ignore
                    }
                }
            }
        }

        File[] timeFiles = cacheDir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                return filename.endsWith(".lru");
            }
        });

        long currentTime = System.currentTimeMillis();

        for (File timeFile : timeFiles) {
            synchronized (this) {
                if (currentTime - timeFile.lastModified() > 3 * 60 * 60 * 1000) { // 3 hours
                    // delete the files!
                    File imgFile = getImageFileWithExtensionFromOtherFile(timeFile, ".png");
                    timeFile.delete();
                    imgFile.delete();
                }
            }
        }
    }

    /**
     * Creates the touch file on first access; after that its time is updated only when it is over
     * 30 minutes old. For example, a file marked 20 minutes ago keeps its time, while one marked
     * 40 minutes ago is set to now. I/O failures are ignored.
     */
    private void markForLru(Key key) {
        try {
            File markFile = getImageFileLastAccessedFile(key);
            long currentTime = System.currentTimeMillis();
            if (markFile.exists()) {
                if (currentTime - markFile.lastModified() > CACHE_UPDATE_TIME) {
                    markFile.setLastModified(currentTime);
                }
            } else {
                markFile.createNewFile();
            }
        } catch (IOException e) {

        }

    }

    private File getImageFile(Key key) throws UnsupportedEncodingException {
        return getImageFileWithExtension(key, ".png");
    }

    private File getImageFileLastAccessedFile(Key key) throws UnsupportedEncodingException{
        return getImageFileWithExtension(key, ".lru");
    }

    private File getImageFileWithExtension(Key key, String extension) throws UnsupportedEncodingException {
        // The name is the Base64 form of the URI's UTF-8 bytes, followed by an underscore and the
        // extra parameter when present; for example, extra parameter large gives
        // <encoded>_large.png and the touch file <encoded>_large.lru.
        String name = Base64.encodeToString(key.uri.toString().getBytes("utf-8"), 10);
        if (key.extraParam != null) {
            name += "_" + key.extraParam;
        }

        File cacheDir = getImageDirectory();
        return new File(cacheDir, name + extension);
    }

    private File getImageDirectory() {
        File cacheDir = context.getCacheDir();
        File imagesDir = new File(cacheDir, "images");
        // The images directory is created on demand each time it is requested, so callers do not
        // need to create it first.
        if (!imagesDir.exists()) imagesDir.mkdirs();
        return imagesDir;
    }

    private File getImageFileWithExtensionFromOtherFile(File otherFile, String extension) {
        String fileName = otherFile.getName();
        // Swaps the part after the last dot, turning name.png into name.lru and back; callers pass
        // only files whose names end in .png or .lru, so a dot is present.
        String fileNameWithoutExtension = fileName.substring(0, fileName.lastIndexOf('.'));
        return new File(otherFile.getParent(), fileNameWithoutExtension + extension);
    }

    public void clearAll() {
        // Only the in-memory layer is emptied; the PNG and .lru files stay on disk and still serve
        // later reads.
        inMemoryCache.clear();
    }
}
