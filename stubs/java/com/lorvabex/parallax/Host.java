package com.lorvabex.parallax;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/** The host's side of the app under Robolectric, shared by the start and the tests: it lets the
 *  app's background work finish, calls the page's bridge as the page would, loads paths through
 *  the activity's WebViewClient as the WebView would, and reads MediaStore as a gallery app does.
 *  It holds no logic of the app. */
final class Host {

    private Host() {}

    /** Runs the main looper until no thread is inside the app's code and nothing is due. */
    static void settle() throws InterruptedException {
        int quiet = 0;
        long end = System.currentTimeMillis() + 120_000;
        while (quiet < 3 && System.currentTimeMillis() < end) {
            ShadowLooper main = shadowOf(Looper.getMainLooper());
            main.idle();
            quiet = !main.isIdle() || working() ? 0 : quiet + 1;
            Thread.sleep(15);
        }
    }

    /** A thread of the app's own: one in the app's code that is neither the runner nor the
     *  stand-in cloud serving it. */
    private static boolean working() {
        for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            if (e.getKey() == Thread.currentThread()) continue;
            boolean app = false, host = false;
            for (StackTraceElement f : e.getValue()) {
                String c = f.getClassName();
                app |= c.startsWith("com.lorvabex.parallax.");
                host |= c.startsWith("org.junit.") || c.startsWith("mockwebserver3.");
            }
            if (app && !host) return true;
        }
        return false;
    }

    static WebView web(Activity a) throws Exception {
        Field f = MainActivity.class.getDeclaredField("web");
        f.setAccessible(true);
        return (WebView) f.get(a);
    }

    static Object bridge(Activity a) throws Exception {
        return ((ShadowWebView) Shadow.extract(web(a))).getJavascriptInterface("Parallax");
    }

    static Method method(Activity a, String name, int args) throws Exception {
        for (Method m : bridge(a).getClass().getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args) {
                m.setAccessible(true);
                return m;
            }
        }
        throw new NoSuchMethodException(name + " with " + args + " arguments");
    }

    /** The page calling bridge method name. */
    static Object call(Activity a, String name, Object... args) throws Exception {
        return method(a, name, args.length).invoke(bridge(a), args);
    }

    /** The WebView asking the activity's WebViewClient for a path of the app's host. */
    static WebResourceResponse get(Activity a, String path) throws Exception {
        WebView web = web(a);
        Uri u = Uri.parse(path.contains("://") ? path : Shell.BASE + path.replaceFirst("^/", ""));
        WebResourceRequest r = new WebResourceRequest() {
            @Override public Uri getUrl() { return u; }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() {
                return Collections.emptyMap();
            }
        };
        return ((ShadowWebView) Shadow.extract(web)).getWebViewClient()
                .shouldInterceptRequest(web, r);
    }

    /** An image that MediaStore holds. */
    static final class Image {
        final long id;
        final String path, name;
        final byte[] bytes;

        Image(long id, String path, String name, byte[] bytes) {
            this.id = id; this.path = path; this.name = name; this.bytes = bytes;
        }
    }

    /** The images that MediaStore holds with an id above after, in id order, as a gallery app
     *  reads them: listed by a query, each read through its own Uri (the one its insert
     *  returned). */
    static List<Image> mediaStore(long after) throws Exception {
        ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
        Uri images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        List<Image> out = new ArrayList<>();
        try (Cursor c = cr.query(images, new String[]{MediaStore.Images.Media._ID,
                MediaStore.Images.Media.RELATIVE_PATH, MediaStore.Images.Media.DISPLAY_NAME},
                MediaStore.Images.Media._ID + ">?", new String[]{String.valueOf(after)},
                MediaStore.Images.Media._ID)) {
            while (c != null && c.moveToNext()) {
                try (InputStream in = cr.openInputStream(ContentUris.withAppendedId(images, c.getLong(0)))) {
                    out.add(new Image(c.getLong(0), c.getString(1), c.getString(2), in.readAllBytes()));
                }
            }
        }
        return out;
    }
}
