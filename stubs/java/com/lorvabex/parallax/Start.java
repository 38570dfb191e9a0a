/*
 * Runs as one Robolectric test launched from main, which passes the command-line words in a system
 * property. It serves a folder through CloudStub and points the app's cloud base at it. It then
 * plays each word in turn against MainActivity, the bridge, the wallpaper engine, sensors and
 * services. After each word it settles, advances one frame and prints only what changed since the
 * last report.
 */
package com.lorvabex.parallax;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.WallpaperColors;
import android.app.WallpaperManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcelable;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;
import android.webkit.WebResourceResponse;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowWallpaperManager;

/**
 * The start: Android's part, played under Robolectric, and nothing of the app's own logic. It
 * serves the stand-in cloud (stubs/cloud, or cloud=DIR), points the app's cloud_base at it and
 * carries out its words in order, printing what each gives (see README):
 * open, open=URI, send=FILE, NAME, NAME=[json args], get=PATH, pick=FILE, grant, deny, wait=MS,
 * wallpaper=WxH:OUT.png, job, cloud=DIR, tilt=X,Y,Z,W, pause, resume, back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {HostSurface.class, HostWebView.class})
public class Start {

    public static void main(String[] args) {
        System.setProperty("parallax.words", String.join("\n", args));
        org.junit.runner.Result r = new JUnitCore().run(Start.class);
        for (Failure f : r.getFailures()) System.out.println(f.getTrace());
        // Robolectric's main-thread threads are not daemons.
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    private Application app;
    private ActivityController<MainActivity> activity;
    private int scriptsShown, jobsShown;
    private long imagesShown; // the id of the last MediaStore image printed
    private Sensor sensor;
    private final float[] orientation = {0, 0, 0, 1}; // the device's, as a rotation vector
    private long readings;
    private String page;
    private Bitmap home, lock;
    private final List<Integer> notes = new ArrayList<>();

    @Test
    public void run() throws Exception {
        app = RuntimeEnvironment.getApplication();
        CloudStub cloud = CloudStub.start(new File("stubs/cloud"));
        PackStore.prefs(app).edit().putString(Cloud.K_BASE, cloud.base()).commit();
        System.out.println("cloud: " + cloud.base());
        sensor = ShadowSensor.newInstance(Sensor.TYPE_GAME_ROTATION_VECTOR);
        shadowOf(app.getSystemService(SensorManager.class)).addSensor(sensor);
        // A living pack and the tilt loop ask for every vsync: here frames come only as time passes.
        ShadowChoreographer.setPaused(true);
        String words = System.getProperty("parallax.words", "");
        try {
            for (String w : words.split("\n")) {
                if (w.isEmpty()) continue;
                System.out.println("> " + w);
                int eq = w.indexOf('=');
                String name = eq < 0 ? w : w.substring(0, eq), arg = eq < 0 ? null : w.substring(eq + 1);
                word(name, arg, cloud);
                Host.settle();
                // The screen's next frame: what the word changed is drawn, and what runs each
                // frame steps once.
                shadowOf(Looper.getMainLooper()).idleFor(ShadowChoreographer.getFrameDelay());
                Host.settle();
                report();
            }
        } finally {
            cloud.stop();
        }
    }

    private void word(String name, String arg, CloudStub cloud) throws Exception {
        switch (name) {
            case "cloud":
                cloud.folder(new File(arg));
                return;
            case "open":
                Intent i = new Intent(app, MainActivity.class);
                if (arg == null) i.setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
                else i.setAction(Intent.ACTION_VIEW).setData(uri(arg));
                start(i);
                return;
            case "send":
                start(new Intent(app, MainActivity.class).setAction(Intent.ACTION_SEND)
                        .setType("application/zip").putExtra(Intent.EXTRA_STREAM, uri(arg)));
                return;
            case "get":
                WebResourceResponse r = Host.get(act(), arg);
                byte[] body = r.getData() == null ? new byte[0] : r.getData().readAllBytes();
                String text = r.getMimeType().startsWith("text/") || r.getMimeType().endsWith("json")
                        ? " " + new String(body, 0, Math.min(body.length, 160)).replaceAll("\\s+", " ") : "";
                System.out.println("  " + r.getStatusCode() + " " + r.getMimeType() + " " + body.length
                        + " bytes " + r.getResponseHeaders() + text);
                return;
            case "pick":
                ShadowActivity.IntentForResult pick = shadowOf(act()).getNextStartedActivityForResult();
                if (pick == null) { System.out.println("  no picker is open"); return; }
                shadowOf(act()).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri(arg)));
                return;
            case "grant":
            case "deny":
                ShadowActivity.PermissionsRequest p = shadowOf(act()).getLastRequestedPermission();
                if (p == null) { System.out.println("  no permission was asked"); return; }
                int[] res = new int[p.requestedPermissions.length];
                java.util.Arrays.fill(res, name.equals("grant")
                        ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
                if (name.equals("grant")) shadowOf(app).grantPermissions(p.requestedPermissions);
                act().onRequestPermissionsResult(p.requestCode, p.requestedPermissions, res);
                return;
            case "wait":
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Long.parseLong(arg)));
                return;
            case "wallpaper":
                wallpaper(arg);
                return;
            case "tilt":
                String[] v = arg.split(",");
                for (int k = 0; k < 4; k++) orientation[k] = Float.parseFloat(v[k]);
                reading();
                return;
            case "pause":
                activity.pause();
                return;
            case "resume":
                activity.resume();
                reading();
                return;
            case "back":
                // On 33+ the system hands back to the window's top OnBackInvokedCallback.
                act().getWindow().getDecorView().getViewRootImpl().getOnBackInvokedDispatcher()
                        .getTopCallback().onBackInvoked();
                return;
            case "job":
                CloudJobService job = Robolectric.setupService(CloudJobService.class);
                // The system passes JobParameters to onStartJob; this run passes null.
                job.onStartJob(null);
                while (!shadowOf(job).getIsJobFinished()) Thread.sleep(20);
                System.out.println("  job finished, retry=" + shadowOf(job).getIsRescheduleNeeded());
                return;
            default:
                bridge(name, arg);
        }
    }

    private Activity act() {
        if (activity == null) throw new IllegalStateException("say open first");
        return activity.get();
    }

    private Uri uri(String arg) {
        return arg.contains("://") ? Uri.parse(arg) : Uri.fromFile(new File(arg).getAbsoluteFile());
    }

    private void start(Intent i) throws Exception {
        if (activity == null) activity = Robolectric.buildActivity(MainActivity.class, i).setup();
        else activity.newIntent(i);
        reading();
    }

    /** The rotation sensor reporting the device's orientation to whoever listens. */
    private void reading() {
        // A real rotation sensor keeps reporting while listened to. Here one event with the set
        // orientation is sent only after open, send, tilt and resume, and its timestamp just
        // counts up by one per reading.
        shadowOf(app.getSystemService(SensorManager.class)).sendSensorEventToListeners(SensorEventBuilder
                .newBuilder().setSensor(sensor).setValues(orientation.clone()).setTimestamp(++readings).build());
    }

    /** The page calling a bridge method, its arguments given as a JSON array. */
    private void bridge(String name, String arg) throws Exception {
        JSONArray a = new JSONArray(arg == null ? "[]" : arg);
        Method m = Host.method(act(), name, a.length());
        Object[] args = new Object[a.length()];
        for (int k = 0; k < args.length; k++) {
            Class<?> t = m.getParameterTypes()[k];
            // JSON arguments are matched to the bridge method's parameter types: int and boolean
            // are read as such, and anything else is passed as its text, or null when the JSON
            // value is null.
            args[k] = t == int.class ? a.getInt(k) : t == boolean.class ? a.getBoolean(k)
                    : a.isNull(k) ? null : a.get(k).toString();
        }
        Object out = m.invoke(Host.bridge(act()), args);
        if (m.getReturnType() != void.class) System.out.println("  = " + out);
    }

    /** The wallpaper picker starting the engine at WxH, visible; its frame goes to OUT.png. */
    private void wallpaper(String arg) throws Exception {
        String[] size = arg.substring(0, arg.indexOf(':')).split("x");
        int w = Integer.parseInt(size[0]), h = Integer.parseInt(size[1]);
        HostSurface.size(w, h);
        WallpaperService svc = Robolectric.setupService(ParallaxWallpaperService.class);
        WallpaperService.Engine e = svc.onCreateEngine();
        SurfaceHolder holder = e.getSurfaceHolder();
        e.onCreate(holder);
        e.onSurfaceCreated(holder);
        e.onSurfaceChanged(holder, PixelFormat.RGBA_8888, w, h);
        e.onVisibilityChanged(true);
        Host.settle();
        WallpaperColors c = e.onComputeColors();
        System.out.println("  colors " + (c == null ? "none"
                : String.format("#%06X", c.getPrimaryColor().toArgb() & 0xFFFFFF)));
        File out = new File(arg.substring(arg.indexOf(':') + 1));
        if (HostSurface.frame == null) { System.out.println("  no frame was drawn"); return; }
        try (FileOutputStream o = new FileOutputStream(out)) {
            HostSurface.frame.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        System.out.println("  " + HostSurface.posted + " frames, the last " + w + "x" + h + " -> " + out);
        e.onVisibilityChanged(false);
        e.onDestroy();
    }

    /** What the word gave: the page loaded, scripts to it, activities started, stills, images,
     *  notices. */
    private void report() throws Exception {
        String url = activity == null ? null : shadowOf(Host.web(act())).getLastLoadedUrl();
        if (url != null && !url.equals(page)) System.out.println("  page loads " + (page = url));
        List<JobInfo> pending = app.getSystemService(JobScheduler.class).getAllPendingJobs();
        for (; jobsShown < pending.size(); jobsShown++) {
            JobInfo j = pending.get(jobsShown);
            System.out.println("  job scheduled: " + j.getService().getShortClassName()
                    + " every " + j.getIntervalMillis() / 3_600_000 + " h");
        }
        synchronized (HostWebView.scripts) {
            for (; scriptsShown < HostWebView.scripts.size(); scriptsShown++) {
                System.out.println("  page <- " + HostWebView.scripts.get(scriptsShown));
            }
        }
        Intent i;
        while ((i = shadowOf(app).getNextStartedActivity()) != null) {
            System.out.println("  started " + i.getAction() + (i.getData() != null ? " " + i.getData() : "")
                    + (i.getExtras() != null ? " " + i.getExtras() : ""));
            Intent inner = i.getParcelableExtra(Intent.EXTRA_INTENT);
            if (inner != null) receive(inner);
        }
        ShadowWallpaperManager wm = shadowOf(app.getSystemService(WallpaperManager.class));
        Bitmap h = wm.getBitmap(WallpaperManager.FLAG_SYSTEM), l = wm.getBitmap(WallpaperManager.FLAG_LOCK);
        if (h != home && h != null) System.out.println("  still wallpaper home " + h.getWidth() + "x" + h.getHeight());
        if (l != lock && l != null) System.out.println("  still wallpaper lock " + l.getWidth() + "x" + l.getHeight());
        home = h;
        lock = l;
        for (Host.Image m : Host.mediaStore(imagesShown)) {
            System.out.println("  MediaStore " + new File(m.path, m.name) + " " + image(m.bytes));
            imagesShown = m.id;
        }
        for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            if (notes.contains(System.identityHashCode(n))) continue;
            notes.add(System.identityHashCode(n));
            System.out.println("  notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " / " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        if (activity != null && act().isFinishing()) System.out.println("  activity finishing");
    }

    /** The receiving app reading what was handed to it. */
    private void receive(Intent in) throws Exception {
        System.out.println("    " + in.getAction() + " " + in.getType() + " "
                + in.getStringExtra(Intent.EXTRA_TEXT) + " flags=0x" + Integer.toHexString(in.getFlags()));
        Parcelable s = in.getParcelableExtra(Intent.EXTRA_STREAM);
        if (!(s instanceof Uri)) return;
        Uri u = (Uri) s;
        try (Cursor c = app.getContentResolver().query(u, null, null, null, null);
             InputStream is = app.getContentResolver().openInputStream(u)) {
            String meta = c != null && c.moveToFirst() ? c.getString(0) + ", " + c.getLong(1) + " bytes" : "?";
            System.out.println("    " + u + " (" + app.getContentResolver().getType(u) + ", " + meta
                    + ") " + image(is.readAllBytes()));
        }
    }

    private static String image(byte[] b) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(b, 0, b.length, o);
        return o.outMimeType + " " + o.outWidth + "x" + o.outHeight + " (" + b.length + " bytes)";
    }
}
