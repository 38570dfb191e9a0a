/*
 * Robolectric tests that drive MainActivity through Host.call and check what comes out of it:
 * scripts recorded in HostWebView.scripts, saved preferences, private fields read by reflection,
 * permission requests, started activities and whether the activity is finishing. setUp clears
 * static state before each test, because that state lives on between tests in the same process.
 * Each call to the activity is followed by Host.settle before anything is checked, and open can
 * stop before the page reports ready, which is what the deep-link and back tests need.
 */
package com.lorvabex.parallax;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowWebView;

/** Jobs 13 to 17: what the activity does for the page and for Android around it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {HostWebView.class})
public class ActivityTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Catalog, UiStore and the recorded scripts are static, so each is reset here to keep one
        // test's state out of the next.
        Catalog.invalidate();
        Cloud.BASE = "https://localhost:1/"; // no origin on this machine: the sync fails
        UiStore.served(0);
        HostWebView.scripts.clear();
    }

    // With ready false the page never reports ready; the deep-link and back tests check that
    // state.
    private ActivityController<MainActivity> open(Intent i, boolean ready) throws Exception {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, i).setup();
        Host.settle();
        if (ready) {
            Host.call(c.get(), "ready");
            Host.settle();
        }
        return c;
    }

    private MainActivity ready() throws Exception {
        return open(null, true).get();
    }

    // getDeclaredField looks only at the runtime class itself, so the field has to be declared
    // there and not in a superclass.
    private static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    // The shared list is locked while it is copied, then filtered by substring.
    private static List<String> scripts(String part) {
        List<String> out = new ArrayList<>();
        synchronized (HostWebView.scripts) {
            for (String s : HostWebView.scripts) if (s.contains(part)) out.add(s);
        }
        return out;
    }

    private static Intent link(String url) {
        // setClass makes the VIEW intent explicit so that it reaches MainActivity.
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                .setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
    }

    @Test
    public void deepLinkIsTakenOnceThenSentToReadyPage() throws Exception {
        ActivityController<MainActivity> c = open(link("parallax://wall/dusk"), false);
        // takeLink hands out the launch link once and returns null from then on.
        assertEquals("parallax://wall/dusk", Host.call(c.get(), "takeLink"));
        assertNull(Host.call(c.get(), "takeLink"));
        Host.call(c.get(), "ready");
        Host.settle();
        c.newIntent(link("parallax://wall/aurora"));
        Host.settle();
        // The singleton list shows that the first link isn't sent again after ready, and that the
        // later link reaches the page as one openLink call with a JSON-quoted URL.
        assertEquals(Collections.singletonList("window.P&&P.openLink&&P.openLink("
                + JSONObject.quote("parallax://wall/aurora") + ")"), scripts("openLink"));
    }

    @Test
    public void settingsClampSaveAndReachTheirUsers() throws Exception {
        MainActivity a = ready();
        // 7 is stored as 3 and -2 as 0, so strength is kept within 0 to 3.
        Host.call(a, "setStrength", 7);
        assertEquals(3, PackStore.prefs(app).getInt("strength", -1));
        Host.call(a, "setStrength", -2);
        assertEquals(0, PackStore.prefs(app).getInt("strength", -1));

        Host.call(a, "setInvert", true);
        assertTrue(PackStore.prefs(app).getBoolean("invert", false));
        assertTrue(((TiltTracker) field(a, "tilt")).invert);
        // A fresh activity reads invert back from preferences.
        assertTrue(((TiltTracker) field(open(null, false).get(), "tilt")).invert); // restored

        EngineConfig.highRefresh = true;
        Host.call(a, "setFps", "normal");
        Host.settle();
        assertEquals(false, field(a, "fast"));
        Host.call(a, "setFps", "smooth");
        Host.settle();
        assertEquals(true, field(a, "fast"));
        EngineConfig.highRefresh = false; // the engine config may forbid it
        Host.call(a, "setFps", "smooth");
        Host.settle();
        EngineConfig.highRefresh = true;
        assertEquals(false, field(a, "fast"));
    }

    @Test
    public void savedParticleLevelIsAppliedAtLaunch() throws Exception {
        // A new process: the level is MEDIUM and none has been set; the page chose "off" before.
        ParticleLevel.set("medium");
        // Clearing the private flag makes the activity treat the level as never set, so it takes
        // the saved "off" at launch.
        Field known = ParticleLevel.class.getDeclaredField("known");
        known.setAccessible(true);
        known.setBoolean(null, false);
        PackStore.prefs(app).edit().putString(ParticleLevel.KEY, "off").commit();
        open(null, false);
        assertEquals(ParticleLevel.OFF, ParticleLevel.percent());
    }

    @Test
    public void tiltReachesThePageOnlyWhileResumed() throws Exception {
        // Registering a game rotation vector sensor gives the activity something to listen to.
        Sensor s = ShadowSensor.newInstance(Sensor.TYPE_GAME_ROTATION_VECTOR);
        ShadowSensorManager sm = shadowOf(app.getSystemService(SensorManager.class));
        sm.addSensor(s);
        ActivityController<MainActivity> c = open(null, true);
        turn(sm, s);
        List<String> tilts = scripts("P.tilt(");
        assertFalse(tilts.isEmpty());
        // Captures the two signed decimal arguments of the first tilt call.
        Matcher m = Pattern.compile("P\\.tilt\\((-?[\\d.]+),(-?[\\d.]+)\\)").matcher(tilts.get(0));
        assertTrue(tilts.get(0), m.find());
        // At least one axis has to move after the turn.
        assertTrue(tilts.get(0), Float.parseFloat(m.group(1)) != 0 || Float.parseFloat(m.group(2)) != 0);

        c.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // a frame in flight ends
        // Only scripts sent after the pause are checked.
        HostWebView.scripts.clear();
        turn(sm, s);
        assertTrue(scripts("P.tilt(").isEmpty());
    }

    /** The device rests, then turns about 11 degrees; frames follow as time passes. */
    private static void turn(ShadowSensorManager sm, Sensor s) {
        // A rest sample at timestamp 1 comes first, then a slightly rotated quaternion at
        // timestamp 2.
        sm.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(s).setValues(new float[]{0f, 0f, 0f, 1f}).setTimestamp(1).build());
        sm.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(s).setValues(new float[]{0.1f, 0.05f, 0f, 0.99f}).setTimestamp(2).build());
        // 200 ms of main-looper time lets the frames that follow run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    @Test
    public void notificationAnswerReachesThePage() throws Exception {
        MainActivity a = ready();
        Host.call(a, "askNotifications");
        Host.settle();
        ShadowActivity.PermissionsRequest p = shadowOf(a).getLastRequestedPermission();
        assertNotNull(p);
        assertEquals(Collections.singletonList(Manifest.permission.POST_NOTIFICATIONS),
                java.util.Arrays.asList(p.requestedPermissions));
        // Denied and an empty result, as sent when a request is cancelled, are both reported as
        // false; only granted is reported as true.
        a.onRequestPermissionsResult(p.requestCode, p.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        a.onRequestPermissionsResult(p.requestCode, p.requestedPermissions, new int[0]);
        a.onRequestPermissionsResult(p.requestCode, p.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(List.of("window.P&&P.onPermission&&P.onPermission('notifications',false)",
                "window.P&&P.onPermission&&P.onPermission('notifications',false)",
                "window.P&&P.onPermission&&P.onPermission('notifications',true)"), scripts("onPermission"));
        // Once granted, asking again only reports it.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        HostWebView.scripts.clear();
        Host.call(a, "askNotifications");
        Host.settle();
        // The same request object means that no new request was made.
        assertSame(p, shadowOf(a).getLastRequestedPermission());
        assertEquals(List.of("window.P&&P.onPermission&&P.onPermission('notifications',true)"),
                scripts("onPermission"));
    }

    @Test
    public void backGoesToThePageOnceReady() throws Exception {
        MainActivity early = open(null, false).get();
        // Before the page is ready, back finishes the activity at once.
        early.onBackPressed();
        assertTrue(early.isFinishing());

        MainActivity a = ready();
        ShadowWebView w = shadowOf(Host.web(a));
        a.onBackPressed();
        // Once the page is ready, back asks it to handle the press; "1" keeps the activity open
        // and "0" finishes it.
        assertEquals("(window.P&&P.back())?1:0", w.getLastEvaluatedJavascript());
        assertFalse(a.isFinishing());
        w.getLastEvaluatedJavascriptCallback().onReceiveValue("1");
        assertFalse(a.isFinishing());
        a.onBackPressed();
        w.getLastEvaluatedJavascriptCallback().onReceiveValue("0");
        assertTrue(a.isFinishing());
    }

    @Test
    public void linksOutStartViewAndExitFinishes() throws Exception {
        MainActivity a = ready();
        ShadowActivity sa = shadowOf(a);
        Host.call(a, "openUrl", "https://example.org/about");
        Host.settle();
        Intent i = sa.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("https://example.org/about", i.getDataString());

        WebView web = Host.web(a);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Outside URLs are taken from the WebView and opened with a VIEW intent, while the app's
        // own Shell.BASE pages load in place and start nothing.
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://example.org/")));
        i = sa.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("https://example.org/", i.getDataString());
        assertFalse(client.shouldOverrideUrlLoading(web, request(Shell.BASE + "ui/index.html")));
        assertNull(sa.getNextStartedActivity());

        Host.call(a, "exit");
        Host.settle();
        assertTrue(a.isFinishing());
    }

    // A fixed main-frame GET made with a gesture, with no redirect and no headers, for any URL.
    private static WebResourceRequest request(String url) {
        Uri u = Uri.parse(url);
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return u; }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }
}
