/*
 * Tests the cloud sync against a local server started from a temporary copy of stubs/cloud; each
 * test edits that copy's catalog.json with wall, drop and save, and adds downloadable files
 * through offer. Results are read from the page's P.onSynced, P.onProgress and P.onFull scripts,
 * from files under the app's files and cache folders, from the requests the server saw, and from
 * notifications posted by CloudJobService. setUp points the saved cloud base at the server before
 * any activity starts, and tearDown stops the server after each test.
 */
package com.lorvabex.parallax;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** Jobs 4, 5, 6 and 18 and Shell's /cloud/ through the stand-in cloud (issue 5). Each test
 *  serves its own copy of stubs/cloud and edits its catalog.json. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {HostWebView.class})
public class CloudTest {

    // Sixteen lowercase hex characters; the withholding test shows that an uppercase copy or a
    // 15-character one is not sent.
    static final String AID = "0123456789abcdef";

    Application app;
    File dir;
    JSONObject cat;
    CloudStub stub;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        synchronized (HostWebView.scripts) { HostWebView.scripts.clear(); }
        Catalog.invalidate();
        UiStore.served(0);
        // A fresh temporary copy per test keeps edits out of the shared stubs folder.
        dir = Files.createTempDirectory("cloud").toFile();
        for (String f : new String[]{"catalog.json", "walls", "src/forest/full"}) copy(new File("stubs/cloud", f), new File(dir, f));
        cat = new JSONObject(new String(Files.readAllBytes(new File(dir, "catalog.json").toPath()), StandardCharsets.UTF_8));
        stub = CloudStub.start(dir);
        // The base is saved before any activity starts, so the first sync already asks this
        // server.
        PackStore.prefs(app).edit().putString(Cloud.K_BASE, stub.base()).commit();
    }

    @After
    public void tearDown() throws Exception { stub.stop(); }

    @Test
    public void refreshCountsNewWalls() throws Exception {
        // Lagoon is held back from the first catalogue so that adding it later makes one new wall.
        JSONObject lagoon = drop("lagoon");
        save(dir, cat);
        MainActivity a = open().get();
        assertEquals(0, synced().getInt("newCount"));       // a first sync counts nothing
        cat.getJSONArray("wallpapers").put(lagoon);
        save(dir, cat);
        JSONObject r = refresh(a);
        assertTrue(r.getBoolean("ok"));
        assertEquals(1, r.getInt("newCount"));
    }

    @Test
    public void failedSyncReportsNotOk() throws Exception {
        MainActivity a = open().get();
        assertTrue(synced().getBoolean("ok"));
        new File(dir, "catalog.json").delete();              // 404
        assertFalse(refresh(a).getBoolean("ok"));
        stub.stop();                                          // no origin at all
        assertFalse(refresh(a).getBoolean("ok"));
    }

    @Test
    public void newerUiIsInstalledAndServed() throws Exception {
        MainActivity a = open().get();
        byte[] z = zip("index.html", "<html><head></head><body>remote v2</body></html>".getBytes());
        // The offer gives the zip's real hash and size, and the catalogue adds version 2 and core
        // 11.
        cat.put("ui", offer(dir, "ui/ui-2.zip", z).put("zip", "ui/ui-2.zip").put("version", 2).put("core", 11));
        save(dir, cat);
        assertTrue(refresh(a).getBoolean("uiUpdated"));
        assertTrue(new File(app.getFilesDir(), "ui/v2/index.html").isFile());
        String html = new String(Host.get(a, "/ui/index.html").getData().readAllBytes(), StandardCharsets.UTF_8);
        // The served index gains a base tag pointing at the installed version's folder.
        assertTrue(html, html.contains("<base href=\"/ui/v2/\">") && html.contains("remote v2"));
    }

    @Test
    public void fetchFullDownloadsWithProgress() throws Exception {
        // The stand-in's forest zip with a 1 MB entry more, so the download takes many reads.
        List<Object> entries = new ArrayList<>();
        for (File f : new File(dir, "src/forest/full").listFiles()) {
            entries.add("forest/" + f.getName());
            entries.add(Files.readAllBytes(f.toPath()));
        }
        // Random bytes barely compress, so the zip stays about 1 MB; seed 7 makes it the same on
        // every run.
        byte[] pad = new byte[1 << 20];
        new Random(7).nextBytes(pad);
        entries.add("forest/pad.bin");
        entries.add(pad);
        wall("forest").put("full", offer(dir, "walls/forest-full.zip", zip(entries.toArray()))
                .put("zip", "walls/forest-full.zip"));
        save(dir, cat);
        MainActivity a = open().get();
        Host.call(a, "fetchFull", "forest");
        Host.settle();
        List<Integer> pcts = new ArrayList<>();
        // Keeps only the number before the closing parenthesis of each progress call.
        for (String s : scripts("P.onProgress(\"forest\",")) pcts.add(Integer.parseInt(s.replaceAll("\\D*(\\d+)\\)$", "$1")));
        assertTrue(pcts.toString(), pcts.size() > 2 && pcts.get(pcts.size() - 1) == 100);
        // Each percentage is a multiple of 5 and higher than the one before, ending at 100.
        for (int i = 0; i < pcts.size(); i++) assertTrue(pcts.toString(), pcts.get(i) % 5 == 0 && (i == 0 || pcts.get(i) > pcts.get(i - 1)));
        assertEquals(List.of("window.P&&P.onFull(\"forest\",true)"), scripts("P.onFull"));
        assertTrue(new File(app.getFilesDir(), "packs/forest/pack.json").isFile());
        assertEquals("[\"forest\"]", new JSONObject((String) Host.call(a, "state")).getJSONArray("full").toString());
    }

    @Test
    public void fetchFullWithWrongShaLeavesNothing() throws Exception {
        // A hash that doesn't match the downloaded bytes.
        wall("forest").getJSONObject("full").put("sha256", "0".repeat(64));
        save(dir, cat);
        MainActivity a = open().get();
        Host.call(a, "fetchFull", "forest");
        Host.settle();
        assertEquals(List.of("window.P&&P.onFull(\"forest\",false)"), scripts("P.onFull"));
        assertFalse(new File(app.getFilesDir(), "packs/forest").exists());
        // The download folder is left empty as well as the pack folder.
        assertEquals(0, new File(app.getCacheDir(), "dl").list().length);
    }

    @Test
    public void movedDropsWallFilesButNotTheSelectedOne() throws Exception {
        MainActivity a = open().get();
        Host.call(a, "fetchFull", "forest");
        Host.call(a, "fetchFull", "lagoon");
        Host.settle();
        // Lagoon becomes the selected pack before the catalogue moves both walls away.
        PackStore.prefs(app).edit().putString("pack", "file:lagoon").commit();
        drop("forest");
        drop("lagoon");
        cat.put("moved", new JSONObject().put("forest", "forest2").put("lagoon", "lagoon2"));
        save(dir, cat);
        assertTrue(refresh(a).getBoolean("ok"));
        assertFalse(new File(app.getFilesDir(), "packs/forest").exists());
        // The unselected forest is deleted, while the selected lagoon keeps its files.
        assertTrue(new File(app.getFilesDir(), "packs/lagoon/pack.json").isFile());
    }

    @Test
    public void cloudFileIsServedThenCached() throws Exception {
        Files.write(new File(dir, "notes.txt").toPath(), "from the origin".getBytes());
        MainActivity a = open().get();
        assertEquals("from the origin", new String(Host.get(a, "/cloud/notes.txt").getData().readAllBytes()));
        stub.stop();
        // With the server stopped, the same file still comes back, now from the cache.
        assertEquals("from the origin", new String(Host.get(a, "/cloud/notes.txt").getData().readAllBytes()));
    }

    @Test
    public void jobNotifiesNewWallsAndSendsInstallId() throws Exception {
        // The permission is granted so that the job is able to post a notification.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        PackStore.prefs(app).edit().putString("ui.aid", AID).commit();
        cat.put("stats", true);
        JSONObject lagoon = drop("lagoon");
        save(dir, cat);
        job();                                                // first sync: nothing is new
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        assertEquals(0, shadowOf(nm).getAllNotifications().size());
        cat.getJSONArray("wallpapers").put(lagoon);
        save(dir, cat);
        job();
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("1 new wallpapers ✓", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The server records the catalogue request path along with the install id header.
        assertEquals("/catalog.json X-PX-A=" + AID, lastCatalogAsk());
        assertTrue(new File(app.getFilesDir(), "previews/lagoon/pack.json").isFile());
    }

    @Test
    public void jobWithholdsInstallIdOutsideStatsRules() throws Exception {
        SharedPreferences p = PackStore.prefs(app);
        p.edit().putString("ui.aid", AID).commit();
        cat.put("stats", true);
        save(dir, cat);
        job();                                                // no cached catalogue yet
        assertEquals("/catalog.json", lastCatalogAsk());
        // Three cases that withhold the id: uppercase hex, 15 characters, and stats switched off.
        for (String[] kv : new String[][]{{"ui.aid", "0123456789ABCDEF"}, {"ui.aid", "0123456789abcde"}, {"ui.stats", "off"}}) {
            p.edit().putString("ui.aid", AID).remove("ui.stats").putString(kv[0], kv[1]).commit();
            job();
            assertEquals(kv[1], "/catalog.json", lastCatalogAsk());
        }
        p.edit().putString("ui.aid", AID).remove("ui.stats").commit();
        cat.remove("stats");
        save(dir, cat);
        job();                                                // the cached one still says true
        assertEquals("/catalog.json X-PX-A=" + AID, lastCatalogAsk());
        // The catalogue cached by the previous job no longer sets stats, so the id is withheld.
        job();
        assertEquals("/catalog.json", lastCatalogAsk());
    }

    /* ---- the host's side ---- */

    /** The launcher starting MainActivity and its page reporting ready, all work done. */
    static ActivityController<MainActivity> open() throws Exception {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        Host.settle();
        Host.call(c.get(), "ready");
        Host.settle();
        // Empties the queue of started activities so that later checks see only new ones.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) { }
        return c;
    }

    static List<String> scripts(String part) {
        List<String> out = new ArrayList<>();
        synchronized (HostWebView.scripts) { for (String s : HostWebView.scripts) if (s.contains(part)) out.add(s); }
        return out;
    }

    /** The last P.onSynced argument. */
    static JSONObject synced() throws Exception {
        List<String> s = scripts("P.onSynced(");
        String last = s.get(s.size() - 1);
        // Takes the text between the first '(' and the last character, parses it as a one-item
        // JSON array to unquote the string, then parses that string: P.onSynced("{\"ok\":true}")
        // yields {"ok":true}.
        return new JSONObject(new JSONArray("[" + last.substring(last.indexOf('(') + 1, last.length() - 1) + "]").getString(0));
    }

    static JSONObject refresh(MainActivity a) throws Exception {
        // Clearing first means that synced fails when no new result comes in, instead of returning
        // an older one.
        synchronized (HostWebView.scripts) { HostWebView.scripts.clear(); }
        Host.call(a, "refresh");
        Host.settle();
        return synced();
    }

    /** JobScheduler running CloudJobService once. */
    static void job() throws Exception {
        CloudJobService job = Robolectric.setupService(CloudJobService.class);
        job.onStartJob(null);
        // Polls every 10 ms, up to 3000 times, which is about 30 seconds.
        for (int i = 0; i < 3000 && !shadowOf(job).getIsJobFinished(); i++) Thread.sleep(10);
        assertTrue(shadowOf(job).getIsJobFinished());
        assertFalse(shadowOf(job).getIsRescheduleNeeded());
    }

    String lastCatalogAsk() {
        String last = null;
        for (String s : stub.seen()) if (s.startsWith("/catalog.json")) last = s;
        return last;
    }

    JSONObject wall(String id) throws Exception {
        JSONArray ws = cat.getJSONArray("wallpapers");
        // An unknown id fails the test with that id as the message.
        for (int i = 0; i < ws.length(); i++) if (ws.getJSONObject(i).getString("id").equals(id)) return ws.getJSONObject(i);
        throw new AssertionError(id);
    }

    JSONObject drop(String id) throws Exception {
        JSONObject w = wall(id);
        JSONArray ws = cat.getJSONArray("wallpapers");
        // == compares identity, so only the object that wall returned is removed.
        for (int i = 0; i < ws.length(); i++) if (ws.get(i) == w) ws.remove(i);
        return w;
    }

    /* ---- the cloud's files ---- */

    static void save(File dir, JSONObject cat) throws Exception {
        Files.write(new File(dir, "catalog.json").toPath(), cat.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Writes bytes at path in the cloud; their real "sha256" and "bytes". */
    static JSONObject offer(File dir, String path, byte[] b) throws Exception {
        File f = new File(dir, path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), b);
        // %064x pads to 64 hex digits, keeping the leading zeros that BigInteger drops.
        String sha = String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(b)));
        return new JSONObject().put("sha256", sha).put("bytes", b.length);
    }

    /** A zip of name, bytes, name, bytes... */
    static byte[] zip(Object... nameBytes) throws Exception {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(bo)) {
            // Arguments come in pairs; an odd count fails when the missing bytes are read.
            for (int i = 0; i < nameBytes.length; i += 2) {
                z.putNextEntry(new ZipEntry((String) nameBytes[i]));
                z.write((byte[]) nameBytes[i + 1]);
            }
        }
        return bo.toByteArray();
    }

    static void copy(File from, File to) throws Exception {
        if (from.isDirectory()) {
            to.mkdirs();
            for (File f : from.listFiles()) copy(f, new File(to, f.getName()));
        } else {
            to.getParentFile().mkdirs();
            // Files.copy throws if the target already exists, so each test needs a fresh folder.
            Files.copy(from.toPath(), to.toPath());
        }
    }
}
