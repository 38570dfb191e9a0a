/*
 * Robolectric tests of first launch and of the local shell that serves the page. Launch seeds the
 * catalogue file, loads the bundled UI as version 1 and schedules the cloud job; a "ready" call
 * then stores version 1 as good. A downloaded UI version that stays silent is marked bad between
 * 8.9 and 9.1 seconds after launch, and the bundled page is loaded instead. The bundled version is
 * never marked bad. Shell tests fetch paths through Host.get and check status, MIME type,
 * Cache-Control, and that traversal and foreign hosts are refused. setUp resets the catalogue
 * cache, the cloud base, the served UI version and the recorded scripts, so every launch starts
 * alike.
 */
package com.lorvabex.parallax;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.job.JobScheduler;
import android.os.Looper;
import android.webkit.WebResourceResponse;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Jobs 1 (launch) and 2 (Shell). No cloud: the boot sync fails, which launch must survive. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {HostWebView.class})
public class LaunchTest {

    // The loaded URL ends in the UI version, e.g. PAGE + "1" for the bundled UI or PAGE + "2" for
    // a downloaded v2.
    private static final String PAGE = "https://appassets.androidplatform.net/ui/index.html?v=";
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Catalog.invalidate();
        Cloud.BASE = "https://localhost:1/"; // no origin on this machine: the sync fails
        UiStore.served(0);
        HostWebView.scripts.clear();
    }

    // settle() lets the boot work finish before any assertion, including the sync that fails
    // against the unreachable base.
    private Activity launch() throws Exception {
        Activity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.settle();
        return a;
    }

    // Only the most recent load is kept, so after a fallback this returns the bundled page's URL.
    private static String url(Activity a) throws Exception {
        return shadowOf(Host.web(a)).getLastLoadedUrl();
    }

    private static String body(WebResourceResponse r) throws Exception {
        return new String(r.getData().readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    public void firstLaunchSeedsLoadsSchedulesAndReadyMarksGood() throws Exception {
        Activity a = launch();
        assertTrue(Catalog.file(app).isFile());
        // The catalogue file exists right after launch, with no sync succeeding, and the cloud job
        // is pending.
        assertEquals(PAGE + "1", url(a));
        assertNotNull(app.getSystemService(JobScheduler.class).getPendingJob(CloudJobService.JOB_ID));

        Host.call(a, "ready");
        Host.settle();
        assertEquals(1, PackStore.prefs(app).getInt(UiStore.K_GOOD, 0));
        JSONArray b = new JSONObject((String) Host.call(a, "state")).getJSONArray("builtins");
        String ids = "";
        for (int i = 0; i < b.length(); i++) ids += b.getJSONObject(i).getString("id") + " ";
        assertTrue(ids, ids.contains("dusk ") && ids.contains("aurora "));
        for (String id : new String[]{"dusk", "aurora"}) {
            // Each builtin's pack.json is reachable at /w/<id>/f/pack.json and has at least one
            // layer.
            WebResourceResponse r = Host.get(a, "/w/" + id + "/f/pack.json");
            assertEquals(200, r.getStatusCode());
            assertTrue(new JSONObject(body(r)).getJSONArray("layers").length() > 0);
        }
        // A page that said ready is never condemned later.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(9000));
        assertTrue(UiStore.bad(app).isEmpty());
        assertEquals(PAGE + "1", url(a));
    }

    @Test
    public void silentDownloadedUiIsMarkedBadAndBundledLoads() throws Exception {
        // An index.html in a v2 folder under UiStore.root is enough for launch to load version 2
        // instead of the bundled one.
        File v2 = new File(UiStore.root(app), "v2");
        v2.mkdirs();
        try (FileOutputStream o = new FileOutputStream(new File(v2, "index.html"))) {
            o.write("<html><head></head><body>v2</body></html>".getBytes(StandardCharsets.UTF_8));
        }
        Activity a = launch();
        assertEquals(PAGE + "2", url(a));
        // The 8900 and 200 ms steps bracket the silence deadline: nothing is bad at 8.9 s, while
        // by 9.1 s version 2 is bad and version 1 is loaded.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(8900));
        assertTrue(UiStore.bad(app).isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(Collections.singleton("2"), UiStore.bad(app));
        assertEquals(PAGE + "1", url(a));
        // The bundled version is never condemned, even when it stays silent too.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10_000));
        assertEquals(Collections.singleton("2"), UiStore.bad(app));
        assertEquals(PAGE + "1", url(a));
    }

    @Test
    public void shellServesEachKindWithTypeAndCache() throws Exception {
        Activity a = launch();
        // The page and the UI files are served no-store, while pack files carry max-age=86400, one
        // day. The index also gets a base href at /ui/v1/, so its relative links resolve into the
        // versioned folder.
        WebResourceResponse r = Host.get(a, "/ui/index.html");
        assertEquals(200, r.getStatusCode());
        assertEquals("text/html", r.getMimeType());
        assertEquals("no-store", r.getResponseHeaders().get("Cache-Control"));
        assertTrue(body(r).contains("<base href=\"/ui/v1/\">"));

        r = Host.get(a, "/ui/v1/app.css");
        assertEquals(200, r.getStatusCode());
        assertEquals("text/css", r.getMimeType());
        assertEquals("no-store", r.getResponseHeaders().get("Cache-Control"));
        assertTrue(body(r).length() > 0);

        r = Host.get(a, "/w/dusk/f/sky.png");
        assertEquals(200, r.getStatusCode());
        assertEquals("image/png", r.getMimeType());
        assertEquals("max-age=86400", r.getResponseHeaders().get("Cache-Control"));
    }

    @Test
    public void shellRefusesUnsafePathsAndOtherHosts() throws Exception {
        Activity a = launch();
        // The paths try to climb out of their root with "..", encoded dots, encoded slash or
        // backslash, or they name a missing file, wall or route. Each must give 404 with an empty
        // body.
        for (String p : new String[]{"/ui/v1/../../catalog.json", "/ui/%2E%2E/version.txt",
                "/ui/v1/a%2F..%2Findex.html", "/w/..%2Fdusk/f/pack.json", "/w/dusk/f/..%5Cpack.json",
                "/w/dusk/f/nope.png", "/w/nope/f/pack.json", "/nothing/here"}) {
            WebResourceResponse r = Host.get(a, p);
            assertEquals(p, 404, r.getStatusCode());
            assertEquals(p, 0, r.getData().readAllBytes().length);
        }
        // Another host is refused with 403, and the body must not contain the page.
        for (String p : new String[]{"https://example.org/ui/index.html"}) {
            WebResourceResponse r = Host.get(a, p);
            assertEquals(p, 403, r.getStatusCode());
            assertFalse(body(r).contains("<html"));
        }
    }
}
