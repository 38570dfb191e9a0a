package com.lorvabex.parallax;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/* The hot-swappable UI. The HTML/CSS/JS ships in the APK (assets/ui/) and
   can also be REPLACED at runtime: a remote version is downloaded,
   unzipped into a staging dir and published atomically as files/ui/v<N>.
   A version that is marked bad is never served again and the bundled one
   returns.

   Everything here is static and Context-driven — no in-process cache that
   could go stale, apart from the served version recorded by served(int). */
final class UiStore {

    private UiStore() {}

    static final int CORE = 11;                    // highest core build this shell serves
    static final String K_REMOTE_VER = "ui_remote_ver";
    static final String K_REMOTE_CORE = "ui_remote_core";
    static final String K_REMOTE_ZIP = "ui_remote_zip";
    static final String K_REMOTE_SHA = "ui_remote_sha";
    static final String K_REMOTE_BYTES = "ui_remote_bytes";
    static final String K_INSTALLED = "ui_installed";
    static final String K_BAD = "ui_bad";
    static final String K_GOOD = "ui_good";

    static File root(Context c) { return new File(c.getFilesDir(), "ui"); }

    static int bundledVersion(Context c) {
        try (InputStream in = c.getAssets().open("ui/version.txt")) {
            // A missing or non-numeric version.txt yields 0.
            return Integer.parseInt(PackStore.readAll(in).trim());
        } catch (Exception e) { return 0; }
    }

    static Set<String> bad(Context c) {
        // Copied because the set returned by getStringSet must not be modified in place.
        return new HashSet<>(PackStore.prefs(c)
                .getStringSet(K_BAD, Collections.emptySet()));
    }

    /* The newest complete remote version dir, bad-listed excluded, so a
       version that no longer serves is never reported. */
    static int installedVersion(Context c) {
        Set<String> bad = bad(c);
        int best = 0;
        File[] dirs = root(c).listFiles();
        if (dirs == null) return 0;
        for (File d : dirs) {
            String n = d.getName();
            if (!n.startsWith("v") || !new File(d, "index.html").isFile())
                continue;
            try {
                // Names like "vx" or "v12a" throw here and are skipped.
                int v = Integer.parseInt(n.substring(1));
                if (v > best && !bad.contains(String.valueOf(v))) best = v;
            } catch (NumberFormatException ignored) {}
        }
        return best;
    }

    /* What a cold paint wants: the newest installed remote dir or the
       bundled set, whichever is higher. */
    static int activeVersion(Context c) {
        return Math.max(bundledVersion(c), installedVersion(c));
    }

    /* The version this process ACTUALLY serves: 0 until recorded -> falls
       back to the active version. */
    private static volatile int served;

    static int servedVersion(Context c) {
        // Read once so the check and the returned value see the same write.
        int s = served;
        return s > 0 ? s : activeVersion(c);
    }

    static void served(int v) { served = v; }

    /* The served version RIGHT NOW, 0 if none was recorded yet (no
       fallback to the active version). */
    static int servedNow() { return served; }

    /* First-look eligibility: no remote version recorded, or a newer remote
       UI that THIS core accepts and that hasn't been quarantined. */
    static boolean wantsFirstLook(Context c) {
        SharedPreferences p = PackStore.prefs(c);
        int ver = p.getInt(K_REMOTE_VER, 0);
        // A stored version of 0 means no remote is known yet, which alone makes it eligible.
        return ver == 0 || (ver > activeVersion(c)
                && p.getInt(K_REMOTE_CORE, 999) <= CORE
                && !bad(c).contains(String.valueOf(ver))
                && p.getString(K_REMOTE_ZIP, null) != null);
    }

    /* Traversal guard, then the given version's file or the asset fallback. */
    static InputStream openVersion(Context c, int ver, String path)
            throws IOException {
        if (path.contains("..") || path.startsWith("/"))
            throw new IOException("bad path");
        // Only a non-bundled version looks in files/ui; a file missing from that version's dir
        // falls back to the bundled asset of the same path.
        if (ver != bundledVersion(c)) { // missing entry -> assets
            File f = new File(new File(root(c), "v" + ver), path);
            if (f.isFile()) return new FileInputStream(f);
        }
        return c.getAssets().open("ui/" + path);
    }

    /* Quarantine a version: listed as bad and never served. The bundled
       version cannot be quarantined. */
    static void markBad(Context c, int ver) {
        // Zero, negative and bundled versions are ignored.
        if (ver <= 0 || ver == bundledVersion(c)) return;
        Set<String> b = bad(c);
        b.add(String.valueOf(ver));
        // commit writes synchronously, so the quarantine is stored before the caller moves on.
        PackStore.prefs(c).edit().putStringSet(K_BAD, b).commit();
    }

    static void markGood(Context c, int ver) {
        PackStore.prefs(c).edit().putInt(K_GOOD, ver).apply();
    }

    /* Cold-paint resolver: the installed remote version if it is not older
       than the bundled one, bundled otherwise. */
    static InputStream open(Context c, String path) throws IOException {
        if (path.contains("..") || path.startsWith("/"))
            throw new IOException("bad path"); // never escape assets/ui
        int remote = installedVersion(c);
        // installedVersion already skips bad-listed dirs, so a quarantined remote falls back to
        // assets here.
        if (remote > 0 && remote >= bundledVersion(c)) {
            File f = new File(new File(root(c), "v" + remote), path);
            if (f.isFile()) return new FileInputStream(f);
        }
        return c.getAssets().open("ui/" + path);
    }

    /* Fetch + verify + unzip + atomic install the latest remote UI when it
       is newer than what's active and the core accepts it; idempotent. */
    static synchronized boolean ensureLatest(Context c) {
        SharedPreferences p = PackStore.prefs(c);
        int ver = p.getInt(K_REMOTE_VER, 0);
        // A missing core value defaults to 999, so an entry without one is rejected as too new.
        int core = p.getInt(K_REMOTE_CORE, 999);
        String zip = p.getString(K_REMOTE_ZIP, null);
        if (zip == null || ver <= activeVersion(c) || core > CORE
                || bad(c).contains(String.valueOf(ver))) return false;
        File dl = new File(c.getCacheDir(), "dl");
        dl.mkdirs();
        File tmp = new File(dl, "ui-" + ver + "-"
                + Long.toHexString(System.nanoTime()) + ".zip");
        // The leading dot and the nanoTime suffix keep the staging dir out of installedVersion and
        // apart from other attempts.
        File stage = new File(root(c), ".v" + ver + "-"
                + Long.toHexString(System.nanoTime()));
        File pub = new File(root(c), "v" + ver);
        try {
            Cloud.download(Cloud.resolve(zip),
                    tmp, p.getString(K_REMOTE_SHA, ""),
                    p.getLong(K_REMOTE_BYTES, 0), null);
            WallStore.unzip(tmp, stage);
            // the dir is published only once index.html exists -> coherent
            if (new File(stage, "index.html").isFile()) {
                // renameTo does not replace a non-empty directory, so a leftover dir for this
                // version is removed first.
                if (pub.exists()) WallStore.deleteTree(pub);
                if (stage.renameTo(pub)) {
                    // Written synchronously and only after the rename has published the dir.
                    p.edit().putInt(K_INSTALLED, ver).commit();
                    return true;
                }
            }
        } catch (Exception e) {
            // unverified/corrupt remotes are never served; the bundled
            // set keeps the app running.
        } finally {
            tmp.delete();
            // After a successful rename the stage no longer exists; on failure this drops the
            // partial unzip.
            WallStore.deleteTree(stage);
        }
        return false;
    }
}
