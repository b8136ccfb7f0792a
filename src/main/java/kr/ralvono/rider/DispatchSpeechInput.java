/*
 * Runs one speech recognition session at a time for a caller that tags each request with a
 * positive integer id and gets its answer through Reply. listen creates a SpeechRecognizer and
 * arms a timeout on the main looper. Every outcome ends in finish: a result, an error, the
 * timeout, cancel or a startup failure. finish acts only for the current id, tears down the
 * recognizer and sends the reply. A successful result is remembered by id and time so
 * consumeNavigationResult can redeem it once. current == 0 means no session is running.
 */
package kr.ralvono.rider;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

final class DispatchSpeechInput {
  static final int PERMISSION = 6421;
  /**
   * data is null whenever error is set; the error values sent here are "permission",
   * "unavailable", "no_match", "recognition_error" and "cancelled", and error is null only on
   * success.
   */
  interface Reply { void send(int id, JSONObject data, String error); }

  private final Activity activity;
  private final Reply reply;
  /**
   * The timeout Runnable is posted here, so it runs on the main thread.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());
  private SpeechRecognizer engine;
  private Runnable timeout;
  /**
   * Id of the session in progress, 0 when idle; finish compares against it to drop callbacks from
   * sessions that already ended.
   */
  private int current;
  /**
   * Set only by a successful onResults and cleared by consumeNavigationResult, close and each new
   * listen.
   */
  private int lastResultId;
  private long lastResultTime;

  DispatchSpeechInput(Activity owner, Reply callback) {
    activity = owner;
    reply = callback;
  }

  private boolean granted() {
    return activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
  }

  JSONObject status() throws JSONException {
    return new JSONObject()
      .put("available", SpeechRecognizer.isRecognitionAvailable(activity))
      .put("granted", granted());
  }

  /**
   * Replies at once with the status plus "requested". The prompt is shown only when recognition
   * exists and the permission is missing. The user's answer comes back through the activity's
   * permission callback with request code PERMISSION, not through this reply.
   */
  void requestPermission(int id) throws JSONException {
    JSONObject data = status();
    boolean prompt = data.getBoolean("available") && !granted();
    reply.send(id, data.put("requested", prompt), null);
    if (prompt) {
      activity.requestPermissions(new String[] { Manifest.permission.RECORD_AUDIO }, PERMISSION);
    }
  }

  void listen(int id, int timeoutMs) {
    if (!granted())
      { reply.send(id, null, "permission"); return; }
    // A non-null engine means a session is still running, so a second listen is refused and the
    // first keeps its id.
    if (engine != null || !SpeechRecognizer.isRecognitionAvailable(activity))
      { reply.send(id, null, "unavailable"); return; }
    // Clearing this means a result from an earlier session can no longer be redeemed once a new
    // listen begins.
    lastResultId = 0;
    current = id;
    try {
      engine = SpeechRecognizer.createSpeechRecognizer(activity);
      engine.setRecognitionListener(new RecognitionListener() {
        @Override public void onReadyForSpeech(Bundle params) {}
        @Override public void onBeginningOfSpeech() {}
        @Override public void onRmsChanged(float rms) {}
        @Override public void onBufferReceived(byte[] buffer) {}
        @Override public void onEndOfSpeech() {}
        @Override public void onPartialResults(Bundle partial) {}
        @Override public void onEvent(int type, Bundle params) {}

        @Override public void onResults(Bundle results) {
          // Results arriving after this session was ended by timeout or cancel are ignored,
          // because current no longer equals the captured id.
          if (id != current) return;
          ArrayList<String> values = results == null
            ? null : results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
          String transcript = values != null && !values.isEmpty() ? values.get(0) : "";
          // Blank transcripts and those over 100 characters are treated the same as hearing
          // nothing.
          if (transcript == null || transcript.trim().isEmpty() || transcript.length() > 100)
            { finish(id, null, "no_match"); return; }
          try {
            float[] scores = results == null
              ? null : results.getFloatArray(SpeechRecognizer.CONFIDENCE_SCORES);
            // Uses -1 when scores are missing, empty or NaN/infinite, so the JSON always holds a
            // finite number.
            double confidence = scores != null && scores.length > 0 && Float.isFinite(scores[0])
              ? scores[0] : -1;
            JSONObject data = new JSONObject()
              .put("transcript", transcript)
              .put("confidence", confidence)
              .put("recognitionId", id);
            lastResultId = id;
            lastResultTime = SystemClock.elapsedRealtime();
            finish(id, data, null);
          } catch (JSONException ignored) {
            finish(id, null, "no_match");
          }
        }

        @Override public void onError(int code) {
          // Maps permission denial to "permission", and both silence and no match to "no_match".
          // Every other code becomes "recognition_error".
          String error = code == SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS
            ? "permission"
            : code == SpeechRecognizer.ERROR_NO_MATCH || code == SpeechRecognizer.ERROR_SPEECH_TIMEOUT
              ? "no_match" : "recognition_error";
          finish(id, null, error);
        }
      });
      Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
        .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
        .putExtra(RecognizerIntent.EXTRA_LANGUAGE, "ko-KR")
        .putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1)
        .putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, false);
      timeout = () -> finish(id, null, "no_match");
      // The delay is clamped to 300..10000 ms: 50 becomes 300, 60000 becomes 10000, and 5000
      // stays. It is posted before startListening so the session ends even if the recognizer never
      // calls back.
      handler.postDelayed(timeout, Math.min(10000, Math.max(300, timeoutMs)));
      engine.startListening(intent);
    } catch (RuntimeException failure) {
      // current still equals id here, so finish clears the timeout and any half-built engine and
      // replies.
      finish(id, null, "recognition_error");
    }
  }

  /**
   * Ids of 0 or below are ignored, and a non-current id sends nothing because finish checks
   * current.
   */
  void cancel(int id) { if (id > 0) finish(id, null, "cancelled"); }
  /**
   * Drops any unredeemed result first; with no session running, current is 0 and nothing is sent.
   */
  void close() { lastResultId = 0; cancel(current); }

  // A recognition result may be used for navigation once, within 25 seconds.
  boolean consumeNavigationResult(int id) {
    // One-shot window: a result at time t redeems at t+25000 but not at t+25001, and a second call
    // returns false because the id is reset.
    if (id <= 0 || id != lastResultId ||
        SystemClock.elapsedRealtime() - lastResultTime > 25000)
      return false;
    lastResultId = 0;
    return true;
  }

  private void finish(int id, JSONObject data, String error) {
    // Makes finish run once per session: the first of result, error, timeout or cancel wins and
    // later calls do nothing.
    if (current != id || id == 0) return;
    // State is cleared before reply.send, so code reacting to the reply can start a new listen
    // straight away.
    current = 0;
    if (timeout != null) { handler.removeCallbacks(timeout); timeout = null; }
    SpeechRecognizer old = engine;
    engine = null;
    if (old != null) {
      // Cancel and destroy are guarded separately so a failure in one neither skips the other nor
      // loses the reply.
      try { old.cancel(); } catch (RuntimeException ignored) {}
      try { old.destroy(); } catch (RuntimeException ignored) {}
    }
    reply.send(id, data, error);
  }
}
