/*
 * Runs as a foreground service that shows a planet-drawn View in an overlay window at the screen's
 * end edge, kept in step with the floating_planet preferences. onCreate posts the ongoing
 * notification, adds the view, then registers the preference listener and calls apply once. After
 * that, every preference change re-runs apply, which sets the palette, starts or stops the bounce,
 * or stops the service once "enabled" is false. onDestroy undoes these steps and clears the static
 * running flag.
 */
package com.garratix.room;

import android.animation.ValueAnimator;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

/**
 * Shows the planet in a small window over other apps while the floating feature is enabled. It
 * follows the floating_planet preferences that the bridge writes, and a tap opens a new record.
 */
public class FloatingPlanetService extends Service {
    /** Read by MainActivity to report the state and to restart a stopped service. */
    static volatile boolean running;
    private static final String CHANNEL = "garratix-floating";
    private SharedPreferences prefs;
    private WindowManager windows;
    private View planet;
    private PlanetWeaveDrawable drawable;
    private ValueAnimator bounce;
    /**
     * Kept in a field because SharedPreferences holds its listeners weakly. It ignores which key
     * changed and reapplies every setting.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener listener =
            (prefs, key) -> apply();

    @Override public void onCreate() {
        super.onCreate();
        NotificationManager notifications = getSystemService(NotificationManager.class);
        // The channel has to exist before startForeground posts a notification on it.
        notifications.createNotificationChannel(new NotificationChannel(
                CHANNEL, "小林星球悬浮", NotificationManager.IMPORTANCE_LOW));
        PendingIntent open = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class),
                PendingIntent.FLAG_IMMUTABLE);
        Notification notification = new Notification.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.ic_planet)
                .setContentTitle("小林星球悬浮中")
                .setContentIntent(open).setOngoing(true).build();
        // From API 34 startForeground takes a foreground service type; older versions use the form
        // that has none.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
        } else {
            startForeground(1, notification);
        }
        running = true;
        drawable = new PlanetWeaveDrawable();
        planet = new View(this);
        planet.setBackground(drawable);
        // NEW_TASK is needed to start an activity from a service. SINGLE_TOP with CLEAR_TOP hands
        // the intent to an existing MainActivity instead of stacking a new one.
        planet.setOnClickListener(v -> startActivity(new Intent(this, MainActivity.class)
                .putExtra("captureAction", "record")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP)));
        // 64dp converted to pixels, e.g. a 128 px square at density 2.0.
        int size = Math.round(64 * getResources().getDisplayMetrics().density);
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(size, size,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        windows = getSystemService(WindowManager.class);
        windows.addView(planet, params);
        prefs = getSharedPreferences("floating_planet", MODE_PRIVATE);
        // Registered only once drawable and planet exist, since apply uses both; this first apply
        // may stop the service straight away.
        prefs.registerOnSharedPreferenceChangeListener(listener);
        apply();
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY has the system recreate the service after killing it, and onCreate then
        // rereads the preferences.
        return START_STICKY;
    }

    /** Applies the colour and bounce settings, and stops once the feature is turned off. */
    private void apply() {
        // A missing "enabled" key counts as off; stopSelf leads to onDestroy, which removes the
        // window.
        if (!prefs.getBoolean("enabled", false)) {
            stopSelf();
            return;
        }
        drawable.setPalette(prefs.getString("color", "lavender"));
        boolean bouncing = prefs.getBoolean("bounce", false);
        // The null check keeps a single animator, so repeated preference changes while bouncing do
        // not stack animations. It swings from 0 to -8dp (upwards) and back, 600 ms each way.
        if (bouncing && bounce == null) {
            float height = 8 * getResources().getDisplayMetrics().density;
            bounce = ValueAnimator.ofFloat(0f, -height);
            bounce.setDuration(600);
            bounce.setRepeatMode(ValueAnimator.REVERSE);
            bounce.setRepeatCount(ValueAnimator.INFINITE);
            bounce.addUpdateListener(a -> planet.setTranslationY((float) a.getAnimatedValue()));
            bounce.start();
        } else if (!bouncing && bounce != null) {
            bounce.cancel();
            bounce = null;
            // Resets the offset so the planet is not left mid-swing.
            planet.setTranslationY(0f);
        }
    }

    @Override public void onDestroy() {
        // Unregistered first so a late change cannot run apply against a removed view.
        prefs.unregisterOnSharedPreferenceChangeListener(listener);
        if (bounce != null) bounce.cancel();
        windows.removeView(planet);
        stopForeground(STOP_FOREGROUND_REMOVE);
        running = false;
        super.onDestroy();
    }

    @Override public IBinder onBind(Intent intent) {
        return null;
    }
}
