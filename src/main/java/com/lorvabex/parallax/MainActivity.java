package com.lorvabex.parallax;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.InstallSourceInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Insets;
import android.hardware.display.DisplayManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Choreographer;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.webkit.JavascriptInterface;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;
import android.window.SplashScreenView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The whole UI lives in one web page. This Activity hosts the WebView that shows it, exposes the
 * "Parallax" JavascriptInterface to that page (which talks back through its P object), feeds tilt
 * readings into the page, and handles the splash, system bars, imports and runtime permissions.
 */
public final class MainActivity extends Activity implements TiltTracker.Listener {

    private static final int REQ_IMPORT = 41;
    private static final int REQ_NOTIF = 42;

    // Palette as ARGB ints.
    static final int INK = 0xFF07070B;      // background ink
    static final int TEXT = 0xF2FFFFFF;
    static final int MUTED = 0xA6FFFFFF;
    static final int FAINT = 0x66FFFFFF;
    static final int GOLD = 0xFFF2B84B;

    /** Intent extra name for a query. */
    static final String EXTRA_QUERY = "q";

    /** On a first look, the page loads no earlier than this long after onCreate. */
    static final long FIRST_LOOK_MS = 750;

    /** Splash exit parameters, published by the page through readyWith(). */
    volatile float splashY = 0.44f, splashS = 0.55f;
    /**
     * These defaults apply until the page publishes its own values through readyWith().
     */
    volatile long splashMs = 320;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService net = Executors.newSingleThreadExecutor();
    private final ExecutorService dl = Executors.newFixedThreadPool(2);

    private SharedPreferences prefs;
    private WebView web;
    private TiltTracker tilt;
    private View splash;
    private boolean pageReady, loaded, framePosted, freshSent;
    private boolean fast; // whether the high refresh rate is currently requested
    private int bootFresh;
    private Object sysSplash; // the held system splash view, SDK 31+, until dissolveSplash releases it
    private boolean firstLook; // whether this launch delays the page for a first look at the logo
    private boolean resumed; // the frame loop only runs while resumed
    private long createdAt;
    private long pausedAt; // time of the last pause, 0 once resumed
    // After a pause longer than this, resuming triggers a sync.
    private static final long RESUME_CHECK_MS = 30_000;
    // Android 13+ back callback; back goes through the page first (see onBack).
    private Object backCallback;
    private int watchToken; // newest load only: a stale failsafe must not condemn a fine page
    private int loadedVer;  // UI version requested by the last loadUi()

    private static final long SPLASH_CAP_MS = 3000;   // upper bound on how long the splash stays
    private static final long UI_WATCHDOG_MS = 9000;  // condemn a page that never says ready
    // Result of the boot sync, held until the page is ready to receive it.
    private boolean bootDone, bootOk, bootUi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        createdAt = SystemClock.uptimeMillis();
        Window w = getWindow();
        // Below 30 these flags lay the content out under the status and navigation bars, matching
        // setDecorFitsSystemWindows(false).
        if (Build.VERSION.SDK_INT >= 30) w.setDecorFitsSystemWindows(false);
        else w.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        // Transparent bars: the page draws under them.
        w.setStatusBarColor(Color.TRANSPARENT);
        w.setNavigationBarColor(Color.TRANSPARENT);
        w.setNavigationBarContrastEnforced(false);

        prefs = PackStore.prefs(this);
        Catalog.seed(this);
        Cloud.init(this);
        // Engine config first: preferFast below reads it.
        EngineConfig.load(this);

        tilt = new TiltTracker(this, this);
        // The page may change the mode later through setTiltMode (0..3), but that change is not
        // saved.
        tilt.mode = 2;
        // The saved value is restored here, and setInvert keeps the tracker and the preference in
        // step.
        tilt.invert = prefs.getBoolean("invert", false);
        ParticleLevel.setIfUnknown(prefs.getString(ParticleLevel.KEY, null));

        firstLook = UiStore.wantsFirstLook(this);
        if (firstLook) {
            // This sync runs while the logo shows, and finishing can load the page before
            // FIRST_LOOK_MS.
            startSync(); // sync while the logo shows
        }

        setContentView(buildUi());
        preferFast(EngineConfig.highRefresh);

        if (Build.VERSION.SDK_INT >= 31) Splash31.hold(this);

        // Failsafe: the splash goes after SPLASH_CAP_MS even if the page never reports ready.
        main.postDelayed(() -> { dissolveSplash(); hideSplash(); }, SPLASH_CAP_MS);
        registerBack();
        CloudJobService.schedule(this);
        boot();
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        try {
            // getDisplay() can throw; in that case the previous rotation is kept.
            if (getDisplay() != null) tilt.rotation = getDisplay().getRotation();
        } catch (Throwable ignored) {}
        tilt.recenterNow(); // re-center on the current reading after coming back
        tilt.start();
        if (web != null) web.onResume();
        if (pageReady) js("P.resume()");
        // Resync after a long absence.
        if (loaded && pausedAt > 0 && System.currentTimeMillis() - pausedAt > RESUME_CHECK_MS) {
            sync(false);
        }
        pausedAt = 0;
    }

    @Override
    protected void onPause() {
        resumed = false;
        pausedAt = System.currentTimeMillis();
        // Sensors stay off while paused. onResume recenters them before they start again.
        tilt.stop();
        if (web != null) web.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        net.shutdown();
        dl.shutdown();
        // The interface is detached before destroy, so nothing can reach the bridge while teardown
        // runs.
        if (web != null) { web.removeJavascriptInterface("Parallax"); web.destroy(); }
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The display mode and rotation may change with the configuration, refresh both.
        preferFast(fast);
        try { if (getDisplay() != null) tilt.rotation = getDisplay().getRotation(); } catch (Throwable ignored) {}
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleIncoming(intent);
    }

    private void registerBack() {
        if (Build.VERSION.SDK_INT >= 33) {
            // On 33+ back arrives through this callback; older versions come through
            // onBackPressed. Both paths end in onBack.
            OnBackInvokedCallback cb = this::onBack;
            backCallback = cb;
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, cb);
        }
    }

    @Override
    public void onBackPressed() { onBack(); }

    // The page handles back first; if it has nothing to close, the activity finishes.
    private void onBack() {
        // Before the page is ready, back closes the activity straight away.
        if (!pageReady) { finish(); return; }
        // The result arrives as a JSON-encoded string. Only a truthy P.back() yields "1"; a
        // missing P, null or any other value finishes the activity.
        web.evaluateJavascript("(window.P&&P.back())?1:0", v -> { if (!"1".equals(v)) finish(); });
    }

    // -------- WebView --------

    @SuppressLint("SetJavaScriptEnabled")
    private View buildUi() {
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(INK);

        web = new WebView(this);
        web.setBackgroundColor(INK);
        web.setOverScrollMode(View.OVER_SCROLL_NEVER);
        web.setVerticalScrollBarEnabled(false);
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        // Hardening: no file:// and no content:// from the page.
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(false);
        s.setSupportZoom(false);
        // A fixed text zoom keeps the page layout independent of the system font scale.
        s.setTextZoom(100);
        s.setCacheMode(WebSettings.LOAD_NO_CACHE); // the UI is served by Shell, not from Chromium's cache
        s.setMediaPlaybackRequiresUserGesture(true);

        web.addJavascriptInterface(new Bridge(), "Parallax");
        web.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest req) {
                WebResourceResponse r = Shell.handle(getApplicationContext(), req);
                if (r != null) return r;
                // Anything Shell does not serve is blocked.
                return new WebResourceResponse("text/plain", "utf-8", 403, "Blocked",
                        new HashMap<>(), new ByteArrayInputStream(new byte[0]));
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // The UI page is loading again: it is not ready until it reports again, so re-arm
                // the watchdog for the version about to render.
                if (url != null && url.startsWith("https://appassets.androidplatform.net/ui/") && pageReady) {
                    pageReady = false;
                    watch(UiStore.activeVersion(MainActivity.this));
                }
            }

            @Override
            public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                // The renderer is gone; recreate the activity instead of letting the process crash.
                main.post(MainActivity.this::recreate);
                // Returning true marks the crash as handled, so the process survives. This WebView
                // cannot be used again, and recreate builds a new activity with a new one.
                return true;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req) {
                // Navigation on the asset host stays in the WebView. Any other URL is handed to an
                // outside app, and the WebView does not load it.
                if ("appassets.androidplatform.net".equals(req.getUrl().getHost())) return false;
                openExternal(req.getUrl().toString());
                return true;
            }
        });

        root.addView(web, new FrameLayout.LayoutParams(-1, -1));

        // Before Android 12 there is no system splash to hold, so a plain view covers the page
        // until it is ready.
        if (Build.VERSION.SDK_INT < 31) {
            View sp = new View(this);
            sp.setBackgroundColor(INK);
            splash = sp;
            root.addView(sp, new FrameLayout.LayoutParams(-1, -1));
        }

        // Report system-bar and cutout insets to the page in CSS px.
        root.setOnApplyWindowInsetsListener((v, insets) -> {
            // Dividing by density gives CSS px. For example, a 96 px bar at density 2.625 becomes
            // 36.6.
            float d = getResources().getDisplayMetrics().density;
            if (Build.VERSION.SDK_INT >= 30) {
                Insets bars = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
                insetsCss = new float[]{bars.top / d, bars.right / d, bars.bottom / d, bars.left / d};
            } else {
                insetsCss = new float[]{insets.getSystemWindowInsetTop() / d, insets.getSystemWindowInsetRight() / d,
                        insets.getSystemWindowInsetBottom() / d, insets.getSystemWindowInsetLeft() / d};
            }
            // A ready page is pushed the new insets. Before that, the page reads them through the
            // bridge's insets().
            if (pageReady) js(String.format(Locale.ROOT, "P.insets(%.1f,%.1f,%.1f,%.1f)",
                    insetsCss[0], insetsCss[1], insetsCss[2], insetsCss[3]));
            return insets;
        });
        return root;
    }

    // [top,right,bottom,left] in CSS px.
    private float[] insetsCss = {0, 0, 0, 0};

    // -------- the deliberate first look --------

    /** On a first look the page loads no earlier than FIRST_LOOK_MS after onCreate (the sync is
     *  already running); otherwise the page loads at once and the sync follows. */
    private void boot() {
        if (firstLook) {
            // The delay counts from onCreate, not from now. If setup took 300 ms, the page loads
            // 450 ms later; past 750 ms, max(0, …) loads it at once. A sync that finishes first
            // loads it earlier still.
            main.postDelayed(this::loadUi, Math.max(0, createdAt + FIRST_LOOK_MS - SystemClock.uptimeMillis()));
        } else {
            loadUi();
            startSync();
        }
        // Incoming links and files are handled in both cases.
        handleIncoming(getIntent());
    }

    private boolean syncing;

    private void startSync() {
        syncing = true;
        net.execute(() -> {
            boolean ok;
            int fresh = 0;
            boolean uiUpdated = false;
            Cloud.Result r = null;
            try {
                r = Cloud.sync(getApplicationContext(), null);
                ok = true;
            } catch (Throwable t) {
                ok = false;
            }
            if (ok) {
                // Counting news and updating the UI are best effort: the sync itself still succeeded.
                try {
                    fresh = r.newKeys.size();
                    uiUpdated = UiStore.ensureLatest(getApplicationContext());
                } catch (Throwable ignored) {}
            }
            final boolean fOk = ok, fUi = uiUpdated;
            final int fFresh = fresh;
            main.post(() -> {
                syncing = false;
                bootDone = true; bootOk = fOk; bootFresh = fFresh;
                if (!loaded) loadUi(); // the sync won the race: the logo is now only the failsafe
                // This is true only when the update left an active version newer than the one the
                // page shows. ready() repeats the test because pageVersion() can change before the
                // page reports.
                bootUi = fUi && UiStore.activeVersion(this) > pageVersion();
                // A page that is already ready gets the result now; otherwise ready() delivers it.
                if (pageReady) synced(fOk, freshOnce(), bootUi);
            });
        });
    }

    /** {@code newCount} from the boot sync is reported once. */
    private int freshOnce() {
        // After the first call this returns 0, so the boot sync's news count reaches the page
        // once, whether it goes through startSync or ready().
        if (freshSent) return 0;
        freshSent = true;
        return bootFresh;
    }

    private void loadUi() {
        // On a first look both the delayed boot call and the finished startSync call this, and
        // only the first loads. watch() clears loaded when it needs a forced reload.
        if (loaded) return;
        loaded = true;
        int v = UiStore.activeVersion(this);
        loadedVer = v;
        // Clears the served version so pageVersion() falls back to loadedVer until this request
        // records one.
        UiStore.served(0);
        web.loadUrl("https://appassets.androidplatform.net/ui/index.html?v=" + v);
        // A broken page never calls ready: arm the watchdog.
        watch(v);
    }

    /** Version served by the newest request, otherwise the one loadUi() requested. */
    int pageVersion() {
        int served = UiStore.servedNow();
        return served > 0 ? served : loadedVer;
    }

    /** Arm the failure detector for version {@code v}; a newer watch or a ready page cancels it
     *  through the token. */
    private void watch(int v) {
        // Each call takes a new token. The delayed check below acts only if no later watch() or
        // ready() has bumped the token since, so only the newest armed watchdog can condemn a
        // page.
        int tk = ++watchToken;
        main.postDelayed(() -> {
            if (tk != watchToken || pageReady || isFinishing()) return;
            // Condemn the version that was actually served, when known.
            int bad = pageVersion() > 0 ? pageVersion() : v;
            UiStore.markBad(this, bad);
            // markBad may change which version is active. If it did, the page switches to that
            // version, and loadUi arms a fresh watch for it.
            if (UiStore.activeVersion(this) != bad) {
                // Another version is now active: load it. loaded=false first: loadUi() is otherwise a no-op.
                loaded = false;
                loadUi();
                return;
            }
            // Nothing else to fall back to: at least release the splash.
            dissolveSplash();
            hideSplash();
        }, UI_WATCHDOG_MS);
    }

    // -------- splash --------

    /**
     * Requests the highest refresh rate at the current resolution, or releases the request
     * (mode 0 lets the system choose). On SDK 35+ the WebView's requested frame rate follows.
     */
    void preferFast(boolean on) {
        fast = on;
        try {
            Display d = getDisplay();
            if (d == null) return;
            Display.Mode cur = d.getMode(), best = cur;
            for (Display.Mode m : d.getSupportedModes()) {
                if (m.getPhysicalWidth() == cur.getPhysicalWidth()
                        && m.getPhysicalHeight() == cur.getPhysicalHeight()
                        && m.getRefreshRate() > best.getRefreshRate()) best = m;
            }
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            // Only modes at the current physical size compete, so the request changes the refresh
            // rate, never the resolution. For example, at 1080x2400 with 60, 90 and 120 Hz modes,
            // the 120 Hz mode is chosen.
            int want = on ? best.getModeId() : 0; // 0 = let the system choose the mode
            if (lp.preferredDisplayModeId != want) {
                lp.preferredDisplayModeId = want;
                getWindow().setAttributes(lp);
            }
            if (Build.VERSION.SDK_INT >= 35 && web != null) {
                // NaN clears the frame rate request and returns the WebView to its default.
                web.setRequestedFrameRate(on ? WebView.REQUESTED_FRAME_RATE_CATEGORY_HIGH : Float.NaN);
            }
        } catch (Throwable ignored) {}
    }

    private void hideSplash() {
        if (splash != null && splash.getVisibility() == View.VISIBLE) {
            splash.animate().alpha(0f).setDuration(220).withEndAction(() -> splash.setVisibility(View.GONE)).start();
        }
    }

    /** Animates the held system splash away toward the logo position the page published; does
     *  nothing when no splash is held. */
    private void dissolveSplash() {
        if (Build.VERSION.SDK_INT < 31 || sysSplash == null) return;
        Object s = sysSplash;
        // The field is cleared before dissolving. The splash cap, the watchdog and ready() can all
        // reach this, and only the first one animates.
        sysSplash = null;
        Splash31.dissolve(s, splashY, splashS, splashMs);
    }

    /** API 31+ splash screen calls, kept in their own class. */
    @TargetApi(31)
    static final class Splash31 {

        /** Holds the system splash until we choose when it goes. */
        static void hold(MainActivity a) {
            a.getSplashScreen().setOnExitAnimationListener(sv -> {
                // The splash view stays on screen from here until dissolveSplash removes it.
                a.sysSplash = sv;
                if (a.pageReady) a.dissolveSplash(); // the page was ready before the splash was handed over
            });
        }

        /**
         * Moves the icon toward height fraction {@code y}, scales it to {@code s} and fades it over
         * {@code ms}, then fades and removes the splash view.
         */
        static void dissolve(Object o, float y, float s, long ms) {
            SplashScreenView s31 = (SplashScreenView) o;
            try {
                View icon = s31.getIconView();
                // translationY is relative to the icon's laid-out position. With y = 0.44 and a
                // 2400 px tall splash, dy = 2400 × (0.44 − 0.5) = −144, which moves it up 144 px.
                float dy = s31.getHeight() * (y - 0.5f);
                DecelerateInterpolator out = new DecelerateInterpolator(1.6f);
                if (icon != null) {
                    icon.animate().translationY(dy).scaleX(s).scaleY(s).alpha(0f)
                            .setDuration(ms).setInterpolator(out).start();
                }
                // With ms = 320 the splash waits 60 ms, then fades over 300 ms. With ms = 100 it
                // waits 20 ms and fades over 80 ms. The view is removed only when the fade ends.
                s31.animate().alpha(0f).setStartDelay(Math.min(60, ms / 5)).setDuration(Math.max(0, ms - 20))
                        .setInterpolator(out).withEndAction(s31::remove).start();
            } catch (Throwable ignored) {
                // A failed animation must not leave the app behind the splash.
                try { s31.remove(); } catch (Throwable ignored2) {}
            }
        }
    }

    // -------- sync --------

    private void sync(boolean fromJs) {
        if (syncing) {
            // A page request that finds a sync running retries every 400 ms until it can start. A
            // resume request in the same case is dropped.
            if (fromJs) main.postDelayed(() -> sync(true), 400);
            return;
        }
        syncing = true;
        net.execute(() -> {
            boolean ok;
            int fresh = 0;
            boolean uiUpdated = false;
            Cloud.Result r = null;
            try {
                r = Cloud.sync(getApplicationContext(), null);
                ok = true;
            } catch (Throwable t) {
                ok = false;
            }
            if (ok) {
                try {
                    fresh = r.newKeys.size();
                    uiUpdated = UiStore.ensureLatest(getApplicationContext());
                } catch (Throwable ignored) {}
            }
            final boolean fOk = ok, fUi = uiUpdated;
            final int fFresh = fresh;
            main.post(() -> {
                syncing = false;
                synced(fOk, fFresh, fUi);
            });
        });
    }

    /** Reports a sync result to the page through P.onSynced. */
    private void synced(boolean ok, int newCount, boolean uiUpdated) {
        try {
            // The result is passed as a quoted JSON string, so the page receives a string it must
            // parse itself.
            JSONObject o = new JSONObject().put("ok", ok).put("newCount", newCount).put("uiUpdated", uiUpdated);
            js("P.onSynced(" + JSONObject.quote(o.toString()) + ")");
        } catch (Exception ignored) {}
    }

    private void js(String script) {
        // Callers include the dl and net threads, for example fetchFull progress. The WebView is
        // only touched on the main thread, so the call reposts itself there.
        if (Looper.myLooper() != Looper.getMainLooper()) { main.post(() -> js(script)); return; }
        // Scripts sent before the page reports ready are dropped, not queued. Callers that must
        // not lose a message defer it themselves: ready() delivers the boot result, and imported()
        // retries once.
        if (web == null || !pageReady) return;
        // The window.P&& prefix makes the call a no-op when the page has no P object, instead of
        // raising an error in the page.
        web.evaluateJavascript("window.P&&" + script, null);
    }

    // -------- tilt --------

    @Override
    public void onTiltInput() {
        // Start the frame loop only while resumed, and only one at a time.
        if (resumed && !framePosted) {
            framePosted = true;
            Choreographer.getInstance().postFrameCallback(frame);
        }
    }

    /**
     * Steps the tilt tracker each frame, hands the result to a ready page and keeps posting itself
     * while the tracker is still moving and the activity is resumed.
     */
    private final Choreographer.FrameCallback frame = new Choreographer.FrameCallback() {
        @Override
        public void doFrame(long t) {
            // step() reports whether the tracker is still settling. It also decides whether the
            // loop continues.
            boolean moving = tilt.step(System.nanoTime());
            if (pageReady) {
                web.evaluateJavascript(String.format(Locale.ROOT, "window.P&&P.tilt(%.4f,%.4f)",
                        tilt.x(), tilt.y()), null);
            }
            if (moving && resumed) {
                Choreographer.getInstance().postFrameCallback(this);
            } else {
                framePosted = false; // the next sensor event restarts the loop
            }
        }
    };

    // -------- JS -> JAVA bridge --------

    @SuppressWarnings("unused")
    final class Bridge {

        /** The raw catalog file, or an empty string when there is none. */
        @JavascriptInterface
        public String catalog() {
            File f = Catalog.file(MainActivity.this);
            // A missing file and a read error both return "".
            if (!f.isFile()) return "";
            try (InputStream in = new FileInputStream(f)) { return PackStore.readAll(in); }
            catch (Exception e) { return ""; }
        }

        /** Versions, settings, favourites and what can be drawn from local files right now. */
        @JavascriptInterface
        public String state() {
            try {
                Catalog c = Catalog.get(MainActivity.this);
                JSONObject o = new JSONObject();
                // Build identity.
                o.put("core", UiStore.CORE).put("ui", UiStore.activeVersion(MainActivity.this)).put("version", versionLabel());
                o.put("live", isLive()).put("pack", prefs.getString("pack", null));
                o.put("strength", prefs.getInt("strength", 1)).put("invert", prefs.getBoolean("invert", false));
                o.put("favs", new JSONArray(WallStore.favs(MainActivity.this)));
                o.put("opened", new JSONArray(prefs.getStringSet("opened", Collections.emptySet())));
                o.put("update", Cloud.updateAvailable(MainActivity.this))
                        .put("updateName", prefs.getString(Cloud.K_APP_VN, ""));
                JSONArray full = new JSONArray(), local = new JSONArray(), builtins = new JSONArray();
                File[] imported = PackStore.importedRoot(MainActivity.this).listFiles();
                Set<String> onDisk = new HashSet<>();
                // A pack counts as on disk when its folder under the imported root holds
                // pack.json. The folder name is matched against the wall id.
                if (imported != null) for (File d : imported) if (new File(d, "pack.json").isFile()) onDisk.add(d.getName());
                for (Catalog.Wall w : c.walls) {
                    // Each wall lands in at most one list, checked in the order local, builtin,
                    // full. Walls with none of these appear in no list.
                    if (w.isLocal()) {
                        local.put(new JSONObject()
                                .put("id", w.id).put("name", w.name).put("key", w.local).put("layers", w.layers));
                    } else if (w.builtin != null) {
                        builtins.put(new JSONObject()
                                .put("id", w.id).put("name", w.name).put("key", w.builtin).put("layers", w.layers));
                    } else if (onDisk.contains(w.id)) {
                        full.put(w.id);
                    }
                }
                o.put("full", full).put("local", local).put("builtins", builtins);
                return o.toString();
            } catch (Exception e) { return "{}"; }
        }

        /** [top,right,bottom,left] in CSS px, the same values P.insets receives. */
        @JavascriptInterface
        public String insets() {
            return String.format(Locale.ROOT, "[%.1f,%.1f,%.1f,%.1f]",
                    insetsCss[0], insetsCss[1], insetsCss[2], insetsCss[3]);
        }

        @JavascriptInterface
        public void ready() {
            main.post(() -> {
                if (pageReady) return; // a second report changes nothing
                pageReady = true;
                watchToken++; // the failsafe must not condemn a page that just reported
                UiStore.markGood(MainActivity.this, pageVersion());
                dissolveSplash();
                hideSplash();
                if (bootDone) { // the boot sync finished before the page was ready: deliver its result now
                    // This is recomputed because the served version is known by the time the page
                    // reports.
                    bootUi = UiStore.activeVersion(MainActivity.this) > pageVersion();
                    synced(bootOk, freshOnce(), bootUi);
                }
            });
        }

        /**
         * Variant of {@link #ready()} where the page publishes where the logo sits ({@code y}, a
         * height fraction), its scale ({@code s}) and the exit duration ({@code ms}); values are clamped.
         */
        @JavascriptInterface
        public void readyWith(String json) {
            try {
                JSONObject g = new JSONObject(json == null ? "{}" : json);
                // optDouble falls back to the current value when a key is missing. Out-of-range
                // values are pulled in: y 1.2 becomes 0.95, s 0 becomes 0.05, and ms 5000 becomes
                // 1500.
                splashY = (float) Math.max(0.05, Math.min(0.95, g.optDouble("y", splashY)));
                splashS = (float) Math.max(0.05, Math.min(2, g.optDouble("s", splashS)));
                splashMs = Math.max(0, Math.min(1500, g.optLong("ms", splashMs)));
            } catch (Exception ignored) {
                // A bad payload still readies.
            }
            // ready() runs after the parse, so dissolveSplash already uses the published values.
            ready();
        }

        @JavascriptInterface
        public void refresh() {
            // Bridge methods run on a WebView background thread, while the syncing flag is read
            // and written on the main thread. That is why this call and the others are posted to
            // main.
            main.post(() -> sync(true));
        }

        /** Downloads the full pack, reporting progress in steps of 5% and the outcome through P.onFull. */
        @JavascriptInterface
        public void fetchFull(String id) {
            dl.execute(() -> {
                boolean ok = false;
                try {
                    Catalog.Wall w = Catalog.get(MainActivity.this).byId.get(id);
                    if (w != null) {
                        WallStore.ensureFull(MainActivity.this, w, progress(id));
                        // Success is decided by whether the full pack exists afterwards, not by
                        // whether ensureFull returned normally.
                        ok = WallStore.hasFull(MainActivity.this, w);
                    }
                } catch (Throwable ignored) {}
                js("P.onFull(" + JSONObject.quote(id) + "," + ok + ")");
            });
        }

        /** Sends download progress to the page under id. Only a percent that changed and is a
         *  multiple of 5 is sent, so a full download produces at most 21 progress calls. */
        private Cloud.Progress progress(String id) {
            final int[] lastPct = {-1};
            return (part, pct) -> {
                if (pct != lastPct[0] && (pct % 5 == 0 || pct == 100)) {
                    lastPct[0] = pct;
                    js("P.onProgress(" + JSONObject.quote(id) + "," + pct + ")");
                }
            };
        }

        /** Downloads the offered app update (progress under "update") and hands it to the
         *  system installer; the outcome reaches the page through P.onUpdate. */
        @JavascriptInterface
        public void installUpdate() {
            dl.execute(() -> {
                boolean ok = false;
                try {
                    Cloud.install(MainActivity.this,
                            Cloud.downloadUpdate(MainActivity.this, progress("update")));
                    ok = true;
                } catch (Throwable ignored) {}
                js("P.onUpdate&&P.onUpdate(" + ok + ")");
            });
        }

        @JavascriptInterface
        public void setWallpaper(String id) {
            setWallpaperFor(id, "both");
        }

        /**
         * Downloads the full pack, stores it for the chosen slot ("cover", "main", or anything else
         * for both) and opens the live wallpaper picker unless ours is already live.
         */
        @JavascriptInterface
        public void setWallpaperFor(String id, String where) {
            dl.execute(() -> {
                Catalog.Wall w = Catalog.get(MainActivity.this).byId.get(id);
                try {
                    // An unknown id and a missing full pack both take the failure path below.
                    if (w == null) throw new IllegalStateException();
                    WallStore.ensureFull(MainActivity.this, w, (part, pct) ->
                            js("P.onProgress(" + JSONObject.quote(id) + "," + pct + ")"));
                    if (!WallStore.hasFull(MainActivity.this, w)) throw new IllegalStateException();
                } catch (Throwable t) {
                    // No full pack: the previous wallpaper stays.
                    js("P.onFull(" + JSONObject.quote(id) + ",false)");
                    return;
                }
                js("P.onFull(" + JSONObject.quote(id) + ",true)");
                // Preferences and startActivity are handled on the main thread, not on the
                // download thread.
                main.post(() -> {
                    String key = WallStore.key(w);
                    SharedPreferences.Editor ed = prefs.edit();
                    // "both" clears both slot overrides.
                    if ("cover".equals(where)) {
                        ed.putString("pack_cover", key);
                        // The shared "pack" is filled only when it is empty. An existing one is
                        // left as it is.
                        if (prefs.getString("pack", null) == null) ed.putString("pack", key);
                    } else if ("main".equals(where)) {
                        ed.putString("pack_main", key);
                        if (prefs.getString("pack", null) == null) ed.putString("pack", key);
                    } else {
                        ed.putString("pack", key).remove("pack_cover").remove("pack_main");
                    }
                    ed.apply();
                    // When our wallpaper is already live, only the preferences change, and no
                    // picker opens.
                    if (isLive()) {
                        js("P.onSet(" + JSONObject.quote(id) + ",'live')");
                        return;
                    }
                    Intent i = new Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
                    i.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT,
                            new ComponentName(MainActivity.this, ParallaxWallpaperService.class));
                    try {
                        startActivity(i);
                        js("P.onSet(" + JSONObject.quote(id) + ",'picker')");
                    } catch (ActivityNotFoundException e) {
                        try {
                            // Fall back to the generic live wallpaper chooser.
                            startActivity(new Intent(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER));
                            js("P.onSet(" + JSONObject.quote(id) + ",'picker')");
                        } catch (Throwable t) {
                            js("P.onSet(" + JSONObject.quote(id) + ",'error')");
                        }
                    }
                });
            });
        }

        @JavascriptInterface
        public void setStrength(int i) {
            // Strength is clamped to 0..3 and saved. Tilt mode below uses the same range but is
            // not saved.
            prefs.edit().putInt("strength", Math.max(0, Math.min(3, i))).apply();
        }

        @JavascriptInterface
        public void setTiltMode(int m) {
            tilt.mode = Math.max(0, Math.min(3, m));
        }

        @JavascriptInterface
        public void setInvert(boolean v) {
            prefs.edit().putBoolean("invert", v).apply();
            tilt.invert = v;
        }

        @JavascriptInterface
        public void setFav(String id, boolean on) {
            Set<String> f = WallStore.favs(MainActivity.this);
            if (on) f.add(id); else f.remove(id);
            prefs.edit().putStringSet("favs", f).apply();
        }

        @JavascriptInterface
        public void markOpened(String id) {
            WallStore.markOpened(MainActivity.this, id);
        }

        /** Opens the system file picker for a zip. */
        @JavascriptInterface
        public void importFile() {
            main.post(MainActivity.this::pickZip);
        }

        /** Opens a link outside the app. */
        @JavascriptInterface
        public void openUrl(String url) {
            main.post(() -> openExternal(url));
        }

        /** Light haptic tick. */
        @JavascriptInterface
        public void tick() {
            main.post(() -> web.performHapticFeedback(android.view.HapticFeedbackConstants.CLOCK_TICK));
        }

        @JavascriptInterface
        public String device() {
            try {
                JSONObject o = new JSONObject().put("core", UiStore.CORE).put("sdk", Build.VERSION.SDK_INT)
                        .put("model", Build.MODEL).put("brand", Build.BRAND);
                o.put("ins", installer());
                o.put("foldable", isFoldable()).put("locale", Locale.getDefault().toLanguageTag());
                o.put("rtl", getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL);
                PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
                o.put("powerSave", pm != null && pm.isPowerSaveMode());
                ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
                o.put("metered", cm != null && cm.isActiveNetworkMetered());
                try {
                    android.net.Network act = cm == null ? null : cm.getActiveNetwork();
                    NetworkCapabilities nc = cm == null ? null : cm.getNetworkCapabilities(act);
                    o.put("online", nc != null && nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET));
                    // downKbps is sent only when the network capabilities are known.
                    if (nc != null) o.put("downKbps", nc.getLinkDownstreamBandwidthKbps());
                } catch (Throwable ignored) {}
                JSONArray displays = new JSONArray();
                DisplayManager dm = (DisplayManager) getSystemService(DISPLAY_SERVICE);
                if (dm != null) for (Display d : dm.getDisplays()) {
                    Display.Mode m = d.getMode();
                    float max = 0;
                    for (Display.Mode x : d.getSupportedModes()) max = Math.max(max, x.getRefreshRate());
                    displays.put(new JSONObject().put("id", d.getDisplayId())
                            .put("w", m.getPhysicalWidth()).put("h", m.getPhysicalHeight())
                            .put("hz", m.getRefreshRate()).put("maxHz", max));
                }
                o.put("displays", displays);
                // The activity's own display.
                try { if (getDisplay() != null) o.put("display", getDisplay().getDisplayId()); } catch (Throwable ignored) {}
                // Narrower than 600dp.
                o.put("tall", getResources().getConfiguration().screenWidthDp < 600);
                o.put("packCover", prefs.getString("pack_cover", null))
                        .put("packMain", prefs.getString("pack_main", null))
                        .put("pack", prefs.getString("pack", null));
                return o.toString();
            } catch (Throwable t) { return "{}"; }
        }

        @JavascriptInterface
        public void setFps(String mode) {
            // Anything but "normal" asks for the high refresh rate, if the engine config allows it.
            main.post(() -> preferFast(!"normal".equals(mode) && EngineConfig.highRefresh));
        }

        @JavascriptInterface
        public String cloudBase() {
            return Cloud.BASE;
        }

        /** Returns the pending deep link once, then clears it. */
        @JavascriptInterface
        public String takeLink() {
            String q = pendingLink;
            // The link is handed out once; a second call returns null until a new link arrives.
            pendingLink = null;
            return q;
        }

        @JavascriptInterface
        public void exit() {
            main.post(MainActivity.this::finish);
        }

        /** Named haptic feedback; unknown kinds get a clock tick. */
        @JavascriptInterface
        public void haptic(String kind) {
            main.post(() -> {
                int c;
                if ("click".equals(kind)) c = android.view.HapticFeedbackConstants.VIRTUAL_KEY;
                else if ("heavy".equals(kind)) c = android.view.HapticFeedbackConstants.LONG_PRESS;
                else if ("confirm".equals(kind)) c = Build.VERSION.SDK_INT >= 30
                        ? android.view.HapticFeedbackConstants.CONFIRM
                        : android.view.HapticFeedbackConstants.VIRTUAL_KEY;
                else if ("reject".equals(kind)) c = Build.VERSION.SDK_INT >= 30
                        ? android.view.HapticFeedbackConstants.REJECT
                        : android.view.HapticFeedbackConstants.LONG_PRESS;
                else c = android.view.HapticFeedbackConstants.CLOCK_TICK;
                web.performHapticFeedback(c);
            });
        }

        /** Key/value storage for the page, kept in the app's preferences under "ui.". */
        @JavascriptInterface
        public String uiGet(String key) {
            if (key == null) return null;
            return prefs.getString("ui." + key, null);
        }

        @JavascriptInterface
        public void uiSet(String key, String value) {
            // Keys are limited to 80 chars and values to 64 × 1024 chars, and calls over either
            // limit are silently ignored. A null value removes the key.
            if (key == null || key.length() > 80 || value != null && value.length() > 64 * 1024) return;
            SharedPreferences.Editor e = prefs.edit();
            (value == null ? e.remove("ui." + key) : e.putString("ui." + key, value)).apply();
            if (ParticleLevel.PREF.equals(key)) ParticleLevel.set(value);
        }

        /** Prepends a timestamped line from the page to a bounded log (lines capped at 400 chars,
         *  the log at 8000). */
        @JavascriptInterface
        public void log(String line) {
            if (line == null) return;
            String prev = prefs.getString("ui_log", "");
            // The newest line goes first, prefixed with Unix seconds. Cutting at 8000 chars drops
            // the oldest end, possibly in the middle of a line.
            String next = System.currentTimeMillis() / 1000 + " " + (line.length() > 400 ? line.substring(0, 400) : line)
                    + "\n" + prev;
            if (next.length() > 8_000) next = next.substring(0, 8_000);
            prefs.edit().putString("ui_log", next).apply();
        }

        @JavascriptInterface
        public String logs() {
            return prefs.getString("ui_log", "");
        }

        /**
         * Requests the notification permission where it is needed (33+) and not yet granted;
         * otherwise reports the current state through P.onPermission.
         */
        @JavascriptInterface
        public void askNotifications() {
            main.post(() -> {
                // Below 33 there is no runtime request, so the current state is simply reported.
                if (Build.VERSION.SDK_INT < 33 || Cloud.canNotify(MainActivity.this)) {
                    js("P.onPermission&&P.onPermission('notifications'," + Cloud.canNotify(MainActivity.this) + ")");
                    return;
                }
                try {
                    requestPermissions(new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, REQ_NOTIF);
                } catch (Throwable t) {
                    js("P.onPermission&&P.onPermission('notifications',false)");
                }
            });
        }

        /** Opens the live wallpaper chooser. */
        @JavascriptInterface
        public void openWallpaperSettings() {
            main.post(() -> {
                try { startActivity(new Intent(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER)); }
                catch (Throwable ignored) {}
            });
        }

        /** Shares text and, optionally, a rendered JPEG of a wallpaper through a chooser. */
        @JavascriptInterface
        public void share(String json) {
            dl.execute(() -> {
                try {
                    JSONObject s = new JSONObject(json == null ? "{}" : json);
                    Intent send = new Intent(Intent.ACTION_SEND);
                    String text = s.optString("text", "https://parallax.example/");
                    send.putExtra(Intent.EXTRA_TEXT, text);
                    send.setType("text/plain");
                    String id = s.optString("image", "");
                    if (!id.isEmpty()) {
                        Bitmap b = render(id, 1080);
                        if (b != null) {
                            File dir = new File(getCacheDir(), "share");
                            dir.mkdirs();
                            // Only a–z, 0–9 and '-' survive in the file name, so "Ab/1" becomes
                            // "Parallax-b1.jpg". No '/' or '.' from the id reaches the path.
                            File f = new File(dir, "Parallax-" + id.replaceAll("[^a-z0-9-]", "") + ".jpg");
                            try (FileOutputStream out = new FileOutputStream(f)) {
                                b.compress(Bitmap.CompressFormat.JPEG, 92, out);
                            }
                            b.recycle();
                            send.putExtra(Intent.EXTRA_STREAM, ShareProvider.uri(f));
                            send.setType("image/jpeg");
                            // The receiving app can read the stream URI only through this grant.
                            send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        }
                    }
                    // The chooser is started on the main thread.
                    Intent chooser = Intent.createChooser(send, s.optString("title", "Share"));
                    main.post(() -> {
                        try { startActivity(chooser); } catch (Throwable ignored) {}
                    });
                } catch (Throwable ignored) {}
            });
        }

        /** Saves a render to Pictures/Parallax through MediaStore. */
        @JavascriptInterface
        public void saveImage(String id) {
            dl.execute(() -> {
                boolean ok = false;
                try {
                    Bitmap b = render(id, 4096);
                    if (b != null) {
                        ContentValues cv = new ContentValues();
                        cv.put(MediaStore.Images.Media.DISPLAY_NAME,
                                "Parallax-" + id + "-" + System.currentTimeMillis() / 1000 + ".jpg");
                        cv.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
                        cv.put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/Parallax");
                        Uri u = getContentResolver()
                                .insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);
                        if (u != null) {
                            try (OutputStream out = getContentResolver().openOutputStream(u)) {
                                if (out != null) ok = b.compress(Bitmap.CompressFormat.JPEG, 95, out);
                            }
                        }
                        b.recycle();
                    }
                } catch (Throwable ignored) {}
                js("P.onSaved&&P.onSaved(" + JSONObject.quote(id) + "," + ok + ")");
            });
        }

        /**
         * Renders a wallpaper at screen size (portrait) and sets it as a still image for home,
         * lock, or both.
         */
        @JavascriptInterface
        public void setStatic(String id, String where) {
            dl.execute(() -> {
                boolean ok = false;
                try {
                    DisplayMetrics dm = getResources().getDisplayMetrics();
                    // Taking min and max gives a portrait bitmap even in landscape: a 2400x1080
                    // display yields 1080x2400.
                    Bitmap b = renderFor(id,
                            Math.min(dm.widthPixels, dm.heightPixels),
                            Math.max(dm.widthPixels, dm.heightPixels));
                    if (b != null) {
                        // Any value other than "home" or "lock" sets both.
                        int which = "home".equals(where) ? WallpaperManager.FLAG_SYSTEM
                                : "lock".equals(where) ? WallpaperManager.FLAG_LOCK
                                : (WallpaperManager.FLAG_SYSTEM | WallpaperManager.FLAG_LOCK);
                        WallpaperManager.getInstance(MainActivity.this).setBitmap(b, null, true, which);
                        b.recycle();
                        ok = true;
                    }
                } catch (Throwable ignored) {}
                js("P.onSet&&P.onSet(" + JSONObject.quote(id) + "," + (ok ? "'still'" : "'error'") + ")");
            });
        }

        @JavascriptInterface
        public int core() {
            return UiStore.CORE;
        }
    }

    // -------- live wallpaper --------

    boolean isLive() {
        try {
            WallpaperInfo info = WallpaperManager.getInstance(this).getWallpaperInfo();
            return info != null && getPackageName().equals(info.getPackageName());
        } catch (Throwable t) {
            return false;
        }
    }

    /** Installer package name, looked up once per process. */
    private static volatile String installer;

    String installer() {
        String v = installer;
        // Concurrent first calls may each look up the installer. Whichever stores last wins; later
        // calls reuse the stored value.
        if (v == null) installer = v = installerOf(getPackageManager(), getPackageName());
        return v;
    }

    static String installerOf(PackageManager pm, String pkg) {
        // null and failures both become "".
        try {
            // On 30+ the install source API is used; getInstallerPackageName is deprecated there.
            String s = Build.VERSION.SDK_INT >= 30
                ? Ins30.of(pm, pkg) : pm.getInstallerPackageName(pkg);
            return s == null ? "" : s;
        } catch (Throwable t) { return ""; }
    }

    @TargetApi(30)
    static final class Ins30 {
        static String of(PackageManager pm, String pkg) throws PackageManager.NameNotFoundException {
            InstallSourceInfo s = pm.getInstallSourceInfo(pkg);
            return s == null ? null : s.getInstallingPackageName();
        }
    }

    /** Renders a wallpaper scaled so that its longer edge is at most {@code maxEdge}. */
    private Bitmap render(String id, int maxEdge) {
        Catalog.Wall w = Catalog.get(this).byId.get(id);
        if (w == null) return null;
        Pack p = WallStore.hasFull(this, w) ? WallStore.fullPack(this, w)
                : WallStore.previewPack(this, w);
        if (p == null) return null;
        // min(1f, …) means a render is scaled down to fit maxEdge but never scaled up.
        float s = Math.min(1f, maxEdge / Math.max(p.canvasW, p.canvasH));
        return draw(p, Math.round(p.canvasW * s), Math.round(p.canvasH * s));
    }

    /**
     * Renders a wallpaper at an exact size, trying to fetch the full pack first and falling back
     * to the preview.
     */
    private Bitmap renderFor(String id, int w0, int h0) {
        Catalog.Wall w = Catalog.get(this).byId.get(id);
        if (w == null) return null;
        try { WallStore.ensureFull(this, w, null); } catch (Throwable ignored) {}
        Pack p = WallStore.hasFull(this, w) ? WallStore.fullPack(this, w)
                : WallStore.previewPack(this, w);
        return p == null ? null : draw(p, w0, h0);
    }

    /** Draws a pack at the given size with no tilt offset. */
    private Bitmap draw(Pack p, int w, int h) {
        LayerSet ls = LayerSet.load(this, p, w, h, false, 1f, 0);
        Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        // Zero offsets draw the layers at rest, with INK as the background.
        new ParallaxRenderer().draw(new Canvas(out), ls, w, h,
                0f, 0f, 0, INK);
        ls.recycle();
        return out;
    }

    // -------- import --------

    private void pickZip() {
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("*/*"); // the accepted types are listed in EXTRA_MIME_TYPES
        i.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"application/zip", "application/x-zip-compressed",
                "application/octet-stream"});
        try {
            startActivityForResult(i, REQ_IMPORT);
        } catch (Throwable t) {
            imported(0, "no file picker");
        }
    }

    @Override
    protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // A cancelled picker or missing data does nothing, and the page gets no onImported.
        if (req == REQ_IMPORT && res == RESULT_OK && data != null && data.getData() != null) {
            importUri(data.getData());
        }
    }

    /** parallax:// links are held for the page; other VIEW data and SEND streams are imported. */
    private void handleIncoming(Intent intent) {
        if (intent == null) return;
        if (Cloud.ACTION_INSTALL_STATUS.equals(intent.getAction())) {
            // The installer asks the user to confirm through the intent it carries.
            if (intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
                    == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
                if (confirm != null) try { startActivity(confirm); } catch (Throwable ignored) {}
            }
            return;
        }
        if (Intent.ACTION_VIEW.equals(intent.getAction())
                && intent.getData() != null && "parallax".equals(intent.getData().getScheme())) {
            // The link is held here until takeLink() reads it or the ready page is told below.
            pendingLink = intent.getData().toString();
            // One-shot: clear the action so a later getIntent() does not handle the link again.
            intent.setAction(Intent.ACTION_MAIN);
            // A ready page is told now; otherwise the page fetches it through takeLink().
            if (pageReady) js("P.openLink&&P.openLink(" + JSONObject.quote(pendingLink) + ")");
            return;
        }
        Uri u = null;
        // A VIEW intent with any other scheme is treated as a file to import.
        if (Intent.ACTION_VIEW.equals(intent.getAction())) u = intent.getData();
        else if (Intent.ACTION_SEND.equals(intent.getAction())) {
            Parcelable s = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (s instanceof Uri) u = (Uri) s;
        }
        if (u != null) {
            // Same one-shot as above: the file is not imported twice.
            intent.setAction(Intent.ACTION_MAIN);
            importUri(u);
        }
    }

    /** Deep link waiting for the page. */
    private String pendingLink;

    private void importUri(Uri u) {
        dl.execute(() -> {
            try {
                List<String> ids = PackStore.importZip(this, u);
                // The catalog is invalidated after the import, so the next state() or lookup sees
                // the new walls.
                Catalog.invalidate();
                imported(ids.size(), null);
            } catch (Exception e) {
                // An exception with no message is reported as "unknown".
                imported(0, e.getMessage() == null ? "unknown" : e.getMessage());
            }
        });
    }

    private void imported(int n, String err) {
        try {
            JSONObject o = new JSONObject().put("count", n);
            if (err != null) o.put("error", err);
            String arg = o.toString();
            main.post(() -> {
                // If the page is not ready, the message gets one retry after 1.5 s. js() drops it
                // if the page is still not ready by then.
                if (pageReady) js("P.onImported(" + JSONObject.quote(arg) + ")");
                else main.postDelayed(() -> js("P.onImported(" + JSONObject.quote(arg) + ")"), 1500);
            });
        } catch (Exception ignored) {}
    }

    private void openExternal(String url) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Throwable ignored) { /* nothing can open it: the link simply stays quiet */ }
    }

    // -------- permission --------

    private boolean isFoldable() {
        try {
            if (Build.VERSION.SDK_INT >= 30 && getPackageManager().hasSystemFeature(
                    "android.hardware.sensor.hinge_angle")) return true;
            DisplayManager dm = (DisplayManager) getSystemService(DISPLAY_SERVICE);
            // Without a hinge sensor, a device counts as foldable when it has more than one
            // display and none of them is a presentation display.
            return dm != null && dm.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION).length == 0
                    && dm.getDisplays().length > 1;
        } catch (Throwable t) { return false; }
    }

    @Override
    public void onRequestPermissionsResult(int req, String[] perms, int[] res) {
        super.onRequestPermissionsResult(req, perms, res);
        if (req == REQ_NOTIF) {
            // An empty result array means the request was cancelled, and it is reported as not
            // granted.
            boolean granted = res.length > 0 && res[0] == PackageManager.PERMISSION_GRANTED;
            js("P.onPermission&&P.onPermission('notifications'," + granted + ")");
        }
    }

    /** Asks for the notification permission at most once (33+). */
    private void askNotificationsOnce() {
        // The flag is written before asking, so a denial or dismissal is never asked again.
        if (Build.VERSION.SDK_INT >= 33 && !Cloud.canNotify(this) && !prefs.getBoolean("asked_notif", false)) {
            prefs.edit().putBoolean("asked_notif", true).apply();
            try {
                requestPermissions(new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, REQ_NOTIF);
            } catch (Throwable ignored) {}
        }
    }

    private int dp(float v) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics()));
    }

    /** Short version label for the page. */
    private String versionLabel() {
        try {
            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            return Cloud.shortVersion(pi.versionName, (int) Cloud.myVersion(this));
        } catch (Throwable t) {
            return "";
        }
    }
}
