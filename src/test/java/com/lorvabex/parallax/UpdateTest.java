/*
 * Checks the in-app update from the cloud catalog's "app" entry, which offers versionCode 2. setUp
 * builds that entry from 300,000 seeded random bytes and starts a CloudStub serving a temporary
 * folder. It then points the app's cloud base preference at that server. Each test saves the
 * catalog, in one case after damaging its hash, and opens MainActivity. It then drives the page
 * bridge or delivers installer status intents, and checks the scripts sent to the page, the
 * installer sessions and the activities started.
 */
package com.lorvabex.parallax;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInstaller;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** Job 19 (issue 6): the cloud's "app" offer (versionCode 2, ours is 1) reaches the page, is
 *  downloaded, verified and committed to the installer, whose status intent is acted on. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {HostWebView.class})
public class UpdateTest {

    Application app;
    File dir;
    JSONObject cat;
    CloudStub stub;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // HostWebView adds to this list while holding the same lock, so clearing it under the lock
        // keeps the later script counts to this test's own scripts.
        synchronized (HostWebView.scripts) { HostWebView.scripts.clear(); }
        Catalog.invalidate();
        UiStore.served(0);
        dir = Files.createTempDirectory("cloud").toFile();
        cat = new JSONObject(new String(Files.readAllBytes(new File("stubs/cloud/catalog.json").toPath()), StandardCharsets.UTF_8));
        byte[] apk = new byte[300_000];
        // The fixed seed gives the same apk bytes on every run.
        new Random(3).nextBytes(apk);
        cat.put("app", CloudTest.offer(dir, "app/parallax-2.apk", apk)
                .put("versionCode", 2).put("versionName", "1.1 (V2)").put("apk", "app/parallax-2.apk"));
        stub = CloudStub.start(dir);
        // commit() writes at once, so the base is already in place when the activity later opens
        // and syncs.
        PackStore.prefs(app).edit().putString(Cloud.K_BASE, stub.base()).commit();
    }

    @After
    public void tearDown() throws Exception { stub.stop(); }

    @Test
    public void offeredUpdateIsDownloadedAndCommitted() throws Exception {
        CloudTest.save(dir, cat);
        MainActivity a = CloudTest.open().get();
        JSONObject st = new JSONObject((String) Host.call(a, "state"));
        // The bridge's state reports an update only because the offered versionCode is above the
        // app's.
        assertTrue(st.getBoolean("update"));
        assertEquals("1.1 (V2)", st.getString("updateName"));
        Host.call(a, "installUpdate");
        Host.settle();
        // Exactly one progress script for "update" reaching 100 shows the whole apk was fetched
        // once.
        assertTrue(CloudTest.scripts("P.onProgress(\"update\",100)").size() == 1);
        assertEquals(List.of("window.P&&P.onUpdate&&P.onUpdate(true)"), CloudTest.scripts("P.onUpdate"));
        // The shadow PackageInstaller keeps the one session the app created and committed.
        assertEquals(1, app.getPackageManager().getPackageInstaller().getAllSessions().size());
        // The shadow's session answers its commit at once through the status intent.
        Intent status = shadowOf(app).getNextStartedActivity();
        assertEquals(Cloud.ACTION_INSTALL_STATUS, status.getAction());
    }

    @Test
    public void damagedUpdateCommitsNothing() throws Exception {
        // The hash is overwritten after the offer was built and before the catalog is saved. The
        // asserts below expect the download to be refused, with no session and no status intent.
        cat.getJSONObject("app").put("sha256", "0".repeat(64));
        CloudTest.save(dir, cat);
        MainActivity a = CloudTest.open().get();
        Host.call(a, "installUpdate");
        Host.settle();
        assertEquals(List.of("window.P&&P.onUpdate&&P.onUpdate(false)"), CloudTest.scripts("P.onUpdate"));
        assertEquals(0, app.getPackageManager().getPackageInstaller().getAllSessions().size());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void pendingUserActionStartsConfirmation() throws Exception {
        CloudTest.save(dir, cat);
        ActivityController<MainActivity> c = CloudTest.open();
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        // newIntent stands in for the installer's status callback to MainActivity.
        // PENDING_USER_ACTION is expected to start the wrapped EXTRA_INTENT.
        c.newIntent(status(PackageInstaller.STATUS_PENDING_USER_ACTION, confirm));
        assertEquals(confirm.getAction(), shadowOf(app).getNextStartedActivity().getAction());
        // Success and failure carry the same wrapped intent, yet the final assert expects neither
        // to start anything.
        c.newIntent(status(PackageInstaller.STATUS_SUCCESS, confirm));
        c.newIntent(status(PackageInstaller.STATUS_FAILURE, confirm));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    // Builds the status intent addressed to MainActivity with the app's status action. Only the
    // code varies between calls, so each outcome is tested with the same wrapped confirmation.
    private Intent status(int code, Intent confirm) {
        return new Intent(app, MainActivity.class).setAction(Cloud.ACTION_INSTALL_STATUS)
                .putExtra(PackageInstaller.EXTRA_STATUS, code).putExtra(Intent.EXTRA_INTENT, confirm);
    }
}
