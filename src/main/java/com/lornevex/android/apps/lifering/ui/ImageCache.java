package com.lornevex.android.apps.lifering.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;

/**
 * Thumbnails in memory, up to a share of the app's memory, and in a folder of the app's cache,
 * where flush() writes the ones added since the last flush.
 */
public class ImageCache {

    /** The cache's folder name and memory share. */
    public static class Builder {
        final File dir;
        float memCacheSizePercent = 0.1f;

        public Builder(Context context, String dirName) {
            dir = new File(context.getCacheDir(), dirName);
        }

        public void setMemCacheSizePercent(float percent) {
            memCacheSizePercent = percent;
        }
    }

    private final File dir;
    private final LruCache<String, Bitmap> memory;
    private final HashMap<String, Bitmap> unwritten = new HashMap<String, Bitmap>();

    public ImageCache(Builder builder) {
        dir = builder.dir;
        int kilobytes = (int) (Runtime.getRuntime().maxMemory() / 1024 * builder.memCacheSizePercent);
        memory = new LruCache<String, Bitmap>(Math.max(1, kilobytes)) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return Math.max(1, bitmap.getByteCount() / 1024);
            }
        };
    }

    public Bitmap getFromMemory(String key) {
        return memory.get(key);
    }

    /** From memory, else from the folder; null when neither has it. */
    public Bitmap get(String key) {
        Bitmap bitmap = memory.get(key);
        if (bitmap == null) {
            File file = new File(dir, fileName(key));
            bitmap = file.exists() ? BitmapFactory.decodeFile(file.getPath()) : null;
            if (bitmap != null) {
                memory.put(key, bitmap);
            }
        }
        return bitmap;
    }

    public synchronized void put(String key, Bitmap bitmap) {
        memory.put(key, bitmap);
        unwritten.put(key, bitmap);
    }

    /** Writes the thumbnails added since the last flush to the folder. */
    public synchronized void flush() {
        dir.mkdirs();
        for (String key : unwritten.keySet()) {
            try (FileOutputStream out = new FileOutputStream(new File(dir, fileName(key)))) {
                unwritten.get(key).compress(Bitmap.CompressFormat.PNG, 100, out);
            } catch (IOException e) {
                // A thumbnail that can't be written is made again next time.
            }
        }
        unwritten.clear();
    }

    private static String fileName(String key) {
        return Integer.toHexString(key.hashCode()) + ".png";
    }
}
