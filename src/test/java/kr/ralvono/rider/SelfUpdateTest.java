/*
 * Robolectric tests of the app's self-update channel (page.update), driven by JSON requests:
 * start, status, install and confirm. A ReplacementServer serves the archive named by the
 * rider.update.apk property, and SignedArchives lets the package manager report that archive's
 * signers. Before each test, newProcess clears RiderAppUpdater's static instance, so the next page
 * builds its updater afresh. phoneAllowsUpdates makes the installed app match the update's signers
 * and allow installs. installUpdate runs a download through to the installer session.
 * installerAnswers then replays the installer's reply through the app's PendingIntent.
 */
package kr.ralvono.rider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ApplicationPackageManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Looper;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.util.Collections;
import java.util.HexFormat;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import example.ReplacementServer;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SelfUpdateTest.SignedArchives.class)
public class SelfUpdateTest {
    /**
     * A missing property makes new File(null) throw NullPointerException when the class loads, so
     * every test fails at once.
     */
    static final File APK = new File(System.getProperty("rider.update.apk"));
    private ReplacementServer server;

    /** The phone's package manager: it reads an archive's signers, which Robolectric cannot. */
    @Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
    public static class SignedArchives extends ShadowApplicationPackageManager {
        /**
         * The parent parses the archive with flags 0. Signing info is added only when
         * GET_SIGNING_CERTIFICATES is asked for. A null result for an unparseable archive is
         * passed through unchanged.
         */
        @Implementation @Override protected PackageInfo getPackageArchiveInfo(String path, int flags) {
            PackageInfo info = super.getPackageArchiveInfo(path, 0);
            if (info != null && (flags & PackageManager.GET_SIGNING_CERTIFICATES) != 0) info.signingInfo = signedBy(signers(path));
            return info;
        }
    }

    /**
     * Opening with verification on means a JarEntry's certificates are known only after its bytes
     * have been read to the end. That is why each entry is drained before getCertificates is
     * asked. The LinkedHashSet drops a certificate shared by many entries and keeps first-seen
     * order.
     */
    static Signature[] signers(String apk) {
        Set<Signature> found = new LinkedHashSet<>();
        try (JarFile jar = new JarFile(apk, true)) {
            for (JarEntry entry : Collections.list(jar.entries())) {
                // META-INF holds the signature files themselves, which carry no certificates of
                // their own.
                if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) continue;
                try (InputStream in = jar.getInputStream(entry)) { in.readAllBytes(); }
                if (entry.getCertificates() != null) for (Certificate certificate : entry.getCertificates()) found.add(new Signature(certificate.getEncoded()));
            }
        } catch (Exception unreadable) {
            // Any read or verification failure yields no signers, so the archive matches no
            // installed signature.
            return new Signature[0];
        }
        return found.toArray(new Signature[0]);
    }

    static SigningInfo signedBy(Signature[] signatures) {
        SigningInfo info = new SigningInfo();
        shadowOf(info).setSignatures(signatures);
        return info;
    }

    @Before public void start() throws Exception {
        server = new ReplacementServer();
        newProcess();
    }

    /** A new process starts without the updater that the last one held. */
    static void newProcess() throws Exception {
        // The updater is held in a static field, so tests would share it without this reset.
        // Setting it to null by reflection lets the last test simulate a restarted process.
        Field instance = RiderAppUpdater.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @After public void stop() {
        // Stopping the server frees port 443, so the next test's server can bind it again.
        server.close();
    }

    /** The installed app is signed like the update, and may install packages. */
    static void phoneAllowsUpdates(RiderPage page) throws Exception {
        PackageManager packages = page.app.getPackageManager();
        PackageInfo own = packages.getPackageInfo(page.app.getPackageName(), 0);
        // The package is reinstalled with the update's signers, so the app sees the same signature
        // on both sides. Without setCanRequestPackageInstalls, start answers needsPermission, as
        // the second test checks.
        own.signingInfo = signedBy(signers(APK.getPath()));
        shadowOf(packages).installPackage(own);
        shadowOf(packages).setCanRequestPackageInstalls(true);
    }

    static JSONObject start(RiderPage page, String sha256, int versionCode) throws Exception {
        // bytes is always the real archive length; only sha256 and versionCode vary. For example,
        // versionCode 11 is refused and 12 accepted.
        return RiderPage.call(page.update, "{\"id\":1,\"action\":\"start\",\"sha256\":\"" + sha256 + "\",\"bytes\":" + APK.length()
            + ",\"versionCode\":" + versionCode + "}");
    }

    static String state(RiderPage page) throws Exception {
        return RiderPage.call(page.update, "{\"id\":2,\"action\":\"status\"}").getJSONObject("data").getString("state");
    }

    /** Downloads and installs the served update up to the installer's answer; returns the session. */
    static int installUpdate(RiderPage page) throws Exception {
        // HexFormat.of() gives lowercase hex. The result is the true digest of the served file, so
        // verification passes.
        String sha256 = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(APK.toPath())));
        assertEquals("downloading", start(page, sha256, 12).getJSONObject("data").getString("state"));
        RiderPage.await(() -> "ready".equals(state(page)));
        assertEquals("installing", RiderPage.call(page.update, "{\"id\":3,\"action\":\"install\"}").getJSONObject("data").getString("state"));
        // The install has got far enough only once a broadcast carrying rider_update_session has
        // been sent.
        RiderPage.await(() -> shadowOf(page.app).getBroadcastIntents().stream().anyMatch(sent -> sent.hasExtra("rider_update_session")));
        // Taking element 0 relies on this app having exactly one installer session open.
        return page.app.getPackageManager().getPackageInstaller().getMySessions().get(0).getSessionId();
    }

    /** The installer answers through the PendingIntent the app gave with the session. */
    static void installerAnswers(RiderPage page, int session, int status, Intent confirmation) throws Exception {
        // With FLAG_NO_CREATE, getBroadcast finds only the PendingIntent the app made under
        // request code = session and this action. Otherwise it returns null and send throws.
        PendingIntent.getBroadcast(page.app, session, new Intent(page.app, RiderAppUpdater.ResultReceiver.class)
                .setAction("kr.ralvono.rider.SELF_UPDATE_RESULT"), PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE)
            .send(page.app, 0, new Intent().putExtra(PackageInstaller.EXTRA_SESSION_ID, session)
                .putExtra(PackageInstaller.EXTRA_STATUS, status).putExtra(Intent.EXTRA_INTENT, confirmation));
        // Idling runs the result receiver before the caller reads the state.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test public void downloadsVerifiesAndInstallsTheServedUpdate() throws Exception {
        RiderPage page = new RiderPage().loaded();
        phoneAllowsUpdates(page);
        int session = installUpdate(page);
        // The installer session must target this app's own package.
        assertEquals(page.app.getPackageName(), page.app.getPackageManager().getPackageInstaller().getSessionInfo(session).getAppPackageName());
        assertEquals("installing", state(page));
        installerAnswers(page, session, PackageInstaller.STATUS_SUCCESS, null);
        assertEquals("idle", state(page));
    }

    @Test public void refusesBadUpdatesAsksForConfirmationAndFailsAnInterruptedDownload() throws Exception {
        RiderPage page = new RiderPage().loaded();
        // 64 hex characters: well formed, but not the archive's digest, so the download ends as
        // failed.
        String anyHash = "ab".repeat(32);
        assertEquals("needsPermission", start(page, anyHash, 12).getJSONObject("data").getString("state"));
        phoneAllowsUpdates(page);
        // A versionCode of 11 is refused with an error instead of a state.
        assertEquals("업데이트 파일 정보를 다시 확인해 주세요.", start(page, anyHash, 11).getString("error"));
        assertEquals("downloading", start(page, anyHash, 12).getJSONObject("data").getString("state"));
        RiderPage.await(() -> "failed".equals(state(page)));

        int session = installUpdate(page);
        Intent confirmation = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        installerAnswers(page, session, PackageInstaller.STATUS_PENDING_USER_ACTION, confirmation);
        assertEquals("needsConfirmation", state(page));
        RiderPage.call(page.update, "{\"id\":4,\"action\":\"confirm\"}");
        assertEquals(confirmation.getAction(), shadowOf(page.activity).getNextStartedActivity().getAction());

        // Writing downloading and then dropping the updater mimics a process killed mid-download.
        // The fresh page must report failed rather than resume.
        page.app.getSharedPreferences("rider_self_update", 0).edit().putString("state", "downloading").commit();
        newProcess();
        assertEquals("failed", state(new RiderPage().loaded()));
    }
}
