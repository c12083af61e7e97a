/*
 * Makes downscaled thumbnails of photo and video files for image views, off the main thread.
 * load() tags the view with a key of path and size and shows a memory hit at once. Otherwise it
 * queues a task on the worker thread, which waits while paused, tries the ImageCache (memory, then
 * folder), or else decodes and scales the file. It then caches the result and posts it to the main
 * thread. init() must run before load(), flushCache() or close(), since it creates the cache they
 * use.
 */
package com.lornevex.android.apps.lifering.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.ThumbnailUtils;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.ImageView;

import androidx.fragment.app.FragmentManager;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Makes thumbnails of photo and video files, no larger than the size given, on a thread of its
 * own, keeps them in an ImageCache and shows each in the view that asked for it.
 */
public class ImageFetcher {

    private final Context context;
    private final int size;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A single thread runs tasks one at a time in the order queued, so a flush queued by
     * flushCache() runs after the loads queued before it.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Object pauseLock = new Object();
    private ImageCache cache;
    private boolean paused;
    private boolean exitTasksEarly;

    public ImageFetcher(Context context, int size) {
        this.context = context;
        this.size = size;
    }

    public void init(FragmentManager fragmentManager, ImageCache.Builder cacheBuilder) {
        cache = new ImageCache(cacheBuilder);
    }

    /** When set, thumbnails not yet made are dropped on close. */
    public void setExitTasksEarly(boolean exitTasksEarly) {
        this.exitTasksEarly = exitTasksEarly;
    }

    /** While set, no new thumbnail is made. */
    public void setPauseWork(boolean pause) {
        // notifyAll wakes every task waiting in load(), which checks paused again under the same
        // lock.
        synchronized (pauseLock) {
            paused = pause;
            pauseLock.notifyAll();
        }
    }

    public void flushCache() {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                cache.flush();
            }
        });
    }

    public void close() {
        // Clears the pause so that tasks blocked in the wait can go on; shutdownNow() also
        // interrupts them, and an interrupted wait returns without a thumbnail.
        setPauseWork(false);
        if (exitTasksEarly) {
            worker.shutdownNow();
        } else {
            worker.shutdown();
        }
        cache.flush();
    }

    /** Shows the thumbnail of the file, a frame of it when it is a video, in the view. */
    public void load(final File file, final ImageView view, final boolean video) {
        // The size is part of the key, so fetchers of different sizes keep separate thumbnails of
        // one file, e.g. /a.jpg@200.
        final String key = file.getPath() + "@" + size;
        view.setTag(key);
        Bitmap cached = cache.getFromMemory(key);
        if (cached != null) {
            view.setImageBitmap(cached);
            return;
        }
        worker.execute(new Runnable() {
            @Override
            public void run() {
                synchronized (pauseLock) {
                    while (paused) {
                        try {
                            pauseLock.wait();
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                }
                Bitmap bitmap = cache.get(key);
                if (bitmap == null) {
                    Bitmap full = video ? ThumbnailUtils.createVideoThumbnail(file.getPath(), MediaStore.Images.Thumbnails.MINI_KIND)
                            : BitmapFactory.decodeFile(file.getPath());
                    if (full == null) {
                        return;
                    }
                    // Scales the longer side down to size and never up: 800x600 with size 200
                    // gives 0.25 and 200x150, while 100x50 stays as it is.
                    float scale = Math.min(1f, (float) size / Math.max(full.getWidth(), full.getHeight()));
                    // max(1, …) keeps a very thin side at one pixel: 4000x1 scaled by 0.05 rounds
                    // to 0 and becomes 1.
                    bitmap = Bitmap.createScaledBitmap(full, Math.max(1, Math.round(full.getWidth() * scale)),
                            Math.max(1, Math.round(full.getHeight() * scale)), true);
                    cache.put(key, bitmap);
                }
                final Bitmap thumbnail = bitmap;
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        // A later load() may have retagged the view for another file; only the
                        // thumbnail matching the current tag is shown.
                        if (key.equals(view.getTag())) {
                            view.setImageDrawable(new BitmapDrawable(context.getResources(), thumbnail));
                        }
                    }
                });
            }
        });
    }
}
