/*
 * Decodes tile-sized layer sets for wall previews on a three-thread pool, caching them by wall id
 * and size in an LruCache measured in kilobytes. Concurrent requests for the same key share one
 * decode: the first request creates a waiting list, later ones join it, and when the decode ends
 * the main thread removes the list and calls every callback with the result. Failed decodes are
 * not cached, so a later request retries.
 */
package com.lorvabex.parallax;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Decoded tile-sized layer sets for wall previews, cached by the byte size
    of their bitmaps. */
final class Previews {
    private Previews() {}

    static final int TILE_STRENGTH = 2;
    private static final Handler main = new Handler(Looper.getMainLooper());
    private static final ExecutorService work = Executors.newFixedThreadPool(3);
    private static final Map<String, List<Cb>> waiting = new HashMap<>();

    /**
     * Capacity and sizeOf are both in kilobytes. Each entry counts at least 1, so even empty sets
     * use space.
     */
    private static final LruCache<String, LayerSet> cache
            = new LruCache<String, LayerSet>(140 * 1024) { // ~140 MB, sized in KB
        @Override protected int sizeOf(String k, LayerSet s) {
            return Math.max(1, bytes(s) / 1024);
        }
    };

    interface Cb { void ready(String wallId, LayerSet set); }

    /**
     * Decode a tile-sized version of a wall. The callback fires on the main
     * thread after decoding, or immediately if the wall is already cached.
     * Failures are silent: the callback gets a null set.
     */
    static void request(Context ctx, Catalog.Wall wall, int w, int h,
                        Cb cb) {
        String key = key(wall, w, h);
        LayerSet hit = cache.get(key);
        // A cache hit calls back synchronously on the caller's thread, not through the main
        // handler.
        if (hit != null) { cb.ready(wall.id, hit); return; }
        synchronized (waiting) {
            List<Cb> queue = waiting.get(key);
            // A request already in flight for this key only adds its callback, so the key is
            // decoded once.
            if (queue != null) { queue.add(cb); return; }
            queue = new ArrayList<>();
            queue.add(cb);
            waiting.put(key, queue);
        }
        Context app = ctx.getApplicationContext();
        work.execute(() -> {
            LayerSet set = null;
            try {
                WallStore.ensurePreview(app, wall);
                Pack pack = WallStore.previewPack(app, wall);
                if (pack != null)
                    set = LayerSet.load(app, pack, w, h, true, 1f, TILE_STRENGTH);
            } catch (Throwable ignored) {}
            // The set is cached before the waiting list is removed, so a request arriving in
            // between is served from the cache rather than starting a decode.
            if (set != null) cache.put(key, set);
            LayerSet out = set;
            main.post(() -> {
                List<Cb> queue;
                synchronized (waiting) {
                    // Callbacks run on the main thread outside the lock, and each one gets the
                    // same set, which may be null.
                    queue = waiting.remove(key);
                }
                if (queue != null)
                    for (Cb q : queue) q.ready(wall.id, out);
            });
        });
    }

    static LayerSet peek(Catalog.Wall wall, int w, int h) {
        return cache.get(key(wall, w, h));
    }

    static void clear() { cache.evictAll(); }

    private static String key(Catalog.Wall wall, int w, int h) {
        return wall.id + "@" + w + "x" + h;
    }

    /**
     * A 512x512 ARGB_8888 bitmap adds 1,048,576 bytes, or 1024 units in the cache. Null slots add
     * nothing.
     */
    static int bytes(LayerSet s) {
        int total = 0;
        for (Bitmap b : s.bitmaps) if (b != null) total += b.getAllocationByteCount();
        return total;
    }
}
