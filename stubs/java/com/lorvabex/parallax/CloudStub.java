package com.lorvabex.parallax;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import mockwebserver3.Dispatcher;
import mockwebserver3.MockResponse;
import mockwebserver3.MockWebServer;
import mockwebserver3.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.Buffer;

/**
 * Stands in for the app's HTTPS cloud origin (Cloud.BASE, which can't be reached here): it serves
 * the files of a folder as they are, on https://localhost:<port>/, for catalog.json, the walls'
 * zips, the UI zip, the apk and Shell's /cloud/<file>. mockwebserver3 does the serving and
 * okhttp-tls the certificate, which the JVM's HttpsURLConnection is made to trust. Only the
 * mapping of a path to a file is ours: 200 with an ETag, 304 on a matching If-None-Match, 404
 * for what is missing or outside the folder. The query string is ignored.
 */
final class CloudStub {

    private static HandshakeCertificates server;

    private final MockWebServer web = new MockWebServer();
    private final List<String> seen = new ArrayList<>();
    private volatile File folder;

    private CloudStub(File folder) { this.folder = folder; }

    /* One certificate for "localhost" per JVM, trusted by every HttpsURLConnection. */
    private static synchronized HandshakeCertificates certs() {
        if (server == null) {
            HeldCertificate cert = new HeldCertificate.Builder()
                    .commonName("localhost").addSubjectAlternativeName("localhost").build();
            server = new HandshakeCertificates.Builder().heldCertificate(cert).build();
            HttpsURLConnection.setDefaultSSLSocketFactory(new HandshakeCertificates.Builder()
                    .addTrustedCertificate(cert.certificate())
                    .addPlatformTrustedCertificates().build().sslSocketFactory());
        }
        return server;
    }

    /** Serves folder on an ephemeral port of localhost. */
    static CloudStub start(File folder) throws Exception {
        CloudStub s = new CloudStub(folder);
        s.web.useHttps(certs().sslSocketFactory());
        s.web.setDispatcher(new Dispatcher() {
            @Override public MockResponse dispatch(RecordedRequest r) { return s.answer(r); }
        });
        s.web.start();
        return s;
    }

    String base() { return "https://localhost:" + web.getPort() + "/"; }

    /** Serves another folder from now on. */
    void folder(File dir) { folder = dir; }

    /** The paths asked for so far, each with " X-PX-A=<value>" when that header came. */
    List<String> seen() {
        synchronized (seen) { return new ArrayList<>(seen); }
    }

    void stop() throws Exception { web.close(); }

    private MockResponse answer(RecordedRequest r) {
        String path = r.getUrl().encodedPath();
        String a = r.getHeaders().get("X-PX-A");
        MockResponse res;
        try {
            File root = folder.getCanonicalFile();
            File f = new File(root, String.join("/", r.getUrl().pathSegments())).getCanonicalFile();
            if (!f.isFile() || !f.getPath().startsWith(root.getPath() + File.separator)) {
                res = new MockResponse.Builder().code(404).build();
            } else {
                byte[] body = Files.readAllBytes(f.toPath());
                String tag = etag(body);
                if (tag.equals(r.getHeaders().get("If-None-Match"))) {
                    res = new MockResponse.Builder().code(304).setHeader("ETag", tag).build();
                } else {
                    // Content-Length comes from the body.
                    res = new MockResponse.Builder().code(200).setHeader("ETag", tag)
                            .body(new Buffer().write(body)).build();
                }
            }
        } catch (Exception e) {
            res = new MockResponse.Builder().code(500).build();
        }
        String line = a != null ? path + " X-PX-A=" + a : path;
        synchronized (seen) { seen.add(line); }
        System.out.println("cloud: " + r.getMethod() + " " + line + " -> " + res.getCode());
        return res;
    }

    /* A quoted hash of the bytes: the same file always gets the same tag. */
    private static String etag(byte[] body) throws Exception {
        byte[] d = MessageDigest.getInstance("SHA-256").digest(body);
        StringBuilder sb = new StringBuilder("\"");
        for (int i = 0; i < 8; i++) sb.append(String.format("%02x", d[i]));
        return sb.append('"').toString();
    }
}
