/*
 * Checks the web page's photo upload, outside links, downloads and back handling through the
 * chrome and web view clients the app installs. Photo requests go through a stub chooser; the app
 * starts a camera or document picker for result, the test answers through the shadow activity, and
 * the page's callback records what it received. A test content provider serves sized files from
 * the app's files folder so size and type limits can be checked.
 */
package kr.ralvono.rider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebViewClient;

import java.io.File;
import java.io.OutputStream;
import java.io.RandomAccessFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PageTest {
    /**
     * The toast the app shows for every refused file below.
     */
    static final String REFUSED = "20MB 이하의 JPG·PNG·WebP 사진을 선택해 주세요.";

    /** Another app's documents, as the document picker hands them out. */
    public static class PickedFiles extends ContentProvider {
        static File folder;
        @Override public boolean onCreate() { return true; }
        /**
         * The type comes only from the file name's ending: .png and .jpg give image types and
         * anything else reads as a PDF.
         */
        @Override public String getType(Uri uri) {
            String name = uri.getLastPathSegment();
            return name.endsWith(".png") ? "image/png" : name.endsWith(".jpg") ? "image/jpeg" : "application/pdf";
        }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            // Opens the file of that name in folder, which picked sets before any Uri is handed
            // out.
            return ParcelFileDescriptor.open(new File(folder, uri.getLastPathSegment()), ParcelFileDescriptor.MODE_READ_ONLY);
        }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    static final class Chooser extends WebChromeClient.FileChooserParams {
        final boolean capture;
        Chooser(boolean capture) { this.capture = capture; }
        @Override public int getMode() { return MODE_OPEN; }
        @Override public String[] getAcceptTypes() { return new String[] {"image/*"}; }
        @Override public boolean isCaptureEnabled() { return capture; }
        @Override public CharSequence getTitle() { return null; }
        @Override public String getFilenameHint() { return null; }
        @Override public Intent createIntent() { return null; }
    }

    static final class Received implements ValueCallback<Uri[]> {
        /**
         * Starts as Uri.EMPTY rather than null so an assertion can tell a callback that delivered
         * null apart from one never called.
         */
        Uri[] value = {Uri.EMPTY};
        @Override public void onReceiveValue(Uri[] uris) { value = uris; }
    }

    /** The page asks for a photo; returns the intent the app started and what the page received. */
    static Received choose(RiderPage page, boolean capture, Intent[] started) {
        Received received = new Received();
        // True means the app took the request and will call back; the intent it started is passed
        // out through the array.
        assertTrue(shadowOf(page.web).getWebChromeClient().onShowFileChooser(page.web, received, new Chooser(capture)));
        started[0] = shadowOf(page.activity).getNextStartedActivityForResult().intent;
        return received;
    }

    static Uri picked(RiderPage page, String name, long bytes) throws Exception {
        PickedFiles.folder = page.app.getFilesDir();
        // setLength gives the file its size without writing data, so size 0 makes an empty file.
        try (RandomAccessFile file = new RandomAccessFile(new File(PickedFiles.folder, name), "rw")) { file.setLength(bytes); }
        return Uri.parse("content://com.example.files/" + name);
    }

    @Test public void capturedAndPickedPhotosReachThePage() throws Exception {
        RiderPage page = new RiderPage().loaded();
        Intent[] started = new Intent[1];
        Received captured = choose(page, true, started);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started[0].getAction());
        Uri output = started[0].getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class);
        assertEquals(page.app.getPackageName() + ".fileprovider", output.getAuthority());
        assertTrue(output.getPath().startsWith("/rider_capture/capture-"));
        try (OutputStream camera = page.app.getContentResolver().openOutputStream(output)) {
            // A few bytes are written through the Uri as the camera would, so the capture is not
            // empty when the result comes back.
            camera.write(new byte[] {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE0, 0, 16});
        }
        // The camera result carries no data intent; the page is given the output Uri the app chose
        // itself.
        shadowOf(page.activity).receiveResult(started[0], Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[] {output}, captured.value);

        Robolectric.setupContentProvider(PickedFiles.class, "com.example.files");
        Received document = choose(page, false, started);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, started[0].getAction());
        assertArrayEquals(new String[] {"image/jpeg", "image/png", "image/webp"}, started[0].getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        Uri photo = picked(page, "receipt.png", 2048);
        shadowOf(page.activity).receiveResult(started[0], Activity.RESULT_OK, new Intent().setData(photo));
        assertArrayEquals(new Uri[] {photo}, document.value);
    }

    @Test public void emptyOversizedOrNonImageFilesAndUntrustedPagesGetNothing() throws Exception {
        RiderPage page = new RiderPage().loaded();
        Robolectric.setupContentProvider(PickedFiles.class, "com.example.files");
        Intent[] started = new Intent[1];
        // Three files to refuse: zero bytes, 20 MiB plus one byte (20,971,521 bytes), and a PDF of
        // ordinary size.
        for (Uri file : new Uri[] {picked(page, "empty.jpg", 0), picked(page, "huge.jpg", 20L * 1024 * 1024 + 1), picked(page, "scan.pdf", 2048)}) {
            Received received = choose(page, false, started);
            ShadowToast.reset();
            shadowOf(page.activity).receiveResult(started[0], Activity.RESULT_OK, new Intent().setData(file));
            assertNull(file.toString(), received.value);
            assertEquals(REFUSED, ShadowToast.getTextOfLatestToast());
        }
        // Once the web view shows another host, the app declines the chooser outright.
        page.web.loadUrl("https://elsewhere.example/");
        assertFalse(shadowOf(page.web).getWebChromeClient().onShowFileChooser(page.web, new Received(), new Chooser(true)));
    }

    static Intent follow(RiderPage page, String url, boolean gesture) {
        // Requires that the app takes the link away from the web view, then returns what it
        // started, or null if nothing.
        assertTrue(url, shadowOf(page.web).getWebViewClient().shouldOverrideUrlLoading(page.web, RiderPage.request(url, gesture)));
        return shadowOf(page.app).getNextStartedActivity();
    }

    @Test public void linksAndDownloadsOpenTheRightApps() {
        RiderPage page = new RiderPage().loaded();
        WebViewClient client = shadowOf(page.web).getWebViewClient();
        assertFalse(client.shouldOverrideUrlLoading(page.web, RiderPage.request("https://rider.example/orders", true)));
        // Without a user gesture an outside link is taken from the web view but opens nothing.
        assertNull(follow(page, "https://news.example/story", false));
        assertEquals(Intent.ACTION_VIEW, follow(page, "https://news.example/story", true).getAction());
        assertEquals(Intent.ACTION_DIAL, follow(page, "tel:0212345678", true).getAction());

        String navigation = "nmap://navigation?dlat=37.4981&dlng=127.0276&dname=Gangnam";
        Intent naver = follow(page, navigation, true);
        assertEquals("com.nhn.android.nmap", naver.getPackage());
        // The app adds its own package name as appname and keeps the page's query values.
        assertEquals(page.app.getPackageName(), naver.getData().getQueryParameter("appname"));
        assertEquals("37.4981", naver.getData().getQueryParameter("dlat"));
        // A destination at these coordinates is taken over yet opens nothing.
        assertNull(follow(page, "nmap://navigation?dlat=48.8566&dlng=2.3522&dname=Paris", true));

        ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Browser");
        shadowOf(page.app.getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter https = new IntentFilter(Intent.ACTION_VIEW);
        https.addCategory(Intent.CATEGORY_DEFAULT);
        https.addDataScheme("https");
        shadowOf(page.app.getPackageManager()).addIntentFilterForActivity(browser, https);
        // Until now every intent counted as started; with activity checks on and only an https
        // browser installed, the map app intent cannot resolve, so the app falls back to the map
        // app's store page.
        shadowOf(page.app).checkActivities(true);
        assertEquals("https://play.google.com/store/apps/details?id=com.nhn.android.nmap", follow(page, navigation, true).getDataString());

        shadowOf(page.web).getDownloadListener().onDownloadStart("https://rider.example/receipt.pdf", "", "", "application/pdf", 2048);
        assertEquals("https://rider.example/receipt.pdf", shadowOf(page.app).getNextStartedActivity().getDataString());
        // A blob download starts nothing and shows the toast instead.
        shadowOf(page.web).getDownloadListener().onDownloadStart("blob:https://rider.example/1", "", "", "application/pdf", 2048);
        assertNull(shadowOf(page.app).getNextStartedActivity());
        assertEquals("이 파일은 웹 브라우저에서 내려받아 주세요.", ShadowToast.getTextOfLatestToast());
    }

    @Test public void backClosesADialogGoesBackOrLeaves() {
        RiderPage page = new RiderPage().loaded();
        shadowOf(page.web).setCanGoBack(true);
        page.activity.onBackPressed();
        // Back first runs script in the page; an answer of true means the page handled it, so the
        // web view does not go back.
        shadowOf(page.web).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertEquals(0, shadowOf(page.web).getGoBackInvocations());
        page.activity.onBackPressed();
        // An answer of false with history lets the web view go back one step.
        shadowOf(page.web).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertEquals(1, shadowOf(page.web).getGoBackInvocations());

        page.web.loadUrl("https://elsewhere.example/");
        shadowOf(page.web).setCanGoBack(false);
        // On another host with no history, back moves the task behind others.
        page.activity.onBackPressed();
        assertTrue(shadowOf(page.activity).isTaskMovedToBack());
    }
}
