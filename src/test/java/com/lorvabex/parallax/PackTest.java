/*
 * Robolectric tests of parsing pack JSON into Pack, loading scaled layer bitmaps with LayerSet,
 * and drawing them with ParallaxRenderer. Pack.parse takes a key, the JSON (written here with
 * single quotes), a folder for layer files and a last argument left null. The tests check
 * defaults, names and numeric codes, rejection of bad packs, and the built-in dusk and aurora
 * packs read through PackStore.byKey. LayerSet.load decodes each layer at a size tied to the
 * target, and fits() decides whether a loaded set can be reused. The renderer tests compare pixels
 * against dusk's known colours, or compare a still frame with a tilted one.
 */
package com.lorvabex.parallax;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PackTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void parseGivesSafeDefaults() throws Exception {
        Pack p = Pack.parse("file:x", "{'canvasW':1080,'canvasH':1920,'layers':[{'file':'a.png'},"
                + "{'file':'b.png','meshDepth':[0,1,0,1]}],"
                + "'particles':[{'count':5},{'count':5,'lifeMin':0,'lifeMax':0}]}", null, null);
        Pack.Layer l = p.layers.get(0);
        // A layer with no bounds fills the whole canvas: 0,0 and 1080x1920.
        assertEquals("0 0 1080 1920", (int) l.x + " " + (int) l.y + " " + (int) l.w + " " + (int) l.h);
        assertEquals(0f, l.depth, 0f);
        assertEquals(1f, l.motion, 0f);
        assertEquals(1f, l.opacity, 0f);
        assertTrue(l.ax && l.ay && !l.lock);
        assertEquals(0, l.blend);
        assertNull(l.color);
        assertTrue(Float.isNaN(l.anchorX) && l.anims.isEmpty() && l.meshDepth == null);
        assertNull(p.layers.get(1).meshDepth);              // depths but no cols/rows
        assertEquals(0.5f, p.anchorX(), 0f);                // pack pivot follows focus
        assertEquals(1f, p.motion, 0f);
        // Life values left out or given as 0 become positive, so no particle set ends up with zero
        // lifetime.
        for (Pack.Particles s : p.particles) assertTrue(s.lifeMin > 0 && s.lifeMax > 0);
        assertTrue(p.animated);                             // particles alone animate
        assertFalse(p.livingLayers);
    }

    @Test
    public void parseReadsNamesAndNumbers() throws Exception {
        // Blend and animation type accept a name or a number: 'screen' gives 1, 'softlight' gives
        // the same 7 as the number 7, and 'orbit' gives 3. The anims make livingLayers true.
        Pack p = Pack.parse("file:x", "{'canvasW':100,'canvasH':100,'layers':["
                + "{'file':'a','blend':'screen','anims':[{'type':'orbit'},{'type':6}]},"
                + "{'file':'b','blend':7,'color':'#80FF0000'},{'file':'c','blend':'softlight'}]}",
                null, null);
        assertEquals(1, p.layers.get(0).blend);
        assertEquals(3, p.layers.get(0).anims.get(0).type);
        assertEquals(6, p.layers.get(0).anims.get(1).type);
        assertEquals(7, p.layers.get(1).blend);
        // The colour string is read as ARGB, so '#80FF0000' keeps alpha 0x80 in its top byte.
        assertEquals(0x80FF0000, (int) p.layers.get(1).color);
        assertEquals(7, p.layers.get(2).blend);
        assertTrue(p.livingLayers && p.animated);
    }

    @Test
    public void builtInsReadDepthAndLife() {
        // dusk's deepest layer (ground, 0.9) is locked, so hills (0.5) set the margin.
        Pack dusk = PackStore.byKey(app, "asset:dusk");
        assertEquals(0.5f, dusk.maxAbsDepth, 1e-6f);
        assertFalse(dusk.animated || dusk.livingLayers);
        Pack aurora = PackStore.byKey(app, "asset:aurora");
        assertTrue(aurora.animated && aurora.livingLayers);
    }

    @Test
    public void parseRejectsWhatIsNotAPack() {
        // Each must throw: an empty object, an array, text that is not JSON, a zero canvas width,
        // no layers, and a layer without a file.
        String[] bad = {"{}", "[]", "not json", "{'canvasW':0,'canvasH':10,'layers':[]}",
                "{'canvasW':10,'canvasH':10}", "{'canvasW':10,'canvasH':10,'layers':[{}]}"};
        for (String json : bad) {
            try {
                Pack.parse("file:tmp", json, null, null);
                fail("parsed " + json);
            } catch (Exception expected) {
            }
        }
    }

    @Test
    public void loadDecodesForTheTargetAndSkipsBadFiles() throws Exception {
        // big.png is 1000 px on a 1000-unit canvas. missing.png does not exist and bad.png holds
        // three bytes that cannot decode.
        File dir = tmp.newFolder();
        png(dir, "big.png", 1000, 0xFF336699);
        Files.write(new File(dir, "bad.png").toPath(), new byte[] {1, 2, 3});
        Pack p = Pack.parse("file:t", "{'canvasW':1000,'canvasH':1000,'layers':[{'file':'big.png'},"
                + "{'file':'missing.png'},{'file':'bad.png'}]}", dir, null);
        // Loading for 200x200 must give a smaller bitmap than for 400x400. The 400 bitmap must be
        // no wider than it is drawn, canvas width times g.s times the layer's zoom, within half a
        // pixel.
        LayerSet small = LayerSet.load(app, p, 200, 200, false, 1f, 0);
        LayerSet full = LayerSet.load(app, p, 400, 400, false, 1f, 0);
        // A 0.5f in the sixth argument halves the decoded width against the full load, within one
        // pixel.
        LayerSet shaved = LayerSet.load(app, p, 400, 400, false, 0.5f, 0);
        int w = full.bitmaps[0].getWidth();
        ParallaxRenderer.Geo g = ParallaxRenderer.geo(p, 400, 400, 0);
        assertTrue(small.bitmaps[0].getWidth() < w);
        assertTrue(w + " drawn at " + 1000 * g.s * g.zoom[0], w <= 1000 * g.s * g.zoom[0] + 0.5f);
        assertEquals(w / 2f, shaved.bitmaps[0].getWidth(), 1f);
        // Missing and undecodable files leave null slots, so bitmaps stays index-aligned with the
        // pack's layers.
        assertEquals(3, full.bitmaps.length);
        assertNull(full.bitmaps[1]);
        assertNull(full.bitmaps[2]);
    }

    @Test
    public void setFitsOnlyItsPackSizeAndStrength() {
        // fits must fail if the width, height, last argument or pack differs from what the set was
        // loaded with. Changing the height by one pixel (201) is enough.
        Pack dusk = PackStore.byKey(app, "asset:dusk");
        LayerSet s = LayerSet.load(app, dusk, 100, 200, false, 1f, 1);
        assertTrue(s.fits(PackStore.byKey(app, "asset:dusk"), 100, 200, 1));
        assertFalse(s.fits(dusk, 100, 201, 1));
        assertFalse(s.fits(dusk, 100, 200, 2));
        assertFalse(s.fits(PackStore.byKey(app, "asset:aurora"), 100, 200, 1));
    }

    @Test
    public void rendererDrawsDuskLayersWhereTheyLie() {
        // 270x480 is a quarter of dusk's 1080x1920 canvas, and zero tilt draws each layer at rest,
        // where seesDusk expects it.
        LayerSet s = LayerSet.load(app, PackStore.byKey(app, "asset:dusk"), 270, 480, false, 1f, 1);
        Bitmap out = Bitmap.createBitmap(270, 480, Bitmap.Config.ARGB_8888);
        new ParallaxRenderer().draw(new Canvas(out), s, 270, 480, 0f, 0f, 1, 0);
        seesDusk(out, true);
    }

    @Test
    public void meshLayerMovesByItsVertexDepthsAlone() throws Exception {
        File dir = tmp.newFolder();
        png(dir, "red.png", 8, 0xFFE02030);
        // a layer of depth 1 whose vertices all have depth 0 stays still when tilted
        Pack p = Pack.parse("file:m", "{'canvasW':100,'canvasH':100,'layers':[{'file':'red.png',"
                + "'x':25,'y':25,'w':50,'h':50,'depth':1,'meshCols':1,'meshRows':1,"
                + "'meshDepth':[0,0,0,0]}]}", dir, null);
        LayerSet s = LayerSet.load(app, p, 100, 100, false, 1f, 1);
        ParallaxRenderer r = new ParallaxRenderer();
        Bitmap still = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        Bitmap tilted = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        r.draw(new Canvas(still), s, 100, 100, 0f, 0f, 1, 0);
        r.draw(new Canvas(tilted), s, 100, 100, 1f, 1f, 1, 0);
        // Both frames match even though the layer's own depth is 1, so only the vertex depths, all
        // 0, decide how far a mesh layer moves.
        assertTrue(still.sameAs(tilted));
    }

    /** A square PNG of one colour. */
    private static void png(File dir, String name, int size, int color) throws Exception {
        Bitmap b = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Canvas 1080x1920 at a quarter scale: sky, tinted sun, hills, locked ground. */
    static void seesDusk(Bitmap b, boolean lower) {
        // Sample points at quarter scale: sky at the top, then beside and on the sun, whose white
        // pixels must come out tinted.
        near(0xFF2848FF, b.getPixel(135, 40));
        near(0xFF2848FF, b.getPixel(30, 127));             // beside the sun
        near(0xFFFFD000, b.getPixel(135, 127));            // white sun, tinted
        // With lower false only the three upper points are checked, and the hills and ground are
        // skipped.
        if (!lower) return;
        near(0xFF18C040, b.getPixel(135, 350));
        near(0xFFE02030, b.getPixel(135, 460));
    }

    private static void near(int want, int got) {
        // Compares each 8-bit channel at shifts 0, 8, 16 and 24, and fails if any differs by more
        // than 6. Example: 0xFF2848FF against 0xFF2A46FF differs by 2 in two channels and passes.
        for (int sh = 0; sh <= 24; sh += 8) {
            if (Math.abs((want >> sh & 0xFF) - (got >> sh & 0xFF)) > 6) {
                fail(Integer.toHexString(want) + " != " + Integer.toHexString(got));
            }
        }
    }
}
