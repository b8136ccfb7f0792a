package kr.ralvono.rider;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebMessage;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboWebMessagePort;

/** Starts the app as the launcher does and plays the rider web page's side of its ports. */
final class RiderPage {
    static final String HOME = "https://rider.example/?app=android";
    final Application app = RuntimeEnvironment.getApplication();
    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    final WebView web;
    RoboWebMessagePort location, voice, update;

    RiderPage() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        activity = controller.get();
        web = find(activity.getWindow().getDecorView(), WebView.class);
    }

    /** The page finished loading: it takes the location, voice and update ports it is handed. */
    RiderPage loaded() {
        shadowOf(web).getWebViewClient().onPageFinished(web, HOME);
        List<RoboWebMessagePort[]> ports = shadowOf(web).getCreatedPorts();
        location = ports.get(ports.size() - 3)[1];
        resumed();
        return this;
    }

    /** The voice and update ports that the app opened on its last resume. */
    void resumed() {
        List<RoboWebMessagePort[]> ports = shadowOf(web).getCreatedPorts();
        voice = ports.get(ports.size() - 2)[1];
        update = ports.get(ports.size() - 1)[1];
    }

    /** Posts a request on a port and returns the app's first answer to it. */
    static JSONObject call(RoboWebMessagePort port, String request) throws Exception {
        int before = port.getReceivedMessages().size();
        port.postMessage(new WebMessage(request));
        await(() -> port.getReceivedMessages().size() > before);
        return new JSONObject(port.getReceivedMessages().get(before));
    }

    /** The newest answer on a port. */
    static JSONObject last(RoboWebMessagePort port) throws JSONException {
        List<String> received = port.getReceivedMessages();
        return new JSONObject(received.get(received.size() - 1));
    }

    /** Runs the main looper until the condition holds, for work that other threads finish. */
    static void await(Check condition) throws Exception {
        long end = System.currentTimeMillis() + 15_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.holds()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    interface Check { boolean holds() throws Exception; }

    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    static WebResourceRequest request(String url, boolean gesture) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return gesture; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }
}
