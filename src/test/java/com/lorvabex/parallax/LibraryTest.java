/*
 * Robolectric tests of the library calls the page makes. They cover the state lists of builtin,
 * local and fully downloaded walls, favourites and opened marks, the particle setting, the bounded
 * log, and setting a wall as live wallpaper per slot. Unlike the launch and file tests, setUp
 * starts CloudStub from stubs/cloud and stores its base under Cloud.K_BASE before the activity is
 * built, then sends "ready" and settles. close() stops the stub after each test.
 */
package com.lorvabex.parallax;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.service.wallpaper.WallpaperService;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Jobs 3 (library) and 7 (set as live wallpaper). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {HostWebView.class})
public class LibraryTest {

    private Application app;
    private CloudStub cloud;
    private MainActivity act;

    @Before
    public void open() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Catalog.invalidate();
        ParticleLevel.set(null);
        HostWebView.scripts.clear();
        cloud = CloudStub.start(new File("stubs/cloud"));
        // commit() writes synchronously, so the stub's base is stored before the activity is built
        // on the next line.
        prefs().edit().putString(Cloud.K_BASE, cloud.base()).commit();
        act = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        Host.call(act, "ready");
        Host.settle();
    }

    @After
    public void close() throws Exception { cloud.stop(); }

    private SharedPreferences prefs() { return PackStore.prefs(app); }

    private JSONObject state() throws Exception {
        return new JSONObject((String) Host.call(act, "state"));
    }

    // Takes either objects with an id or plain values, so one helper joins both kinds of list into
    // space-separated text.
    private String ids(JSONArray a) throws Exception {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < a.length(); i++) {
            Object o = a.get(i);
            b.append(o instanceof JSONObject ? ((JSONObject) o).getString("id") : o).append(' ');
        }
        return b.toString().trim();
    }

    @Test
    public void stateListsBuiltinsLocalAndFullWalls() throws Exception {
        // forest is a cloud wall of the synced catalogue; its full pack lands in files/packs/forest
        File forest = new File(app.getFilesDir(), "packs/forest");
        // forest is written straight into files/packs, so no download is needed for it to count as
        // a full wall.
        forest.mkdirs();
        Files.copy(new File("stubs/cloud/src/forest/full/pack.json").toPath(), new File(forest, "pack.json").toPath());
        File mine = new File(app.getFilesDir(), "packs/mine");
        mine.mkdirs();
        // mine is dusk's pack.json copied under a new folder, and it must show up in local with id
        // local-mine and key file:mine.
        try (java.io.InputStream in = app.getAssets().open("packs/dusk/pack.json")) {
            Files.copy(in, new File(mine, "pack.json").toPath());
        }
        // Invalidated after writing the files, so state is built from disk and not from the
        // catalogue read at launch.
        Catalog.invalidate();
        JSONObject s = state();
        assertEquals("aurora dusk", ids(s.getJSONArray("builtins")));
        assertEquals("local-mine", ids(s.getJSONArray("local")));
        assertEquals("file:mine", s.getJSONArray("local").getJSONObject(0).getString("key"));
        assertEquals("forest", ids(s.getJSONArray("full")));
    }

    @Test
    public void favouritesAndOpenedRoundTrip() throws Exception {
        // Only ids whose last setFav was true remain, so dusk drops out. Marking forest opened
        // twice still lists it once.
        Host.call(act, "setFav", "dusk", true);
        Host.call(act, "setFav", "aurora", true);
        Host.call(act, "setFav", "dusk", false);
        Host.call(act, "markOpened", "forest");
        Host.call(act, "markOpened", "forest");
        JSONObject s = state();
        assertEquals("aurora", ids(s.getJSONArray("favs")));
        assertEquals("forest", ids(s.getJSONArray("opened")));
    }

    @Test
    public void particleLevelReachesTheWallpaper() throws Exception {
        Host.call(act, "uiSet", "particles", "few");
        assertEquals(ParticleLevel.FEW, ParticleLevel.percent());
        assertEquals("few", Host.call(act, "uiGet", "particles"));
        // the engine restores the level from the saved page setting
        ParticleLevel.set(null);
        // setupService creates the service outside a wallpaper host so an engine can be made. Its
        // onCreate must restore FEW from the saved page setting after set(null) cleared the level.
        WallpaperService.Engine e = Robolectric.setupService(ParallaxWallpaperService.class).onCreateEngine();
        e.onCreate(e.getSurfaceHolder());
        assertEquals(ParticleLevel.FEW, ParticleLevel.percent());
        e.onDestroy();
    }

    @Test
    public void logKeepsNewestFirstAndStaysBounded() throws Exception {
        // Thirty entries of about 502 characters each, plus one more, go past the bound, so the
        // log is cut to exactly 8000 characters.
        String big = "x".repeat(500);
        for (int i = 0; i < 30; i++) Host.call(act, "log", i + big);
        Host.call(act, "log", "newest");
        String log = (String) Host.call(act, "logs");
        // The newest entry comes first, and each line starts with digits and a space.
        assertEquals(8000, log.length());
        String[] lines = log.split("\n");
        assertTrue(lines[0], lines[0].matches("\\d+ newest"));
        // Entry 29 was 502 characters but its line is under 412, so long entries are shortened
        // when logged.
        assertTrue(lines[1], lines[1].matches("\\d+ 29x+") && lines[1].length() < 400 + 12);
    }

    @Test
    public void setWallpaperForOpensPickerThenReportsLive() throws Exception {
        // The app's service is not the live wallpaper yet, so the cover slot and the shared pack
        // are both stored. The system picker then opens aimed at ParallaxWallpaperService, and the
        // page is told 'picker'.
        Host.call(act, "setWallpaperFor", "dusk", "cover");
        Host.settle();
        assertEquals("asset:dusk", prefs().getString("pack_cover", null));
        assertEquals("asset:dusk", prefs().getString("pack", null));
        Intent i = shadowOf(app).getNextStartedActivity();
        assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, i.getAction());
        assertEquals(new ComponentName(app, ParallaxWallpaperService.class),
                i.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT));
        assertTrue(HostWebView.scripts.contains("window.P&&P.onSet(\"dusk\",'picker')"));

        // setWallpaperComponent needs this permission granted in Robolectric before the app's
        // service can be made live.
        shadowOf(app).grantPermissions("android.permission.SET_WALLPAPER_COMPONENT");
        WallpaperManager.getInstance(app).setWallpaperComponent(new ComponentName(app, ParallaxWallpaperService.class));
        // With the service already live, only pack_cover changes. pack keeps dusk, no activity
        // starts, and the page is told 'live'.
        Host.call(act, "setWallpaperFor", "aurora", "cover");
        Host.settle();
        assertEquals("asset:aurora", prefs().getString("pack_cover", null));
        assertEquals("asset:dusk", prefs().getString("pack", null));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(HostWebView.scripts.contains("window.P&&P.onSet(\"aurora\",'live')"));
    }

    @Test
    public void setWallpaperSlotsAndUnknownWall() throws Exception {
        // After these two calls pack_main holds aurora and pack is still aurora: the cover call
        // for dusk did not change the shared pack.
        Host.call(act, "setWallpaperFor", "aurora", "main");
        Host.settle();
        Host.call(act, "setWallpaperFor", "dusk", "cover");
        Host.settle();
        assertEquals("asset:aurora", prefs().getString("pack_main", null));
        assertEquals("asset:aurora", prefs().getString("pack", null));
        // any other slot sets the shared pack and drops both overrides
        Host.call(act, "setWallpaper", "dusk");
        Host.settle();
        assertEquals("asset:dusk", prefs().getString("pack", null));
        assertFalse(prefs().contains("pack_cover") || prefs().contains("pack_main"));
        // Clears the activities earlier calls started, so the null check below sees only what the
        // unknown wall started.
        shadowOf(app).clearNextStartedActivities();
        // An unknown wall is reported through onFull false and leaves the stored pack as it was.
        Host.call(act, "setWallpaperFor", "nope", "cover");
        Host.settle();
        assertTrue(HostWebView.scripts.contains("window.P&&P.onFull(\"nope\",false)"));
        assertEquals("asset:dusk", prefs().getString("pack", null));
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
