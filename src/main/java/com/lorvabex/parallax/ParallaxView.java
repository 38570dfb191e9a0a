package com.lorvabex.parallax;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The whole engine in a View: load decoded layers off the main thread, cross-fade the swap,
 * follow the tilt, and self-drive animation with {@code postInvalidateOnAnimation}.
 *
 * <p>{@link #pause()}/{@link #resume()} must be called from the hosting component's lifecycle,
 * and {@link #release()} once when it is done with the view.</p>
 */
final class ParallaxView extends View implements TiltTracker.Listener {

    private final ParallaxRenderer renderer = new ParallaxRenderer();
    private final TiltTracker tilt;
    /**
     * One thread, so loads run one at a time in submission order.
     */
    private final ExecutorService exec = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());

    private Pack pack;
    private LayerSet set;
    private LayerSet prev;
    private long fadeStart;
    private boolean resumed;
    /**
     * Only a load that still matches the latest generation is installed.
     */
    private int gen;
    private int strength = 1;

    ParallaxView(Context context) {
        super(context);
        tilt = new TiltTracker(context, this);
    }

    void setPack(Pack next) {
        // Same key means same content, so no reload.
        if (next == null || (pack != null && pack.key.equals(next.key))) return;
        pack = next;
        load();
    }

    void setStrength(int s) {
        strength = s;
        tilt.mode = s;
        if (pack != null && (set == null
                || !set.fits(pack, getWidth(), getHeight(), s))) {
            load(); // no set yet, or the current set no longer fits the requested strength
        } else {
            gen++; // the current set fits, so a pending load is stale
        }
        invalidate();
    }

    void setInvert(boolean v) {
        tilt.invert = v;
        invalidate();
    }

    void resume() {
        resumed = true;
        updateRotation();
        tilt.recenterNow();
        tilt.start();
        postInvalidateOnAnimation();
    }

    /** Call from the hosting component's pause lifecycle. */
    void pause() {
        resumed = false;
        tilt.stop();
    }

    /** Call once from the hosting component's definitive lifecycle call site (e.g., onDestroy). */
    void release() {
        pause();
        exec.shutdownNow();
        gen++; // results still pending are recycled on arrival
        if (set != null) set.recycle();
        if (prev != null) prev.recycle();
        set = prev = null;
    }

    private void updateRotation() {
        try {
            // getDisplay is null while detached, and any failure keeps the previous rotation.
            if (getDisplay() != null) tilt.rotation = getDisplay().getRotation();
        } catch (Throwable ignored) {
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int ow, int oh) {
        super.onSizeChanged(w, h, ow, oh);
        updateRotation();
        load();
    }

    private void load() {
        final Pack p = pack;
        final int w = getWidth(), h = getHeight();
        if (p == null || w <= 0 || h <= 0) return;
        // Queried here on the main thread and captured with size and strength, so later changes do
        // not affect this load.
        final boolean hw = isHardwareAccelerated();
        final int g = ++gen;
        final int s = strength;
        exec.execute(() -> {
            LayerSet next = LayerSet.load(getContext(), p, w, h, hw, 1f, s);
            main.post(() -> {
                // A newer load was requested, so this result is discarded.
                if (g != gen) {
                    next.recycle();
                    return;
                }
                // A set still fading out is dropped at once, and the fade restarts from the
                // current set.
                if (prev != null) prev.recycle();
                prev = set;
                set = next;
                fadeStart = System.nanoTime();
                invalidate();
            });
        });
    }

    @Override
    public void onTiltInput() {
        if (resumed) postInvalidateOnAnimation();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        boolean animating = tilt.step(System.nanoTime());
        final int vw = getWidth(), vh = getHeight();
        // The view draws with time 0, so anims stay off. When the two sets hold different packs,
        // the shared renderer cache recomputes geometry for each draw during a fade.
        renderer.draw(canvas, set, vw, vh, tilt.x(), tilt.y(), strength, MainActivity.INK);
        if (prev != null) {
            // 320 ms fade: at t = 0.5 the old set is drawn at alpha 128.
            float t = (System.nanoTime() - fadeStart) / 320_000_000f;
            if (t < 1f) {
                animating = true;
                int sc = canvas.saveLayerAlpha(0, 0, vw, vh, Math.round(255f * (1f - t)));
                renderer.draw(canvas, prev, vw, vh, tilt.x(), tilt.y(), strength,
                        MainActivity.INK);
                canvas.restoreToCount(sc);
            } else {
                LayerSet old = prev;
                // Cleared first so no later frame draws the set being recycled.
                prev = null;
                // Recycle the faded-out set after a short delay.
                main.postDelayed(old::recycle, 300L);
            }
        }
        // Frames continue only while resumed and the tilt is settling or a fade is running.
        if (resumed && animating) postInvalidateOnAnimation();
    }
}
