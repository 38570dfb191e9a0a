package com.lorvabex.parallax;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Tunable engine parameters, pulled from catalog.json's optional "engine"
 * object and clamped into safe bands. Missing or invalid values fall back to
 * the defaults below.
 */
final class EngineConfig {

    // Per-level defaults (index = slider level), used when no "engine" block exists.
    static final float[] D_STRENGTHS = {0.050f, 0.085f, 0.130f, 0.300f};
    /**
     * All per-level arrays must share one length. arr rejects a manifest array of any other
     * length, and levels() counts strengths.
     */
    static final float[] D_MAX_ANGLE = {0.18f, 0.18f, 0.18f, 0.12f};
    static final float[] D_SPRING    = {11f, 11f, 11f, 16f};
    static final float[] D_RECENTER  = {4f, 4f, 4f, 6f};

    /**
     * The defaults are cloned and later replaced as whole arrays, never mutated in place. Readers
     * holding an old array therefore see consistent values.
     */
    static volatile float[] strengths = D_STRENGTHS.clone();
    static volatile float[] maxAngle  = D_MAX_ANGLE.clone();
    static volatile float[] spring    = D_SPRING.clone();
    static volatile float[] recenter  = D_RECENTER.clone();
    static volatile int     animFps   = 60;
    static volatile boolean living        = true;
    static volatile boolean highRefresh   = true;
    static volatile int     wallpaperFps  = 120;

    private EngineConfig() {}

    static float strength(int level) {
        // Out-of-range levels clamp to the ends. For example, -1 gives index 0 and 7 gives index
        // 3.
        return strengths[Math.max(0, Math.min(strengths.length - 1, level))];
    }

    /** number of slider levels the engine config describes */
    static int levels() { return strengths.length; }

    private static float[] arr(JSONObject e, String key, float[] def, float lo, float hi) {
        JSONArray a = e.optJSONArray(key);
        // A wrong-length array is discarded whole rather than padded.
        if (a == null || a.length() != def.length) return def.clone();
        float[] out = new float[def.length];
        for (int i = 0; i < out.length; i++) {
            double v = a.optDouble(i, def[i]);
            // A non-numeric element falls back to its default. Out-of-band values clamp, for
            // example a strength of 0.9 becomes 0.6.
            out[i] = (Double.isNaN(v) || Double.isInfinite(v))
                    ? def[i] : ParallaxMath.clamp((float) v, lo, hi);
        }
        return out;
    }

    /** cheap freshness token: catalog.json file size xor mtime */
    private static volatile long loadedStamp = -1;

    /** Load (or reload on change) the engine block from the cached catalogue. */
    static void load(Context ctx) {
        try {
            File f = Catalog.file(ctx);
            // A stamp of 0 means there is no file.
            long stamp = f.isFile() ? (f.length() ^ f.lastModified()) : 0;
            if (stamp == loadedStamp) return;            // unchanged since last apply
            // The stamp is recorded before reading, so a failed read is not retried until the file
            // changes.
            loadedStamp = stamp;
            // With no file, the current values are kept rather than reset to defaults.
            if (stamp == 0) return;
            String json;
            try (InputStream in = new FileInputStream(f)) {
                json = PackStore.readAll(in);
            }
            JSONObject root = new JSONObject(json);
            apply(root.optJSONObject("engine"));
        } catch (Throwable ignored) {
            // unreadable catalogue -> keep current values
        }
    }

    /** Apply an engine block, clamping every value into a safe band. */
    static void apply(JSONObject e) {
        // A missing engine block resets every value to its default.
        if (e == null) e = new JSONObject();
        strengths = arr(e, "strengths", D_STRENGTHS, 0f, 0.6f);
        maxAngle  = arr(e, "maxAngle",  D_MAX_ANGLE, 0.03f, 0.8f);
        spring    = arr(e, "spring",    D_SPRING, 2f, 60f);
        recenter  = arr(e, "recenter",  D_RECENTER, 0.5f, 60f);
        // Kept within 10–120, so 200 becomes 120 and 0 becomes 10.
        animFps   = Math.max(10, Math.min(120, e.optInt("animFps", 60)));
        living        = e.optBoolean("living", true);
        highRefresh   = e.optBoolean("highRefresh", true);
        // Kept within 30–144.
        wallpaperFps  = Math.max(30, Math.min(144, e.optInt("wallpaperFps", 120)));
    }
}
