/*
 * Tests the live wallpaper engine and the still wallpaper feature. start() runs the engine through
 * the system's call order onto a HostSurface bitmap, and at() and colours() then read that frame
 * and the engine's computed colours. Preference edits after start() reach the running engine, and
 * settle() lets its reload finish before the next check. The still-wallpaper tests instead call
 * MainActivity's setStatic bridge and read the bitmaps from the shadow WallpaperManager. tearDown
 * hides and destroys any engine and unpauses the Choreographer that start() paused.
 */
package com.lorvabex.parallax;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.WallpaperColors;
import android.app.WallpaperManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.service.wallpaper.WallpaperService;
import android.util.DisplayMetrics;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowWallpaperManager;

/** Jobs 8 (the live wallpaper) and 9 (still wallpaper). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {HostSurface.class, HostWebView.class})
public class WallpaperTest {

    // Expected colours of regions of the built-in dusk and aurora packs, compared only within
    // near()'s tolerance.
    private static final int DUSK_SKY = 0xFF2848FF, HILLS = 0xFF18C040, GROUND = 0xFFE02030,
            AURORA_SKY = 0xFF6A1FD0, MOON = 0xFFFF7A00;

    private Application app;
    private SharedPreferences prefs;
    private WallpaperService.Engine engine;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PackStore.prefs(app);
        Catalog.invalidate();
        Cloud.BASE = "https://localhost:1/"; // no origin on this machine: the sync fails
        HostWebView.scripts.clear();
    }

    @After
    public void tearDown() {
        // engine stays null in the setStatic tests, which never call start().
        if (engine != null) { engine.onVisibilityChanged(false); engine.onDestroy(); }
        // Undoes the pause set in start(), so later tests get frames as usual.
        ShadowChoreographer.setPaused(false);
    }

    /** The system starting the engine on a visible w x h surface. */
    private void start(int w, int h) throws Exception {
        // The size is set before the engine exists, so its first lockCanvas creates a bitmap this
        // size; size() also drops any earlier frame.
        HostSurface.size(w, h);
        // a living pack asks for every vsync: frames come only as time passes
        ShadowChoreographer.setPaused(true);
        // Create, surface created, surface changed, then visible: the same order the system uses,
        // so the engine has a sized surface before it draws.
        engine = Robolectric.setupService(ParallaxWallpaperService.class).onCreateEngine();
        engine.onCreate(engine.getSurfaceHolder());
        engine.onSurfaceCreated(engine.getSurfaceHolder());
        engine.onSurfaceChanged(engine.getSurfaceHolder(), PixelFormat.RGBA_8888, w, h);
        engine.onVisibilityChanged(true);
        // Waits for the pack's load thread and the frame it posts, so at() sees a drawn frame.
        Host.settle();
    }

    /** The colour at x,y of the last frame is want, give or take a little per channel. */
    private static void at(int want, int x, int y) { near(want, HostSurface.frame.getPixel(x, y)); }

    // Compares the four bytes of each colour (sh = 0, 8, 16, 24) and fails on any channel off by
    // more than 6. For example, want 0xFF2848FF against got 0xFF2A46FF differs by 2 in red and
    // green and passes, while a difference of 7 in one channel fails.
    private static void near(int want, int got) {
        for (int sh = 0; sh < 32; sh += 8) {
            int d = ((want >>> sh) & 0xFF) - ((got >>> sh) & 0xFF);
            if (Math.abs(d) > 6) fail(String.format("want #%08X, got #%08X", want, got));
        }
    }

    // Checks the primary colour of what the engine reports to the system, not a pixel of the
    // frame.
    private void colours(int want) { near(want, engine.onComputeColors().getPrimaryColor().toArgb()); }

    @Test
    public void engineDrawsCoverOnTallAndMainOnWide() throws Exception {
        // A cover pack and a main pack are both set; the asserts expect the tall surface to show
        // aurora and the wide one dusk.
        prefs.edit().putString("pack_cover", "asset:aurora").putString("pack_main", "asset:dusk").commit();
        start(1080, 1920);
        at(AURORA_SKY, 540, 40);
        at(MOON, 810, 330);
        colours(AURORA_SKY);

        // the same engine on a wide surface (an unfolded foldable)
        HostSurface.size(2208, 1768);
        // HostSurface.size has just cleared the frame, so the pixels read next come from a bitmap
        // drawn at the new size.
        engine.onSurfaceChanged(engine.getSurfaceHolder(), PixelFormat.RGBA_8888, 2208, 1768);
        Host.settle();
        at(DUSK_SKY, 200, 40);
        at(HILLS, 200, 1500);
        colours(DUSK_SKY);
    }

    @Test
    public void engineReloadsOnPackAndStrengthOnly() throws Exception {
        prefs.edit().putString("pack", "asset:dusk").commit();
        start(1080, 1920);
        at(DUSK_SKY, 540, 40);
        at(HILLS, 540, 1400);
        at(GROUND, 540, 1850);

        // switched away and back before the other pack is decoded: dusk stays
        prefs.edit().putString("pack", "asset:aurora").commit();
        // Both commits happen before any settle, so the load started for aurora is still pending
        // when dusk is asked for again; the frame must still be dusk.
        prefs.edit().putString("pack", "asset:dusk").commit();
        Host.settle();
        at(DUSK_SKY, 540, 40);

        prefs.edit().putString("pack", "asset:aurora").commit();
        Host.settle();
        at(AURORA_SKY, 540, 40);
        colours(AURORA_SKY);

        // each load computes the colours anew; a page setting loads nothing
        WallpaperColors before = engine.onComputeColors();
        prefs.edit().putString("ui.theme", "dark").commit();
        Host.settle();
        assertSame(before, engine.onComputeColors());
        prefs.edit().putInt("strength", 3).commit();
        Host.settle();
        assertNotSame(before, engine.onComputeColors());
    }

    @Test
    public void setStaticLockSetsScreenSizedLockOnly() throws Exception {
        // setup() takes the activity through create, start and resume.
        MainActivity act = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        Host.call(act, "ready");
        Host.settle();
        Host.call(act, "setStatic", "dusk", "lock");
        Host.settle();
        ShadowWallpaperManager wm = shadowOf(app.getSystemService(WallpaperManager.class));
        DisplayMetrics dm = act.getResources().getDisplayMetrics();
        Bitmap lock = wm.getBitmap(WallpaperManager.FLAG_LOCK);
        // The still image is portrait whatever the display's orientation: its short side is the
        // width and its long side the height, so a 1080x1920 display gives 1080 wide by 1920 tall.
        assertEquals(Math.min(dm.widthPixels, dm.heightPixels), lock.getWidth());
        assertEquals(Math.max(dm.widthPixels, dm.heightPixels), lock.getHeight());
        // "lock" sets only the lock screen, so no home bitmap exists.
        assertNull(wm.getBitmap(WallpaperManager.FLAG_SYSTEM));
        // The page is told which pack was set and that it went on as a still.
        assertTrue(HostWebView.scripts.contains("window.P&&P.onSet&&P.onSet(\"dusk\",'still')"));
    }

    @Test
    @Config(qualifiers = "land")
    public void setStaticIsPortraitAndOtherSetsBoth() throws Exception {
        MainActivity act = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        DisplayMetrics dm = act.getResources().getDisplayMetrics();
        // The land qualifier makes the display wider than tall; this guards the swap checked
        // below.
        assertTrue(dm.widthPixels > dm.heightPixels);
        Host.call(act, "setStatic", "dusk", "both");
        Host.settle();
        ShadowWallpaperManager wm = shadowOf(app.getSystemService(WallpaperManager.class));
        // "both" sets home and lock, and each image has the display's sides swapped. An 800x480
        // landscape display gives 480x800 portrait bitmaps.
        for (int which : new int[]{WallpaperManager.FLAG_SYSTEM, WallpaperManager.FLAG_LOCK}) {
            Bitmap b = wm.getBitmap(which);
            assertEquals(dm.heightPixels, b.getWidth());
            assertEquals(dm.widthPixels, b.getHeight());
        }
    }
}
