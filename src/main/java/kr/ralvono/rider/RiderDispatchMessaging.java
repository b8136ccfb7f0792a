/*
 * Receives push messages and shows one notification per dispatch offer, and fetches the push token
 * for the activity. requestToken() returns an empty string when Firebase has no initialized app,
 * notification permission is missing, or notifications are off. onMessageReceived() checks the
 * kind, offer id and expiry before posting. Both paths create the same high-importance channel, so
 * it exists whichever runs first.
 */
package kr.ralvono.rider;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.UUID;
import java.util.function.Consumer;

public final class RiderDispatchMessaging extends FirebaseMessagingService {
    private static final String CHANNEL = "rider_dispatch_offers";
    private static final int PERMISSION_REQUEST = 0x132;

    /**
     * The callback always receives exactly one value, and an empty string means no usable token.
     */
    static void requestToken(Activity activity, Consumer<String> callback) {
        if (FirebaseApp.getApps(activity).isEmpty()) {
            callback.accept("");
            return;
        }
        NotificationManager notifications = activity.getSystemService(NotificationManager.class);
        notifications.createNotificationChannel(new NotificationChannel(
            CHANNEL,
            "새 배차 제안",
            NotificationManager.IMPORTANCE_HIGH
        ));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && activity.checkSelfPermission(
            android.Manifest.permission.POST_NOTIFICATIONS
        ) != PackageManager.PERMISSION_GRANTED) {
            // The flag lives in this activity's private preferences, so the system prompt is
            // requested at most once; afterwards a missing grant just yields an empty string.
            SharedPreferences preferences = activity.getPreferences(Activity.MODE_PRIVATE);
            if (!preferences.getBoolean("dispatch_notification_asked", false)) {
                preferences.edit().putBoolean("dispatch_notification_asked", true).apply();
                activity.requestPermissions(
                    new String[]{android.Manifest.permission.POST_NOTIFICATIONS},
                    PERMISSION_REQUEST
                );
            }
            callback.accept("");
            return;
        }
        if (!notifications.areNotificationsEnabled()) {
            callback.accept("");
            return;
        }
        // Not bound to the activity, so the callback still gets its value if the activity stops
        // before the task completes; a failed task gives an empty string.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task ->
            callback.accept(task.isSuccessful() ? task.getResult() : "")
        );
    }

    @Override public void onMessageReceived(RemoteMessage message) {
        if (!"dispatch_offer".equals(message.getData().get("kind"))) return;
        try {
            // Parsing rejects a missing or malformed id by throwing, which the catch below
            // swallows.
            String offerId = UUID.fromString(message.getData().get("offer")).toString();
            long expiresAt = Long.parseLong(message.getData().get("expires_at"));
            // expires_at is epoch milliseconds; if it is 30 s ahead, remaining is 30000 and the
            // notification dismisses itself then.
            long remaining = expiresAt - System.currentTimeMillis();
            if (remaining <= 0) return;
            NotificationManager notifications = getSystemService(NotificationManager.class);
            if (!notifications.areNotificationsEnabled()) return;
            notifications.createNotificationChannel(new NotificationChannel(
                CHANNEL,
                "새 배차 제안",
                NotificationManager.IMPORTANCE_HIGH
            ));
            Intent open = new Intent(this, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Every offer shares request code 0 and the same intent, so one PendingIntent is
            // reused.
            PendingIntent pending = PendingIntent.getActivity(
                this,
                0,
                open,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
            );
            notifications.notify(
                offerId,
                1,
                new Notification.Builder(this, CHANNEL)
                    .setSmallIcon(android.R.drawable.ic_dialog_info)
                    .setContentTitle("새 배차 제안")
                    .setContentText("우리라이더 앱에서 제안을 확인해 주세요.")
                    .setContentIntent(pending)
                    .setAutoCancel(true)
                    .setTimeoutAfter(remaining)
                    .setVisibility(Notification.VISIBILITY_PUBLIC)
                    .setCategory(Notification.CATEGORY_MESSAGE)
                    .build()
            );
        } catch (RuntimeException ignored) {
            // Malformed or missing offer data is ignored.
        }
    }
}
