/*
 * Drives location sharing from the page's side of the location port against a local replacement
 * server. Each test posts JSON start, status or stop requests, then builds the service from the
 * intent the app asked Android to start, since Robolectric starts none itself. Fixes go through
 * the shadow location manager, and results are read from the server, the service's static fields
 * and its spoken warnings.
 */
package kr.ralvono.rider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.time.Duration;
import java.time.Instant;
import java.util.Locale;
import java.util.Set;

import example.ReplacementServer;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class LocationSharingTest {
    /**
     * Sixty-four hex characters; a start request with a token of another form is refused.
     */
    static final String TOKEN = "5f0c".repeat(16);
    static final String RIDER = "7d1b7c33-5a1e-4a7e-9f64-3c2f0e1a9b10";
    private ReplacementServer server;

    @Before public void start() throws Exception {
        server = new ReplacementServer();
        // These statics are shared by every service instance and by the tests' own checks, so a
        // value left by an earlier test would satisfy the awaits below too early.
        RiderLocationService.running = false;
        RiderLocationService.riderId = "";
        RiderLocationService.lastSent = 0;
    }

    @After public void stop() {
        server.close();
    }

    static String startRequest(int id, String token) {
        return startRequest(id, token, 3600);
    }

    /**
     * The expiry is set relative to the current wall-clock time, so a three-second lifetime
     * elapses during the expiry test's real sleep.
     */
    static String startRequest(int id, String token, long seconds) {
        return "{\"id\":" + id + ",\"action\":\"start\",\"token\":\"" + token + "\",\"apiKey\":\"anon-key\",\"riderId\":\"" + RIDER
            + "\",\"sharingId\":\"0e6f2b8a-43c1-4d2e-8b7a-51f9d3c6a2e4\",\"expiresAt\":\"" + Instant.now().plusSeconds(seconds) + "\"}";
    }

    static Location gps(double latitude, double longitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAccuracy(8);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return fix;
    }

    /** Starts the service with the intent the app asked Android to start. */
    static ServiceController<RiderLocationService> startService(RiderPage page) {
        // This consumes the queued start, so each call expects one new start request; with none
        // queued the result is null and the next line throws.
        Intent started = shadowOf(page.app).getNextStartedService();
        assertEquals(RiderLocationService.START, started.getAction());
        return Robolectric.buildService(RiderLocationService.class, started).create().startCommand(0, 1);
    }

    static void grantLocation(RiderPage page) {
        shadowOf(page.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
    }

    @Test public void sharesTheNewestFixUntilThePageStopsSharing() throws Exception {
        RiderPage page = new RiderPage().loaded();
        grantLocation(page);
        assertTrue(RiderPage.call(page.location, startRequest(1, TOKEN)).getJSONObject("data").getBoolean("started"));
        ServiceController<RiderLocationService> service = startService(page);
        // Waiting for this warning before simulating a fix means the fix is delivered only after
        // the service has set it.
        RiderPage.await(() -> RiderLocationService.warning.startsWith("최신 GPS"));

        shadowOf(page.app.getSystemService(LocationManager.class)).simulateLocation(gps(37.5665, 126.978));
        // Uploads finish on other threads, so this is polled while idling the main looper; once
        // lastSent is positive the server holds the fix under the token.
        RiderPage.await(() -> RiderLocationService.lastSent > 0);
        JSONObject stored = server.locations.get(TOKEN);
        assertEquals(37.5665, stored.getDouble("p_lat"), 1e-9);
        assertEquals(126.978, stored.getDouble("p_lng"), 1e-9);
        JSONObject status = RiderPage.call(page.location, "{\"id\":2,\"action\":\"status\",\"riderId\":\"" + RIDER + "\"}").getJSONObject("data");
        assertTrue(status.getBoolean("running"));
        assertTrue(status.getLong("lastSent") > 0);

        assertTrue(RiderPage.call(page.location, "{\"id\":3,\"action\":\"stop\"}").getJSONObject("data").getBoolean("stopped"));
        // The stop request makes the app ask Android to stop the service; Robolectric does not run
        // that, so the test destroys it, and the server is then told the token has stopped.
        assertEquals(RiderLocationService.class.getName(), shadowOf(page.app).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        RiderPage.await(() -> server.stopped.contains(TOKEN));
        assertFalse(RiderLocationService.running);
    }

    @Test public void refusesBadRequestsWaitsForPermissionAndEndsWhenTheServerSaysInactive() throws Exception {
        RiderPage page = new RiderPage().loaded();
        // A malformed token gets an error answer and no service start.
        JSONObject refused = RiderPage.call(page.location, startRequest(1, "NOT-A-TOKEN"));
        assertEquals("위치 공유 요청을 다시 확인해 주세요.", refused.getString("error"));
        assertNull(shadowOf(page.app).getNextStartedService());

        // Posted without waiting for an answer: the app first asks for location permission, and
        // the single received message is still the earlier refusal.
        page.location.postMessage(new android.webkit.WebMessage(startRequest(2, TOKEN)));
        assertEquals(1, page.location.getReceivedMessages().size());
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, shadowOf(page.activity).getLastRequestedPermission().requestedPermissions[0]);
        grantLocation(page);
        page.activity.onRequestPermissionsResult(42, new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
            new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(RiderPage.last(page.location).getJSONObject("data").getBoolean("started"));

        // The server treats the token as inactive before the service runs, so the service stops
        // itself and leaves the expected warning.
        server.stop(TOKEN);
        ServiceController<RiderLocationService> service = startService(page);
        RiderPage.await(() -> shadowOf(service.get()).isStoppedBySelf());
        assertEquals("공유가 중지되었거나 다른 기기에서 변경되었습니다.", RiderLocationService.warning);
    }

    @Test public void endsByTheNotificationStopActionAndAtExpiry() throws Exception {
        RiderPage page = new RiderPage().loaded();
        grantLocation(page);
        RiderPage.call(page.location, startRequest(1, TOKEN));
        ServiceController<RiderLocationService> service = startService(page);
        Notification shown = shadowOf(service.get()).getLastForegroundNotification();
        // The saved intent behind the notification's first action, delivered as a second command,
        // stops the service.
        service.withIntent(shadowOf(shown.actions[0].actionIntent).getSavedIntent()).startCommand(0, 2);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();

        RiderPage.call(page.location, startRequest(2, "b2".repeat(32), 3));
        ServiceController<RiderLocationService> expiring = startService(page);
        // Ten looper seconds do not stop the service, so its expiry is checked against real time;
        // after three real seconds the next idle stops it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertFalse(shadowOf(expiring.get()).isStoppedBySelf());
        Thread.sleep(3000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(shadowOf(expiring.get()).isStoppedBySelf());
    }

    /** Starts sharing from the page and returns the rear camera warning's voice once it is set up. */
    private ShadowTextToSpeech shareAndWaitForWarningVoice(RiderPage page, String token) throws Exception {
        // Kept so the wait below can tell a speech engine created by this start from one left by
        // an earlier session.
        TextToSpeech before = ShadowTextToSpeech.getLastTextToSpeechInstance();
        RiderPage.call(page.location, startRequest(1, token));
        startService(page);
        RiderPage.await(() -> ShadowTextToSpeech.getLastTextToSpeechInstance() != before);
        ShadowTextToSpeech voice = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        voice.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        shadowOf(Looper.getMainLooper()).idle();
        return voice;
    }

    @Test public void warnsOncePerNearbyCameraAndFallsBackToTheCachedFeed() throws Exception {
        ShadowTextToSpeech.addLanguageAvailability(Locale.KOREA);
        ShadowTextToSpeech.addVoice(new Voice("ko-kr-x-ism-local", Locale.KOREA, Voice.QUALITY_HIGH, Voice.LATENCY_NORMAL, false, Set.of()));
        RiderPage page = new RiderPage().loaded();
        grantLocation(page);
        LocationManager locations = page.app.getSystemService(LocationManager.class);
        ShadowTextToSpeech voice = shareAndWaitForWarningVoice(page, TOKEN);
        // 150 m north of camera seoul-gangnam-01 in the replacement feed.
        shadowOf(locations).simulateLocation(gps(37.49945, 127.0276));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, voice.getSpokenTextList().size());
        // Sixteen seconds later a second fix closer to the same camera still leaves a single
        // spoken warning, so each camera is announced once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        shadowOf(locations).simulateLocation(gps(37.4982, 127.0277));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, voice.getSpokenTextList().size());

        RiderPage.call(page.location, "{\"id\":2,\"action\":\"stop\"}");
        // With the feed unavailable, a fresh session must use the camera list kept from the
        // earlier load, and so speaks the same warning.
        server.feedDown = true;
        ShadowTextToSpeech cached = shareAndWaitForWarningVoice(page, "a1".repeat(32));
        shadowOf(locations).simulateLocation(gps(37.4982, 127.0277));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(voice.getSpokenTextList(), cached.getSpokenTextList());
    }

    @Test public void cameraFeedLoadFailsOnAnyBadRow() {
        String header = "camera_id,latitude,longitude\n";
        // Four feeds, each bad in one way: a wrong header, a row with an extra empty column, a
        // duplicate camera id, and a latitude of 91, beyond the 90-degree limit.
        for (String feed : new String[] {"id,lat,lng\nc1,37.5,127.0", header + "c1,37.5,127.0,", header + "c1,37.5,127.0\nc1,37.6,127.1",
            header + "c1,91.0,127.0"}) {
            try {
                RearCameraProximity.read(new BufferedReader(new StringReader(feed)));
                // An AssertionError is not an IOException, so a feed that loads escapes the catch
                // and fails the test.
                throw new AssertionError("loaded " + feed);
            } catch (IOException expected) {
                // the whole load fails
            }
        }
    }
}
