/*
 * Lists wallpaper packs from bundled assets and from an app-private "packs" folder, looks a stored
 * key back up as a pack, and imports zip archives into that folder. A pack is named by a key,
 * "asset:" plus the asset folder name or "file:" plus the imported folder name, and its pack.json
 * is read as UTF-8 text by readAll and handed to Pack.parse with either a folder or an asset path.
 * An import unpacks into a hidden staging folder, finds and checks pack folders there, and moves
 * each good one into the root under a slugged name. Listing skips names starting with ".", so a
 * staging folder is never shown as a pack.
 */
package com.lorvabex.parallax;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** Enumerates wallpaper packs: built-ins under assets/packs/ and
 *  user imports in filesDir/packs/. */
final class PackStore {

    /**
     * Name of the preferences file; the K_ constants are keys inside it, and selectedKey reads a
     * pack key from K_PACK.
     */
    static final String PREFS = "parallax";
    static final String K_STRENGTH = "strength";
    static final String K_PACK = "pack";
    static final String K_INVERT = "invert";
    static final String K_PACK_MAIN = "pack_main";
    static final String K_PACK_COVER = "pack_cover";

    private PackStore() {}

    static SharedPreferences prefs(Context c) {
        // Mode 0 is Context.MODE_PRIVATE.
        return c.getApplicationContext().getSharedPreferences(PREFS, 0);
    }

    /** Folder for imported packs, created if missing. */
    static File importedRoot(Context c) {
        // The mkdirs result is ignored, so the returned folder may not exist; listFiles on it then
        // returns null, which callers check.
        File d = new File(c.getFilesDir(), "packs");
        //noinspection ResultOfMethodCallIgnored
        d.mkdirs();
        return d;
    }

    /** Built-in + imported, built-ins first (alphabetical), then imports by date. */
    static List<Pack> all(Context c) {
        List<Pack> out = new ArrayList<>();
        try {
            String[] builtIns = c.getAssets().list("packs");
            if (builtIns != null) {
                TreeSet<String> sorted = new TreeSet<>();
                for (String id : builtIns) {
                    // Only the part before the first slash is kept, and names containing a dot are
                    // dropped, so only dotless folder names become pack ids; the TreeSet removes
                    // duplicates and sorts them.
                    int slash = id.indexOf('/');
                    if (slash > 0) id = id.substring(0, slash);
                    if (!id.isEmpty() && !id.contains(".")) sorted.add(id);
                }
                for (String id : sorted) {
                    // A built-in pack whose pack.json is missing or fails to parse is left out
                    // without notice.
                    try (InputStream in = c.getAssets()
                            .open("packs/" + id + "/pack.json")) {
                        out.add(Pack.parse("asset:" + id, readAll(in),
                                null, "packs/" + id));
                    } catch (Exception ignored) {
                    }
                }
            }
        } catch (IOException ignored) {
        }
        File root = importedRoot(c);
        File[] subs = root.listFiles();
        if (subs != null) {
            // Oldest first; importZip spaces the timestamps of one batch so they list in import
            // order.
            Arrays.sort(subs, (a, b) ->
                    Long.compare(a.lastModified(), b.lastModified()));
            for (File dir : subs) {
                if (!dir.isDirectory() || dir.getName().startsWith(".")) {
                    continue;
                }
                File json = new File(dir, "pack.json");
                if (!json.isFile()) continue;
                try (InputStream in = new FileInputStream(json)) {
                    out.add(Pack.parse("file:" + dir.getName(), readAll(in), dir, null));
                } catch (Exception ignored) {
                }
            }
        }
        return out;
    }

    /**
     * Rebuilds the full list on every call. A null or unknown key falls back to the first pack,
     * which is a built-in when any exist; null only when there are no packs.
     */
    static Pack find(Context c, String key) {
        List<Pack> packs = all(c);
        if (packs.isEmpty()) return null;
        if (key != null) {
            for (Pack p : packs) {
                if (p.key.equals(key)) return p;
            }
        }
        return packs.get(0);
    }

    /**
     * Reads a single pack without listing the rest. Unknown prefixes, a missing pack.json or any
     * parse error give null; 5 and 6 are the lengths of "file:" and "asset:".
     */
    static Pack byKey(Context c, String key) {
        if (key == null) return null;
        try {
            if (key.startsWith("file:")) {
                File dir = new File(importedRoot(c), key.substring(5));
                File json = new File(dir, "pack.json");
                if (!json.isFile()) return null;
                try (InputStream in = new FileInputStream(json)) {
                    return Pack.parse(key, readAll(in), dir, null);
                }
            }
            if (key.startsWith("asset:")) {
                String id = key.substring(6);
                try (InputStream in = c.getAssets()
                        .open("packs/" + id + "/pack.json")) {
                    return Pack.parse(key, readAll(in), null, "packs/" + id);
                }
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    static String selectedKey(Context c) {
        return prefs(c).getString(K_PACK, null);
    }

    /**
     * Reads until read returns zero or -1 and decodes the whole buffer as UTF-8; the stream is
     * left open for the caller's try-with-resources to close.
     */
    static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[16384];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * MAX_TOTAL limits the total uncompressed bytes written, summed over all entries; MAX_FILES
     * counts only entries that are actually written.
     */
    private static final long MAX_TOTAL = 1500L * 1024 * 1024;
    private static final int MAX_FILES = 4000;

    /** Import a zip: extract into a staging folder under filesDir/packs, scan for
     *  pack.json up to three levels deep, import each as its own pack. Returns imported keys. */
    static List<String> importZip(Context c, Uri uri) throws Exception {
        File root = importedRoot(c);
        File staging = new File(root, ".import-" + System.currentTimeMillis());
        if (!staging.mkdirs()) throw new IOException("Cannot create folder");
        // The trailing separator stops a sibling such as ".import-12" matching ".import-1" by
        // prefix.
        String stagePath = staging.getCanonicalPath() + File.separator;
        try {
            // A null resource is skipped at close, so the missing stream still reports below.
            try (InputStream raw = c.getContentResolver().openInputStream(uri);
                 ZipInputStream zin = raw == null ? null
                         : new ZipInputStream(new BufferedInputStream(raw))) {
                if (raw == null) throw new IOException("Cannot open file");
                byte[] buf = new byte[65536];
                long total = 0; int files = 0;
                ZipEntry e;
                while ((e = zin.getNextEntry()) != null) {
                    if (e.isDirectory()) continue;
                    // Backslash separators become slashes, so such names are extracted into
                    // subfolders.
                    String path = e.getName().replace('\\', '/');
                    File target = new File(staging, path);
                    // Reject entries that would escape the staging folder
                    if (!target.getCanonicalPath().startsWith(stagePath)) {
                        throw new IOException("Bad zip");
                    }
                    // This filter runs after the escape check, so even a skipped entry that
                    // escapes staging aborts the import.
                    if (path.startsWith("__MACOSX/")
                            || path.contains("/.") || path.startsWith(".")) continue;
                    if (++files > MAX_FILES) throw new IOException("Too many files");
                    target.getParentFile().mkdirs();
                    try (FileOutputStream out =
                                 new FileOutputStream(target)) {
                        int n;
                        while ((n = zin.read(buf)) > 0) {
                            total += n;
                            // The limit is checked on each chunk before it is written, so at most
                            // MAX_TOTAL bytes reach disk.
                            if (total > MAX_TOTAL) throw new IOException("Pack too large");
                            out.write(buf, 0, n);
                        }
                    }
                }
            }
            List<File> packDirs = new ArrayList<>();
            findPacks(staging, 0, packDirs);
            if (packDirs.isEmpty()) {
                throw new IOException("pack.json not found");
            }
            // Sorting by path makes the import order and the numeric name suffixes repeatable.
            Collections.sort(packDirs, (a, b) -> a.getPath().compareTo(b.getPath()));
            List<String> imported = new ArrayList<>();
            long now = System.currentTimeMillis();
            String error = null;
            for (File dir : packDirs) {
                Pack p;
                try (InputStream in = new FileInputStream(
                        new File(dir, "pack.json"))) {
                    // "file:tmp" is only for checking the pack; the real key comes from the final
                    // folder name.
                    p = Pack.parse("file:tmp", readAll(in), dir, null);
                } catch (Exception ignored) {
                    error = "Invalid pack.json";
                    continue;
                }
                boolean ok = true;
                // Every layer file must exist relative to the pack folder, or the pack is skipped.
                for (Pack.Layer l : p.layers) {
                    if (!new File(dir, l.file).isFile()) {
                        ok = false;
                        error = "Missing " + l.file;
                        break;
                    }
                }
                if (!ok) continue;
                String base = slug(p.name);
                String id = base;
                int n = 2;
                while (new File(root, id).exists()) id = base + "-" + n++;
                File dest = new File(root, id);
                // Staging lies inside root, so this is a move within one folder tree; a folder
                // that fails to move stays in staging and is deleted with it.
                if (!dir.renameTo(dest)) {
                    error = "Cannot save pack";
                    continue;
                }
                // Packs in one batch get times one second apart, which fixes their order in all().
                dest.setLastModified(now + imported.size() * 1000L);
                imported.add("file:" + id);
            }
            if (imported.isEmpty()) {
                // When nothing imports, only the most recent error is reported; when anything
                // imports, the errors are dropped.
                throw new IOException(error != null ? error : "No wallpapers found");
            }
            return imported;
        } finally {
            // Runs on success and failure alike; folders already moved into root are no longer
            // under staging.
            deleteTree(staging);
        }
    }

    /**
     * A folder holding pack.json is taken and not searched further, so packs nested inside a pack
     * are ignored. Staging is depth 0, so pack.json is found at most three folders below it.
     */
    private static void findPacks(File dir, int depth, List<File> out) {
        if (new File(dir, "pack.json").isFile()) {
            out.add(dir);
            return;
        }
        if (depth >= 3) return;
        File[] subs = dir.listFiles();
        if (subs == null) return;
        for (File s : subs) {
            if (s.isDirectory() && !s.getName().startsWith(".")) {
                findPacks(s, depth + 1, out);
            }
        }
    }

    /**
     * Example: "  Sunset, Hills 2!" gives "sunset-hills-2": leading separators add nothing because
     * the builder is empty, runs of other characters collapse to one dash, and the regex trims the
     * ends. An empty result becomes "pack", and results longer than 40 characters are cut to 40.
     */
    static String slug(String name) {
        StringBuilder b = new StringBuilder();
        for (char ch : name.toLowerCase().toCharArray()) {
            if ((ch >= 'a' && ch <= 'z') || (ch >= '0' && ch <= '9')) {
                b.append(ch);
            } else if (b.length() > 0 && b.charAt(b.length() - 1) != '-') {
                b.append('-');
            }
        }
        String s = b.toString().replaceAll("^-+|-+$", "");
        if (s.isEmpty()) s = "pack";
        return s.length() > 40 ? s.substring(0, 40) : s;
    }

    /**
     * Children are deleted before their parent, because File.delete removes only empty folders.
     */
    private static void deleteTree(File f) {
        if (f == null || !f.exists()) return;
        File[] kids = f.listFiles();
        if (kids != null) for (File k : kids) deleteTree(k);
        //noinspection ResultOfMethodCallIgnored
        f.delete();
    }
}
