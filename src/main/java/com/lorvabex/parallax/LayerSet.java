package com.lorvabex.parallax;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Build;

import java.io.InputStream;

/** A pack's bitmaps decoded for one target size and strength: each layer no larger than the
 *  renderer will draw it, so big images cost no more memory than the screen needs. */
final class LayerSet {

    final Pack pack;
    /** One slot per layer, in layer order; null where a layer failed to decode. */
    final Bitmap[] bitmaps;
    /** The canvas kind this set was decoded for. */
    final boolean hardware;
    private final Bitmap[] sprites;
    private final ColorFilter[] filters;
    private final int w, h, strength;

    private LayerSet(Pack pack, int w, int h, boolean hardware, int strength) {
        this.pack = pack;
        this.w = w;
        this.h = h;
        this.hardware = hardware;
        this.strength = strength;
        bitmaps = new Bitmap[pack.layers.size()];
        sprites = new Bitmap[pack.particles.size()];
        filters = new ColorFilter[pack.layers.size()];
    }

    /** Never null: a layer that fails to decode leaves its slot empty. */
    static LayerSet load(Context c, Pack pack, int w, int h, boolean hardware, float texShave,
                         int strength) {
        LayerSet s = new LayerSet(pack, w, h, hardware, strength);
        ParallaxRenderer.Geo g = ParallaxRenderer.geo(pack, w, h, strength);
        // Hardware bitmaps exist from API 26 on.
        boolean hw = hardware && Build.VERSION.SDK_INT >= 26;
        for (int i = 0; i < s.bitmaps.length; i++) {
            Pack.Layer L = pack.layers.get(i);
            // The drawn size: canvas units times the screen scale and the layer's zoom.
            float k = g.s * g.zoom[i] * texShave;
            s.bitmaps[i] = decode(c, pack, L.file, px(L.w * k), px(L.h * k), hw);
        }
        for (int i = 0; i < s.sprites.length; i++) {
            Pack.Particles P = pack.particles.get(i);
            // A sprite fills a square of twice the particle size.
            int side = px(2f * P.sizeMax * g.s * texShave);
            if (P.sprite != null) s.sprites[i] = decode(c, pack, P.sprite, side, side, hw);
        }
        return s;
    }

    private static int px(float v) {
        return Math.max(1, Math.round(v));
    }

    /** Decodes a file sampled down to at most tw x th; null on any failure. */
    private static Bitmap decode(Context c, Pack pack, String file, int tw, int th, boolean hw) {
        try {
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            try (InputStream in = pack.open(c, file)) {
                BitmapFactory.decodeStream(in, null, o);
            }
            if (o.outWidth <= 0 || o.outHeight <= 0) return null;
            int sample = 1;
            // The largest power of two that keeps both sides at or above the target.
            while (o.outWidth / (sample * 2) >= tw && o.outHeight / (sample * 2) >= th) sample *= 2;
            BitmapFactory.Options d = new BitmapFactory.Options();
            d.inSampleSize = sample;
            Bitmap b;
            try (InputStream in = pack.open(c, file)) {
                b = BitmapFactory.decodeStream(in, null, d);
            }
            if (b == null) return null;
            if (b.getWidth() > tw || b.getHeight() > th) {
                Bitmap scaled = Bitmap.createScaledBitmap(b,
                        Math.min(tw, b.getWidth()), Math.min(th, b.getHeight()), true);
                if (scaled != b) b.recycle();
                b = scaled;
            }
            if (hw) {
                // Where the platform can't make one, the software bitmap serves.
                Bitmap gpu = b.copy(Bitmap.Config.HARDWARE, false);
                if (gpu != null) {
                    b.recycle();
                    b = gpu;
                }
            }
            return b;
        } catch (Throwable t) {
            return null;
        }
    }

    /** Whether this set serves that pack, size and strength without a reload. */
    boolean fits(Pack p, int w, int h, int strength) {
        return p != null && pack.key.equals(p.key) && this.w == w && this.h == h
                && this.strength == strength;
    }

    /** The layer's tint as a colour filter, made once. */
    ColorFilter filter(int layer) {
        Integer tint = pack.layers.get(layer).color;
        if (tint == null) return null;
        if (filters[layer] == null) {
            filters[layer] = new PorterDuffColorFilter(tint, PorterDuff.Mode.SRC_ATOP);
        }
        return filters[layer];
    }

    /** The decoded sprite of a particle system, or null. */
    Bitmap sprite(int particles) {
        return sprites[particles];
    }

    void recycle() {
        for (Bitmap b : bitmaps) if (b != null) b.recycle();
        for (Bitmap b : sprites) if (b != null) b.recycle();
    }
}
