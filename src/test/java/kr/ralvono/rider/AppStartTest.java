/*
 * Launches the app through its launcher intent and checks the start-up web page shell: the home
 * address and user-agent suffix, the three ports a finished load opens, the retry panel that
 * replaces the web view after a host lookup failure, and the resume event sent to the page.
 */
package kr.ralvono.rider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebResourceError;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test public void launcherStartsThePageShellWhichReconnectsAfterALoadError() {
        RiderPage page = new RiderPage();
        assertEquals(RiderPage.HOME, page.web.getUrl());
        assertTrue(page.web.getSettings().getUserAgentString().endsWith(" RalvoNoAndroid/1.0.11 RiderAppV2 RiderNaverNavigation"));
        // Counting before the load lets the check below see only the ports this load opens, which
        // RiderPage takes as location, voice and update.
        int ports = shadowOf(page.web).getCreatedPorts().size();
        page.loaded();
        assertEquals(ports + 3, shadowOf(page.web).getCreatedPorts().size());

        page.web.loadUrl("https://rider.example/orders");
        shadowOf(page.web).getWebViewClient().onReceivedError(page.web, RiderPage.request("https://rider.example/orders", false),
            new WebResourceError() {
                @Override public int getErrorCode() { return android.webkit.WebViewClient.ERROR_HOST_LOOKUP; }
                @Override public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
            });
        Button retry = RiderPage.find(page.activity.getWindow().getDecorView(), Button.class);
        View panel = (View) retry.getParent();
        assertEquals("다시 연결", retry.getText().toString());
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals(View.GONE, page.web.getVisibility());

        retry.performClick();
        // A retry hides the panel, shows the web view again and reloads the home address, not the
        // address that failed.
        assertEquals(View.GONE, panel.getVisibility());
        assertEquals(View.VISIBLE, page.web.getVisibility());
        assertEquals(RiderPage.HOME, page.web.getUrl());

        page.controller.pause().resume();
        assertEquals("window.dispatchEvent(new Event('bdpay:resume'))", shadowOf(page.web).getLastEvaluatedJavascript());
    }
}
