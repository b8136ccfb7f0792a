/*
 * Speaks a fixed warning when a GPS fix comes within range of a rear enforcement camera. load
 * blocks on network and disk: it downloads the CSV and caches it through AtomicFile, or falls back
 * to the cache, then posts initialization to handler. initialize creates TextToSpeech, whose init
 * callback is reposted to handler to choose an offline Korean voice and set ready. onLocation
 * filters fixes, spaces announcements at least 15 s apart and asks proximity for the next camera.
 * close makes later posted steps no-ops.
 */
package kr.ralvono.rider;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioAttributes;
import android.os.Handler;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.util.AtomicFile;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Set;

final class RearCameraWarning {
  private static final String SOURCE_URL = "https://feed.example/storage/v1/object/public/rider-rear-camera-data/rear-enforcement-cameras.csv";
  private static final String MESSAGE = "\uD6C4\uBC29\uCE74\uBA54\uB77C \uB2E8\uC18D \uAD6C\uAC04\uC785\uB2C8\uB2E4. \uC81C\uD55C\uC18D\uB3C4\uB97C \uC9C0\uCF1C\uC8FC\uC138\uC694.";
  private static final long MIN_INTERVAL_MS = 15_000;
  private static final int MAX_BYTES = 2_000_000;
  private final Context context;
  private final Handler handler;
  private RearCameraProximity proximity;
  private TextToSpeech speech;
  private boolean ready, closed;
  /**
   * Starting at minus the interval means now - lastAnnouncement is at least 15000 for the first
   * fix, so the first warning is never held back.
   */
  private long lastAnnouncement = -MIN_INTERVAL_MS;

  RearCameraWarning(Context appContext, Handler dispatchHandler) {
    context = appContext.getApplicationContext();
    handler = dispatchHandler;
  }

  // Fetches the camera feed, caching it locally; falls back to the cached copy.
  void load() {
    AtomicFile backing = new AtomicFile(new File(context.getFilesDir(), "rear-enforcement-cameras.csv"));
    RearCameraProximity loaded;
    try {
      byte[] data = download();
      try (InputStream input = new ByteArrayInputStream(data)) { loaded = parse(input); }
      // An empty feed is handled like a failed download, so it never overwrites the cache and the
      // cached copy is used.
      if (loaded.isEmpty()) throw new IOException("Empty camera feed");
      FileOutputStream output = null;
      try {
        // finishWrite commits the new file; failWrite discards the partial one and leaves the
        // previous cache intact. A caching failure is only logged, and the downloaded data is
        // still used.
        output = backing.startWrite();
        output.write(data);
        backing.finishWrite(output);
      } catch (IOException cacheError) {
        if (output != null) backing.failWrite(output);
        Log.w("RearCameraWarning", "Cannot cache camera feed", cacheError);
      }
    } catch (IOException fetchError) {
      // Any download, parse or empty-feed error lands here. If the cache is missing or invalid,
      // load returns and warnings stay off.
      try (InputStream input = backing.openRead()) {
        loaded = parse(input);
      } catch (IOException localError) {
        return;
      }
    }
    // A cache holding only the header parses to an empty list and is skipped here.
    if (!loaded.isEmpty()) {
      RearCameraProximity snapshot = loaded;
      handler.post(() -> initialize(snapshot));
    }
  }

  private static RearCameraProximity parse(InputStream input) throws IOException {
    return RearCameraProximity.read(new BufferedReader(
      new InputStreamReader(input, StandardCharsets.UTF_8)));
  }

  private static byte[] download() throws IOException {
    HttpURLConnection connection = (HttpURLConnection) new URL(SOURCE_URL).openConnection();
    connection.setConnectTimeout(5000);
    connection.setReadTimeout(5000);
    // Redirects are not followed, so a 3xx response fails the HTTP_OK check below.
    connection.setInstanceFollowRedirects(false);
    try {
      if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
        throw new IOException("Camera feed unavailable");
      try (InputStream input = connection.getInputStream();
           ByteArrayOutputStream output = new ByteArrayOutputStream()) {
        byte[] buffer = new byte[8192];
        for (int read; (read = input.read(buffer)) != -1; ) {
          // Checked before each write: with 1,995,000 bytes held, a read of 8192 would pass
          // 2,000,000 and aborts the download.
          if (output.size() + read > MAX_BYTES) throw new IOException("Camera feed too large");
          output.write(buffer, 0, read);
        }
        return output.toByteArray();
      }
    } finally {
      connection.disconnect();
    }
  }

  private void initialize(RearCameraProximity loaded) {
    // close may run between load posting this and it executing.
    if (closed) return;
    proximity = loaded;
    // The init callback is moved onto handler so configureSpeech runs where the other state
    // changes run.
    speech = new TextToSpeech(context, status -> handler.post(() -> configureSpeech(status)));
  }

  // Warnings are enabled only with an offline Korean voice.
  private void configureSpeech(int status) {
    if (closed || status != TextToSpeech.SUCCESS ||
        speech.setLanguage(Locale.KOREA) < TextToSpeech.LANG_AVAILABLE) return;
    Set<Voice> voices = speech.getVoices();
    if (voices == null) return;
    for (Voice voice : voices) {
      // Takes the first Korean voice that needs no network and is accepted by setVoice; if none
      // qualifies, ready stays false.
      if ("ko".equals(voice.getLocale().getLanguage()) && !voice.isNetworkConnectionRequired() &&
          speech.setVoice(voice) == TextToSpeech.SUCCESS) {
        speech.setAudioAttributes(new AudioAttributes.Builder()
          .setUsage(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE)
          .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
          .build());
        ready = true;
        return;
      }
    }
  }

  void onLocation(Location location) {
    // Only real GPS fixes with accuracy of 40 m or better are used.
    if (!ready || closed || !LocationManager.GPS_PROVIDER.equals(location.getProvider()) ||
        location.getAccuracy() > 40 || location.isFromMockProvider()) return;
    long now = SystemClock.elapsedRealtime();
    // Fix age in ms from its elapsed-realtime stamp: a fix 3 s old gives 3000. Future-dated fixes
    // and those over 15 s old are dropped.
    long ageMs = now - location.getElapsedRealtimeNanos() / 1_000_000;
    if (ageMs < 0 || ageMs > MIN_INTERVAL_MS || now - lastAnnouncement < MIN_INTERVAL_MS) return;
    String cameraId = proximity.nearestUnannounced(location.getLatitude(), location.getLongitude());
    // The camera is marked only when speak is accepted, so a failed speak is retried on the next
    // fix.
    if (cameraId != null && speech.speak(MESSAGE, TextToSpeech.QUEUE_ADD, null,
        "rear-camera-" + cameraId) == TextToSpeech.SUCCESS) {
      proximity.markAnnounced(cameraId);
      lastAnnouncement = now;
    }
  }

  void close() {
    // Set first so a pending initialize or configureSpeech turns into a no-op; speech is still
    // null if initialization never ran.
    closed = true;
    if (speech != null) {
      speech.stop();
      speech.shutdown();
    }
  }
}
