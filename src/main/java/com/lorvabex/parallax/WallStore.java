package com.lorvabex.parallax;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Offline storage for walls that are NOT part of the installed build. Each
 * wall exists at two tiers:
 *
 * preview -> small bundle, installed under the app's "previews" files dir so
 * it can be shown before the full wall is fetched
 * full -> the complete wallpaper ("pack"), installed into the imported packs
 * dir under the wall id (so PackStore.byKey resolves it)
 *
 * Installs are downloaded with the catalog entry's hash and size, extracted
 * into a temp dir and renamed into place, so a partial/failed download never
 * leaves a half-pack behind. Everything here touches disk / network.
 */
final class WallStore {

    /* SharedPreferences keys (same file PackStore uses) */
    static final String K_FAV = "favs";
    static final String K_OPENED = "opened";

    private static final Object LOCK = new Object();

    private WallStore() {}

    /* ---- locations ---- */

    static File previewDir(Context c, String id) {
        return new File(new File(c.getFilesDir(), "previews"), id);
    }

    static File fullDir(Context c, String id) {
        return new File(PackStore.importedRoot(c), id);
    }

    /* ---- state ---- */

    static boolean hasFull(Context c, Catalog.Wall w) {
        if (w.builtin != null || w.isLocal()) return true;  // shipped
        return new File(fullDir(c, w.id), "pack.json").isFile();
    }

    static boolean hasPreview(Context c, Catalog.Wall w) {
        // A wall whose full tier is present counts as previewable, so ensurePreview downloads
        // nothing for it.
        if (w.builtin != null || w.isLocal() || hasFull(c, w)) return true;
        return new File(previewDir(c, w.id), "pack.json").isFile();
    }

    /** The PackStore record name this wall resolves under. */
    static String key(Catalog.Wall w) {
        if (w.builtin != null) return w.builtin;
        if (w.isLocal()) return w.local;                   // already "file:<id>"
        return "file:" + w.id;
    }

    /* ---- loading ---- */

    /**
     * The wall for preview/playback. Prefers the full tier when present, else
     * the small preview bundle parsed in place. Null when neither has arrived
     * yet or loading fails.
     */
    static Pack previewPack(Context c, Catalog.Wall w) {
        try {
            if (w.builtin != null || w.isLocal() || hasFull(c, w)) {
                return PackStore.byKey(c, key(w));
            }
            File dir = previewDir(c, w.id);
            File pj = new File(dir, "pack.json");
            if (!pj.isFile()) return null;
            try (InputStream in = new FileInputStream(pj)) {
                return Pack.parse("prev:" + w.id, PackStore.readAll(in), dir, null);
            }
        } catch (Exception e) {
            // Any failure here reads the same as "not arrived yet": the caller gets null.
            return null;
        }
    }

    /** The full wallpaper pack, or null until it has been downloaded. */
    static Pack fullPack(Context c, Catalog.Wall w) {
        if (!hasFull(c, w)) return null;
        return PackStore.byKey(c, key(w));
    }

    /* ---- installing ---- */

    /** Whether the small preview bundle itself is on disk. */
    static boolean hasPreviewBundle(Context c, Catalog.Wall w) {
        return new File(previewDir(c, w.id), "pack.json").isFile();
    }

    /** Fetch the small preview bundle if the wall has one and it is missing. */
    static void ensurePreviewBundle(Context c, Catalog.Wall w) throws Exception {
        if (hasPreviewBundle(c, w)) return;
        if (w.prevZip == null) return;
        install(c, w.id, w.prevZip, w.prevSha, w.prevBytes, previewDir(c, w.id), null);
    }

    static void ensurePreview(Context c, Catalog.Wall w) throws Exception {
        if (hasPreview(c, w)) return;
        // Unlike ensurePreviewBundle, a wall with no preview zip reaches install and fails with
        // "Not in the cloud".
        install(c, w.id, w.prevZip, w.prevSha, w.prevBytes, previewDir(c, w.id), null);
    }

    static void ensureFull(Context c, Catalog.Wall w, Cloud.Progress p) throws Exception {
        if (hasFull(c, w)) return;
        install(c, w.id, w.fullZip, w.fullSha, w.fullBytes, fullDir(c, w.id), p);
    }

    private static void install(Context c, String id, String asset, String sha,
                                long size, File target, Cloud.Progress p) throws Exception {
        if (asset == null) throw new IOException("Not in the cloud");
        File tmp = new File(c.getCacheDir(), "dl");
        tmp.mkdirs();
        // The nanoTime suffix keeps two downloads of the same id, running at the same time, from
        // writing to the same zip or stage path.
        File zip = new File(tmp, id + "-" + Long.toHexString(System.nanoTime()) + ".zip");
        File stage = new File(tmp, id + "-" + Long.toHexString(System.nanoTime()) + ".x");
        try {
            Cloud.download(Cloud.resolve(asset), zip, sha, size, p);
            unzip(zip, stage);
            // Only this "<id>/" folder is moved into place. Anything else in the zip stays in
            // stage and is deleted.
            File src = new File(stage, id);              // the zip wraps "<id>/"
            if (!new File(src, "pack.json").isFile()) throw new IOException("pack.json missing");
            // The check, clear and rename run as one step, so two installs in this process cannot
            // both move a pack into the same target.
            synchronized (LOCK) {
                // Another install of this target finished while this one was downloading. Its copy
                // is kept, and ours is dropped by the finally block.
                if (new File(target, "pack.json").isFile()) return; // raced
                target.getParentFile().mkdirs();
                // Any leftover target without a pack.json is cleared first, since renameTo onto an
                // existing directory can fail.
                if (target.exists()) deleteTree(target);
                if (!src.renameTo(target)) throw new IOException("Cannot save");
            }
        } finally {
            // This runs on success, failure and the raced return alike, so the cache never keeps
            // the zip or the stage.
            zip.delete();
            deleteTree(stage);
        }
    }

    /** Extract with zip-slip protection, size and entry-count caps. */
    static void unzip(File zip, File dest) throws IOException {
        // This caps the total of all entries, not each one: 400 * 1024 * 1024 = 419,430,400 bytes.
        final long MAX = 400L * 1024 * 1024;        // decompression-bomb guard
        String root = dest.getCanonicalPath() + File.separator;
        byte[] buf = new byte[65536];
        long written = 0;
        int count = 0;
        try (ZipInputStream zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(zip)))) {
            ZipEntry e;
            while ((e = zis.getNextEntry()) != null) {
                if (e.isDirectory()) continue;
                // Directory entries are skipped before this, so only file entries count toward the
                // 2000 limit.
                if (++count > 2000) throw new IOException("Too many files");
                File out = new File(dest, e.getName().replace('\\', '/'));
                // The root ends with a separator, so a sibling such as "<dest>x/..." cannot pass
                // the prefix check, and neither can an entry using "../".
                if (!out.getCanonicalPath().startsWith(root)) throw new IOException("Bad zip");
                out.getParentFile().mkdirs();
                try (OutputStream os = new FileOutputStream(out)) {
                    int n;
                    while ((n = zis.read(buf)) > 0) {
                        written += n;
                        if (written > MAX) throw new IOException("Too large");
                        os.write(buf, 0, n);
                    }
                }
            }
        }
    }

    /* ---- cleanup ---- */

    /**
     * Delete the on-device copies of walls whose ids are no longer in the
     * catalog. Walls currently selected under any of the selection keys, and
     * local walls of the catalog, are spared. The full folder is only removed
     * when it holds a pack.json.
     *
     * @return number of stale wall directories removed
     */
    static int dropReplaced(Context c, Iterator<String> catalogIds, Catalog currentCatalog) {
        SharedPreferences sp = PackStore.prefs(c);
        // Keys of the currently selected walls are never removed.
        Set<String> protectedKeys = new HashSet<>();
        for (String k : new String[]{"pack", "pack_cover", "pack_main"}) {
            String v = sp.getString(k, null);
            if (v != null) protectedKeys.add(v);
        }
        // Local walls of the catalog, by their local key.
        Set<String> localIds = new HashSet<>();
        for (Catalog.Wall w : currentCatalog.walls) if (w.isLocal()) localIds.add(w.local);

        int removed = 0;
        while (catalogIds.hasNext()) {
            String id = catalogIds.next();
            if (!Shell.safe(id)) continue;             // never feed a bad id to a delete
            if (currentCatalog.byId.containsKey(id)) continue;   // still live
            // Selected and local walls are stored as "file:<id>", the same form key() builds, so
            // the raw id is wrapped before lookup.
            if (protectedKeys.contains("file:" + id)
                    || localIds.contains("file:" + id)) continue; // in use
            File prev = previewDir(c, id);
            File full = fullDir(c, id);
            if (prev.exists()) { deleteTree(prev); removed++; }
            // Only remove the full folder if it looks like a downloaded pack.
            if (full.exists() && new File(full, "pack.json").isFile()) {
                deleteTree(full);
                removed++;
            }
        }
        return removed;
    }

    static void deleteTree(File f) {
        if (f == null || !f.exists()) return;
        // listFiles gives null for a plain file or an unreadable directory. Either way only f
        // itself is then deleted. Failed deletes are ignored.
        File[] kids = f.listFiles();
        if (kids != null) for (File k : kids) deleteTree(k);
        f.delete();
    }

    /* ---- favourites + "new" ---- */

    static Set<String> favs(Context c) {
        // The set from SharedPreferences must not be modified, so callers get their own copy.
        return new HashSet<>(PackStore.prefs(c).getStringSet(K_FAV, Collections.<String>emptySet()));
    }

    /** Toggle; returns the new state (true = now a favourite). */
    static boolean toggleFav(Context c, String id) {
        Set<String> f = favs(c);
        // remove returns true when the id was present. In that case the id is dropped, and
        // otherwise it is added back.
        boolean added = !f.remove(id);
        if (added) f.add(id);
        PackStore.prefs(c).edit().putStringSet(K_FAV, f).apply();
        return added;
    }

    static boolean opened(Context c, String id) {
        return PackStore.prefs(c).getStringSet(K_OPENED, Collections.<String>emptySet()).contains(id);
    }

    static void markOpened(Context c, String id) {
        SharedPreferences sp = PackStore.prefs(c);
        Set<String> o = new HashSet<>(sp.getStringSet(K_OPENED, Collections.<String>emptySet()));
        // Nothing is written when the id was already marked.
        if (o.add(id)) sp.edit().putStringSet(K_OPENED, o).apply();
    }
}
