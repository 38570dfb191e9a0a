package com.lorvabex.parallax;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The wallpaper catalogue, parsed from the cached manifest, or built from the
 * built-in packs when no usable cache exists. On-device files are added on top.
 */
final class Catalog {

    static final class Cat {
        final String id, name;
        Cat(String id, String name) { this.id = id; this.name = name; }
    }

    static final class Wall {
        String id, name, desc = "", pack = "", color = "#15151C";
        final List<String> tags = new ArrayList<>();
        final List<String> cats = new ArrayList<>();
        // binary metadata
        String prevZip, fullZip, builtin, local;
        String prevSha = "", fullSha = "";
        long prevBytes, fullBytes;
        int layers;                                  // layer count
        long added;                                  // epoch ms, newest first
        String hay = "";                             // lowercased search corpus

        boolean isLocal() { return local != null; }
    }

    final List<Wall> walls = new ArrayList<>();
    final List<Cat> cats = new ArrayList<>();
    final Map<String, Wall> byId = new HashMap<>();      // wall id -> Wall
    final Map<String, String> catNames = new HashMap<>();
    String newestPack = "";                              // pack of the most recently added entry
    final Set<String> moved = new HashSet<>();           // ids listed in the manifest's "moved" object

    /** Parse a manifest JSON string into a Catalog. */
    static Catalog parse(String json) throws Exception {
        JSONObject root = new JSONObject(json);
        Catalog c = new Catalog();
        JSONArray cs = root.optJSONArray("categories");
        if (cs != null) for (int i = 0; i < cs.length(); i++) {
            JSONObject o = cs.getJSONObject(i);
            // A missing "id" makes getString throw and aborts the whole parse. The display name
            // falls back to the id.
            Cat cat = new Cat(o.getString("id"), o.optString("name", o.getString("id")));
            c.cats.add(cat);
            c.catNames.put(cat.id, cat.name);
        }
        JSONObject moved = root.optJSONObject("moved");
        if (moved != null) {
            Iterator<String> it = moved.keys();
            while (it.hasNext()) c.moved.add(it.next());
        }
        JSONArray ws = root.optJSONArray("wallpapers");
        if (ws != null) for (int i = 0; i < ws.length(); i++) {
            JSONObject o = ws.getJSONObject(i);
            Wall w = new Wall();
            w.id = o.getString("id");
            w.name = o.optString("name", w.id);
            w.desc = o.optString("desc", "");
            w.pack = o.optString("pack", "");
            w.color = o.optString("color", w.color);
            w.layers = o.optInt("layers", 0);
            // builtin stays null when the key is absent, so only entries that carry the key can
            // skip the zip requirement below.
            w.builtin = o.has("builtin") ? o.optString("builtin", null) : null;
            try {
                // A missing "added" becomes epoch 0, and an unparsable one is caught and also set
                // to 0. Both sort after every dated entry.
                w.added = Instant.parse(o.optString("added", "1970-01-01T00:00:00Z")).toEpochMilli();
            } catch (Exception ignored) {
                w.added = 0;
            }
            JSONArray tg = o.optJSONArray("tags");
            if (tg != null) for (int t = 0; t < tg.length(); t++) w.tags.add(tg.getString(t));
            JSONArray ct = o.optJSONArray("cats");
            if (ct != null) for (int t = 0; t < ct.length(); t++) w.cats.add(ct.getString(t));
            JSONObject pv = o.optJSONObject("preview");
            if (pv != null) { w.prevZip = pv.optString("zip", null); w.prevSha = pv.optString("sha256", ""); w.prevBytes = pv.optLong("bytes", 0); }
            JSONObject fl = o.optJSONObject("full");
            if (fl != null) { w.fullZip = fl.optString("zip", null); w.fullSha = fl.optString("sha256", ""); w.fullBytes = fl.optLong("bytes", 0); }
            // listed only if built in, or both preview and full zips are present
            if (w.builtin != null || (w.fullZip != null && w.prevZip != null)) c.add(w);
        }
        // newest first; entries without a date sort last
        Collections.sort(c.walls, (a, b) -> Long.compare(b.added, a.added));
        // The pack of the single newest entry defines NEW. If that entry has no pack, newestPack
        // is "" and isNew matches every packless cloud entry.
        if (!c.walls.isEmpty()) c.newestPack = c.walls.get(0).pack;
        return c;
    }

    /**
     * Builds the lowercased search corpus. It includes each category id and its display name, or
     * only the id when catNames lacks it. Category names must be loaded first, which parse does
     * before wallpapers.
     */
    void add(Wall w) {
        StringBuilder h = new StringBuilder(w.name).append(' ').append(w.desc).append(' ').append(w.pack);
        for (String t : w.tags) h.append(' ').append(t);
        for (String ct : w.cats) h.append(' ').append(ct).append(' ').append(catNames.containsKey(ct) ? catNames.get(ct) : "");
        w.hay = h.toString().toLowerCase(Locale.ROOT);
        walls.add(w);
        byId.put(w.id, w);
    }

    /** On-device file packs that aren't cloud entries or moved ids join the MINE category. */
    void addLocal(Context ctx) {
        for (Pack p : PackStore.all(ctx)) {
            if (!p.key.startsWith("file:")) continue;
            // Drops the five-character "file:" prefix. The rest is compared against manifest ids.
            String id = p.key.substring(5);
            Wall hit = byId.get(id);
            // A file pack whose id matches a built-in entry still gets a local entry. Only
            // non-built-in matches are skipped.
            if (hit != null && hit.builtin == null) continue;    // already a cloud entry
            if (moved.contains(id)) continue;                    // listed as moved in the manifest
            Wall w = new Wall();
            w.id = "local-" + id;
            // Stops the same file pack from being added twice.
            if (byId.containsKey(w.id)) continue;
            w.name = p.name;
            w.local = p.key;
            w.layers = p.layers.size();
            w.cats.add(MINE);
            w.desc = "Added from your own file";
            w.added = 0;
            // addLocal runs after parse's sort, so local entries always follow the manifest
            // entries whatever their date.
            add(w);
        }
    }

    /** Category scopes: a real category id, MINE, NEW (recently added) or FAV. */
    static final String MINE = "mine";
    static final String NEW = "new";
    static final String FAV = "fav";
    /** Scope that matches every wallpaper. */
    static final String ALL = "all";

    /** True when this entry belongs to the most recently added pack. */
    boolean isNew(Wall w) { return !w.isLocal() && w.builtin == null && newestPack.equals(w.pack); }

    /** How many wallpapers a category scope holds. */
    int count(String scope, Set<String> favs) { return filter(scope, null, favs).size(); }

    /** Filter by scope (a category id, ALL, NEW, or FAV) and whitespace-separated query tokens. */
    List<Wall> filter(String scopeId, String query, Set<String> favIds) {
        // A null query gives no tokens. A blank query splits to a single "", which the isEmpty
        // check below skips. Either way everything in scope passes.
        String[] toks = query == null ? new String[0] : query.trim().toLowerCase(Locale.ROOT).split("\\s+");
        List<Wall> out = new ArrayList<>();
        for (Wall w : walls) {
            // A null scope acts as ALL. Any other unknown value is treated as a category id, so
            // MINE works through the cats list.
            boolean in = scopeId == null || ALL.equals(scopeId) ? true
                    : NEW.equals(scopeId) ? isNew(w)
                    : FAV.equals(scopeId) ? (favIds != null && favIds.contains(w.id))
                    : w.cats.contains(scopeId);
            if (!in) continue;
            boolean ok = true;
            // Every token must appear as a substring of hay (AND match). For example, "blue sea"
            // needs both "blue" and "sea".
            for (String t : toks) if (!t.isEmpty() && !w.hay.contains(t)) { ok = false; break; }
            if (ok) out.add(w);
        }
        return out;
    }

    // ---- persistence + loading ----

    private static Catalog cached;

    static File file(Context ctx) { return new File(ctx.getFilesDir(), "catalog.json"); }

    /** Persist a manifest via a temp file and drop the parsed cache. */
    static synchronized void save(Context ctx, String json) {
        try {
            File tmp = new File(ctx.getFilesDir(), "catalog.json.tmp");
            try (FileOutputStream o = new FileOutputStream(tmp)) { o.write(json.getBytes(StandardCharsets.UTF_8)); }
            // Writing to a temp file first means a write that fails partway never reaches
            // catalog.json.
            tmp.renameTo(file(ctx));
        } catch (Exception ignored) {}
        // The cache is dropped even if the write failed, so the next get rereads from disk.
        cached = null;
    }

    /** First run: seed the on-disk cache from the bundled manifest so the catalogue
     *  is populated without a network round-trip. Never overwrites an existing copy. */
    static synchronized void seed(Context ctx) {
        if (file(ctx).isFile()) return;
        try (InputStream in = ctx.getAssets().open("catalog.json")) {
            String json = PackStore.readAll(in);
            // parse throws on malformed JSON, which skips the save and leaves no cache file.
            parse(json);                                 // validate before persisting
            save(ctx, json);
        } catch (Exception ignored) {}
    }

    static synchronized Catalog get(Context ctx) {
        if (cached != null) return cached;
        Catalog c = null;
        File f = file(ctx);
        if (f.isFile()) {
            try (InputStream in = new FileInputStream(f)) { c = parse(PackStore.readAll(in)); }
            catch (Exception ignored) { /* corrupt -> fall back */ }
        }
        // An unreadable or unparsable cache falls back to the built-ins. Local files are added in
        // either case.
        if (c == null) c = builtins(ctx);                // no usable cache yet
        c.addLocal(ctx.getApplicationContext());
        // The cached instance already includes local entries. save or invalidate must run for
        // newly added files to appear.
        cached = c;
        return c;
    }

    static synchronized void invalidate() { cached = null; }

    /** Minimal in-memory catalogue of the built-ins, for first run / no cache. */
    private static Catalog builtins(Context ctx) {
        Catalog c = new Catalog();
        for (Pack p : PackStore.all(ctx)) {
            if (!p.isBuiltIn()) continue;
            Wall w = new Wall();
            // Drops the first six characters of the key to form the entry id.
            w.id = p.key.substring(6);
            w.name = p.name;
            w.builtin = p.key;
            w.layers = p.layers.size();
            w.pack = "Classics";
            c.add(w);
        }
        return c;
    }
}
