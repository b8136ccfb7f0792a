/*
 * Covers two features driven through the update port: push offers and the floating sticker button.
 * push builds the messaging intent the push library delivers, checks that the manifest routes it
 * to the messaging service, and runs that service once, after which offers show up in the
 * notification manager. The sticker tests toggle the setting and the rider flag over the port,
 * move the activity through its lifecycle, and find the button among the views the window manager
 * shadow holds.
 */
package kr.ralvono.rider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.ImageButton;

import java.util.List;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAppTask;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class PushAndStickerTest {
    /**
     * A UUID-shaped offer id; offer-17 in the permission test does not have this form and is not
     * notified.
     */
    static final String OFFER = "2b7e1516-28ae-4d2a-abf7-158809cf4f3c";

    /** Google's push service hands a message to the app's messaging service, as Android starts it. */
    static void push(RiderPage page, String kind, String offer, long expiresAt) {
        Intent message = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(page.app.getPackageName())
            .putExtra("kind", kind).putExtra("offer", offer).putExtra("expires_at", Long.toString(expiresAt));
        // Resolving the intent first proves the manifest declares the service for this action, not
        // only that the class exists.
        assertEquals(RiderDispatchMessaging.class.getName(),
            page.app.getPackageManager().resolveService(message, 0).serviceInfo.name);
        // Runs one full service life: creating it, delivering the message as start id 1, and
        // destroying it.
        Robolectric.buildService(RiderDispatchMessaging.class, message).create().startCommand(0, 1).destroy();
    }

    static String token(RiderPage page) throws Exception {
        return RiderPage.call(page.update, "{\"id\":1,\"action\":\"dispatch-push-token\"}").getJSONObject("data").getString("token");
    }

    @Test public void answersThePushTokenAndNotifiesAnOffer() throws Exception {
        RiderPage page = new RiderPage().loaded();
        shadowOf(page.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        String token = token(page);
        assertFalse(token.isEmpty());
        assertEquals(token, token(page));

        push(page, "dispatch_offer", OFFER, System.currentTimeMillis() + 30_000);
        NotificationManager notifications = page.app.getSystemService(NotificationManager.class);
        assertEquals(1, shadowOf(notifications).size());
        // The notification is tagged with the offer id and numbered 1.
        Notification offer = shadowOf(notifications).getNotification(OFFER, 1);
        assertEquals("rider_dispatch_offers", offer.getChannelId());
        // The timeout follows from expires_at: 30,000 ms ahead, within 100 ms for the time spent
        // between push and check.
        assertEquals(30_000, offer.getTimeoutAfter(), 100);
        assertEquals(MainActivity.class.getName(), shadowOf(offer.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test public void withoutPermissionAsksOnceAndIgnoresOtherMessages() throws Exception {
        RiderPage page = new RiderPage().loaded();
        assertEquals("", token(page));
        ShadowActivity.PermissionsRequest asked = shadowOf(page.activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, asked.requestedPermissions[0]);
        assertEquals("", token(page));
        // The same request object shows no second permission prompt was made.
        assertSame(asked, shadowOf(page.activity).getLastRequestedPermission());

        long future = System.currentTimeMillis() + 30_000;
        // Three pushes that must not notify: a kind other than dispatch_offer, an offer id not
        // shaped like OFFER, and an offer already expired by 1 ms.
        push(page, "chat", OFFER, future);
        push(page, "dispatch_offer", "offer-17", future);
        push(page, "dispatch_offer", OFFER, System.currentTimeMillis() - 1);
        assertEquals(0, shadowOf(page.app.getSystemService(NotificationManager.class)).size());
    }

    static JSONObject sticker(RiderPage page, String request) throws Exception {
        return RiderPage.call(page.update, request).getJSONObject("data");
    }

    /** The floating button, while it shows over other apps. */
    static ImageButton floating(RiderPage page) {
        List<android.view.View> views = ((ShadowWindowManagerImpl) Shadow.extract(page.app.getSystemService(WindowManager.class))).getViews();
        // Null when no image button is attached, meaning the sticker is not showing.
        return (ImageButton) views.stream().filter(view -> view instanceof ImageButton).findFirst().orElse(null);
    }

    static void touch(ImageButton button, int action, float x, float y) {
        button.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0));
    }

    @Test public void floatsABackButtonWhileTheRiderIsAway() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        RiderPage page = new RiderPage().loaded();
        JSONObject status = sticker(page, "{\"id\":1,\"action\":\"sticker-status\",\"rider\":true}");
        assertTrue(status.getBoolean("permitted"));
        assertTrue(status.getBoolean("enabled"));

        // Leaving the activity and stopping it puts the button over other apps.
        page.controller.userLeaving().pause().stop();
        ImageButton button = floating(page);
        WindowManager.LayoutParams start = (WindowManager.LayoutParams) button.getLayoutParams();
        int x = start.x, y = start.y;
        touch(button, MotionEvent.ACTION_DOWN, 500, 500);
        touch(button, MotionEvent.ACTION_MOVE, 400, 350);
        touch(button, MotionEvent.ACTION_UP, 400, 350);
        // Dragging by 100 px left and 150 px up reduces y by exactly 150; x is only checked to
        // have decreased.
        assertEquals(y - 150, ((WindowManager.LayoutParams) button.getLayoutParams()).y);
        int movedX = ((WindowManager.LayoutParams) button.getLayoutParams()).x;
        assertTrue(movedX < x);

        page.controller.restart().resume();
        // Returning to the app removes the button; leaving again brings it back at the dragged
        // position.
        assertNull(floating(page));
        page.controller.pause().stop();
        button = floating(page);
        assertEquals(movedX, ((WindowManager.LayoutParams) button.getLayoutParams()).x);
        assertEquals(y - 150, ((WindowManager.LayoutParams) button.getLayoutParams()).y);
        Configuration turned = new Configuration(page.activity.getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        page.controller.configurationChange(turned);
        // The activity survives the rotation as the same object, yet the button is built afresh.
        assertSame(page.activity, page.controller.get());
        assertNotSame(button, floating(page));
        button = floating(page);

        ActivityManager.AppTask task = ShadowAppTask.newInstance();
        ActivityManager.RecentTaskInfo info = new ActivityManager.RecentTaskInfo();
        info.taskId = page.activity.getTaskId();
        // A task whose id matches the activity's lets a tap bring that task forward.
        shadowOf(task).setTaskInfo(info);
        shadowOf(page.app.getSystemService(ActivityManager.class)).setAppTasks(List.of(task));
        touch(button, MotionEvent.ACTION_DOWN, 500, 500);
        // Down and up at the same point count as a tap rather than a drag.
        touch(button, MotionEvent.ACTION_UP, 500, 500);
        assertTrue(shadowOf(task).hasMovedToFront());

        shadowOf(page.app.getSystemService(ActivityManager.class)).setAppTasks(List.of());
        touch(button, MotionEvent.ACTION_DOWN, 500, 500);
        // With no tasks to bring forward, the tap starts the main activity instead.
        touch(button, MotionEvent.ACTION_UP, 500, 500);
        assertEquals(MainActivity.class.getName(), shadowOf(page.app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test public void staysHiddenWhenTurnedOffWithoutPermissionOrForNonRiders() throws Exception {
        RiderPage page = new RiderPage().loaded();
        assertEquals("라이더 계정으로 로그인해 주세요.",
            RiderPage.call(page.update, "{\"id\":1,\"action\":\"sticker-setting\",\"enabled\":true}").getString("error"));
        sticker(page, "{\"id\":2,\"action\":\"sticker-status\",\"rider\":true}");
        assertFalse(sticker(page, "{\"id\":3,\"action\":\"sticker-setting\",\"enabled\":true}").getBoolean("permitted"));
        // Without overlay permission, turning the setting on reports not permitted and opens the
        // overlay settings screen.
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(page.activity).getNextStartedActivity().getAction());

        ShadowSettings.setCanDrawOverlays(true);
        // Permission granted but the setting turned off keeps the button hidden.
        assertFalse(sticker(page, "{\"id\":4,\"action\":\"sticker-setting\",\"enabled\":false}").getBoolean("enabled"));
        page.controller.userLeaving().pause().stop();
        assertNull(floating(page));

        page.controller.restart().resume();
        // The resume opens new voice and update ports, so the page is loaded again to pick up the
        // current ones.
        page.loaded();
        sticker(page, "{\"id\":5,\"action\":\"sticker-setting\",\"enabled\":true}");
        // A non-rider status keeps the button hidden even with the setting on.
        sticker(page, "{\"id\":6,\"action\":\"sticker-status\",\"rider\":false}");
        page.controller.userLeaving().pause().stop();
        assertNull(floating(page));
    }
}
