/*
 * Two-level cache for collage bitmaps keyed by string: an in-memory LruCache sized in kilobytes,
 * and a DiskLruCache in an app cache directory. init() must run first: it creates the memory cache
 * and opens the disk cache in a background AsyncTask. diskCacheStarting and diskCacheLock let
 * readers block until that open finishes. getBitmap checks memory first, then waits for the disk
 * cache and reads it, copying any hit into memory; addBitmap writes only to disk. clear() deletes
 * the disk cache and opens a fresh one.
 */
package com.galtario.collage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.LruCache;

import com.galtario.iblib.Application;
import com.galtario.iblib.debug.DebugLogLevel;
import com.jakewharton.disklrucache.DiskLruCache;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CollageManager {

    private static final String TAG = "CollageManager";

    private static final String COLLAGE_IMAGE_DIR = "collages";

    /**
     * Guarded by diskCacheLock. It is null when opening failed, and readers and writers then treat
     * every key as absent.
     */
    private DiskLruCache diskLruCache;
    private final Object diskCacheLock = new Object();
    /**
     * Starts true so that getBitmap waits until InitDiskCacheTask sets it false and notifies the
     * lock, whether or not the open succeeded.
     */
    private boolean diskCacheStarting = true;
    private File collageCacheDirectory;
    /**
     * 1024 * 1024 * 50 = 52,428,800 bytes.
     */
    private static final int DISK_CACHE_SIZE = 1024 * 1024 * 50; // 50MB
    private static final int VERSION = 1;
    /**
     * One value per entry, so every read and write uses stream index 0.
     */
    private static final int VALUE_COUNT = 1;

    private LruCache<String, Bitmap> memoryCache;

    public void init(Context context) {

        collageCacheDirectory = getDiskCacheDir(context, COLLAGE_IMAGE_DIR);
        Application.log().addGeneral(TAG, "Setting collageCacheDir " + collageCacheDirectory.getAbsolutePath(), DebugLogLevel.DEBUG);
        // The disk cache opens off the calling thread. The memory cache below is ready when init
        // returns, but the disk cache becomes ready later.
        new InitDiskCacheTask().execute(collageCacheDirectory);

        // Memory cache gets a twentieth of the max memory
        final int cacheSize = (int) ((Runtime.getRuntime().maxMemory() / 1024) / 20);
        Application.log().addGeneral(TAG, "Creating collage memory cache " + cacheSize + "k", DebugLogLevel.DEBUG);

        // The budget is in KB: a 256 MB heap gives 262,144 / 20 = 13,107 KB. sizeOf charges each
        // bitmap its byte count in KB, so a 200x200 ARGB_8888 bitmap (160,000 bytes) costs 156.
        memoryCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // The cache size will be measured in kilobytes rather than
                // number of items.
                return bitmap.getByteCount() / 1024;
            }
        };
    }

    /**
     * Keeps the first bitmap stored under a key and ignores null, which getBitmap passes in on a
     * disk miss.
     */
    public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
        if (getBitmapFromMemCache(key) == null) {
            if (bitmap != null) {
                memoryCache.put(key, bitmap);
            }
        }
    }

    public Bitmap getBitmapFromMemCache(String key) {
        return memoryCache.get(key);
    }

    /**
     * Uses the internal cache dir when external storage is unmounted and removable, or when there
     * is no external cache dir. Otherwise it uses the external one, with uniqueName appended as a
     * subdirectory.
     */
    public File getDiskCacheDir(Context context, String uniqueName) {

        File collageCacheDir = null;

        // Check if media is mounted or storage is built-in, if so, try and use external cache dir.
        // Otherwise use internal cache dir
        File cacheDir = context.getExternalCacheDir();
        final String cachePath = ((!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                && Environment.isExternalStorageRemovable())
                || cacheDir == null) ? context.getCacheDir().getPath()
                : cacheDir.getPath();

        collageCacheDir = new File(cachePath + File.separator + uniqueName);

        return collageCacheDir;
    }

    /**
     * Writes a PNG to disk only, not to memory, and only when the disk cache is open and the key
     * has no entry yet. PNG is lossless, so the quality value of 95 is ignored.
     */
    public void addBitmap(String key, Bitmap bitmap) {

        // Add to disk cache
        synchronized (diskCacheLock) {
            try {
                if (diskLruCache != null && !diskLruCache.isClosed() && !hasDiskEntry(key)) {

                    // edit returns null while another edit of the same key is in progress, and the
                    // write is then skipped.
                    DiskLruCache.Editor editor = diskLruCache.edit(key);

                    if (editor != null) {
                        OutputStream out = editor.newOutputStream(0);
                        bitmap.compress(Bitmap.CompressFormat.PNG, 95, out);
                        out.close();

                        // commit publishes the entry. Until then, reads of this key find nothing.
                        editor.commit();
                        Application.log().addGeneral(TAG, "Added " + key + " to collage cache", DebugLogLevel.DEBUG);
                    }
                }
            } catch (IOException e) {
                Application.log().addGeneral(TAG, "Unable to save collage to cache: " + e.getMessage(), DebugLogLevel.ERROR);
            }
        }
    }

    /**
     * The snapshot holds open streams, so it is closed before returning true.
     */
    private boolean hasDiskEntry(String key) throws IOException {
        DiskLruCache.Snapshot snapshot = diskLruCache.get(key);
        if (snapshot == null) {
            return false;
        }
        snapshot.close();
        return true;
    }

    public Bitmap getBitmap(String key) {

        // First check the in-memory cache...
        Bitmap memoryValue = getBitmapFromMemCache(key);
        if (memoryValue != null) {
            return memoryValue;
        }

        // Also try the disk image...
        synchronized (diskCacheLock) {
            // Wait for disk cache to initialize
            while (diskCacheStarting) {
                try {
                    // wait releases the lock so InitDiskCacheTask can enter its synchronized block
                    // and finish. The loop re-checks the flag after every wakeup.
                    diskCacheLock.wait();
                } catch (InterruptedException e) {
                    Application.log().addGeneral(TAG, "Unable to getBitmap: " + e.getMessage(), DebugLogLevel.ERROR);
                    // Restores the interrupt flag that wait cleared, so callers can still see it.
                    Thread.currentThread().interrupt();
                    return null;
                }
            }
            if (diskLruCache != null && !diskLruCache.isClosed()) {
                try {
                    Bitmap bitmap = null;
                    DiskLruCache.Snapshot snapshot = diskLruCache.get(key);
                    if (snapshot != null) {
                        InputStream in = snapshot.getInputStream(0);
                        bitmap = BitmapFactory.decodeStream(in);
                        in.close();
                        snapshot.close();
                    }
                    // A disk hit is copied into memory so the next call skips disk I/O. On a miss,
                    // bitmap is null and nothing is stored.
                    addBitmapToMemoryCache(key, bitmap);
                    return bitmap;
                } catch (IOException e) {
                    e.printStackTrace();
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * Deletes the cached entries under the lock, then reopens the same directory through a new
     * InitDiskCacheTask.
     */
    public void clear() {
        synchronized (diskCacheLock) {
            try {
                if (diskLruCache != null) {
                    diskLruCache.delete();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        new InitDiskCacheTask().execute(collageCacheDirectory);
    }

    class InitDiskCacheTask extends AsyncTask<File, Void, Void> {

        @Override
        protected Void doInBackground(File... params) {

            synchronized (diskCacheLock) {

                File cacheDir = params[0];
                try {
                    // Runs under diskCacheLock, so no read or write sees a half-opened cache.
                    diskLruCache = DiskLruCache.open(cacheDir, VERSION, VALUE_COUNT, DISK_CACHE_SIZE);
                    diskCacheStarting = false; // Finished initialization
                    diskCacheLock.notifyAll(); // Wake any waiting threads
                } catch (IOException e) {
                    e.printStackTrace();
                    Application.log().addGeneral(TAG, e.getMessage(), DebugLogLevel.ERROR);
                    // Set on failure too, so waiting readers wake and see a null cache instead of
                    // blocking.
                    diskCacheStarting = false;
                    diskCacheLock.notifyAll();
                }

                return null;
            }
        }
    }
}
