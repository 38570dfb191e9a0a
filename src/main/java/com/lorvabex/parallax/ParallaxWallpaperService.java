/*
 * Runs a tilt-driven parallax live wallpaper engine that picks a pack from shared preferences,
 * decodes its layer bitmaps on a background HandlerThread and swaps them in on the main looper,
 * where a generation counter discards stale decodes. Drawing is driven by Choreographer frame
 * callbacks, which run only while the engine is visible: tilt input, preference changes and
 * finished loads each request a frame, and doFrame keeps requesting frames while the tilt is
 * moving or the animation is living. Frames try a hardware canvas first, and the first failed
 * hardware lock or draw switches the engine to a software canvas for good and rebuilds the layers
 * for it.
 */
package com.lorvabex.parallax;

import android.app.WallpaperColors;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.PowerManager;
import android.service.wallpaper.WallpaperService;
import android.view.Choreographer;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import java.io.InputStream;

/**
 * Live wallpaper that draws the selected pack's layers with tilt-driven
 * parallax and, for animated packs, a running animation clock.
 */
public final class ParallaxWallpaperService extends WallpaperService {

    @Override
    public Engine onCreateEngine() {
        return new ParallaxEngine();
    }

    private final class ParallaxEngine extends Engine
            implements Choreographer.FrameCallback, TiltTracker.Listener,
            SharedPreferences.OnSharedPreferenceChangeListener {

        /**
         * Finished decodes are posted back to the main looper, and set, loadGen and pendingLoad
         * are changed only inside those posted runnables or the engine callbacks.
         */
        private final Handler main = new Handler(Looper.getMainLooper());
        private final ParallaxRenderer renderer = new ParallaxRenderer();
        private TiltTracker tilt;
        private SharedPreferences prefs;
        private WallpaperColors colors;

        private Pack pack;        // desired pack
        private int strength = 1;
        private boolean useHardware = true;

        private LayerSet set;     // bitmaps on screen
        private Handler loader;
        private HandlerThread loaderThread;
        /**
         * Key of the decode in flight, so repeated ensureLoaded calls for the same pack, size,
         * canvas kind and strength queue only one decode.
         */
        private String pendingLoad; // key being decoded
        /**
         * Bumped for each new load, when the current set is kept and on destroy, so a decode whose
         * captured generation no longer matches is recycled on arrival.
         */
        private int loadGen;      // stale loads get recycled, never drawn

        // animation clock: start of the animation and time of the last animated draw
        private long t0Nanos;
        /**
         * Seconds since t0Nanos, wrapped at 86400, and 0 whenever the pack is not living.
         */
        private float animT;
        private long lastDrawNanos;
        /**
         * Forces the next drawNow past the sub-pixel skip check.
         */
        private boolean dirty = true;
        private int w, h;

        @Override
        public void onCreate(SurfaceHolder holder) {
            super.onCreate(holder);
            // Launcher page offsets are switched off, so motion comes only from the tilt tracker.
            setOffsetNotificationsEnabled(false);
            prefs = PackStore.prefs(ParallaxWallpaperService.this);
            // Unregistered in onDestroy.
            prefs.registerOnSharedPreferenceChangeListener(this);
            tilt = new TiltTracker(ParallaxWallpaperService.this, this);
            loaderThread = new HandlerThread("parallax-loader");
            loaderThread.start();
            loader = new Handler(loaderThread.getLooper());
            EngineConfig.load(ParallaxWallpaperService.this);
            readPrefs();
        }

        // unknown size counts as tall
        private boolean tallScreen() {
            if (w <= 0 || h <= 0) return true;
            // A 1080x2400 surface gives 0.45 and counts as tall, while 1600x2560 gives 0.625 and
            // does not.
            float aspect = (float) Math.min(w, h) / Math.max(w, h);
            return aspect < 0.62f;
        }

        private void readPrefs() {
            try {
                // A null value maps to MEDIUM, and a failed read, such as a non-string value under
                // this key, leaves the current level unchanged.
                ParticleLevel.set(prefs.getString(ParticleLevel.KEY, null));
            } catch (Throwable ignored) {}
            strength = prefs.getInt("strength", 1);
            tilt.mode = strength;
            tilt.invert = prefs.getBoolean("invert", false);
            // Tall screens use "pack_cover" and others use "pack_main", falling back to "pack"
            // when that entry is missing or does not resolve. Before the first onSurfaceChanged
            // the size is unknown, so "pack_cover" is tried. pack may end up null, and
            // ensureLoaded then does nothing.
            String tall = prefs.getString(
                    tallScreen() ? "pack_cover" : "pack_main", null);
            Pack p = tall != null
                    ? PackStore.find(ParallaxWallpaperService.this, tall) : null;
            pack = p != null ? p : PackStore.find(
                    ParallaxWallpaperService.this, prefs.getString("pack", null));
        }

        private void askFastScreen(SurfaceHolder holder) {
            // The frame rate hint needs API 30, and any failure is ignored.
            if (Build.VERSION.SDK_INT >= 30
                    && EngineConfig.highRefresh) {
                try {
                    holder.getSurface().setFrameRate(
                            EngineConfig.wallpaperFps,
                            android.view.Surface.FRAME_RATE_COMPATIBILITY_DEFAULT);
                } catch (Throwable ignored) {}
            }
        }

        /**
         * Checked on every frame, so turning battery saver on or off takes effect on the next
         * frame without a callback.
         */
        private boolean living() {
            if (pack == null || !pack.animated || !EngineConfig.living)
                return false;
            // without living layers, the particles are the only movement
            if (!pack.livingLayers && ParticleLevel.percent() <= 0) return false;
            // battery saver stops the animation
            try {
                PowerManager pm = (PowerManager)
                        getSystemService(POWER_SERVICE);
                if (pm != null && pm.isPowerSaveMode()) return false;
            } catch (Throwable ignored) {}
            return true;
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences p, String key) {
            // A null key passes this filter and triggers a full re-read.
            if (key != null && key.startsWith("ui.")
                    && !ParticleLevel.KEY.equals(key))
                return; // other ui.* keys don't affect rendering
            readPrefs();
            dirty = true;
            ensureLoaded();
            requestFrame();
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format,
                                     int width, int height) {
            super.onSurfaceChanged(holder, format, width, height);
            // Marking dirty before readPrefs matters because a new size can change tallScreen and
            // so the chosen pack.
            w = width; h = height; dirty = true;
            readPrefs();
            askFastScreen(holder);
            updateRotation();
            ensureLoaded();
            // Draws at once with whatever set is present, which may be none or a set sized for the
            // old surface, until the new decode arrives.
            drawNow();
            requestFrame();
        }

        @Override
        public void onSurfaceRedrawNeeded(SurfaceHolder holder) {
            super.onSurfaceRedrawNeeded(holder);
            dirty = true;
            drawNow();
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            // Set before requestFrame, which returns early while not visible.
            this.visible = visible;
            if (visible) {
                EngineConfig.load(ParallaxWallpaperService.this);
                readPrefs(); // settings may have changed while we were away
                updateRotation();
                tilt.recenterNow(); tilt.start();
                ensureLoaded(); dirty = true; requestFrame();
            } else {
                // Only the sensor and the pending frame stop, and the decoded set stays for a
                // quick return.
                tilt.stop(); cancelFrame();
            }
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            // Clearing visible here stops later tilt input or load results from scheduling frames
            // onto a destroyed surface.
            visible = false; tilt.stop(); cancelFrame();
            super.onSurfaceDestroyed(holder);
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            prefs.unregisterOnSharedPreferenceChangeListener(this);
            tilt.stop(); cancelFrame();
            // A decode still in flight now fails the generation check on arrival and recycles its
            // bitmaps.
            loadGen++; // any in-flight decode is stale now
            LayerSet dying = set; set = null;
            // The delayed recycle leaves a frame that may still reference these bitmaps time to
            // finish.
            if (dying != null) main.postDelayed(dying::recycle, 300);
            // quitSafely lets queued decodes finish, and their results are recycled by the
            // generation check.
            if (loaderThread != null) loaderThread.quitSafely();
        }

        /**
         * Only schedules a frame, and doFrame then advances the tracker.
         */
        @Override public void onTiltInput() { requestFrame(); }

        private boolean visible;

        @Override
        public WallpaperColors onComputeColors() {
            // Null until the first palette has been computed.
            return colors;
        }

        private void updateRotation() {
            try {
                Display d = null;
                // API 31 and later read the engine's display context, while older releases use the
                // default display. Failures leave tilt.rotation as it was.
                if (Build.VERSION.SDK_INT >= 31) {
                    if (getDisplayContext() != null)
                        d = getDisplayContext().getDisplay();
                } else {
                    WindowManager wm = (WindowManager)
                            getSystemService(WINDOW_SERVICE);
                    if (wm != null) d = wm.getDefaultDisplay();
                }
                if (d != null) tilt.rotation = d.getRotation();
            } catch (Throwable ignored) {}
        }

        // ---------- the loading dance ----------

        private void ensureLoaded() {
            // Nothing can be sized without a pack and a known surface size.
            if (pack == null || w <= 0 || h <= 0) return;
            // Keep the current set when it was built for this canvas kind and still fits the pack,
            // size and strength; a load still in flight is stale then.
            if (set != null && set.hardware == useHardware
                    && set.fits(pack, w, h, strength)) { loadGen++; pendingLoad = null; return; }
            // With a pack whose key is k, a 1080x2400 hardware surface and strength 1, the key is
            // "k@1080x2400h#1".
            String key = pack.key + "@" + w + "x" + h
                    + (useHardware ? "h" : "s") + "#" + strength;
            if (key.equals(pendingLoad)) return; // already loading
            pendingLoad = key;
            // Field values are copied so later changes cannot alter this decode, and the copied
            // generation identifies it when the result arrives.
            final int gen = ++loadGen;
            final Pack p = pack;
            final int dw = w, dh = h;
            final boolean hard = useHardware;
            // Software canvases decode with 0.85 instead of 1 for this LayerSet.load argument.
            final float texShave = hard ? 1f : 0.85f;
            final int str = strength;
            loader.post(() -> {
                LayerSet fresh = LayerSet.load(
                        ParallaxWallpaperService.this, p, dw, dh, hard, texShave, str);
                WallpaperColors palette = computeColors(p);
                main.post(() -> {
                    // A newer load, a kept set or onDestroy has bumped loadGen since this decode
                    // started.
                    if (gen != loadGen) { fresh.recycle(); return; }
                    pendingLoad = null;
                    LayerSet old = set;
                    set = fresh; dirty = true;
                    // recycle the old set after a short delay
                    if (old != null) main.postDelayed(old::recycle, 400);
                    if (palette != null) {
                        colors = palette;
                        try { notifyColorsChanged(); }
                        catch (Throwable ignored) {}
                    }
                    // Draws right away, then requests a frame so the loop resumes for animated
                    // packs.
                    drawNow();
                    requestFrame();
                });
            });
        }

        private WallpaperColors computeColors(Pack p) {
            // Without a thumbnail no palette is produced, and the colors from the previous pack
            // remain.
            if (p.thumb == null) return null;
            try (InputStream is = p.open(
                    ParallaxWallpaperService.this, p.thumb)) {
                BitmapFactory.Options o = new BitmapFactory.Options();
                // A quarter of the width and height, or one sixteenth of the pixels, is decoded,
                // which is enough for color extraction.
                o.inSampleSize = 4;
                Bitmap b
                        = BitmapFactory.decodeStream(is, null, o);
                if (b == null) return null;
                WallpaperColors c
                        = WallpaperColors.fromBitmap(b);
                b.recycle();
                return c;
            } catch (Throwable t) {
                // Any failure yields null, which leaves the current colors unchanged.
                return null;
            }
        }

        // ---------- the frame loop ----------

        private boolean frameScheduled;

        private void requestFrame() {
            // frameScheduled keeps the same callback from being posted twice per vsync.
            if (!visible || frameScheduled) return;
            frameScheduled = true;
            Choreographer.getInstance().postFrameCallback(this);
        }

        private void cancelFrame() {
            if (!frameScheduled) return;
            Choreographer.getInstance().removeFrameCallback(this);
            frameScheduled = false;
        }

        @Override
        public void doFrame(long nanos) {
            // Cleared first so that requestFrame inside this frame can schedule the next one.
            frameScheduled = false;
            if (!visible) return;
            boolean moving = tilt.step(nanos);
            // When the pack is not living, the loop continues only while the tilt is moving and
            // stops once the tilt is still, until onTiltInput restarts it.
            if (!living()) {
                animT = 0;
                drawNow();
                if (moving) requestFrame();
                return;
            }
            // Set on the first living frame and never reset, so animT also advances while the
            // wallpaper is hidden.
            if (t0Nanos == 0) t0Nanos = nanos;
            // frame interval for the animation fps, with 2 ms slack for vsync jitter
            long frameNs = 1_000_000_000L
                    / Math.max(10, EngineConfig.animFps) - 2_000_000L;
            // Tilt movement redraws on every vsync, regardless of the animation rate.
            if (moving || nanos - lastDrawNanos >= frameNs) {
                // The modulo keeps the float small, so its precision does not degrade over long
                // uptimes.
                animT = (float) ((nanos - t0Nanos) / 1e9 % 86400.0);
                dirty = true;
                lastDrawNanos = nanos;
                drawNow();
            }
            // A living pack re-posts every vsync even when this frame skipped drawing.
            requestFrame();
        }

        private void drawNow() {
            if (w <= 0 || h <= 0) return;
            LayerSet s = set; // local copy
            float px = tilt.x();
            float py = tilt.y();
            // skip redraws whose movement stays below a fraction of a pixel
            if (s != null && pack != null && !dirty) {
                // amp converts a tilt change into pixels. If it came to 27, a change under about
                // 0.003 on both axes would be skipped.
                float amp = EngineConfig.strength(strength)
                        * Math.min(w, h) * pack.motion
                        * Math.max(0.05f, pack.maxAbsDepth);
                if (Math.abs(px - lastX) * amp < 0.08f
                        && Math.abs(py - lastY) * amp < 0.08f) return;
            }
            SurfaceHolder holder = getSurfaceHolder();
            Canvas c = null;
            boolean needFallback = false;
            try {
                // A lock failure leaves c null, so nothing is drawn this frame.
                c = useHardware ? holder.lockHardwareCanvas() : holder.lockCanvas();
            } catch (Throwable t) {
                // a failed hardware lock falls back to software
                if (useHardware) needFallback = true;
            }
            if (c != null) {
                try {
                    // A set decoded for the other canvas kind, such as one still hardware-sized
                    // after the fallback, is not drawn, and the renderer gets null until the
                    // rebuild lands.
                    if (s != null && s.hardware != useHardware) s = null;
                    renderer.draw(c, s, w, h, px, py, strength,
                            pack != null ? pack.bgColor : 0xFF000000, animT);
                    // dirty and the last tilt are recorded only after a real set is drawn, so
                    // frames drawn without one never suppress the first real draw.
                    if (s != null) {
                        lastX = px; lastY = py; dirty = false;
                    }
                } catch (Throwable t) {
                    // fall back to software rather than crash
                    if (useHardware) needFallback = true;
                } finally {
                    // Runs even if the renderer threw, so the surface is always unlocked.
                    try { holder.unlockCanvasAndPost(c); } catch (Throwable ignored) {}
                }
            }
            if (needFallback) {
                // Nothing in this class sets useHardware back to true. The rebuild key then ends
                // in "s", so a software set is decoded.
                useHardware = false; // software canvas from here on
                dirty = true;
                ensureLoaded(); // rebuild the set for the software canvas
            }
        }

        /**
         * Updated only after a draw with a set. Starting at 99, the first skip check sees a large
         * difference.
         */
        private float lastX = 99, lastY = 99;
    }
}
