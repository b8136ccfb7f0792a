/*
 * Robolectric tests of the app's voice channel (page.voice): spoken output through TextToSpeech,
 * recognition through SpeechRecognizer, the microphone permission, and opening navigation to a
 * heard destination. page() finishes the speech engine's start. koreanVoice registers a Korean
 * locale and voice, and recognizerInstalled registers a recognition service. Requests go either
 * through RiderPage.call, which returns the answer, or through postMessage, whose answers are read
 * back with RiderPage.last or getReceivedMessages.
 */
package kr.ralvono.rider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.webkit.WebMessage;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class VoiceTest {
    /**
     * The destination name is percent-encoded and is passed to the app verbatim as request text.
     */
    static final String NAVIGATION = "nmap://navigation?dlat=37.4981&dlng=127.0276&dname=%EA%B0%95%EB%82%A8%EC%97%AD";

    /** The page, once the voice engine has finished starting. */
    static RiderPage page() {
        RiderPage page = new RiderPage().loaded();
        // The engine's start is finished by hand with SUCCESS. Idling then runs whatever the app
        // posted in response.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        shadowOf(Looper.getMainLooper()).idle();
        return page;
    }

    /**
     * The test that needs this calls it before page(), so the voice already exists when the engine
     * starts.
     */
    static void koreanVoice() {
        ShadowTextToSpeech.addLanguageAvailability(Locale.KOREA);
        ShadowTextToSpeech.addVoice(new Voice("ko-kr-x-ism-local", Locale.KOREA, Voice.QUALITY_HIGH, Voice.LATENCY_NORMAL, false, Set.of()));
    }

    static void recognizerInstalled(RiderPage page) {
        ComponentName recognizer = new ComponentName("com.example.speech", "com.example.speech.Recognizer");
        shadowOf(page.app.getPackageManager()).addServiceIfNotPresent(recognizer);
        // The filter on RecognitionService.SERVICE_INTERFACE is what lets a query for recognition
        // services find this component.
        shadowOf(page.app.getPackageManager()).addIntentFilterForService(recognizer, new IntentFilter(RecognitionService.SERVICE_INTERFACE));
    }

    static String speak(int id, String text, double rate, double volume, double pitch) {
        // Text is inserted unescaped, so it must not contain quotes. Doubles print as Java writes
        // them: speak(2, "안녕", 1.6, 1, 1) gives "rate":1.6,"volume":1.0,"pitch":1.0.
        return "{\"id\":" + id + ",\"action\":\"speak\",\"text\":\"" + text + "\",\"rate\":" + rate + ",\"volume\":" + volume + ",\"pitch\":" + pitch + "}";
    }

    /**
     * This mirrors a recognizer's results bundle: one transcript paired with one confidence score.
     */
    static Bundle heard(String transcript, float confidence) {
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of(transcript)));
        results.putFloatArray(SpeechRecognizer.CONFIDENCE_SCORES, new float[] {confidence});
        return results;
    }

    @Test public void speaksKoreanWithTheRequestedSettingsAndCancels() throws Exception {
        koreanVoice();
        RiderPage page = page();
        JSONObject status = RiderPage.call(page.voice, "{\"id\":1,\"action\":\"status\"}").getJSONObject("data");
        assertTrue(status.getBoolean("ready"));
        assertEquals("ko-KR", status.getString("language"));

        JSONObject played = RiderPage.call(page.voice, speak(2, "배차가 도착했습니다", 1.2, 0.5, 1.1));
        assertTrue(played.getJSONObject("data").getBoolean("played"));
        ShadowTextToSpeech engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        assertEquals("배차가 도착했습니다", engine.getLastSpokenText());
        // Only volume is checked in the engine parameters; 0.5 must arrive unchanged.
        assertEquals(0.5f, ShadowTextToSpeech.getLastParams().getFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME), 0f);

        // Request 3 is still speaking when listen arrives, so listen is refused with voice_busy.
        page.voice.postMessage(new WebMessage(speak(3, "픽업 장소를 확인하세요", 1.0, 1.0, 1.0)));
        page.voice.postMessage(new WebMessage("{\"id\":4,\"action\":\"listen\"}"));
        assertEquals("voice_busy", RiderPage.last(page.voice).getString("error"));
        page.voice.postMessage(new WebMessage("{\"id\":5,\"action\":\"cancel\",\"targetId\":3}"));
        List<String> answers = page.voice.getReceivedMessages();
        // The cancelled speech answers second to last; the last answer belongs to the cancel
        // request itself.
        assertEquals("{\"id\":3,\"data\":null,\"error\":\"cancelled\"}", answers.get(answers.size() - 2));
        assertTrue(engine.isStopped());
    }

    @Test public void refusesInvalidRequestsAndSpeechWithoutAKoreanVoice() throws Exception {
        RiderPage page = page();
        // The cases fail for different reasons: an unknown "speed" key with pitch missing, a rate
        // of 1.6, a pitch of 0.6, and text that is only a space.
        for (String invalid : new String[] {"{\"id\":1,\"action\":\"speak\",\"text\":\"안녕\",\"rate\":1,\"volume\":1,\"speed\":1}",
            speak(2, "안녕", 1.6, 1, 1), speak(3, "안녕", 1, 1, 0.6), speak(4, " ", 1, 1, 1)}) {
            assertEquals(invalid, "invalid_request", RiderPage.call(page.voice, invalid).getString("error"));
        }
        // The request itself is valid; it fails only because koreanVoice was not called.
        assertEquals("korean_voice_unavailable", RiderPage.call(page.voice, speak(5, "안녕", 1, 1, 1)).getString("error"));
    }

    @Test public void listensForADestinationAndOpensNavigationOnce() throws Exception {
        RiderPage page = page();
        recognizerInstalled(page);
        shadowOf(page.app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        page.voice.postMessage(new WebMessage("{\"id\":1,\"action\":\"listen\",\"timeoutMs\":5000}"));
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(heard("강남역", 0.9f));
        JSONObject heard = RiderPage.last(page.voice).getJSONObject("data");
        assertEquals("강남역", heard.getString("transcript"));
        // 0.9f widens to 0.89999997…, hence the tolerance instead of exact equality.
        assertEquals(0.9, heard.getDouble("confidence"), 1e-6);

        // targetId ties the navigation request to listen request 1 and its transcript.
        String open = "{\"id\":2,\"action\":\"openNavigation\",\"targetId\":1,\"text\":\"" + NAVIGATION + "\"}";
        assertTrue(RiderPage.call(page.voice, open).getJSONObject("data").getBoolean("opened"));
        assertEquals("com.nhn.android.nmap", shadowOf(page.activity).getNextStartedActivity().getPackage());
        // The identical second request opens nothing, so one heard result opens navigation only
        // once.
        assertFalse(RiderPage.call(page.voice, open).getJSONObject("data").getBoolean("opened"));
    }

    @Test public void listenAsksForTheMicrophoneReportsRecognitionErrorsAndStops() throws Exception {
        RiderPage page = page();
        recognizerInstalled(page);
        // Without RECORD_AUDIO, listen fails with permission, and microphone only asks for it.
        assertEquals("permission", RiderPage.call(page.voice, "{\"id\":1,\"action\":\"listen\"}").getString("error"));
        assertTrue(RiderPage.call(page.voice, "{\"id\":2,\"action\":\"microphone\"}").getJSONObject("data").getBoolean("requested"));
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(page.activity).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(page.app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // These pairs fix the mapping: a no-match error reports no_match, and a network error
        // reports the general recognition_error.
        int[] errors = {SpeechRecognizer.ERROR_NO_MATCH, SpeechRecognizer.ERROR_NETWORK};
        String[] answers = {"no_match", "recognition_error"};
        for (int i = 0; i < errors.length; i++) {
            page.voice.postMessage(new WebMessage("{\"id\":" + (3 + i) + ",\"action\":\"listen\"}"));
            shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnError(errors[i]);
            assertEquals(answers[i], RiderPage.last(page.voice).getString("error"));
        }
        page.voice.postMessage(new WebMessage("{\"id\":5,\"action\":\"listen\"}"));
        // stopInput targeting 5 ends that listen with a cancelled answer.
        RiderPage.call(page.voice, "{\"id\":6,\"action\":\"stopInput\",\"targetId\":5}");
        List<String> received = page.voice.getReceivedMessages();
        assertEquals("{\"id\":5,\"data\":null,\"error\":\"cancelled\"}", received.get(received.size() - 2));

        page.voice.postMessage(new WebMessage("{\"id\":7,\"action\":\"listen\",\"timeoutMs\":50}"));
        // Although 50 ms was requested, nothing may arrive by 299 ms and no_match must arrive at
        // 300 ms, so the wait here is 300 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(299));
        assertEquals(received.size(), page.voice.getReceivedMessages().size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals("{\"id\":7,\"data\":null,\"error\":\"no_match\"}", RiderPage.last(page.voice).toString());
    }
}
