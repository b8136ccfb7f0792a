/*
 * Draws a floating button over other apps that brings the rider's own task back to the front when
 * tapped and can be dragged anywhere on screen. show() runs a chain of guards, binds a window to
 * the activity's display, sizes the button, restores its saved position, and attaches click and
 * drag handling. hide() detaches the button and clears the window fields, and displayChanged()
 * rebuilds it. Nothing appears until setRiderEligible(true) is called. Handlers compare the live
 * sticker with the button they were built for, so a stale view ignores events.
 */
package kr.ralvono.rider;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Insets;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.WindowMetrics;
import android.widget.ImageButton;
import android.widget.ImageView;

import org.json.JSONException;
import org.json.JSONObject;

final class RiderBackgroundSticker {
    private static final int STICKER_SIZE_DP = 96;
    private static final int ICON_SIZE_DP = 48;
    /**
     * 255 * 0.75 = 191.25, which rounds to 191.
     */
    private static final int ICON_ALPHA = Math.round(255 * 0.75f);
    private final Activity activity;
    private final SharedPreferences preferences;
    /**
     * One shared Runnable instance is kept so that removeCallbacks can cancel exactly the callback
     * that was posted earlier.
     */
    private final Runnable openFallback = this::openFromLauncher;
    private WindowManager manager;
    /**
     * Non-null only while the button is attached; show() returns early while it is set, so at most
     * one button exists at a time.
     */
    private ImageButton sticker;
    private WindowManager.LayoutParams layout;
    /**
     * Largest top-left coordinates that keep the button inside the area; for example, a 1080x2000
     * area with a 288 px button gives 792x1712.
     */
    private Point travel;
    /**
     * Starts false, so status is readable but configure() throws and show() does nothing until
     * eligibility is granted.
     */
    private boolean riderEligible;
    RiderBackgroundSticker(Activity activity) {
        this.activity = activity;
        preferences = activity.getSharedPreferences("rider_background_sticker", Context.MODE_PRIVATE);
    }

    void setRiderEligible(boolean eligible) {
        riderEligible = eligible;
        if (!eligible) hide();
    }
    /**
     * "enabled" defaults to true when configure() has never been called.
     */
    JSONObject status() throws JSONException { return new JSONObject().put("permitted", Settings.canDrawOverlays(activity)).put("enabled", preferences.getBoolean("enabled", true)); }
    /**
     * Returns true only when the sticker is enabled but overlay permission is missing, which tells
     * the caller to send the user to openPermissionSettings().
     */
    boolean configure(boolean enabled) { if (!riderEligible) throw new IllegalStateException("라이더 계정으로 로그인해 주세요."); preferences.edit().putBoolean("enabled", enabled).apply(); if (!enabled) hide(); return enabled && !Settings.canDrawOverlays(activity); }

    void openPermissionSettings() {
        // Targets this app's own settings page; if no activity handles that URI, it falls back to
        // the generic overlay-permission list.
        Intent intent = new Intent(
            Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
            Uri.fromParts("package", activity.getPackageName(), null)
        );
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException unsupported) {
            activity.startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION));
        }
    }

    void show() {
        KeyguardManager keyguard = activity.getSystemService(KeyguardManager.class);
        PowerManager power = activity.getSystemService(PowerManager.class);
        // Each failed check returns silently: already shown, not eligible, disabled, no overlay
        // permission, activity finishing or destroyed, lock screen showing, or screen off. A null
        // keyguard or power service does not block.
        if (sticker != null || !riderEligible || !preferences.getBoolean("enabled", true)
            || !Settings.canDrawOverlays(activity) || activity.isFinishing()
            || activity.isDestroyed() || keyguard != null && keyguard.isKeyguardLocked()
            || power != null && !power.isInteractive()) return;
        Context context = activity.getApplicationContext();
        // On R and later, the overlay gets a window context bound to the activity's display with
        // the overlay window type; earlier versions use the application context directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Display display = activity.getDisplay();
            if (display == null) return;
            context = context.createDisplayContext(display).createWindowContext(
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                null
            );
        }
        manager = context.getSystemService(WindowManager.class);
        if (manager == null) return;
        Point area = availableArea(manager);
        // 96 dp capped by the shorter side of the area; at density 3 this gives 288 px.
        int size = Math.min(dp(context, STICKER_SIZE_DP), Math.min(area.x, area.y));
        if (size <= 0) return;
        travel = new Point(area.x - size, area.y - size);
        layout = new WindowManager.LayoutParams(
            size,
            size,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
            PixelFormat.TRANSLUCENT
        );
        layout.gravity = Gravity.TOP | Gravity.LEFT;
        layout.setTitle(activity.getString(R.string.rider_background_sticker));
        // By default the button sits 12 dp in from the right edge, so 792 - 36 = 756 at density 3.
        int defaultX = travel.x - dp(context, 12);
        // Saved fractions are scaled by the current travel, so the position survives size changes.
        // On first use y is 0.6 * 1712 ≈ 1027, and position() clamps both values.
        position(
            preferences.contains("position_x")
                ? Math.round(preferences.getFloat("position_x", 1f) * travel.x) : defaultX,
            Math.round(preferences.getFloat("position_y", 0.6f) * travel.y)
        );

        ImageButton button = new ImageButton(context);
        button.setContentDescription(activity.getString(R.string.open_rider_from_sticker));
        button.setImageResource(R.mipmap.ic_launcher);
        button.setImageAlpha(ICON_ALPHA);
        button.setBackground(null);
        button.setPadding(0, 0, 0, 0);
        button.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Reached through performClick() from the touch listener on a tap, or through
        // accessibility, because the touch listener consumes every event.
        button.setOnClickListener(view -> returnToRider());
        attachDrag(button);
        // sticker is assigned only after addView succeeds; on failure hide() clears manager and
        // layout so a later show() can retry.
        try {
            manager.addView(button, layout);
            sticker = button;
        } catch (WindowManager.BadTokenException | SecurityException ignored) {
            hide();
        }
    }

    void hide() {
        if (sticker != null && manager != null) {
            sticker.removeCallbacks(openFallback);
            try {
                // Thrown when the view is no longer attached; the fields below are cleared either
                // way.
                manager.removeViewImmediate(sticker);
            } catch (IllegalArgumentException ignored) {
            }
        }
        sticker = null;
        manager = null;
        layout = null;
    }

    /**
     * Re-measures the area and re-binds to the current display, but only while shown; if a guard
     * in show() now fails, the sticker stays hidden.
     */
    void displayChanged() {
        if (sticker == null) return;
        hide();
        show();
    }

    /**
     * Looks for the app task whose id matches the activity's task and moves it to the front, then
     * posts the launcher fallback after 650 ms. If no task matches, or the lookup throws, it
     * launches at once.
     */
    private void returnToRider() {
        ImageButton button = sticker;
        if (button == null || !riderEligible || !Settings.canDrawOverlays(activity)) return;
        button.removeCallbacks(openFallback);
        ActivityManager activities = activity.getSystemService(ActivityManager.class);
        if (activities != null) try {
            for (ActivityManager.AppTask task : activities.getAppTasks()) {
                ActivityManager.RecentTaskInfo info = task.getTaskInfo();
                int taskId = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                    ? info.taskId : info.id;
                if (taskId != activity.getTaskId()) continue;
                task.moveToFront();
                // Skipped if moveToFront led to the button being hidden or replaced, so no
                // fallback stays attached to a detached view.
                if (sticker == button) button.postDelayed(openFallback, 650);
                return;
            }
        } catch (IllegalArgumentException | SecurityException ignored) {
            // Same-task recovery is best effort; launcher recreation is the fallback.
        }
        openFromLauncher();
    }

    private void openFromLauncher() {
        if (sticker == null || !riderEligible || !Settings.canDrawOverlays(activity)) return;
        Context context = activity.getApplicationContext();
        // An explicit launcher-style start in a new task; SINGLE_TOP and REORDER_TO_FRONT reuse an
        // existing MainActivity instead of stacking a new one.
        Intent intent = new Intent(Intent.ACTION_MAIN)
            .setClass(context, MainActivity.class)
            .addCategory(Intent.CATEGORY_LAUNCHER)
            .addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
            );
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException | SecurityException ignored) {
        }
    }
    @SuppressLint("ClickableViewAccessibility")
    private void attachDrag(ImageButton button) {
        // Movement below this distance still counts as a tap.
        int slop = ViewConfiguration.get(button.getContext()).getScaledTouchSlop();
        button.setOnTouchListener(new View.OnTouchListener() {
            private boolean tracking, dragged;
            private float downX, downY;
            private int startX, startY;

            @Override public boolean onTouch(View view, MotionEvent event) {
                // A listener left on a replaced or hidden button ignores all events.
                if (layout == null || sticker != button) return false;
                switch (event.getActionMasked()) {
                    // Raw screen coordinates are used because the window moves under the finger,
                    // which would shift view-relative coordinates.
                    case MotionEvent.ACTION_DOWN:
                        tracking = true;
                        downX = event.getRawX();
                        downY = event.getRawY();
                        startX = layout.x;
                        startY = layout.y;
                        dragged = false;
                        return true;
                    case MotionEvent.ACTION_MOVE:
                    case MotionEvent.ACTION_UP:
                        // Moves and ups are ignored after a cancel or a second pointer until the
                        // next down.
                        if (!tracking) return true;
                        float dx = event.getRawX() - downX;
                        float dy = event.getRawY() - downY;
                        // Once past slop the gesture stays a drag, even if the finger returns.
                        // With slop 24, dx 20 and dy 15 give a hypot of 25, so it becomes a drag.
                        if (dragged || Math.hypot(dx, dy) >= slop) {
                            dragged = true;
                            position(startX + Math.round(dx), startY + Math.round(dy));
                            try {
                                manager.updateViewLayout(button, layout);
                            } catch (IllegalArgumentException | SecurityException ignored) {
                                hide();
                                return true;
                            }
                        }
                        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                            tracking = false;
                            // Stores the position as a fraction of travel, with zero travel stored
                            // as 0 to avoid dividing by zero; x 756 of 792 saves ≈0.9545.
                            if (dragged) preferences.edit()
                                .putFloat("position_x", travel.x > 0 ? (float) layout.x / travel.x : 0)
                                .putFloat("position_y", travel.y > 0 ? (float) layout.y / travel.y : 0)
                                .apply();
                            else button.performClick();
                        }
                        return true;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_POINTER_DOWN:
                        tracking = false;
                        return true;
                    default:
                        return true;
                }
            }
        });
    }

    /**
     * Clamps both coordinates into [0, travel] so the button never leaves the area.
     */
    private void position(int x, int y) {
        layout.x = Math.max(0, Math.min(travel.x, x));
        layout.y = Math.max(0, Math.min(travel.y, y));
    }

    private static Point availableArea(WindowManager manager) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowMetrics metrics = manager.getCurrentWindowMetrics();
            // Insets are read ignoring visibility, so hidden system bars and cutouts are still
            // excluded from the area.
            Insets insets = metrics.getWindowInsets().getInsetsIgnoringVisibility(
                WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout()
            );
            return new Point(
                metrics.getBounds().width() - insets.left - insets.right,
                metrics.getBounds().height() - insets.top - insets.bottom
            );
        }
        Point size = new Point();
        manager.getDefaultDisplay().getSize(size);
        return size;
    }

    /**
     * Converts dp to pixels using display density, rounded to the nearest pixel.
     */
    private static int dp(Context context, int value) { return Math.round(value * context.getResources().getDisplayMetrics().density); }
}
