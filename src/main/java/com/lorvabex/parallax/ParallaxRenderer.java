/*
 * Draws one frame of a parallax scene onto a Canvas. geo turns a pack and target size into a Geo:
 * a scene-to-screen scale and offset, the tilt shift in pixels, and each layer's pivot and cover
 * zoom. draw keeps that Geo cached until the pack, size, strength or EngineConfig.strengths array
 * changes. It then paints the background, the particle systems placed by their after index around
 * each layer bitmap, and a final noise overlay. Tilt input nx/ny moves each layer by shift times
 * its depth and motion. Particles keep no state and are rebuilt each frame from hashed values.
 */
package com.lorvabex.parallax;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RadialGradient;

/**
 * Draws one frame of a parallax scene. The owner (view, wallpaper or live preview) supplies the
 * canvas, the prepared {@link LayerSet}, the motion state and the target size.
 *
 * <p>All motion math happens here on screen dimensions so it adapts to any display, fold state or
 * orientation. A "parallax margin" or a per-layer zoom reserves room so layers can shift without
 * showing the canvas background at the edges.</p>
 */
final class ParallaxRenderer {

    static final float[] STRENGTHS = EngineConfig.D_STRENGTHS;

    /**
     * Result of geo: s is the uniform scene-to-screen scale, tx/ty is the screen position of the
     * scene origin, and shift is the full tilt offset in pixels for a depth times motion of 1.
     * zoom holds one cover zoom per layer, and maxZoom is the largest of them, never below 1.
     */
    static final class Geo {
        float s;
        float tx;
        float ty;
        float shift;
        float[] zoom;
        float maxZoom = 1f;
        /** Pivot of each layer in scene-frame screen pixels (used also for rotate/scale anims). */
        float[] axPx;
        float[] ayPx;
    }

    /** Computes the deterministic placement of every layer for a given target size. */
    static Geo geo(Pack pack, int vw, int vh, int mode) {
        Geo g = new Geo();
        float[] lt = new float[3];
        // Shift is proportional to the shorter screen side, so it does not change with
        // orientation. For example, a strength of 0.05 on 1080x2400 with motion 1 gives 54 px.
        g.shift = EngineConfig.strength(mode) * Math.min(vw, vh) * pack.motion;
        // Fit mode 1 reserves no margin and zooms layers one by one below instead. Other modes
        // leave room for the deepest layer's full shift plus 2 px, so shift 54 with maxAbsDepth 1
        // gives a 56 px margin.
        float margin = pack.fit == 1
                ? 0f : g.shift * pack.maxAbsDepth + 2f;
        // layout fills lt with the scale and the x and y translation, which are read back in that
        // order.
        ParallaxMath.layout(pack.canvasW, pack.canvasH, pack.focusX, pack.focusY,
                vw, vh, margin, lt);
        g.s = lt[0];
        g.tx = lt[1];
        g.ty = lt[2];

        final int n = pack.layers.size();
        g.zoom = new float[n];
        g.axPx = new float[n];
        g.ayPx = new float[n];
        for (int i = 0; i < n; i++) {
            Pack.Layer L = pack.layers.get(i);
            // Pivot in scene-frame screen pixels.
            float anchorX;
            float anchorY;
            // Only anchorX is tested for NaN; anchorY is taken along with it.
            if (!Float.isNaN(L.anchorX)) {
                anchorX = L.anchorX;
                anchorY = L.anchorY;
            } else {
                anchorX = pack.anchorX();
                anchorY = pack.anchorY();
                // Shared pack anchor: fall back to the layer's center when its rect excludes it.
                float ppx = pack.canvasW * anchorX;
                float ppy = pack.canvasH * anchorY;
                // Example: canvasW 1000 with pack anchorX 0.5 gives ppx 500. A layer spanning x
                // 600..800 misses that pivot, so it pivots on its own center, 700/1000 = 0.7.
                if (ppx < L.x || ppx > L.x + L.w || ppy < L.y || ppy > L.y + L.h) {
                    anchorX = (L.x + L.w / 2f) / pack.canvasW;
                    anchorY = (L.y + L.h / 2f) / pack.canvasH;
                }
            }
            // Pivot goes from scene fraction to canvas pixels, then to screen pixels through s and
            // tx/ty.
            float oxPx = g.tx + anchorX * pack.canvasW * g.s;
            float oyPx = g.ty + anchorY * pack.canvasH * g.s;
            g.axPx[i] = oxPx;
            g.ayPx[i] = oyPx;

            float z = 1f;
            // Cover zoom applies only in fit mode 1 and to unlocked layers; every other layer
            // keeps z = 1. The absolute value is used because tilt can push either way, and a
            // disabled axis yields zero shift.
            if (pack.fit == 1 && !L.lock) {
                float shiftX = g.shift * Math.abs(L.depth * L.motion) * (L.ax ? 1f : 0f);
                float shiftY = g.shift * Math.abs(L.depth * L.motion) * (L.ay ? 1f : 0f);

                // Layer bounds on screen before any zoom.
                float leftS   = g.tx + L.x * g.s;
                float topS    = g.ty + L.y * g.s;
                float rightS  = leftS + L.w * g.s;
                float bottomS = topS + L.h * g.s;

                if (shiftX > 0) {
                    // Compute the zoom needed to cover the horizontal shift, about the pivot.
                    if (leftS <= 1f && (oxPx - leftS) > 1f) {
                        z = Math.max(z, (shiftX + oxPx) / (oxPx - leftS));
                    }
                    // Mirror case: the right edge must reach vw + shiftX after zooming about the
                    // pivot.
                    if (rightS >= vw - 1f && (rightS - oxPx) > 1f) {
                        z = Math.max(z, (shiftX + vw - oxPx) / (rightS - oxPx));
                    }
                }
                if (shiftY > 0) {
                    if (topS <= 1f && (oyPx - topS) > 1f) {
                        z = Math.max(z, (shiftY + oyPx) / (oyPx - topS));
                    }
                    if (bottomS >= vh - 1f && (bottomS - oyPx) > 1f) {
                        z = Math.max(z, (shiftY + vh - oyPx) / (bottomS - oyPx));
                    }
                }
                // A layer needing more than 3x is left at 3x.
                z = Math.min(3f, z); // clamp
            }
            g.zoom[i] = z;
            g.maxZoom = Math.max(g.maxZoom, z);
        }
        return g;
    }

    // Cached geometry to prevent per-frame recalculation
    private Geo cache;
    private Pack cachePack;
    private int cachedWidth, cachedHeight, cachedStrength = -1;
    /**
     * Compared by reference with EngineConfig.strengths, so replacing that array forces a new Geo
     * but changing it in place does not.
     */
    private float[] cacheStrengths;

    /**
     * Shared by all layers; its alpha, color filter and blend mode are overwritten for each layer
     * and reset at the end of draw.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG
            | Paint.DITHER_FLAG);
    private final Paint dot = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * Scratch matrix reused by every layer and every particle sprite; each use starts with
     * setScale, which discards the previous contents.
     */
    private final Matrix matrix = new Matrix();

    private Paint ditherPaint;
    /**
     * Only ever grows; drawMesh uses the first (cols+1)(rows+1)*2 entries.
     */
    private float[] verts; // mesh scratch
    private Bitmap glowSprite; // shared soft dot for glow particles

    /**
     * Built once on first use and kept for the renderer's lifetime.
     */
    private Paint dither() {
        if (ditherPaint == null) {
            // 128x128 tile of low-level noise (0..2 added to each channel), tiled via a shader
            // to break up gradient banding.
            int size = 128;
            int[] px = new int[size * size];
            // Fixed seed, so the noise tile is identical every time it is built.
            java.util.Random r = new java.util.Random(7);
            for (int i = 0; i < px.length; i++) {
                int s = r.nextInt(3); // 0..2
                // The same small value s goes into the red, green and blue bytes with full alpha,
                // giving a near-black gray pixel.
                px[i] = 0xFF000000 | (s & 0x00FFFFFF) | ((s & 0xFF) << 16)
                        | ((s & 0xFF) << 8);
            }
            Bitmap nb = Bitmap.createBitmap(px, size, size, Bitmap.Config.ARGB_8888);
            ditherPaint = new Paint();
            ditherPaint.setShader(new android.graphics.BitmapShader(nb,
                    android.graphics.Shader.TileMode.REPEAT,
                    android.graphics.Shader.TileMode.REPEAT));
            ditherPaint.setBlendMode(android.graphics.BlendMode.PLUS);
        }
        return ditherPaint;
    }

    /** Soft white dot, shared by every glow particle. */
    private Bitmap glow() {
        // Created once; its color comes later from the SRC_IN filter set on dot in drawParticles.
        if (glowSprite == null) {
            int s = 64;
            Bitmap b = Bitmap.createBitmap(s, s, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(b);
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            p.setShader(new RadialGradient(s / 2f, s / 2f, s / 2f,
                    new int[] {0xFFFFFFFF, 0x66FFFFFF, 0x00FFFFFF},
                    new float[] {0f, 0.35f, 1f}, android.graphics.Shader.TileMode.CLAMP));
            c.drawCircle(s / 2f, s / 2f, s / 2f, p);
            glowSprite = b;
        }
        return glowSprite;
    }

    /** Key -> real blend mode. */
    static void blend(Paint p, int mode) {
        // Keys 1 to 7 select a mode; any other value, including 0, gives SRC_OVER, which callers
        // also rely on to reset a paint.
        switch (mode) {
            case 1: p.setBlendMode(android.graphics.BlendMode.SCREEN); break;
            case 2: p.setBlendMode(android.graphics.BlendMode.PLUS); break;
            case 3: p.setBlendMode(android.graphics.BlendMode.MULTIPLY); break;
            case 4: p.setBlendMode(android.graphics.BlendMode.OVERLAY); break;
            case 5: p.setBlendMode(android.graphics.BlendMode.LIGHTEN); break;
            case 6: p.setBlendMode(android.graphics.BlendMode.DARKEN); break;
            case 7: p.setBlendMode(android.graphics.BlendMode.SOFT_LIGHT); break;
            default: p.setBlendMode(android.graphics.BlendMode.SRC_OVER);
        }
    }

    void draw(Canvas canvas, LayerSet set, int vw, int vh, float nx, float ny, int strength,
              int fallback) {
        // Time 0 turns off layer animations and freezes particles at their time-zero positions.
        draw(canvas, set, vw, vh, nx, ny, strength, fallback, 0f);
    }

    void draw(Canvas canvas, LayerSet set, int vw, int vh, float nx, float ny, int strength,
              int fallback, float timeSec) {
        // With no layer set, the frame is just the fallback color and the cache is left untouched.
        if (set == null) {
            canvas.drawColor(fallback);
            return;
        }
        final Pack pack = set.pack;
        canvas.drawColor(pack.bgColor);

        // Recompute geometry if dimensions, strength, strengths, or pack changed
        if (cache == null || cachePack != pack || cachedWidth != vw ||
                cachedHeight != vh || cachedStrength != strength ||
                cacheStrengths != EngineConfig.strengths) {
            // geo runs only when one of the cache keys above changes, not every frame.
            cache = geo(pack, vw, vh, strength);
            cachePack = pack;
            cachedWidth = vw;
            cachedHeight = vh;
            cachedStrength = strength;
            cacheStrengths = EngineConfig.strengths;
        }

        final Geo g = cache;
        final float scale = g.s;
        // A percent of 0 makes nParts 0, which skips all three particle passes.
        final int pfrac = ParticleLevel.percent();
        // Particles with a negative `after` render beneath all layers, so they are drawn first.
        final int nParts = pfrac > 0 ? pack.particles.size() : 0;
        for (int pi = 0; pi < nParts; pi++) {
            Pack.Particles ps = pack.particles.get(pi);
            if (ps.after < 0) {
                drawParticles(canvas, set, ps, pi, g, vw, vh, nx, ny, timeSec, pfrac);
            }
        }

        // Indexes pack.layers with the bitmap index, so the pack needs at least as many layers as
        // the set has bitmaps.
        for (int i = 0; i < set.bitmaps.length; i++) {
            Bitmap src = set.bitmaps[i];
            Pack.Layer L = pack.layers.get(i);
            // A missing or recycled bitmap is skipped, but particles placed after that index still
            // draw below.
            if (src != null && !src.isRecycled()) {
                // Shift scales with the layer's depth and motion.
                float cap = L.lock ? 0f : g.shift * L.depth * L.motion;
                float ox = L.ax ? nx * cap : 0f;
                float oy = L.ay ? ny * cap : 0f;

                float zoom = g.zoom[i];
                float axPx = g.axPx[i];
                float ayPx = g.ayPx[i];

                // Scales the bitmap to the layer's screen size times its zoom. The translate then
                // places its top-left corner, zoomed about the pivot, and adds the tilt offset.
                matrix.setScale(L.w * scale * zoom / src.getWidth(),
                        L.h * scale * zoom / src.getHeight());
                matrix.postTranslate(axPx + (g.tx + L.x * scale - axPx) * zoom + ox,
                        ayPx + (g.ty + L.y * scale - ayPx) * zoom + oy);

                float alpha = L.opacity;
                // Time 0 means no animation.
                if (timeSec != 0f && EngineConfig.living) {
                    for (Pack.Anim an : L.anims) {
                        // Phase in radians: one full turn every period seconds, offset by phase
                        // turns.
                        double d = (float) ((timeSec / an.period + an.phase) * Math.PI * 2.0);
                        float s = (float) Math.sin(d);
                        switch (an.type) {
                            case 2:
                                // Type 2 sways back and forth along (a, b) in scene units; type 3
                                // traces an ellipse with cos on x and sin on y.
                                matrix.postTranslate(an.a * s * scale,
                                        an.b * s * scale);
                                break;
                            case 3:
                                matrix.postTranslate(
                                        (float) Math.cos(d) * an.a * scale,
                                        an.b * s * scale);
                                break;
                            case 1:
                                // Type 1 swings between -a and +a degrees; type 4 pulses the scale
                                // between 1 - a and 1 + a.
                                matrix.postRotate(an.a * s, axPx + ox, ayPx + oy);
                                break;
                            case 4:
                                float k = 1f + an.a * s;
                                matrix.postScale(k, k, axPx + ox, ayPx + oy);
                                break;
                            case 5:
                                // Fades between a and 1 over the cycle.
                                alpha *= an.a + (1f - an.a) * (s * 0.5f + 0.5f);
                                break;
                            case 6:
                                // Type 6 spins at a degrees per second.
                                float degrees = an.a * timeSec; // no modulo: unbounded growth
                                matrix.postRotate(degrees, axPx + ox, ayPx + oy);
                                break;
                            default:
                        }
                    }
                }
                // Clamped so stacked alpha animations stay within 0..255.
                paint.setAlpha(Math.round(ParallaxMath.clamp(alpha, 0f, 1f) * 255f));
                // The filter is cleared explicitly because the paint still carries the previous
                // layer's filter.
                paint.setColorFilter(L.color != null ? set.filter(i) : null);
                blend(paint, L.blend);

                // drawMesh builds its own vertices and does not read matrix, so the animation
                // transforms above do not reach this path, though the paint's alpha, filter and
                // blend do.
                if (L.meshDepth != null && !L.lock) {
                    drawMesh(canvas, src, L, g, i, nx, ny);
                } else {
                    canvas.drawBitmap(src, matrix, paint);
                }
            }
            // Particles with after == i render right after layer i.
            for (int pi = 0; pi < nParts; pi++) {
                Pack.Particles ps = pack.particles.get(pi);
                if (ps.after == i) {
                    drawParticles(canvas, set, ps, pi, g, vw, vh, nx, ny, timeSec, pfrac);
                }
            }
        }

        // Particles with `after` past the last layer render on top.
        for (int pi = 0; pi < nParts; pi++) {
            Pack.Particles ps = pack.particles.get(pi);
            // Any after value at or beyond the layer count draws on top.
            if (ps.after >= set.bitmaps.length) {
                drawParticles(canvas, set, ps, pi, g, vw, vh, nx, ny, timeSec, pfrac);
            }
        }

        // Restores the shared paint's defaults for the next frame; the noise overlay uses its own
        // paint.
        paint.setColorFilter(null);
        paint.setBlendMode(android.graphics.BlendMode.SRC_OVER);
        paint.setAlpha(255);
        // Low-level noise over the whole composite against gradient banding. Drawn once, never
        // per layer.
        canvas.drawRect(0, 0, vw, vh, dither());
    }

    private void drawMesh(Canvas canvas, Bitmap src, Pack.Layer L, Geo g, int i,
                          float nx, float ny) {
        // A grid of cols by rows cells has (cols+1)(rows+1) vertices with two floats each, so 4 by
        // 3 needs 20 vertices and 40 floats. meshDepth must hold one value per vertex, indexed row
        // by row.
        final int cols = L.meshCols, rows = L.meshRows;
        final int nv = (cols + 1) * (rows + 1);
        if (verts == null || verts.length < nv * 2) {
            verts = new float[nv * 2];
        }
        final float scale = g.s;
        final float z = g.zoom[i];
        final float axPx = g.axPx[i];
        final float ayPx = g.ayPx[i];
        // Uses motion but not L.depth; the depth read for each vertex takes its place, so
        // different parts of the layer shift by different amounts.
        final float mx = L.ax ? g.shift * nx * L.motion : 0f;
        final float my = L.ay ? g.shift * ny * L.motion : 0f;
        int k = 0;
        for (int row = 0; row <= rows; row++) {
            float sy = g.ty + (L.y + L.h * row / rows) * scale;
            // Same zoom about the pivot as the matrix path, applied to each vertex.
            float py = ayPx + (sy - ayPx) * z;
            for (int col = 0; col <= cols; col++) {
                float sx = g.tx + (L.x + L.w * col / cols) * scale;
                float px = axPx + (sx - axPx) * z;
                float d = L.meshDepth[row * (cols + 1) + col];
                verts[k++] = px + mx * d;
                verts[k++] = py + my * d;
            }
        }
        canvas.drawBitmapMesh(src, cols, rows, verts, 0, null, 0, paint);
    }

    /**
     * Deterministic particles. Every particle's birth cycle and random attributes are a pure hash
     * of {@code (seed, index, cycle)}, so the field does not depend on the display size.
     */
    private void drawParticles(Canvas canvas, LayerSet set, Pack.Particles P, int idx, Geo g,
                               int vw, int vh, float nx, float ny, float timeSec, int pfrac) {
        // Particle count is scaled by the global particle level.
        final int count = ParticleLevel.scale(P.count, pfrac);
        if (count <= 0) return;
        // Without living mode every frame uses time 0, so particles stand still.
        if (!EngineConfig.living) timeSec = 0f;
        final float scale = g.s;
        // A non-positive area size falls back to the whole canvas.
        final float aw = P.aw > 0 ? P.aw : set.pack.canvasW;
        final float ah = P.ah > 0 ? P.ah : set.pack.canvasH;
        final float cap = g.shift * P.depth;
        final float ox = nx * cap;
        final float oy = ny * cap;
        // A sprite bitmap wins; glow particles without one get the shared soft dot.
        Bitmap photo = set.sprite(idx);
        Bitmap glow = (P.glow && photo == null) ? glow() : null;
        // SRC_IN with opaque P.color tints the glow sprite or circle; a sprite bitmap keeps its
        // own colors.
        dot.setColorFilter(photo == null
                ? new PorterDuffColorFilter(0xFF000000 | P.color, PorterDuff.Mode.SRC_IN)
                : null);
        dot.setColor(0xFF000000 | P.color);
        blend(dot, P.blend);

        for (int n = 0; n < count; n++) {
            // Cycle -1 keys values that stay fixed for a particle across rebirths (lifetime, phase
            // stagger, twinkle phase). The keys that use the cycle change each time the particle
            // is reborn.
            float life = P.lifeMin + (P.lifeMax - P.lifeMin) * rnd(P.seed, n, -1, 0);
            float t = timeSec + rnd(P.seed, n, -1, 1) * life; // phase stagger only
            // Example: life 4 and t 10 give cycle 2 and age 2, so lifeT is 0.5 and fade is 1.
            long cycle = (long) Math.floor(t / life);
            float age = t - cycle * life;

            float ox0 = P.ax + rnd(P.seed, n, cycle, 2) * aw;
            float oy0 = P.ay + rnd(P.seed, n, cycle, 3) * ah;
            float dir = (float) Math.toRadians(P.dir
                    + (rnd(P.seed, n, cycle, 4) - 0.5f) * P.spread);
            float speed = P.speedMin + (P.speedMax - P.speedMin) * rnd(P.seed, n, cycle, 5);
            float size = (P.sizeMin + (P.sizeMax - P.sizeMin) * rnd(P.seed, n, cycle, 6)) * scale;
            float alpha = P.alphaMin + (P.alphaMax - P.alphaMin) * rnd(P.seed, n, cycle, 7);

            float lifeT = age / life;
            // Fade is 0 at birth and at death and 1 at mid-life.
            float fade = (float) Math.sin(Math.PI * lifeT);
            alpha *= fade;
            // Twinkle: multiplicative (~0.55..1.0), only when twinkle > 0.
            if (P.twinkle > 0f) {
                // Twinkle is in cycles per second, with a fixed random phase per particle.
                float tw = (float) Math.sin(Math.PI * 2.0 * (P.twinkle * timeSec
                        + rnd(P.seed, n, -1, 8)));
                alpha *= 0.55f + 0.45f * tw;
            }
            // Straight-line motion from the origin in scene units, converted to screen pixels,
            // then shifted by the tilt offset.
            float px = g.tx + (ox0 + (float) Math.cos(dir) * speed * age) * scale + ox;
            float py = g.ty + (oy0 + (float) Math.sin(dir) * speed * age) * scale + oy;
            // Particles more than one size outside the screen are skipped.
            if (px < -size || px > vw + size || py < -size || py > vh + size) continue;
            // Alpha of 0.004 or less would round to at most 1 out of 255.
            if (alpha <= 0.004f) continue;

            dot.setAlpha(Math.round(ParallaxMath.clamp(alpha, 0f, 1f) * 255f));
            Bitmap sprite = photo != null ? photo : glow;
            if (sprite != null) {
                // Stretches the sprite to a 2*size square centered on the particle, so size acts
                // as a radius.
                matrix.setScale(2f * size / sprite.getWidth(), 2f * size / sprite.getHeight());
                matrix.postTranslate(px - size, py - size);
                canvas.drawBitmap(sprite, matrix, dot);
            } else {
                canvas.drawCircle(px, py, size, dot);
            }
        }
        dot.setColorFilter(null);
        dot.setBlendMode(android.graphics.BlendMode.SRC_OVER);
    }

    /** 64-bit mixing hash -> [0,1). Deterministic across devices and runs. */
    private static float rnd(long hash, int particle, long cycle, int slot) {
        // Each input is multiplied by its own odd 64-bit constant and the results are summed;
        // overflow wraps, as Java long arithmetic defines.
        long x = hash * 0x9E3779B97F4A7C15L + particle * 0xC2B2AE3D27D4EB4FL
                + cycle * 0x165667B19E3779F9L + slot * 0x27D4EB2F165667C5L;
        x = (x ^ (x >>> 33)) * 0xFF51AFD7ED558CCDL;
        x = (x ^ (x >>> 33)) * 0xC4CEB9FE1A85EC53L;
        x = x ^ (x >>> 33);
        // Keeps the top 24 bits and divides by 2^24, giving a value in [0,1) that a float holds
        // exactly.
        return ((x >>> 40) & 0xFFFFFF) / 16777216f;
    }
}
