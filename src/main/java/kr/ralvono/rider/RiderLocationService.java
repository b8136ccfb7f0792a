/*
 * Shares the rider's live location with a remote RPC endpoint while a foreground notification is
 * showing. A start intent carries a session token, an API key and an expiry. The service then
 * registers GPS and network location listeners on the main looper, keeps the newest acceptable
 * fix, and a 10-second tick posts it on a single network thread. Each server reply decides whether
 * sharing continues and what warning the notification shows. Destroying the service clears the
 * session and queues a stop call to the server. All non-static state is touched only on the main
 * thread.
 */
package kr.ralvono.rider;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Foreground-only native location sharer. It shares only the rider session
 * represented by the supplied token and does not send stale fixes as live.
 */
public final class RiderLocationService extends Service implements LocationListener {
    public static final String START = "kr.ralvono.rider.LOCATION_START";
    public static final String STOP = "kr.ralvono.rider.LOCATION_STOP";
    /**
     * Status fields exposed for other code to read; they are written on the main thread here and
     * are volatile so reads from other threads see the latest value.
     */
    public static volatile boolean running;
    public static volatile String riderId = "";
    public static volatile String sharingId = "";
    public static volatile long lastSent;
    public static volatile String warning = "";

    private static final String API = "https://rider-location.example/rest/v1/rpc/";
    private static final String CHANNEL = "rider_location";
    private static final int NOTIFICATION = 73;
    /**
     * Location callbacks, the tick and network replies all run through the main looper, so the
     * plain private fields below need no locking.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One worker thread keeps report and stop requests in submission order and never overlapping.
     */
    private final ExecutorService network = Executors.newSingleThreadExecutor();
    private LocationManager manager;
    private RearCameraWarning rearCameraWarning;
    private String token = "", apiKey = "";
    private Location latest;
    private long expiry;
    /**
     * Bumped on every start and in onDestroy so replies from an older session can be recognised
     * and dropped.
     */
    private int generation;
    /**
     * sending blocks a second report while one is in flight; ending marks that onDestroy has
     * begun.
     */
    private boolean sending, ending;

    @Override public void onCreate() {
        super.onCreate();
        manager = (LocationManager) getSystemService(LOCATION_SERVICE);
        NotificationChannel channel = new NotificationChannel(
                CHANNEL, "운행 위치 공유", NotificationManager.IMPORTANCE_LOW);
        channel.setDescription("라이더가 켠 실시간 위치 공유 상태와 중지 버튼. 단속카메라 자료: 공공데이터포털 전국무인교통단속카메라표준데이터(후면 표시 지점 발췌)");
        getSystemService(NotificationManager.class).createNotificationChannel(channel);
    }

    @Override public int onStartCommand(Intent intent, int flags, int id) {
        // A null intent arrives when the system restarts the service; with no session extras there
        // is nothing to share, so it stops.
        if (intent == null || STOP.equals(intent.getAction())) {
            stopSelf();
            return START_NOT_STICKY;
        }

        String nextToken = intent.getStringExtra("token");
        String nextApiKey = intent.getStringExtra("apiKey");
        String nextRider = intent.getStringExtra("riderId");
        String nextSharing = intent.getStringExtra("sharingId");
        long nextExpiry = intent.getLongExtra("expiresAt", 0);
        // The token must be exactly 64 lowercase hex characters, and the expiry must lie in the
        // future but no more than 9 hours (32,400,000 ms) from now; anything else ends the
        // service.
        if (!START.equals(intent.getAction()) || nextToken == null
                || !nextToken.matches("[a-f0-9]{64}") || nextApiKey == null
                || nextApiKey.length() > 3000 || nextRider == null || nextSharing == null
                || nextExpiry <= System.currentTimeMillis()
                || nextExpiry > System.currentTimeMillis() + 9L * 3_600_000L) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // At least one of coarse or fine location permission is required; the network provider
        // works with coarse alone.
        if (checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {
            warning = "위치 권한이 필요합니다.";
            stopSelf();
            return START_NOT_STICKY;
        }

        // Removes the previous session's listeners, tick and camera warning, so a repeated start
        // does not register everything twice.
        stopUpdates();
        sending = false;
        token = nextToken;
        apiKey = nextApiKey;
        riderId = nextRider;
        sharingId = nextSharing;
        expiry = nextExpiry;
        lastSent = 0;
        latest = null;
        warning = "위치 수신 대기";
        // Any reply still pending for the old token now fails the generation check and is ignored.
        generation += 1;
        running = true;
        ending = false;
        try {
            // The overload that declares a location foreground-service type exists only from API
            // 29.
            if (Build.VERSION.SDK_INT >= 29) {
                startForeground(NOTIFICATION, notification(),
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
            } else {
                startForeground(NOTIFICATION, notification());
            }
            boolean started = false;
            // GPS updates are only requested with fine permission; otherwise the network provider
            // alone supplies fixes.
            if (checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED
                    && manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10_000L, 0f, this,
                        Looper.getMainLooper());
                started = true;
            }
            if (manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                manager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 10_000L, 0f, this,
                        Looper.getMainLooper());
                started = true;
            }
            if (!started) {
                warning = "휴대폰 위치 기능을 켜고 공유를 다시 시작해 주세요.";
                stopSelf();
                return START_NOT_STICKY;
            }
            // The first tick runs at once, so a token-only report reaches the server before any
            // fix arrives.
            handler.post(tick);
            rearCameraWarning = new RearCameraWarning(this, handler);
            new Thread(rearCameraWarning::load, "rider-rear-camera-feed").start();
        } catch (SecurityException | IllegalStateException exception) {
            warning = "위치 공유를 시작하지 못했습니다. 권한을 확인해 주세요.";
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    private Notification notification() {
        PendingIntent open = PendingIntent.getActivity(this, 72, new Intent(this, MainActivity.class),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent stop = PendingIntent.getService(this, 74,
                new Intent(this, RiderLocationService.class).setAction(STOP),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        String text = warning.isEmpty() ? "운행 중 최신 위치를 공유하고 있습니다." : warning;
        return new Notification.Builder(this, CHANNEL)
                .setSmallIcon(android.R.drawable.ic_menu_mylocation)
                .setContentTitle("우리꺼로 위치 공유 중")
                .setContentText(text)
                .setContentIntent(open)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setVisibility(Notification.VISIBILITY_PRIVATE)
                .addAction(new Notification.Action.Builder(null, "위치 공유 중지", stop).build())
                .build();
    }

    @Override public void onLocationChanged(Location fix) {
        // Fixes without an accuracy value are dropped, because accuracy is both range-checked and
        // sent.
        if (!running || ending || !fix.hasAccuracy()) return;
        long age = System.currentTimeMillis() - fix.getTime();
        // A fix older than 110 s or more than 30 s in the future is rejected; for example, a fix
        // taken 120,000 ms ago gives age 120000 > 110000 and is skipped.
        if (age > 110_000L || age < -30_000L || fix.getAccuracy() > 5_000f
                || fix.getAccuracy() < 0f) return;
        if (rearCameraWarning != null) rearCameraWarning.onLocation(fix);
        // Only a strictly newer fix replaces the stored one. It is copied so later changes by the
        // caller do not affect it.
        if (latest == null || fix.getTime() > latest.getTime()) latest = new Location(fix);
        // lastSent is 0 until the first accepted report, so early fixes are pushed at once instead
        // of waiting for the next tick.
        if (lastSent == 0) sendLatest();
    }

    private final Runnable tick = new Runnable() {
        @Override public void run() {
            if (!running || ending) return;
            // The expiry was fixed at start; once it passes, the tick stops the service rather
            // than rescheduling.
            if (System.currentTimeMillis() >= expiry) {
                warning = "위치 공유 시간이 끝났습니다. 다시 켜주세요.";
                stopSelf();
                return;
            }
            sendLatest();
            handler.postDelayed(this, 10_000L);
        }
    };

    private void sendLatest() {
        // Skips this round while a request is outstanding; the next tick retries with whatever fix
        // is newest then.
        if (sending || token.isEmpty() || ending) return;
        sending = true;
        int expectedGeneration = generation;
        String expectedToken = token;
        String expectedKey = apiKey;
        // Generation, token, key and a copy of the fix are captured so the worker thread never
        // reads fields the main thread may change.
        Location fix = latest == null ? null : new Location(latest);
        network.execute(() -> {
            try {
                JSONObject body = new JSONObject().put("p_token", expectedToken);
                // With no fix the age becomes Long.MAX_VALUE, the coordinate block is skipped, and
                // the body carries only the token.
                long age = fix == null ? Long.MAX_VALUE
                        : System.currentTimeMillis() - fix.getTime();
                // Age is checked again because the stored fix may have gone stale while no newer
                // one arrived.
                if (fix != null && age <= 110_000L && age >= -30_000L) {
                    body.put("p_lat", fix.getLatitude()).put("p_lng", fix.getLongitude())
                            .put("p_accuracy", fix.getAccuracy())
                            .put("p_captured_at", Instant.ofEpochMilli(fix.getTime()).toString());
                    if (fix.hasBearing()) body.put("p_heading", fix.getBearing());
                    // Speed is in metres per second; values above 100 (360 km/h) are left out.
                    if (fix.hasSpeed() && fix.getSpeed() <= 100f) body.put("p_speed", fix.getSpeed());
                }
                JSONObject result = post("report_rider_location", body, expectedKey);
                handler.post(() -> {
                    // Ignore replies that belong to an earlier or ended session.
                    if (expectedGeneration != generation || ending) return;
                    sending = false;
                    // A missing or false active flag ends sharing; an empty reply object from post
                    // counts as inactive.
                    if (!result.optBoolean("active")) {
                        warning = "공유가 중지되었거나 다른 기기에서 변경되었습니다.";
                        stopSelf();
                        return;
                    }
                    if (result.optBoolean("accepted")) {
                        lastSent = System.currentTimeMillis();
                        // Fixes coarser than 100 m are still sent, but the rider is asked to grant
                        // precise location.
                        warning = fix != null && fix.getAccuracy() > 100f
                                ? "대략적인 위치 공유 중 · 정확한 위치를 허용해 주세요." : "";
                    } else if (fix == null || age > 60_000L) {
                        warning = "최신 GPS 수신 대기 · 위치 기능을 확인해 주세요.";
                    }
                    getSystemService(NotificationManager.class).notify(NOTIFICATION, notification());
                });
            } catch (Exception exception) {
                // Network or parse failures keep the session running and release the sending flag
                // so the next tick retries.
                handler.post(() -> {
                    if (expectedGeneration != generation || ending) return;
                    sending = false;
                    warning = "연결 확인 중 · 최신 위치로 다시 전송합니다.";
                    getSystemService(NotificationManager.class).notify(NOTIFICATION, notification());
                });
            }
        });
    }

    private static JSONObject post(String function, JSONObject body, String key) throws Exception {
        HttpURLConnection connection =
                (HttpURLConnection) new URL(API + function).openConnection();
        connection.setRequestMethod("POST");
        connection.setConnectTimeout(10_000);
        connection.setReadTimeout(10_000);
        // Redirects are not followed; any 3xx status then fails the 2xx check below and throws.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestProperty("apikey", key);
        // JWT-style keys are also sent as a bearer token.
        if (key.startsWith("eyJ"))
            connection.setRequestProperty("Authorization", "Bearer " + key);
        connection.setDoOutput(true);
        try {
            byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
            // The body length is known, so the request is streamed with a fixed Content-Length.
            connection.setFixedLengthStreamingMode(bytes.length);
            try (OutputStream output = connection.getOutputStream()) { output.write(bytes); }
            int status = connection.getResponseCode();
            if (status < 200 || status >= 300) throw new IOException("Location endpoint rejected request");
            try (InputStream input = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[2048];
                int count;
                while ((count = input.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    // Reading stops with an exception once more than 16,384 bytes are buffered;
                    // since chunks are up to 2,048 bytes, at most 18,432 are held.
                    if (out.size() > 16_384) throw new IOException("Response too large");
                }
                String raw = out.toString("UTF-8");
                // A body that does not start with an object brace gives an empty object, so
                // callers see every flag as false.
                return raw.trim().startsWith("{") ? new JSONObject(raw) : new JSONObject();
            }
        } finally { connection.disconnect(); }
    }

    private void stopUpdates() {
        if (rearCameraWarning != null) {
            rearCameraWarning.close();
            rearCameraWarning = null;
        }
        handler.removeCallbacks(tick);
        if (manager != null) {
            try { manager.removeUpdates(this); } catch (SecurityException ignored) { }
        }
    }

    @Override public void onDestroy() {
        // Setting ending first makes pending replies, late fixes and a queued tick return without
        // effect.
        ending = true;
        running = false;
        generation += 1;
        stopUpdates();
        latest = null;
        // The token and key are captured before the fields are cleared so the stop request can
        // still authenticate.
        final String finalToken = token, finalKey = apiKey;
        token = "";
        apiKey = "";
        sharingId = "";
        lastSent = 0;
        stopForeground(STOP_FOREGROUND_REMOVE);
        if (!finalToken.isEmpty()) {
            network.execute(() -> {
                try { post("stop_rider_location_token",
                        new JSONObject().put("p_token", finalToken), finalKey); }
                catch (Exception ignored) { }
            });
        }
        // shutdown lets the already-queued stop request run while refusing new tasks.
        network.shutdown(); super.onDestroy();
    }

    @Override public IBinder onBind(Intent intent) { return null; }
    @Override public void onProviderDisabled(String provider) {
        // The notification text is not refreshed here; the new warning appears with the next
        // reply's notification update.
        warning = "위치 신호가 중단되었습니다. 휴대폰 위치 설정을 확인하세요.";
    }
    @Override public void onProviderEnabled(String provider) { }
    @Override public void onStatusChanged(String provider, int status, Bundle extras) { }
}
