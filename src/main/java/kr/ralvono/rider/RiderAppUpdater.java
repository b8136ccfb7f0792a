/*
 * Downloads a newer APK of the running app on one background thread, checks its length, SHA-256,
 * package name, version code and signing certificates against the installed app, then streams it
 * into a PackageInstaller session and tracks the outcome. The public synchronized methods status,
 * start, install and confirm drive a string state machine (idle, needsPermission, downloading,
 * ready, installing, needsConfirmation, failed) that setState writes to SharedPreferences on every
 * change, so a restarted process can recover. start must move the state to "ready" through the
 * background download before install is accepted. The installer's answer comes back through
 * ResultReceiver into result, which moves to needsConfirmation, idle or failed. All mutable fields
 * are guarded by the instance monitor, because caller threads, the executor thread and the
 * broadcast receiver all touch them.
 */
package kr.ralvono.rider;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

/** Native APK update engine. */
public final class RiderAppUpdater {
    /**
     * The only address download ever fetches; start merely checks that the requested URL matches
     * this or its path form.
     */
    private static final String APK_URL = "https://rider-updates.example/downloads/delivery-pay-plus-rider.apk";
    /**
     * 50 MiB, i.e. 52,428,800 bytes; start rejects any declared size above this.
     */
    private static final long MAX_BYTES = 50L * 1024L * 1024L;
    /**
     * 15 minutes, i.e. 900,000 ms; status turns an "installing" state older than this into
     * "failed".
     */
    private static final long INSTALL_TIMEOUT = 15L * 60L * 1000L;

    /**
     * Set on the installer's result PendingIntent and checked again in ResultReceiver, so other
     * broadcasts are ignored.
     */
    private static final String RESULT_ACTION = "kr.ralvono.rider.SELF_UPDATE_RESULT";

    private final Context context;
    private final PackageManager packages;
    private final PackageInstaller installer;
    private final SharedPreferences preferences;
    /**
     * One worker thread, so a download job and an install job never run at the same time and run
     * in submission order.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Extra that carries our own session id; result compares it with the installer's
     * EXTRA_SESSION_ID and the current sessionId.
     */
    private static final String SESSION_KEY = "rider_update_session";
    /**
     * Process-wide singleton created lazily by get; every entry point, including the receiver,
     * shares this one state.
     */
    private static RiderAppUpdater instance;
    private String state;
    private String message;
    private long targetVersion;
    private long startedAt;
    /**
     * -1 means no PackageInstaller session is attached to the current state.
     */
    private int sessionId;
    /**
     * In-memory only, so it is lost on restart; confirm refuses to run without it.
     */
    private Intent confirmation;
    /**
     * In-memory only, like preparedHash and preparedSize; the constructor deletes the cache files,
     * so a restart cannot reuse a prepared APK.
     */
    private File preparedApk;
    private String preparedHash;
    private long preparedSize;

    /**
     * Target of the PendingIntent built in install; forwards matching broadcasts to the
     * singleton's result under its lock.
     */
    public static final class ResultReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || !RESULT_ACTION.equals(intent.getAction())) return;
            RiderAppUpdater.get(context).result(intent);
        }
    }

    /**
     * Holds the application context so the singleton never keeps an Activity alive.
     */
    public static synchronized RiderAppUpdater get(Context context) {
        if (instance == null) instance = new RiderAppUpdater(context.getApplicationContext());
        return instance;
    }
    /**
     * Restores the persisted state, then fails any state that depended on in-memory data or a
     * running download thread, since neither survives a restart.
     */
    private RiderAppUpdater(Context context) {
        this.context = context;
        packages = context.getPackageManager();
        installer = packages.getPackageInstaller();
        preferences = context.getSharedPreferences("rider_self_update", Context.MODE_PRIVATE);
        state = preferences.getString("state", "idle");
        message = preferences.getString("message", "");
        targetVersion = preferences.getLong("targetVersion", 0L);
        startedAt = preferences.getLong("startedAt", 0L);
        sessionId = preferences.getInt("sessionId", -1);
        File dir = new File(context.getCacheDir(), "self-update");
        File[] files = dir.listFiles();
        // Leftover temp APKs from an earlier process are removed because no field points at them
        // any more.
        if (files != null) for (File file : files) if (file.isFile()) file.delete();
        // "installing" with a valid session id is kept, so status can later ask the installer
        // whether the session still exists or let the timeout expire.
        if (("downloading".equals(state) || "ready".equals(state) || "needsConfirmation".equals(state))
                || ("installing".equals(state) && sessionId < 0)) {
            abandonSession();
            setState("failed", "앱 업데이트가 중단되었습니다. 다시 시도해 주세요.", targetVersion, -1);
        }
    }

    private PackageInfo installed() throws PackageManager.NameNotFoundException {
        // signatureFlags makes the returned info carry signer data that verify needs.
        return packages.getPackageInfo(context.getPackageName(), signatureFlags());
    }
    private static int signatureFlags() {
        // API 28 and later read signingInfo; older releases only fill the deprecated signatures
        // array.
        return Build.VERSION.SDK_INT >= 28
                ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
    }
    private static long version(PackageInfo info) {
        return Build.VERSION.SDK_INT >= 28 ? info.getLongVersionCode() : info.versionCode;
    }

    /**
     * Reconciles the state before reporting it. Example: targetVersion 42 while the installed
     * version code is now 42 means the update landed even if no broadcast arrived, so the state
     * returns to idle. An "installing" state whose session no longer exists, or whose start is
     * over 15 minutes old, becomes failed.
     */
    public synchronized JSONObject status() throws Exception {
        PackageInfo current = installed();
        if (targetVersion > 0 && version(current) >= targetVersion) {
            clearPrepared();
            confirmation = null;
            setState("idle", "앱이 최신 버전으로 업데이트되었습니다.", 0L, -1);
        } else if ("installing".equals(state) && ((sessionId >= 0
                && installer.getSessionInfo(sessionId) == null)
                || System.currentTimeMillis() - startedAt > INSTALL_TIMEOUT)) {
            abandonSession();
            setState("failed", "업데이트 설치 결과를 확인하지 못했습니다. 다시 시도해 주세요.", targetVersion, -1);
        }
        return new JSONObject()
                .put("protocolVersion", 1)
                .put("available", true)
                .put("versionCode", version(current))
                .put("versionName", current.versionName)
                .put("sdkInt", Build.VERSION.SDK_INT)
                .put("canRequestInstalls", packages.canRequestPackageInstalls())
                .put("canRequestNoUserAction", Build.VERSION.SDK_INT >= 31)
                .put("targetVersionCode", targetVersion)
                .put("state", state)
                .put("busy", busy())
                .put("pendingUserAction", "needsConfirmation".equals(state))
                .put("message", message);
    }

    /**
     * Calls status first so a finished or stale install is settled before the request is judged.
     * The hash is lowercased before the 64-hex-digit check, so uppercase input is accepted.
     * Example: bytes 60,000,000 exceeds MAX_BYTES and is rejected, as is any versionCode not above
     * the installed one.
     */
    public synchronized JSONObject start(JSONObject request) throws Exception {
        status();
        String apkUrl = request.optString("apkUrl", APK_URL);
        String expectedHash = request.getString("sha256").toLowerCase(Locale.ROOT);
        long expectedBytes = request.getLong("bytes");
        long expectedVersion = request.getLong("versionCode");
        if (!(APK_URL.equals(apkUrl) || "/downloads/delivery-pay-plus-rider.apk".equals(apkUrl))
                || !expectedHash.matches("[a-f0-9]{64}")
                || expectedBytes <= 0
                || expectedBytes > MAX_BYTES
                || expectedVersion <= version(installed())) {
            throw new IllegalArgumentException("업데이트 파일 정보를 다시 확인해 주세요.");
        }
        // Returns the current status with no new work while a download or install runs, while the
        // user must confirm, or when the state is "ready" and the target equals this request's
        // version.
        if (busy() || "needsConfirmation".equals(state) || "ready".equals(state)
                && targetVersion == expectedVersion) return status();
        // Without install permission the target version is still recorded, so a later status
        // reports which version is waiting.
        if (!packages.canRequestPackageInstalls()) {
            setState("needsPermission", "이 앱의 업데이트 설치를 허용해 주세요.", expectedVersion, -1);
            return status();
        }
        confirmation = null;
        clearPrepared();
        // Set before setState so the start time is persisted together with the new state.
        startedAt = System.currentTimeMillis();
        setState("downloading", "앱 업데이트를 다운로드하고 있습니다.", expectedVersion, -1);
        // The validated values are captured by the lambda; the caller gets the "downloading"
        // status at once.
        executor.execute(() -> downloadAndPrepare(expectedHash, expectedBytes, expectedVersion));
        return status();
    }

    /**
     * Accepts only a verified prepared file. The supplier is called here and twice more on the
     * executor; any false answer aborts the install.
     */
    public synchronized JSONObject install(BooleanSupplier appOnScreen) throws Exception {
        status();
        if (!"ready".equals(state) || preparedApk == null) {
            throw new IllegalStateException("업데이트 파일을 먼저 확인해 주세요.");
        }
        if (!appOnScreen.getAsBoolean()) throw new IllegalStateException(
                "앱을 화면에 열고 업데이트를 진행해 주세요.");
        if (!packages.canRequestPackageInstalls()) {
            setState("needsPermission", "이 앱의 업데이트 설치를 허용해 주세요.", targetVersion, -1);
            clearPrepared();
            return status();
        }
        // Copied to locals because installPrepared clears the prepared fields in its finally block
        // while this lambda still needs them.
        File apk = preparedApk;
        String hash = preparedHash;
        long bytes = preparedSize;
        long version = targetVersion;
        startedAt = System.currentTimeMillis();
        setState("installing", "앱 업데이트를 설치하고 있습니다.", version, -1);
        executor.execute(() -> installPrepared(apk, hash, bytes, version, appOnScreen));
        return status();
    }

    /**
     * Opens the system screen that grants this app install permission; no state changes here, and
     * the next status reads the result through canRequestPackageInstalls.
     */
    public void openPermission(Activity activity) {
        activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:" + context.getPackageName())));
    }

    public synchronized void confirm(Activity activity) {
        if (!"needsConfirmation".equals(state) || confirmation == null)
            throw new IllegalStateException("업데이트를 다시 시도해 주세요.");
        // A copy is started, so the stored confirmation intent stays unchanged if the user backs
        // out.
        activity.startActivity(new Intent(confirmation));
    }

    private boolean busy() {
        return "downloading".equals(state) || "installing".equals(state);
    }
    private void setState(String nextState, String nextMessage, long nextVersion,
            int nextSession) {
        state = nextState;
        message = nextMessage;
        targetVersion = nextVersion;
        sessionId = nextSession;
        preferences.edit()
                .putString("state", state)
                .putString("message", message)
                .putLong("targetVersion", targetVersion)
                .putLong("startedAt", startedAt)
                .putInt("sessionId", sessionId)
                .commit();
    }
    private void abandonSession() {
        if (sessionId >= 0) {
            // The session may already be finished or gone, so a runtime failure while abandoning
            // it is ignored.
            try { installer.abandonSession(sessionId); } catch (RuntimeException ignored) {}
        }
    }
    /**
     * Keeps targetVersion so status still reports which version failed.
     */
    private synchronized void failed(String nextMessage) {
        abandonSession();
        clearPrepared();
        confirmation = null;
        setState("failed", nextMessage, targetVersion, -1);
    }
    private void clearPrepared() {
        if (preparedApk != null) preparedApk.delete();
        preparedApk = null;
        preparedHash = null;
        preparedSize = 0;
    }
    /**
     * Runs on the executor and takes the lock only to publish the result; the slow network and
     * file work runs without holding it.
     */
    private void downloadAndPrepare(String expectedHash, long expectedBytes,
            long expectedVersion) {
        File apk = null;
        boolean ready = false;
        try {
            File dir = new File(context.getCacheDir(), "self-update");
            if (!dir.exists() && !dir.mkdirs()) throw new IOException(
                    "업데이트 저장 공간을 확인해 주세요.");
            apk = File.createTempFile("rider-update-", ".apk", dir);
            download(apk, expectedHash, expectedBytes);
            verify(apk, expectedVersion);
            synchronized (this) {
                preparedApk = apk;
                preparedHash = expectedHash;
                preparedSize = expectedBytes;
                setState("ready", "업데이트 파일을 확인했습니다.", expectedVersion, -1);
                ready = true;
            }
        } catch (Exception ignored) {
            failed("앱 업데이트를 설치하지 못했습니다. 연결과 설치 권한을 확인하고 다시 시도해 주세요.");
        } finally {
            // The file is kept only once it is published as preparedApk; a partial or rejected
            // download is removed.
            if (!ready && apk != null) apk.delete();
        }
    }
    /**
     * The hash and length are checked again because the file sat in the cache between the "ready"
     * state and this call.
     */
    private void installPrepared(File apk, String expectedHash, long expectedBytes,
            long expectedVersion, BooleanSupplier appOnScreen) {
        try {
            // Re-check the prepared file before handing it to the installer.
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            try (InputStream in = new FileInputStream(apk)) {
                byte[] buffer = new byte[32 * 1024];
                for (int read; (read = in.read(buffer)) != -1;) digest.update(buffer, 0, read);
            }
            if (apk.length() != expectedBytes || !hex(digest.digest()).equals(expectedHash)) {
                throw new IOException("업데이트 파일 검증에 실패했습니다.");
            }
            verify(apk, expectedVersion);
            install(apk, expectedBytes, expectedVersion, appOnScreen);
        } catch (Exception ignored) {
            failed("앱 업데이트를 설치하지 못했습니다. 연결과 설치 권한을 확인하고 다시 시도해 주세요.");
        } finally {
            synchronized (this) {
                clearPrepared();
            }
            apk.delete();
        }
    }
    private void download(File target, String expectedHash, long expectedBytes)
            throws Exception {
        // Redirects are turned off, so a 3xx answer fails the status check below. Identity
        // encoding keeps the received bytes and Content-Length equal to the raw file size.
        HttpURLConnection connection = (HttpURLConnection) new URL(APK_URL).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(20000);
        connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty("Accept-Encoding", "identity");
        connection.setRequestProperty("Cache-Control", "no-cache");
        try {
            if (connection.getResponseCode() != 200) throw new IOException(
                    "업데이트 다운로드 연결을 확인해 주세요.");
            // Content-Length is -1 when the server sends none; then only the byte count read below
            // decides.
            long headerBytes = connection.getContentLengthLong();
            if (headerBytes >= 0 && headerBytes != expectedBytes) throw new IOException(
                    "업데이트 파일 크기가 다릅니다. 다시 확인해 주세요.");
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            long total = 0;
            try (InputStream in = connection.getInputStream();
                    FileOutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[32 * 1024];
                for (int read; (read = in.read(buffer)) != -1;) {
                    total += read;
                    // Stops as soon as the body grows past the declared size, so disk use is
                    // capped at expectedBytes.
                    if (total > expectedBytes) throw new IOException(
                            "업데이트 파일 크기가 다릅니다. 다시 확인해 주세요.");
                    digest.update(buffer, 0, read);
                    out.write(buffer, 0, read);
                }
            }
            // Catches a body that ends early, which the loop cannot detect, and any content
            // mismatch.
            if (total != expectedBytes || !hex(digest.digest()).equals(expectedHash)) {
                throw new IOException("업데이트 파일 검증에 실패했습니다. 다시 확인해 주세요.");
            }
        } finally {
            connection.disconnect();
        }
    }
    /**
     * Accepts the archive only when package name, version code and signer set match. Example:
     * expected 42, archive 42, installed 41 passes; an archive reporting 43 fails even though it
     * is newer.
     */
    private void verify(File file, long expectedVersion) throws Exception {
        PackageInfo archive = packages.getPackageArchiveInfo(file.getAbsolutePath(),
                signatureFlags());
        PackageInfo current = installed();
        if (archive == null || !context.getPackageName().equals(archive.packageName)
                || version(archive) != expectedVersion || version(archive) <= version(current)
                || !Arrays.equals(signers(archive), signers(current))) {
            throw new IOException("이 라이더 앱의 정상 업데이트 파일인지 확인해 주세요.");
        }
    }
    /**
     * Turns each signer certificate into a SHA-256 hex string and sorts the list, so Arrays.equals
     * compares signer sets regardless of order. Throws when no signer data is present.
     */
    private static String[] signers(PackageInfo info) throws Exception {
        Signature[] signers = Build.VERSION.SDK_INT >= 28
                ? (info.signingInfo == null ? null : info.signingInfo.getApkContentsSigners())
                : info.signatures;
        if (signers == null || signers.length == 0) {
            throw new IOException("앱 서명 정보를 확인하지 못했습니다.");
        }
        String[] hashes = new String[signers.length];
        for (int i = 0; i < signers.length; ++i) {
            hashes[i] = hex(MessageDigest.getInstance("SHA-256")
                    .digest(signers[i].toByteArray()));
        }
        Arrays.sort(hashes);
        return hashes;
    }
    private static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder(bytes.length * 2);
        // Masking with 0xff makes negative bytes print as two digits; byte -1 becomes "ff", not a
        // sign-extended value.
        for (byte value : bytes) out.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        return out.toString();
    }
    private void install(File file, long expectedBytes, long expectedVersion,
            BooleanSupplier appOnScreen) throws Exception {
        if (!appOnScreen.getAsBoolean()) throw new IOException(
                "앱을 화면에 열고 업데이트를 진행해 주세요.");
        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        params.setAppPackageName(context.getPackageName());
        // The size must match the bytes written to "base.apk" below.
        params.setSize(expectedBytes);
        if (Build.VERSION.SDK_INT >= 31) {
            // API 31 and later asks the system to skip the prompt; if it still needs the user,
            // result receives STATUS_PENDING_USER_ACTION.
            params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
        }
        int createdSession = installer.createSession(params);
        // The session id is persisted before any bytes are written, so result accepts broadcasts
        // for it and a restart can abandon or check it.
        synchronized (this) {
            setState("installing", "앱 업데이트를 설치하고 있습니다.",
                    expectedVersion, createdSession);
        }
        try (PackageInstaller.Session session = installer.openSession(createdSession)) {
            try (InputStream in = new FileInputStream(file);
                    OutputStream out = session.openWrite("base.apk", 0, expectedBytes)) {
                byte[] buffer = new byte[32 * 1024];
                for (int read; (read = in.read(buffer)) != -1;) out.write(buffer, 0, read);
                // Forces the written data to storage before the session is committed.
                session.fsync(out);
            }
            // FLAG_MUTABLE on API 31 and later lets the installer add its status extras to the
            // broadcast. The session id as request code keeps each session's PendingIntent
            // separate.
            int flags = PendingIntent.FLAG_UPDATE_CURRENT;
            if (Build.VERSION.SDK_INT >= 31) flags |= PendingIntent.FLAG_MUTABLE;
            PendingIntent result = PendingIntent.getBroadcast(context,
                    createdSession, new Intent(context, ResultReceiver.class)
                            .setAction(RESULT_ACTION).putExtra(SESSION_KEY, createdSession), flags);
            // Last on-screen check before commit; after it the outcome arrives only through
            // ResultReceiver.
            if (!appOnScreen.getAsBoolean()) throw new IOException(
                    "앱을 화면에 열고 업데이트를 진행해 주세요.");
            session.commit(result.getIntentSender());
        }
    }

    /**
     * Ignores a broadcast whose own id is missing, belongs to an older session, or differs from
     * the installer's reported session id.
     */
    private synchronized void result(Intent intent) {
        int resultSession = intent.getIntExtra(SESSION_KEY, -1);
        if (resultSession < 0 || resultSession != sessionId
                || intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1)
                        != resultSession) {
            return;
        }
        int result = intent.getIntExtra(PackageInstaller.EXTRA_STATUS,
                PackageInstaller.STATUS_FAILURE);
        if (result == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            // API 33 and later use the typed getter; older releases use the untyped one.
            confirmation = Build.VERSION.SDK_INT >= 33
                    ? intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class)
                    : intent.getParcelableExtra(Intent.EXTRA_INTENT);
            if (confirmation == null) {
                failed("업데이트 확인 화면을 열지 못했습니다. 다시 시도해 주세요.");
                return;
            }
            // The session id is kept, so the final broadcast for this session is still accepted
            // after the user confirms.
            setState("needsConfirmation", "휴대전화에서 업데이트 설치 확인이 필요합니다.",
                    targetVersion, resultSession);
        } else if (result == PackageInstaller.STATUS_SUCCESS) {
            confirmation = null;
            // Target version is reset to 0, so status skips its "version reached" check until the
            // next start.
            setState("idle", "앱 업데이트가 완료되었습니다.", 0, -1);
        } else {
            failed("앱 업데이트 설치가 완료되지 않았습니다. 다시 시도해 주세요.");
        }
    }
}
