import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Packs src/main/AndroidManifest.xml, src/main/res and src/main/assets into the resource apk that
 * Robolectric loads, with the ids of R.java (the only R; no aapt R is compiled).
 * Run by the build: java tools/ResApk.java basedir framework-res.apk out.apk testClassesDir
 *
 * Debian's aapt (v1) reserves type 0x01 for attr and aborts ("First type is not attr!") when
 * public.xml pins color at 0x7f01, as R.java has it. So aapt gets a copy of res with every type id
 * shifted up by one, and the packed apk is renumbered back down: the empty attr type is dropped from
 * resources.arsc and every reference into the app (in the table and in every binary XML) moves down.
 */
final class ResApk {

    public static void main(String[] args) throws Exception {
        if (args.length != 4) fail("usage: ResApk basedir framework-res.apk out.apk testClassesDir");
        Path base = Paths.get(args[0]).toAbsolutePath(), out = Paths.get(args[2]).toAbsolutePath();
        Path main = base.resolve("src/main"), target = base.resolve("target");
        Path shifted = target.resolve("res-shifted"), packed = target.resolve("res-aapt.apk");

        // 1. res copied with public.xml's type ids shifted up by one.
        if (Files.exists(shifted)) {
            try (Stream<Path> s = Files.walk(shifted)) {
                for (Path p : (Iterable<Path>) s.sorted(Comparator.reverseOrder())::iterator) Files.delete(p);
            }
        }
        Path res = main.resolve("res");
        try (Stream<Path> s = Files.walk(res)) {
            for (Path p : (Iterable<Path>) s::iterator) {
                Path to = shifted.resolve(res.relativize(p).toString());
                if (Files.isDirectory(p)) Files.createDirectories(to);
                else Files.copy(p, to);
            }
        }
        Path pub = shifted.resolve("values/public.xml");
        String xml = Files.readString(pub);
        xml = Pattern.compile("id=\"0x7f([0-9a-fA-F]{2})").matcher(xml)
                .replaceAll(m -> String.format("id=\"0x7f%02x", Integer.parseInt(m.group(1), 16) + 1));
        Files.writeString(pub, xml);

        // 2. aapt packs manifest, shifted res and assets (when there are any).
        Files.createDirectories(out.getParent());
        List<String> aapt = new ArrayList<>(List.of("aapt", "package", "-f",
                "-M", main.resolve("AndroidManifest.xml").toString(), "-S", shifted.toString(),
                "-I", args[1], "-F", packed.toString()));
        if (Files.isDirectory(main.resolve("assets"))) aapt.addAll(List.of("-A", main.resolve("assets").toString()));
        System.out.print(run(aapt.toArray(new String[0])));

        // 3, 4. Every entry copied to out.apk, the table and the binary XMLs renumbered.
        try (ZipFile in = new ZipFile(packed.toFile());
             ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(out))) {
            for (ZipEntry e : Collections.list(in.entries())) {
                byte[] d = in.getInputStream(e).readAllBytes();
                if (e.getName().equals("resources.arsc")) d = table(d);
                else if (!e.getName().startsWith("assets/") && isXml(d)) xmlTree(le(d));
                ZipEntry n = new ZipEntry(e.getName());
                n.setTime(e.getTime());
                if (e.getMethod() == ZipEntry.STORED) {
                    CRC32 crc = new CRC32();
                    crc.update(d);
                    n.setMethod(ZipEntry.STORED);
                    n.setSize(d.length);
                    n.setCompressedSize(d.length);
                    n.setCrc(crc.getValue());
                }
                zip.putNextEntry(n);
                zip.write(d);
                zip.closeEntry();
            }
        }

        // 5. Each id of R.java must name its type and entry in the fixed table (as aapt reads it).
        Map<Integer, String> table = new HashMap<>();
        Matcher m = Pattern.compile("resource 0x(7f[0-9a-f]{6}) [\\w.]+:(\\w+/\\w+):")
                .matcher(run("aapt", "dump", "resources", out.toString()));
        while (m.find()) table.put(Integer.parseUnsignedInt(m.group(1), 16), m.group(2));
        String type = null;
        int ids = 0;
        m = Pattern.compile("class (\\w+)|int (\\w+) = 0x([0-9a-fA-F]{8});")
                .matcher(Files.readString(main.resolve("java/com/lorvabex/parallax/R.java")));
        while (m.find()) {
            if (m.group(1) != null) { type = m.group(1); continue; }
            int id = Integer.parseUnsignedInt(m.group(3), 16);
            String want = type + "/" + m.group(2), got = table.get(id);
            if (!want.equals(got)) fail(String.format("R.%s.%s = 0x%08x is %s in %s", type, m.group(2), id,
                    got == null ? "missing" : got, out));
            ids++;
        }
        if (ids == 0) fail("no ids found in R.java");

        // 6. Robolectric finds the apk through this file on the test class path.
        Path config = Paths.get(args[3]).resolve("com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_resource_apk=" + out + "\n");
        System.out.println("ResApk: " + ids + " ids of R.java checked in " + out);
    }

    /** resources.arsc without the attr type, the other types and references one type down. */
    static byte[] table(byte[] arsc) {
        ByteBuffer t = le(arsc);
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write(arsc, 0, t.getShort(2));
        for (int c = t.getShort(2); c < arsc.length; c += t.getInt(c + 4)) {
            if (t.getShort(c) == 0x0200) o.writeBytes(pkg(t, c));
            else o.write(arsc, c, t.getInt(c + 4));
        }
        byte[] r = o.toByteArray();
        le(r).putInt(4, r.length);
        return r;
    }

    /** One package chunk, renumbered. */
    static byte[] pkg(ByteBuffer t, int p) {
        int hs = t.getShort(p + 2), end = p + t.getInt(p + 4), typeStrings = t.getInt(p + 268), keyStrings = 0;
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write(t.array(), p, hs);
        for (int c = p + hs; c < end; c += t.getInt(c + 4)) {
            int kind = t.getShort(c), size = t.getInt(c + 4);
            byte[] chunk = new byte[size];
            t.get(c, chunk);
            ByteBuffer b = le(chunk);
            if (kind == 0x0001 && c - p == typeStrings) {
                chunk = dropFirstString(b);
            } else if (kind == 0x0001) {
                keyStrings = o.size();
            } else if (kind == 0x0202 || kind == 0x0201) { // typeSpec, type
                if (chunk[8] == 1) {
                    if (b.getInt(12) != 0) throw new IllegalStateException("attr resources are not supported");
                    continue;
                }
                chunk[8]--;
                if (kind == 0x0201) entries(b);
            }
            o.writeBytes(chunk);
        }
        byte[] r = o.toByteArray();
        ByteBuffer h = le(r);
        h.putInt(4, r.length);
        h.putInt(272, h.getInt(272) - 1); // lastPublicType: one type fewer
        h.putInt(276, keyStrings);
        return r;
    }

    /** The type string pool without "attr", which aapt always puts first. */
    static byte[] dropFirstString(ByteBuffer b) {
        int hs = b.getShort(2), size = b.getInt(4), n = b.getInt(8), start = b.getInt(20);
        if (b.getInt(12) != 0) throw new IllegalStateException("styled type strings");
        int cut = b.getInt(hs + 4) - b.getInt(hs); // bytes of the first string
        int len = size - 4 - cut;
        ByteBuffer r = le(new byte[(len + 3) & ~3]);
        r.put(b.array(), 0, hs);
        for (int i = 1; i < n; i++) r.putInt(b.getInt(hs + 4 * i) - cut);
        r.put(b.array(), start + cut, size - start - cut);
        r.putInt(4, r.capacity()).putInt(8, n - 1).putInt(20, start - 4);
        return r.array();
    }

    /** The entries of one type chunk: plain values, and bags with their parent, names and values. */
    static void entries(ByteBuffer b) {
        int hs = b.getShort(2), count = b.getInt(12), start = b.getInt(16);
        for (int i = 0; i < count; i++) {
            int off = b.getInt(hs + 4 * i);
            if (off == -1) continue; // no entry
            int e = start + off, size = b.getShort(e);
            if ((b.getShort(e + 2) & 1) == 0) { value(b, e + size); continue; }
            ref(b, e + 8); // parent
            for (int j = 0, n = b.getInt(e + 12); j < n; j++) {
                ref(b, e + size + 12 * j);
                value(b, e + size + 12 * j + 4);
            }
        }
    }

    /** A binary XML (manifest, res/xml, ...): its resource map and its typed values, in place. */
    static void xmlTree(ByteBuffer b) {
        for (int c = b.getShort(2); c < b.capacity(); c += b.getInt(c + 4)) {
            int kind = b.getShort(c), hs = b.getShort(c + 2), size = b.getInt(c + 4);
            if (kind == 0x0180) { // resource map
                for (int i = c + hs; i < c + size; i += 4) ref(b, i);
            } else if (kind == 0x0102) { // start element
                int ext = c + hs, at = ext + b.getShort(ext + 8), step = b.getShort(ext + 10);
                for (int i = 0, n = b.getShort(ext + 12); i < n; i++) value(b, at + step * i + 12);
            } else if (kind == 0x0104) { // text
                value(b, c + hs + 4);
            }
        }
    }

    /** A Res_value at v: references and attributes (plain or dynamic) into the app move down. */
    static void value(ByteBuffer b, int v) {
        int type = b.get(v + 3);
        if (type == 0x01 || type == 0x02 || type == 0x07 || type == 0x08) ref(b, v + 4);
    }

    /** A resource id at i: one of the app's (0x7f) moves one type down. */
    static void ref(ByteBuffer b, int i) {
        int id = b.getInt(i);
        if (id >>> 24 == 0x7f) b.putInt(i, id - 0x10000);
    }

    static boolean isXml(byte[] d) {
        return d.length > 8 && d[0] == 3 && d[1] == 0 && d[2] == 8 && d[3] == 0;
    }

    static ByteBuffer le(byte[] d) {
        return ByteBuffer.wrap(d).order(ByteOrder.LITTLE_ENDIAN);
    }

    static String run(String... cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String text = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) fail(String.join(" ", cmd) + " failed:\n" + text);
        return text;
    }

    static void fail(String message) {
        System.err.println("ResApk: " + message);
        System.exit(1);
    }
}
