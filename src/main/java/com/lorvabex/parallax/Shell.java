package com.lorvabex.parallax;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Serves the UI (/ui/...), cloud files (/cloud/...) and wallpapers (/w/...) with
 *  scoped caching. The UI gets no-store so WebView never keeps stale HTML. */
final class Shell {

    static final String HOST = "appassets.androidplatform.net";
    static final String BASE = "https://" + HOST + "/";

    private Shell() {}

    /**
     * Returns null for any other host, so WebView performs that request itself; otherwise it
     * always returns a response. Branch order matters: the versioned /ui/v<N>/ route and the exact
     * /ui/index.html route are tested before the generic /ui/ route, which would otherwise catch
     * both.
     */
    static WebResourceResponse handle(Context ctx, WebResourceRequest request) {
        Uri url = request.getUrl();
        if (!HOST.equals(url.getHost())) return null;
        List<String> seg = url.getPathSegments();
        try {
            // /ui/v<N>/<path...> — a specific UI version
            if (seg.size() >= 3 && "ui".equals(seg.get(0)) && seg.get(1).matches("v\\d{1,6}")) {
                String sub = join(seg, 2);
                // The v\\d{1,6} match caps the number at six digits, so parseInt cannot overflow;
                // for /ui/v12/app/main.js the version is 12 and sub is app/main.js.
                return ok(mime(sub), UiStore.openVersion(ctx,
                        Integer.parseInt(seg.get(1).substring(1)), sub), true);
            }
            // /ui/index.html — the active version, with a base href pointing at its folder
            if (seg.size() == 2 && "ui".equals(seg.get(0)) && "index.html".equals(seg.get(1))) {
                int ver = UiStore.activeVersion(ctx);
                byte[] html;
                // The whole page is read into memory because the base tag has to be inserted
                // before it is served.
                try (InputStream in = UiStore.openVersion(ctx, ver, "index.html")) {
                    html = PackStore.readAll(in).getBytes(StandardCharsets.UTF_8);
                }
                // Reached only after the page was read successfully, so a failed read never gets
                // here.
                UiStore.served(ver);
                // The base href makes relative links in the page resolve through the versioned
                // route, e.g. version 7 gives /ui/v7/.
                return ok("text/html", new ByteArrayInputStream(
                        withBase(html, "/ui/v" + ver + "/")), true);
            }
            // /ui/<path...> — unversioned asset path
            if (seg.size() >= 2 && "ui".equals(seg.get(0))) {
                String sub = join(seg, 1);
                return ok(mime(sub), UiStore.open(ctx, sub), true);
            }
            // /cloud/<sub> — cloud cache files
            if (seg.size() >= 2 && "cloud".equals(seg.get(0))) {
                String sub = join(seg, 1);
                return ok(mime(sub), Cloud.cloudFile(ctx, sub), true);
            }
            // /w/<id>/p/<file> preview, /w/<id>/f/<file> full
            if (seg.size() == 4 && "w".equals(seg.get(0))) {
                String id = seg.get(1), kind = seg.get(2), file = seg.get(3);
                // id and file become folder and file names, so they must pass safe; kind needs no
                // check because only p and f are accepted below.
                if (!safe(id) || !safe(file)) return notFound();
                Catalog.Wall w = Catalog.get(ctx).byId.get(id);
                if (w == null) return notFound();
                InputStream in = null;
                if ("p".equals(kind)) in = preview(ctx, w, file);
                else if ("f".equals(kind)) in = full(ctx, w, file);
                if (in == null) return notFound();
                // Wallpaper files, unlike UI and cloud files, are sent cacheable.
                return ok(mime(file), in, false);
            }
        } catch (Exception ignored) {
        }
        return notFound();
    }

    /**
     * For remote walls it tries, in order: a previously cached preview file, the packaged
     * thumbs/<id>.webp asset (for thumb.webp only), then a preview-bundle fetch followed by a
     * second disk check. Local walls, and remote walls still missing the file, fall through to
     * full, which may return null.
     */
    private static InputStream preview(Context ctx, Catalog.Wall w, String file) throws Exception {
        if (!w.isLocal()) {
            File cached = new File(WallStore.previewDir(ctx, w.id), file);
            if (cached.isFile()) return new FileInputStream(cached);
            if ("thumb.webp".equals(file)) {
                try {
                    return ctx.getAssets().open("thumbs/" + w.id + ".webp");
                } catch (IOException ignored) {
                }
            }
            // Failures are swallowed so that a missing bundle still reaches the full-file
            // fallback.
            try { WallStore.ensurePreviewBundle(ctx, w); } catch (Exception ignored) {}
            File still = new File(WallStore.previewDir(ctx, w.id), file);
            if (still.isFile()) return new FileInputStream(still);
        }
        // No preview available (or local) — fall back to full content
        return full(ctx, w, file);
    }

    /**
     * Picks the source by wall kind: builtin walls read from the packs/ asset folder after
     * dropping the first six characters of builtin, local walls from a folder under the imported
     * root named by local minus its first five characters, and remote walls from
     * WallStore.fullDir. Returns null when the disk file is absent; a missing asset throws
     * instead, and handle turns that into a 404.
     */
    private static InputStream full(Context ctx, Catalog.Wall w, String file) throws Exception {
        if (w.builtin != null) {
            return ctx.getAssets().open(
                    "packs/" + w.builtin.substring(6) + "/" + file);
        }
        File dir = w.isLocal()
                ? new File(PackStore.importedRoot(ctx), w.local.substring(5))
                : WallStore.fullDir(ctx, w.id);
        File f = new File(dir, file);
        return f.isFile() ? new FileInputStream(f) : null;
    }

    /**
     * Inserts the tag right after the '>' of the first <head found case-insensitively, e.g.
     * <html><HEAD lang=x><title> becomes <html><HEAD lang=x><base href="/ui/v3/"><title>. If there
     * is no <head, the tag is prepended to the whole document.
     */
    static byte[] withBase(byte[] html, String baseHref) {
        String s = new String(html, StandardCharsets.UTF_8);
        String tag = "<base href=\"" + baseHref + "\">";
        String lower = s.toLowerCase(Locale.ROOT);
        int head = lower.indexOf("<head");
        int gt = head >= 0 ? s.indexOf('>', head) : -1;
        s = gt >= 0 ? s.substring(0, gt + 1) + tag + s.substring(gt + 1) : tag + s;
        return s.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Accepts a single non-empty name under 120 characters containing no '..', forward slash or
     * backslash, so a name cannot step into another directory.
     */
    static boolean safe(String s) {
        return s != null && !s.isEmpty() && !s.contains("..") && !s.contains("/")
                && !s.contains("\\") && s.length() < 120;
    }

    /**
     * Rebuilds the path from segment from onward with '/' separators; any unsafe segment throws,
     * and handle's catch turns that into a 404.
     */
    private static String join(List<String> seg, int from) {
        StringBuilder sb = new StringBuilder();
        for (int i = from; i < seg.size(); i++) {
            if (!safe(seg.get(i))) throw new IllegalArgumentException("path");
            if (sb.length() > 0) sb.append('/');
            sb.append(seg.get(i));
        }
        return sb.toString();
    }

    /**
     * Matches on the lower-cased extension, so Photo.JPG is image/jpeg; unknown extensions get
     * application/octet-stream.
     */
    static String mime(String name) {
        String n = name.toLowerCase(Locale.ROOT);
        if (n.endsWith(".html")) return "text/html";
        if (n.endsWith(".js")) return "application/javascript";
        if (n.endsWith(".css")) return "text/css";
        if (n.endsWith(".json")) return "application/json";
        if (n.endsWith(".webp")) return "image/webp";
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        if (n.endsWith(".svg")) return "image/svg+xml";
        if (n.endsWith(".woff2")) return "font/woff2";
        if (n.endsWith(".mp3")) return "audio/mpeg";
        if (n.endsWith(".ogg")) return "audio/ogg";
        if (n.endsWith(".mp4")) return "video/mp4";
        if (n.endsWith(".webm")) return "video/webm";
        if (n.endsWith(".txt")) return "text/plain";
        return "application/octet-stream";
    }

    private static WebResourceResponse ok(String mime, InputStream in, boolean noStore) {
        Map<String, String> h = new HashMap<>();
        h.put("Cache-Control", noStore ? "no-store" : "max-age=86400");
        h.put("Access-Control-Allow-Origin", BASE.substring(0, 37));
        // Only text, JavaScript and JSON get a utf-8 charset; other types get none.
        String enc = mime.startsWith("text/") || mime.endsWith("javascript") || mime.endsWith("json")
                ? "utf-8" : null;
        return new WebResourceResponse(mime, enc, 200, "OK", h, in);
    }

    private static WebResourceResponse notFound() {
        // The body is empty, so the page sees a bare 404 with no content.
        return new WebResourceResponse("text/plain", "utf-8", 404, "Not Found",
                new HashMap<>(), new ByteArrayInputStream(new byte[0]));
    }
}
