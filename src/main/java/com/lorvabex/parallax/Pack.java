/*
 * Turns a pack.json string into a Pack: parse reads the canvas and its defaults, then each layer
 * and each particle system in array order, putting a default in place of any missing or non-finite
 * number and turning blend and anim names into list indexes. While it reads, it keeps the largest
 * absolute depth that can move, and it marks the pack animated when any layer has anims or any
 * particle system exists. Callers such as LayerSet then read the lists directly and fetch files
 * through open, from the pack's folder when one was given or else from assets under assetDir.
 */
package com.lorvabex.parallax;

import android.content.Context;
import android.graphics.Color;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** One wallpaper pack, parsed from its pack.json: the canvas, its layers and particle systems.
 *  Files come from the pack's folder, or from assets under assetDir for built-ins. */
final class Pack {

    /** Blend keys as ParallaxRenderer.blend reads them; the index is the key. */
    private static final String[] BLENDS = {"normal", "screen", "plus", "multiply", "overlay",
            "lighten", "darken", "softlight"};
    /** Anim types as the renderer's cases read them; the index is the type. */
    private static final String[] ANIMS = {"none", "sway", "drift", "orbit", "pulse", "fade",
            "spin"};

    /**
     * One image layer, placed in canvas units, as the defaults canvasW - x and canvasH - y show;
     * blend indexes BLENDS, and anims stays a shared empty list unless the JSON gives some.
     */
    static final class Layer {
        String file;
        float x, y, w, h;
        float depth, motion = 1f, opacity = 1f;
        boolean ax = true, ay = true, lock;
        int blend;
        Integer color;                                // tint, null for none
        float anchorX = Float.NaN, anchorY = Float.NaN; // own pivot, NaN for the pack's
        List<Anim> anims = Collections.emptyList();
        int meshCols, meshRows;
        float[] meshDepth;                            // (cols+1)*(rows+1) depths, row-major
    }

    /**
     * One animation of a layer; type indexes ANIMS, and parse keeps period at 0.05 or more.
     */
    static final class Anim {
        int type;
        float period, phase, a, b;
    }

    /**
     * One particle system; parse keeps count at 0 or more, lifeMin at 0.1 or more, lifeMax at
     * lifeMin or more, and color without its alpha byte.
     */
    static final class Particles {
        int count, after;
        long seed;
        float ax, ay, aw, ah;
        float depth, dir, spread, speedMin, speedMax, sizeMin, sizeMax;
        float lifeMin, lifeMax, alphaMin, alphaMax, twinkle;
        int color;                                    // RGB
        boolean glow;
        int blend;
        String sprite;                                // optional sprite file
    }

    /**
     * LayerSet.fits compares keys to decide whether decoded bitmaps can be reused, and isBuiltIn
     * reads its "asset:" prefix.
     */
    final String key;
    /**
     * Null means the files are read from assets under assetDir.
     */
    private final File dir;
    private final String assetDir;
    String name, thumb;
    float canvasW, canvasH, focusX, focusY, motion;
    private float pivotX, pivotY;
    int fit, bgColor;
    /**
     * The largest of |depth * motion| over layers that can move and |depth| over particle systems;
     * it stays 0 when there are none.
     */
    float maxAbsDepth;
    boolean animated, livingLayers;
    final List<Layer> layers = new ArrayList<>();
    final List<Particles> particles = new ArrayList<>();

    private Pack(String key, File dir, String assetDir) {
        this.key = key;
        this.dir = dir;
        this.assetDir = assetDir;
    }

    /** Throws when the JSON is not a pack: no positive canvas or no layers array. */
    static Pack parse(String key, String json, File dir, String assetDir) throws Exception {
        JSONObject o = new JSONObject(json);
        Pack p = new Pack(key, dir, assetDir);
        p.name = o.optString("name", "Pack");
        // getDouble throws when canvasW is missing or not numeric, so the whole parse fails here.
        p.canvasW = (float) o.getDouble("canvasW");
        p.canvasH = (float) o.getDouble("canvasH");
        // Written as a negation so that NaN is refused too, since NaN > 0 is false.
        if (!(p.canvasW > 0 && p.canvasH > 0)) throw new IllegalArgumentException("canvas");
        p.focusX = f(o, "focusX", 0.5f);
        p.focusY = f(o, "focusY", 0.5f);
        // The pack pivot falls back to the focus point, so a pack that gives only focusX 0.3 also
        // pivots at x 0.3.
        p.pivotX = f(o, "anchorX", p.focusX);
        p.pivotY = f(o, "anchorY", p.focusY);
        p.motion = f(o, "motion", 1f);
        p.fit = o.optInt("fit", 0);
        p.bgColor = color(o.optString("bgColor", null), 0xFF000000);
        p.thumb = o.optString("thumb", null);
        // An empty array passes and gives a pack with no layers.
        JSONArray ls = o.getJSONArray("layers");
        for (int i = 0; i < ls.length(); i++) {
            JSONObject j = ls.getJSONObject(i);
            Layer l = new Layer();
            // A layer without "file" makes getString throw, and the whole pack is refused.
            l.file = j.getString("file");
            l.x = f(j, "x", 0f);
            l.y = f(j, "y", 0f);
            // The default width runs from x to the canvas's right edge: canvasW 1000 and x 200
            // give w 800.
            l.w = f(j, "w", p.canvasW - l.x);
            l.h = f(j, "h", p.canvasH - l.y);
            l.depth = f(j, "depth", 0f);
            l.motion = f(j, "motion", 1f);
            l.opacity = f(j, "opacity", 1f);
            l.ax = j.optBoolean("ax", true);
            l.ay = j.optBoolean("ay", true);
            l.lock = j.optBoolean("lock", false);
            l.blend = named(j.opt("blend"), BLENDS);
            // A colour that can't be read tints white rather than leaving the layer untinted.
            if (j.has("color")) l.color = color(j.getString("color"), 0xFFFFFFFF);
            // If only one of the two is given, both stay NaN and the layer uses the pack's pivot.
            if (j.has("anchorX") && j.has("anchorY")) {
                l.anchorX = f(j, "anchorX", 0.5f);
                l.anchorY = f(j, "anchorY", 0.5f);
            }
            JSONArray as = j.optJSONArray("anims");
            // An absent or empty array leaves anims as Collections.emptyList(), which can't be
            // added to.
            if (as != null && as.length() > 0) {
                l.anims = new ArrayList<>();
                for (int k = 0; k < as.length(); k++) {
                    JSONObject aj = as.getJSONObject(k);
                    Anim a = new Anim();
                    a.type = named(aj.opt("type"), ANIMS);
                    // A period of 0 or less would divide by zero in the renderer.
                    a.period = Math.max(0.05f, f(aj, "period", 4f));
                    a.phase = f(aj, "phase", 0f);
                    a.a = f(aj, "a", 0f);
                    a.b = f(aj, "b", 0f);
                    l.anims.add(a);
                }
                p.livingLayers = true;
            }
            // A mesh only with positive cols and rows and a depth for every vertex.
            int cols = j.optInt("meshCols", 0), rows = j.optInt("meshRows", 0);
            JSONArray md = j.optJSONArray("meshDepth");
            // Example: cols 2 and rows 1 need 3 * 2 = 6 depths; any other length drops the mesh,
            // and meshCols and meshRows stay 0.
            if (cols > 0 && rows > 0 && md != null && md.length() == (cols + 1) * (rows + 1)) {
                l.meshCols = cols;
                l.meshRows = rows;
                l.meshDepth = new float[md.length()];
                for (int k = 0; k < md.length(); k++) l.meshDepth[k] = (float) md.getDouble(k);
            }
            // Locked layers and layers with both axes off don't count; depth 0.4 with motion 0.5
            // counts as 0.2.
            if (!l.lock && (l.ax || l.ay)) {
                p.maxAbsDepth = Math.max(p.maxAbsDepth, Math.abs(l.depth * l.motion));
            }
            p.layers.add(l);
        }
        JSONArray ps = o.optJSONArray("particles");
        if (ps != null) for (int i = 0; i < ps.length(); i++) {
            JSONObject j = ps.getJSONObject(i);
            Particles s = new Particles();
            s.count = Math.max(0, j.optInt("count", 0));
            // By default a system comes after the last layer.
            s.after = j.optInt("after", p.layers.size());
            // The default seed is the system's position plus one, so two systems without seeds get
            // 1 and 2 and differ.
            s.seed = j.optLong("seed", i + 1);
            s.ax = f(j, "ax", 0f);
            s.ay = f(j, "ay", 0f);
            s.aw = f(j, "aw", 0f);
            s.ah = f(j, "ah", 0f);
            s.depth = f(j, "depth", 0f);
            s.dir = f(j, "dir", -90f);
            s.spread = f(j, "spread", 0f);
            s.speedMin = f(j, "speedMin", 0f);
            s.speedMax = f(j, "speedMax", s.speedMin);
            s.sizeMin = f(j, "sizeMin", 4f);
            s.sizeMax = f(j, "sizeMax", s.sizeMin);
            // Life is a divisor in the renderer, so it stays above 0.
            s.lifeMin = Math.max(0.1f, f(j, "lifeMin", 4f));
            // Example: lifeMin 0 becomes 0.1, and lifeMax 2 under a lifeMin of 4 becomes 4.
            s.lifeMax = Math.max(s.lifeMin, f(j, "lifeMax", s.lifeMin));
            s.alphaMin = f(j, "alphaMin", 1f);
            s.alphaMax = f(j, "alphaMax", s.alphaMin);
            s.twinkle = f(j, "twinkle", 0f);
            // The mask drops alpha: "#80FF0000" becomes 0xFF0000.
            s.color = color(j.optString("color", null), 0xFFFFFFFF) & 0xFFFFFF;
            s.glow = j.optBoolean("glow", false);
            s.blend = named(j.opt("blend"), BLENDS);
            s.sprite = j.optString("sprite", null);
            // Unlike layers, a particle system's depth counts without any motion factor or lock.
            p.maxAbsDepth = Math.max(p.maxAbsDepth, Math.abs(s.depth));
            p.particles.add(s);
        }
        p.animated = p.livingLayers || !p.particles.isEmpty();
        return p;
    }

    float anchorX() { return pivotX; }

    float anchorY() { return pivotY; }

    boolean isBuiltIn() { return key.startsWith("asset:"); }

    /** A file of the pack: from its folder, or from assets for a built-in. */
    InputStream open(Context c, String file) throws IOException {
        // A given folder always wins; file names from the JSON are resolved inside it.
        if (dir != null) return new FileInputStream(new File(dir, file));
        return c.getAssets().open(assetDir + "/" + file);
    }

    private static float f(JSONObject o, String k, float def) {
        double v = o.optDouble(k, def);
        // optDouble returns def for a missing or non-numeric key; NaN and infinities are also
        // replaced by def.
        return Double.isNaN(v) || Double.isInfinite(v) ? def : (float) v;
    }

    /** A name from the list, or its number; anything else is 0. */
    private static int named(Object v, String[] names) {
        // Numbers are truncated and not bounded: 2.7 gives 2, and 99 gives 99.
        if (v instanceof Number) return ((Number) v).intValue();
        if (v instanceof String) {
            // Spaces, hyphens and case are ignored: " Soft-Light " becomes "softlight", index 7.
            String s = ((String) v).trim().toLowerCase(Locale.ROOT).replace(" ", "").replace("-", "");
            for (int i = 0; i < names.length; i++) if (names[i].equals(s)) return i;
        }
        return 0;
    }

    /** "#RRGGBB" or "#AARRGGBB"; null or unreadable gives def. */
    private static int color(String s, int def) {
        if (s == null) return def;
        // Color.parseColor also accepts the colour names it knows, such as "red".
        try { return Color.parseColor(s.trim()); } catch (IllegalArgumentException e) { return def; }
    }
}
