package com.lorvabex.parallax;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Pull model: the cloud is an HTTPS origin serving catalog.json. The app only ever GETs,
 * and every response is size-bounded.
 *
 * App updates: when cloud_app_vc > our versionCode an update is offered; the apk is
 * downloaded, sha256-verified and handed to the system installer.
 */
final class Cloud {

    static final String ACTION_INSTALL_STATUS = "com.lorvabex.parallax.INSTALL_STATUS";
    /**
     * Mutable: init and sync may replace it with an adopted origin, while PAGE stays fixed.
     */
    static String BASE = "https://parallax-cloud.example/";
    static final String PAGE = "https://parallax-cloud.example/";
    static final String CHANNEL = "cloud";

    /* Restores an origin that an earlier sync adopted from the catalog. */
    static void init(Context c) {
        String b = PackStore.prefs(c).getString(K_BASE, null);
        if (b != null && validBase(b)) BASE = b;
    }

    static boolean validBase(String b) {
        // A trailing slash is required because callers append file names directly, as in BASE +
        // "catalog.json".
        return b != null && b.startsWith("https://") && b.endsWith("/")
                && b.length() < 200 && !b.contains("..") && !b.contains(" ");
    }

    static final String K_APP_VC = "cloud_app_vc", K_APP_VN = "cloud_app_vn",
            K_APP_URL = "cloud_app_url", K_APP_SHA = "cloud_app_sha", K_APP_BYTES = "cloud_app_bytes",
            K_SEEN = "cloud_seen", K_LAST = "cloud_last", K_COUNT = "cloud_count",
            K_BASE = "cloud_base", K_NOTIFIED_VC = "cloud_notified_vc", K_INSTALLED = "cloud_installed";
    static final String K_NEW = "cloud_new";

    private Cloud() {}

    /* ── catalog ── */
    static final class Catalog {
        int appVc; String appVn, appUrl, appSha; long appBytes;
        final List<CPack> packs = new ArrayList<>();
        int wallpapers;
    }
    static final class CPack {
        String id, name, zip, sha; int version; long bytes;
        final List<String> slugs = new ArrayList<>();
    }

    static Catalog parse(String json) throws Exception {
        JSONObject root = new JSONObject(json);
        Catalog out = new Catalog();
        JSONObject a = root.optJSONObject("app");
        if (a != null) {
            out.appVc = a.optInt("versionCode", 0);
            out.appVn = a.optString("versionName", "");
            // A null fallback leaves appUrl null when "apk" is absent, and updateAvailable then
            // offers no update.
            out.appUrl = a.optString("apk", null);
            out.appSha = a.optString("sha256", "");
            out.appBytes = a.optLong("bytes", 0);
        }
        JSONArray ps = root.optJSONArray("packs");
        if (ps != null) for (int i = 0; i < ps.length(); i++) {
            JSONObject p = ps.getJSONObject(i);
            CPack cp = new CPack();
            // id, zip and sha256 are required: getString throws when any is missing, and the whole
            // parse fails. A missing version defaults to 1, and a missing name defaults to the id.
            cp.id = p.getString("id"); cp.name = p.optString("name", cp.id);
            cp.version = p.optInt("version", 1); cp.zip = p.getString("zip");
            cp.sha = p.getString("sha256"); cp.bytes = p.optLong("bytes", 0);
            JSONArray ws = p.optJSONArray("wallpapers");
            if (ws != null) for (int j = 0; j < ws.length(); j++) {
                /* An entry is either an object carrying a "slug" or a plain string. */
                JSONObject wo = ws.optJSONObject(j);
                String slug = wo != null ? wo.optString("slug", "") : ws.optString(j, "");
                if (!slug.isEmpty()) cp.slugs.add(slug);
            }
            out.wallpapers += cp.slugs.size();
            out.packs.add(cp);
        }
        return out;
    }

    static Catalog fetch() throws Exception {
        // The timestamp query, together with the no-cache header, keeps intermediaries from
        // serving a stale catalog. This path is capped at 2 MiB, against 4 MiB in sync.
        byte[] body = get(BASE + "catalog.json?t=" + System.currentTimeMillis(), 2 * 1024 * 1024);
        return parse(new String(body, StandardCharsets.UTF_8));
    }

    /** A URL as the catalog gave it: full origins pass through, relative ones resolve
     * against BASE. */
    static String resolve(String url) {
        // Absolute http and https URLs pass through unchanged. In relative ones only spaces are
        // encoded: "packs/a b.zip" becomes BASE + "packs/a%20b.zip".
        return url.startsWith("https://") || url.startsWith("http://") ? url
                : BASE + url.replace(" ", "%20");
    }

    static final class Result {
        int appVc; String appVn;
        final List<String> newKeys = new ArrayList<>(), newPacks = new ArrayList<>();
    }

    static interface Progress { void on(String file, int pct); }

    /** One pull of the catalog: remember the origin's latest and report what just landed.
     * "New" comes from the wall catalog diffed against the seen set — but only once a seen
     * set exists, so a first sync reports nothing. The seen set is refreshed on every sync. */
    static Result sync(Context c, Progress pr) throws Exception {
        return sync(c, pr, null);
    }

    /** @param statsId sent as the X-PX-A request header when not null. */
    static synchronized Result sync(Context c, Progress pr, String statsId) throws Exception {
        byte[] body = get(BASE + "catalog.json?t=" + System.currentTimeMillis(), 4 * 1024 * 1024, statsId);
        String raw = new String(body, StandardCharsets.UTF_8);
        Catalog cat = parse(raw);
        com.lorvabex.parallax.Catalog wall = com.lorvabex.parallax.Catalog.parse(raw);

        SharedPreferences sp = PackStore.prefs(c);
        sp.edit().putInt(K_APP_VC, cat.appVc).putString(K_APP_VN, cat.appVn)
                .putString(K_APP_URL, cat.appUrl).putString(K_APP_SHA, cat.appSha)
                .putLong(K_APP_BYTES, cat.appBytes).putInt(K_COUNT, wall.walls.size()).apply();
        /* The remote UI build, stored under its own keys. */
        try {
            JSONObject u = new JSONObject(raw).optJSONObject("ui");
            if (u != null) sp.edit()
                    .putInt(UiStore.K_REMOTE_VER, u.optInt("version", 0))
                    .putInt(UiStore.K_REMOTE_CORE, u.optInt("core", 999))
                    .putString(UiStore.K_REMOTE_ZIP, u.optString("zip", null))
                    .putString(UiStore.K_REMOTE_SHA, u.optString("sha256", ""))
                    .putLong(UiStore.K_REMOTE_BYTES, u.optLong("bytes", 0)).commit();
        } catch (Exception ignored) {}
        com.lorvabex.parallax.Catalog.save(c, raw);
        /* Reload the engine config from the catalog just saved. */
        EngineConfig.load(c);
        /* Drop the files of wallpapers the catalog lists as moved. */
        try {
            JSONObject moved = new JSONObject(raw).optJSONObject("moved");
            if (moved != null) WallStore.dropReplaced(c, moved.keys(), wall);
        } catch (Exception ignored) {}
        /* Adopt a new origin last: only after the catalog just fetched parsed. */
        try {
            String nb = new JSONObject(raw).optString("base", "");
            if (validBase(nb) && !nb.equals(BASE)) {
                // commit writes synchronously, so the new origin is on disk before BASE changes,
                // and init restores it on the next start.
                sp.edit().putString(K_BASE, nb).commit();
                BASE = nb;
            }
        } catch (Exception ignored) {}

        Result res = new Result();
        res.appVc = cat.appVc; res.appVn = cat.appVn;
        // True only when an earlier sync has stored a seen set, including an empty one; until then
        // nothing is reported as new.
        boolean seenBefore = sp.contains(K_SEEN);
        // The set returned by getStringSet must not be modified in place, so it is copied before
        // ids are added.
        Set<String> seen = new HashSet<>(sp.getStringSet(K_SEEN, Collections.emptySet()));
        // Insertion order keeps packs in the order their first new wall appears, and duplicates
        // collapse, so each pack is named once in the notification.
        Set<String> freshPacks = new LinkedHashSet<>();
        for (com.lorvabex.parallax.Catalog.Wall w : wall.walls) {
            // seen.add must run before the seenBefore test: it records every id even on a
            // first sync, and swapping the operands would leave the seen set empty and make the
            // second sync report the whole catalog as new.
            if (seen.add(w.id) && seenBefore) {
                res.newKeys.add(w.id);
                freshPacks.add(w.pack);
            }
        }
        res.newPacks.addAll(freshPacks);
        sp.edit().putStringSet(K_SEEN, seen)
                .putLong(K_LAST, System.currentTimeMillis()).apply();
        return res;
    }

    /** The install's id for the stats ping, honouring the cached catalog's stats flag.
     * Null when StatsPing yields none or on any failure. */
    static String aliveId(Context c) {
        try {
            SharedPreferences sp = PackStore.prefs(c);
            String stats = sp.getString(StatsPing.K_STATS, null);
            String own = sp.getString(StatsPing.K_OWN, null);
            String aid = sp.getString(StatsPing.K_AID, null);
            // When StatsPing.id gives null even with the flag forced true, the answer is null
            // without reading the cached catalog.
            if (StatsPing.id(true, stats, own, aid) == null) return null;
            return StatsPing.id(catalogStats(c), stats, own, aid);
        } catch (Throwable e) { return null; }
    }

    /* The "stats" flag, read from the CACHED catalog — zero network. Absent or unreadable
     * means false. */
    static boolean catalogStats(Context c) {
        File f = com.lorvabex.parallax.Catalog.file(c);
        if (!f.isFile()) return false;
        try (InputStream in = new FileInputStream(f)) {
            // Only a JSON boolean true counts; the string "true" or the number 1 gives false.
            return Boolean.TRUE.equals(
                    new JSONObject(PackStore.readAll(in)).opt("stats"));
        } catch (Throwable e) { return false; }
    }

    /** Stages the preview bundles of up to {@code limit} walls, restricted to
     * {@code freshKeys} when it is not null. Failures are skipped. */
    static void prefetchPreviews(Context c, List<String> freshKeys, int limit) {
        int done = 0;
        for (com.lorvabex.parallax.Catalog.Wall w :
                com.lorvabex.parallax.Catalog.get(c).walls) {
            // The limit counts only successful stagings, so failed walls do not use up the quota;
            // a limit of 0 or less stages nothing.
            if (done >= limit) break;
            if (freshKeys != null && !freshKeys.contains(w.id)) continue;
            try { WallStore.ensurePreviewBundle(c, w); done++; } catch (Throwable ignored) {}
        }
    }

    /* ── app updates ── */
    static long myVersion(Context c) {
        try { return c.getPackageManager().getPackageInfo(c.getPackageName(), 0).getLongVersionCode(); }
        catch (Exception e) { return 0; }
    }

    static boolean updateAvailable(Context c) {
        SharedPreferences sp = PackStore.prefs(c);
        // myVersion returns 0 on failure, so any positive offered version code then counts as
        // newer.
        return sp.getInt(K_APP_VC, 0) > myVersion(c) && sp.getString(K_APP_URL, null) != null;
    }

    static boolean updateDownloaded(Context c) {
        SharedPreferences sp = PackStore.prefs(c);
        File apk = new File(new File(c.getCacheDir(), "updates"),
                "parallax-v" + sp.getInt(K_APP_VC, 0) + ".apk");
        // Checked by length only; downloadUpdate still compares the hash before reusing the file.
        // The -1 default means a missing byte count never matches a real file.
        return apk.isFile() && apk.length() == sp.getLong(K_APP_BYTES, -1);
    }

    /** Downloads the offered apk into the cache, reusing an already verified copy. */
    static synchronized File downloadUpdate(Context c, Progress pr) throws Exception {
        SharedPreferences sp = PackStore.prefs(c);
        int vc = sp.getInt(K_APP_VC, 0);
        String url = sp.getString(K_APP_URL, null);
        if (url == null) throw new IOException("No update");
        File dir = new File(c.getCacheDir(), "updates");
        dir.mkdirs();
        // The file name carries the offered version code, so a newer offer never reuses an older
        // cached apk.
        File apk = new File(dir, "parallax-v" + vc + ".apk");
        String sha = sp.getString(K_APP_SHA, "");
        // A cached copy whose hash matches the stored sha256 is returned without any network
        // access.
        if (apk.isFile() && sha.equalsIgnoreCase(sha256(apk))) return apk;
        download(resolve(url), apk, sha, sp.getLong(K_APP_BYTES, 0), pr);
        return apk;
    }

    /** Launch the system installer for the cached, verified apk. The session is abandoned
     * when writing or committing fails. */
    static void install(Activity a, File apk) throws IOException {
        PackageInstaller installer = a.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        params.setAppPackageName(a.getPackageName());
        params.setSize(apk.length());
        // From API 31 the session asks to skip the user prompt; the system may still ask.
        if (Build.VERSION.SDK_INT >= 31)
            params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
        int id = installer.createSession(params);
        try (PackageInstaller.Session session = installer.openSession(id)) {
            try {
                try (OutputStream out = session.openWrite("base.apk", 0, apk.length());
                     InputStream in = new FileInputStream(apk)) {
                    byte[] buf = new byte[65536];
                    int r;
                    while ((r = in.read(buf)) > 0) out.write(buf, 0, r);
                    // fsync before commit, so the written bytes are durable when the installer
                    // reads them.
                    session.fsync(out);
                }
                // The session id as request code keeps each session's PendingIntent distinct. From
                // API 31 mutability must be stated, and the installer needs a mutable intent to
                // add its status extras.
                PendingIntent status = PendingIntent.getActivity(a, id,
                        new Intent(a, MainActivity.class).setAction(ACTION_INSTALL_STATUS),
                        Build.VERSION.SDK_INT >= 31
                                ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE
                                : PendingIntent.FLAG_UPDATE_CURRENT);
                session.commit(status.getIntentSender());
            } catch (IOException | RuntimeException e) {
                session.abandon();
                throw e;
            }
        }
    }

    static boolean canNotify(Context c) {
        // POST_NOTIFICATIONS is a runtime permission only from API 33; below that, posting needs
        // no grant.
        return Build.VERSION.SDK_INT < 33
                || c.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED;
    }

    static void notifyResult(Context c, Result res) {
        if (!canNotify(c)) return;
        NotificationManager nm = c.getSystemService(NotificationManager.class);
        if (nm == null) return;
        nm.createNotificationChannel(new NotificationChannel(CHANNEL, "New wallpapers",
                NotificationManager.IMPORTANCE_DEFAULT));
        PendingIntent pi = PendingIntent.getActivity(c, 1,
                new Intent(c, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // The channel is created even when nothing is new; only posting is skipped.
        if (res.newKeys.isEmpty()) return;
        // A fixed id of 201, so a later result replaces the previous notification instead of
        // stacking.
        nm.notify(201, new Notification.Builder(c, CHANNEL)
                .setSmallIcon(R.drawable.ic_notify)
                .setColor(MainActivity.GOLD)
                .setContentTitle(res.newKeys.size() + " new wallpapers ✓")
                .setContentText(TextUtils.join(" · ", res.newPacks)
                        + " · tap to see them")
                .setContentIntent(pi).setAutoCancel(true).build());
    }

    /** The text from the first 'V' up to the following ')', e.g. "1.0 (V68)" -> "V68";
     * otherwise "V<versionCode>". */
    static String shortVersion(String versionName, int versionCode) {
        if (versionName != null) {
            int start = versionName.indexOf("V");
            int end = versionName.indexOf(')', start);
            // For example, a versionName of "2.0" with versionCode 70 has no 'V' and gives "V70".
            if (start >= 0 && end > start) return versionName.substring(start, end);
        }
        return "V" + versionCode;
    }

    /** A file under BASE, cached in filesDir/cloud and revalidated by ETag. Network
     * failures fall back to the cached copy; without one the file is not found. */
    static InputStream cloudFile(Context c, String name) throws IOException {
        File f = new File(new File(c.getFilesDir(), "cloud"), name);
        File etag = new File(f.getPath() + ".etag");
        try {
            HttpURLConnection con = (HttpURLConnection) new URL(BASE + name.replace(" ", "%20")).openConnection();
            con.setConnectTimeout(4000);
            con.setReadTimeout(15000);
            con.setUseCaches(false);
            con.setRequestProperty("User-Agent", "Parallax-Android");
            // If-None-Match is sent only when both the body and its tag are cached. A 304 is not
            // 200, so the cached copy is then served unchanged.
            if (f.isFile() && etag.isFile())
                con.setRequestProperty("If-None-Match",
                        new String(Files.readAllBytes(etag.toPath()), StandardCharsets.UTF_8));
            if (con.getResponseCode() == 200) {
                f.getParentFile().mkdirs();
                // A nanoTime suffix gives each writer its own part file, so concurrent fetches of
                // the same name do not write into one file.
                File part = new File(f.getPath() + ".part" + Long.toHexString(System.nanoTime()));
                try (InputStream in = con.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                    byte[] buf = new byte[16384];
                    long total = 0;
                    int r;
                    while ((r = in.read(buf)) > 0) {
                        out.write(buf, 0, r);
                        total += r;
                        // A 16 MiB cap; exceeding it is an IOException and falls through to the
                        // cached copy.
                        if (total > 16L * 1024 * 1024) throw new IOException("Too large");
                    }
                } catch (IOException e) { part.delete(); con.disconnect(); throw e; }
                // When the rename fails the part file is removed, and any earlier cached copy
                // stays in place.
                if (!part.renameTo(f)) part.delete();
                String tag = con.getHeaderField("ETag");
                if (tag != null) Files.write(etag.toPath(), tag.getBytes(StandardCharsets.UTF_8));
            }
            con.disconnect();
        } catch (IOException ignored) { /* offline or failed: use the cached copy */ }
        if (!f.isFile()) throw new FileNotFoundException(name);
        return new FileInputStream(f);
    }

    /* ── minimal HTTPS GET, strictly bounded ── */
    private static HttpURLConnection open(String url) throws IOException {
        return open(url, null);
    }

    private static HttpURLConnection open(String url, String statsId) throws IOException {
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        con.setConnectTimeout(15000);
        con.setReadTimeout(30000);
        // HttpURLConnection does not follow a redirect that switches between http and https.
        con.setInstanceFollowRedirects(true);
        con.setUseCaches(false);
        con.setRequestProperty("User-Agent", "Parallax-Android");
        con.setRequestProperty("Cache-Control", "no-cache");
        if (statsId != null) con.setRequestProperty(StatsPing.HEADER, statsId);
        // Any status other than 200, including 304 and 204, is an error here.
        int code = con.getResponseCode();
        if (code != 200) {
            con.disconnect();
            throw new IOException("Cloud error " + code);
        }
        return con;
    }

    static byte[] get(String url, int max) throws IOException {
        return get(url, max, null);
    }

    static byte[] get(String url, int max, String statsId) throws IOException {
        HttpURLConnection con = open(url, statsId);
        try (InputStream in = con.getInputStream()) {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] buf = new byte[16384];
            int r;
            while ((r = in.read(buf)) > 0) {
                bo.write(buf, 0, r);
                // The size is checked after each write, so up to one 16 KiB chunk past max is
                // buffered before the abort.
                if (bo.size() > max) throw new IOException("Too large");
            }
            return bo.toByteArray();
        } finally {
            con.disconnect();
        }
    }

    /** Streams url into dest through a temporary part file, SHA-256 folded inline; the
     * result replaces dest only when the digest matches sha. */
    static void download(String url, File dest, String sha, long size, Progress pr) throws Exception {
        File part = new File(dest.getPath() + "." + Long.toHexString(System.nanoTime()) + ".part");
        HttpURLConnection con = open(url);
        long length = con.getContentLengthLong();
        // A missing Content-Length falls back to the catalog's byte count; when both are 0, no
        // progress is reported.
        if (length <= 0) length = size;
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        try {
            try (InputStream in = con.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buf = new byte[65536];
                int lastPct = -1;
                long total = 0;
                int r;
                while ((r = in.read(buf)) > 0) {
                    out.write(buf, 0, r);
                    md.update(buf, 0, r);
                    total += r;
                    // A fixed 600 MiB ceiling, applied whatever size the catalog states.
                    if (total > 600L * 1024 * 1024) throw new IOException("Too large");
                    if (pr != null && length > 0) {
                        // For example, 30 MiB received of 120 gives 25. The value is capped at 100
                        // when the server sends more than announced, and only changes are
                        // reported.
                        int pct = (int) Math.min(100, total * 100 / length);
                        if (pct != lastPct) {
                            pr.on(null, pct);
                            lastPct = pct;
                        }
                    }
                }
            }
        } catch (Exception e) {
            part.delete();
            throw e;
        } finally {
            con.disconnect();
        }
        String got = hex(md.digest());
        // On a null or mismatched digest the part file is deleted and dest is left as it was.
        if (sha == null || !got.equalsIgnoreCase(sha)) {
            part.delete();
            throw new IOException("Download damaged, try again");
        }
        // dest is removed first, so the rename only has to create it.
        if (dest.exists()) dest.delete();
        if (!part.renameTo(dest)) throw new IOException("Cannot save download");
    }

    /** Hex SHA-256 of a file, or "" when it cannot be read. */
    static String sha256(File f) {
        try (InputStream in = new FileInputStream(f)) {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] buf = new byte[65536];
            int r;
            while ((r = in.read(buf)) > 0) md.update(buf, 0, r);
            return hex(md.digest());
        } catch (Exception e) {
            return "";
        }
    }

    static String hex(byte[] d) {
        StringBuilder sb = new StringBuilder();
        // A negative byte still prints as two digits; for example, -1 gives "ff".
        for (byte x : d) sb.append(String.format(Locale.ROOT, "%02x", x));
        return sb.toString();
    }
}
