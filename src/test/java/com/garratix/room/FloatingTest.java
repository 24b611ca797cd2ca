/*
 * Robolectric tests of the floating planet. The page's bridge calls set preferences and
 * MainActivity asks to start FloatingPlanetService. The tests then run that service by hand and
 * either inspect or tap its overlay view, or check the fallback without overlay permission and the
 * notification permission request.
 */
package com.garratix.room;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;

import java.lang.reflect.Field;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class FloatingTest extends AppHarness {
    private ServiceController<FloatingPlanetService> service;

    /** Runs the service that the app asked the system to start. */
    private FloatingPlanetService runStartedService() {
        // Robolectric only records the start request, so the service is built from that intent and
        // given onCreate and onStartCommand as the system would.
        Intent started = shadowOf((Application) activity.getApplicationContext()).getNextStartedService();
        assertNotNull(started);
        assertEquals(FloatingPlanetService.class.getName(), started.getComponent().getClassName());
        service = Robolectric.buildService(FloatingPlanetService.class, started).create().startCommand(0, 1);
        return service.get();
    }

    /** A field of PlanetWeaveDrawable: the drawable's own, or a static one when it is null. */
    private static Object field(String name, Object drawable) throws Exception {
        // Reads private fields reflectively; a null target reads a static field, such as a palette
        // constant.
        Field field = PlanetWeaveDrawable.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(drawable);
    }

    private View planet() {
        WindowManager windows = service.get().getSystemService(WindowManager.class);
        ShadowWindowManagerImpl shadow = Shadow.extract(windows);
        // Picks the overlay out of all window views by its background type; returns null once it
        // has been removed.
        for (View view : shadow.getViews()) if (view.getBackground() instanceof PlanetWeaveDrawable) return view;
        return null;
    }

    @Test public void enablingShowsThePlanetInItsColourUntilDisabled() throws Exception {
        // With overlay permission granted, enabling starts the service instead of opening
        // settings.
        ShadowSettings.setCanDrawOverlays(true);
        start();
        // Set before enabling, so the service's first apply already uses it.
        bridge.setFloatingColor("sky");
        bridge.setFloatingEnabled(true);
        idle();
        runStartedService();
        assertTrue(new JSONObject(bridge.floatingState()).getBoolean("running"));
        View planet = planet();
        assertNotNull(planet);
        // assertSame checks that the drawable holds the very same palette array, not just equal
        // colours.
        assertSame(field("SKY", null), field("colors", planet.getBackground()));
        bridge.setFloatingColor("mint");
        assertSame(field("MINT", null), field("colors", planet.getBackground()));
        // "rainbow" is expected to map to the BRAND palette.
        bridge.setFloatingColor("rainbow");
        assertSame(field("BRAND", null), field("colors", planet.getBackground()));
        bridge.setFloatingEnabled(false);
        idle();
        // Disabling makes apply call stopSelf. Robolectric does not destroy the service itself, so
        // the test does.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        assertFalse(new JSONObject(bridge.floatingState()).getBoolean("running"));
        // After onDestroy the running flag is false and the overlay view is gone.
        assertEquals(null, planet());
    }

    @Test public void tappingThePlanetOpensANewRecord() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        start();
        bridge.setFloatingEnabled(true);
        idle();
        runStartedService();
        planet().performClick();
        Intent open = shadowOf((Application) activity.getApplicationContext()).getNextStartedActivity();
        // The tap starts MainActivity with the record action.
        assertEquals("record", open.getStringExtra("captureAction"));
        RecordingWebView.SCRIPTS.clear();
        // Delivered as a new intent, as SINGLE_TOP with CLEAR_TOP does for a running activity; the
        // page is then told to open a record.
        controller.newIntent(open);
        assertEquals("window.handleShortcut&&window.handleShortcut(\"record\")", await("window.handleShortcut"));
        service.destroy();
    }

    @Test public void withoutOverlayPermissionTheSettingsOpenAndResumeTurnsItOff() throws Exception {
        ShadowSettings.setCanDrawOverlays(false);
        start();
        bridge.setFloatingEnabled(true);
        idle();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
        // The settings screen opens on this app's own package.
        assertEquals("package:com.garratix.room.dev", settings.getDataString());
        // On resume the permission is still missing, so the feature is switched off and the page
        // is told why.
        controller.pause().resume();
        assertEquals("window.nativeMessage&&window.nativeMessage(\"未授予悬浮权限，普通记录功能仍可使用\")",
                await("window.nativeMessage"));
        assertFalse(new JSONObject(bridge.floatingState()).getBoolean("enabled"));
        // No service start was requested.
        assertEquals(null, shadowOf((Application) activity.getApplicationContext()).getNextStartedService());
    }

    @Test public void notificationPermissionIsAskedFor() {
        start();
        // Notifications are off, so the bridge has to ask for the permission.
        shadowOf(activity.getSystemService(android.app.NotificationManager.class)).setNotificationsEnabled(false);
        bridge.requestNotificationPermission();
        idle();
        assertEquals(21, shadowOf(activity).getLastRequestedPermission().requestCode);
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(android.Manifest.permission.POST_NOTIFICATIONS, asked[0]);
        // A denial is answered with a message to the page.
        activity.onRequestPermissionsResult(21, asked, new int[]{android.content.pm.PackageManager.PERMISSION_DENIED});
        assertEquals("window.nativeMessage&&window.nativeMessage(\"通知未开启：待办仍保留，但不能弹出系统提醒\")",
                await("window.nativeMessage"));
    }
}
