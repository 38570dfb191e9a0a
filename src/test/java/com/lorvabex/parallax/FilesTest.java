/*
 * Robolectric tests that drive MainActivity through the bridge calls a page would make and check
 * what comes out of them. The calls covered are saveImage, share, setStatic and importFile, and
 * the effects checked are MediaStore inserts, the chooser intent, the content ShareProvider
 * serves, and the scripts sent back through HostWebView. setUp clears the catalogue cache, points
 * Cloud.BASE at an unreachable port so the background sync fails, and empties the recorded
 * scripts. Most tests then call open(), which sends "ready" and settles pending work before any
 * job is requested. The import tests build zips in the cache dir from packaged pack assets, then
 * read the outcome from the last P.onImported script and from the "local" list of state.
 */
package com.lorvabex.parallax;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;

/** Jobs 10 (save), 11 and 20 (share, ShareProvider) and 12 (import). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {HostWebView.class})
public class FilesTest {

    // Set only by open(), so the provider test, which never opens the activity, leaves act null.
    private Application app;
    private ContentResolver cr;
    private MainActivity act;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        cr = app.getContentResolver();
        Catalog.invalidate();
        Cloud.BASE = "https://localhost:1/"; // no origin on this machine: the sync fails
        // The recorded scripts are static and survive between tests, so sent() and imported()
        // would otherwise match calls made by an earlier test.
        HostWebView.scripts.clear();
    }

    // setup() takes the activity through create, start and resume. The "ready" call and settle()
    // then let later Host.call jobs run against a page that has reported ready.
    private void open(Intent i) throws Exception {
        act = Robolectric.buildActivity(MainActivity.class, i).setup().get();
        Host.call(act, "ready");
        Host.settle();
    }

    private void open() throws Exception { open(new Intent(Intent.ACTION_MAIN)); }

    // Matches a whole recorded script, "window.P&&" guard included, so arguments and quoting must
    // match character for character.
    private boolean sent(String script) { return HostWebView.scripts.contains("window.P&&" + script); }

    // Only the header is decoded (inJustDecodeBounds), so no pixels are allocated and the result
    // reads like "image/jpeg 1080x1920".
    private static String jpeg(byte[] b) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(b, 0, b.length, o);
        return o.outMimeType + " " + o.outWidth + "x" + o.outHeight;
    }

    @Test
    public void saveImageWritesJpegToPictures() throws Exception {
        open();
        Host.call(act, "saveImage", "dusk");
        Host.settle();
        List<ShadowContentResolver.InsertStatement> ins = shadowOf(cr).getInsertStatements();
        assertEquals(1, ins.size());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ins.get(0).getUri());
        ContentValues v = ins.get(0).getContentValues();
        // The name carries the wall id and ten digits, so two saves of the same wall get distinct
        // names.
        assertTrue(v.getAsString(MediaStore.Images.Media.DISPLAY_NAME).matches("Parallax-dusk-\\d{10}\\.jpg"));
        assertEquals("Pictures/Parallax", v.getAsString(MediaStore.Images.Media.RELATIVE_PATH));
        // The saved image is full size at 1080x1920, unlike the 608x1080 image the share test
        // receives.
        assertEquals("image/jpeg 1080x1920", jpeg(Host.mediaStore(0).get(0).bytes));
        assertTrue(sent("P.onSaved&&P.onSaved(\"dusk\",true)"));
    }

    @Test
    public void shareHandsOutJpegThroughProvider() throws Exception {
        open();
        // share takes one JSON string: text for the message, image for the wall id to render and
        // attach, and title for the chooser.
        Host.call(act, "share", "{\"text\":\"Look\",\"image\":\"dusk\",\"title\":\"Send\"}");
        Host.settle();
        // The send intent is wrapped in a chooser, so it is read from the chooser's EXTRA_INTENT
        // rather than started directly.
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Look", send.getStringExtra(Intent.EXTRA_TEXT));
        // Without this grant the app picked in the chooser could not open the content URI.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri u = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.example.parallax.share/Parallax-dusk.jpg", u.toString());
        byte[] b;
        // Reading through the resolver goes through ShareProvider, so these are the bytes a
        // receiving app would get.
        try (InputStream in = cr.openInputStream(u)) { b = in.readAllBytes(); }
        assertEquals("image/jpeg 608x1080", jpeg(b));
        // The size the query reports must equal the number of bytes actually read, and the name
        // must match the last path segment.
        try (Cursor c = cr.query(u, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("Parallax-dusk.jpg", c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(b.length, c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
        }
        assertEquals("image/jpeg", cr.getType(u));
    }

    @Test
    public void providerIsReadOnlyAndRefusesSeparators() throws Exception {
        // Files are made straight in cache/share with no activity, so only ShareProvider is
        // exercised: a.png at the top, x.jpg one folder down.
        File share = new File(app.getCacheDir(), "share/sub");
        share.mkdirs();
        new File(share, "x.jpg").createNewFile();
        new File(share.getParentFile(), "a.png").createNewFile();
        Uri a = Uri.parse("content://" + ShareProvider.AUTH + "/a.png");
        // Read mode opens, and the type reported follows the .png extension.
        cr.openFileDescriptor(a, "r").close();
        assertEquals("image/png", cr.getType(a));
        try {
            // Asking for rw must fail with FileNotFoundException, so the provider hands out
            // nothing it would let a caller write.
            cr.openFileDescriptor(a, "rw");
            fail("rw opened");
        } catch (FileNotFoundException expected) {}
        // %2F decodes to a slash inside a single segment. Neither query nor open may reach
        // share/sub/x.jpg through it: query gives null and open throws.
        Uri sub = Uri.parse("content://" + ShareProvider.AUTH + "/sub%2Fx.jpg");
        assertNull(cr.query(sub, null, null, null, null));
        try {
            cr.openInputStream(sub).close();
            fail("separator opened");
        } catch (FileNotFoundException expected) {}
    }

    @Test
    public void renderJobsReportAnUnknownWall() throws Exception {
        // An unknown wall id makes each job fail in its own way: the save reports false, setStatic
        // reports 'error', nothing is inserted, and the share still goes out.
        open();
        Host.call(act, "saveImage", "nope");
        Host.call(act, "setStatic", "nope", "home");
        Host.call(act, "share", "{\"text\":\"Look\",\"image\":\"nope\"}");
        Host.settle();
        assertTrue(sent("P.onSaved&&P.onSaved(\"nope\",false)"));
        assertTrue(sent("P.onSet&&P.onSet(\"nope\",'error')"));
        assertTrue(shadowOf(cr).getInsertStatements().isEmpty());
        // the share goes out as text alone
        Intent send = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", send.getType());
        assertNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    // ---- import ----

    /** A zip in the cache; each entry is "path=asset" (an asset's bytes) or a bare path (a few bytes). */
    private File zip(String name, List<String> entries) throws Exception {
        File f = new File(app.getCacheDir(), name);
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(f))) {
            for (String e : entries) {
                String[] kv = e.split("=");
                z.putNextEntry(new ZipEntry(kv[0]));
                // A bare path gets the single byte 1, so the entry exists and is not empty, while
                // a path=asset entry gets the whole asset copied in.
                if (kv.length == 1) z.write(1);
                else try (InputStream in = app.getAssets().open(kv[1])) { in.transferTo(z); }
                z.closeEntry();
            }
        }
        return f;
    }

    /** Entries for built-in pack id under folder, without the named files. */
    private List<String> pack(String folder, String id, String... without) throws Exception {
        List<String> out = new ArrayList<>();
        // Example: pack("a/", "dusk", "hills.png") yields entries such as
        // "a/sky.png=packs/dusk/sky.png" for each dusk asset except hills.png.
        for (String f : app.getAssets().list("packs/" + id)) {
            if (!List.of(without).contains(f)) out.add(folder + f + "=packs/" + id + "/" + f);
        }
        return out;
    }

    private File twoPacks() throws Exception {
        // aurora is written first but sits under b/c/, while dusk sits under a/. The expected
        // order "file:dusk file:aurora" therefore follows the folder paths, not the order of
        // entries in the zip.
        List<String> e = pack("b/c/", "aurora");
        e.addAll(pack("a/", "dusk"));
        return zip("two.zip", e);
    }

    /** The page's importFile(), answered by the system picker with zip. */
    private JSONObject pick(File zip) throws Exception {
        Host.call(act, "importFile");
        Host.settle();
        // The page's request must open the system document picker. Its result is a file: Uri to
        // the zip, and settle() lets the import finish before the report is read.
        ShadowActivity.IntentForResult p = shadowOf(act).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, p.intent.getAction());
        shadowOf(act).receiveResult(p.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(zip)));
        Host.settle();
        return imported();
    }

    // Several imports may have run, so only the last P.onImported script counts.
    private JSONObject imported() throws Exception {
        String last = null;
        for (String s : HostWebView.scripts) if (s.startsWith("window.P&&P.onImported(")) last = s;
        assertNotNull("no P.onImported", last);
        // The prefix and the closing parenthesis are cut off, and what remains is parsed as the
        // only element of a JSON array and read as a string. That string is then parsed as the
        // report object, e.g. {"count":2}.
        String arg = last.substring("window.P&&P.onImported(".length(), last.length() - 1);
        return new JSONObject(new JSONArray("[" + arg + "]").getString(0));
    }

    // Joins the key of each "local" entry with single spaces, e.g. "file:dusk file:aurora". trim()
    // drops the trailing space.
    private String local() throws Exception {
        JSONArray l = new JSONObject((String) Host.call(act, "state")).getJSONArray("local");
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < l.length(); i++) b.append(l.getJSONObject(i).getString("key")).append(' ');
        return b.toString().trim();
    }

    @Test
    public void importFileImportsBothPacksInPathOrder() throws Exception {
        open();
        assertEquals(2, pick(twoPacks()).getInt("count"));
        assertEquals("file:dusk file:aurora", local());
    }

    @Test
    public void badZipsReportTheirErrorAndLeaveNothing() throws Exception {
        open();
        // Three zips, each failing differently: a lone sky.png with no pack.json, dusk without
        // hills.png, and dusk plus a "../x" entry that points outside its folder.
        List<String> escape = pack("a/", "dusk");
        escape.add("../x");
        List<List<String>> zips = List.of(List.of("a/sky.png=packs/dusk/sky.png"),
                pack("a/", "dusk", "hills.png"), escape);
        String[] errors = {"pack.json not found", "Missing hills.png", "Bad zip"};
        for (int i = 0; i < 3; i++) {
            JSONObject r = pick(zip("bad" + i + ".zip", zips.get(i)));
            assertEquals(0, r.getInt("count"));
            assertEquals(errors[i], r.getString("error"));
            // Checked after every zip, so a failed import must leave no partial pack behind in the
            // imported root.
            assertEquals(0, PackStore.importedRoot(app).list().length);
        }
    }

    @Test
    public void zipOpenedWithTheAppImports() throws Exception {
        File zip = twoPacks();
        // Here the zip arrives as the launch intent's data, typed application/zip, instead of
        // through the picker.
        open(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(zip), "application/zip"));
        // the result waits for a page that was not ready yet
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(2, imported().getInt("count"));
        assertEquals("file:dusk file:aurora", local());
    }
}
