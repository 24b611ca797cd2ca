/*
 * Exercises reminders end to end through the bridge. scheduleWithStatus parses and stores a
 * reminder, arms an AlarmManager alarm for a timed one and answers a status string.
 * ReminderReceiver posts the notification when that alarm fires, and BootReceiver re-arms stored
 * reminders. Each test calls start() first, then uses Robolectric shadows to grant
 * POST_NOTIFICATIONS and to read armed alarms and posted notifications. Stored reminders live in
 * the "reminders" SharedPreferences as one JSON string per id, which the boot test writes
 * directly.
 */
package com.garratix.room;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class ReminderTest extends AppHarness {
    /**
     * The title has two spaces on each side, so the tests can see it trimmed in the notification;
     * due is in epoch milliseconds.
     */
    private static String timed(String id, long due) {
        return "{\"id\":\"" + id + "\",\"title\":\"  浇花  \",\"mode\":\"timed\",\"due\":" + due + "}";
    }

    /**
     * Looked up on every call, so each caller sees the alarms armed at that moment.
     */
    private ShadowAlarmManager alarms() {
        return shadowOf(activity.getSystemService(AlarmManager.class));
    }

    /**
     * Only the status field of the reply is compared; a reply that is not JSON or lacks the field
     * throws and fails the test.
     */
    private String status(String raw) throws Exception {
        return new JSONObject(bridge.scheduleWithStatus(raw)).getString("status");
    }

    /** Fires the reminder's armed alarm as AlarmManager would. */
    private void fire() {
        // Fails the test through assertNotNull when no alarm is armed.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        assertNotNull(alarm);
        // The PendingIntent's saved Intent carries the reminder's extras, and handing it straight
        // to a new receiver delivers it without waiting for the trigger time.
        Intent event = shadowOf(alarm.operation).getSavedIntent();
        new ReminderReceiver().onReceive(activity, event);
    }

    @Test public void aTimedReminderNotifiesAndItsTapOpensTheRecord() throws Exception {
        start();
        shadowOf((Application) activity.getApplicationContext()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Due one second ago, so the fired alarm counts as due.
        bridge.schedule(timed("r-1", System.currentTimeMillis() - 1000));
        fire();
        NotificationManager notifications = activity.getSystemService(NotificationManager.class);
        // The notification is found by tag r-1 and id 1, and its text is the title with the spaces
        // trimmed.
        Notification posted = shadowOf(notifications).getNotification("r-1", 1);
        assertEquals("浇花", posted.extras.getString(Notification.EXTRA_TEXT));
        // Firing leaves no alarm armed.
        assertNull(alarms().getNextScheduledAlarm());
        // Scheduling the same id again, with the due read back from the first pending entry,
        // answers notification_posted instead of scheduled.
        assertEquals("notification_posted", status(timed("r-1", new JSONObject(
                ReminderReceiver.pending(activity).getString(0)).getLong("due"))));
        // Clearing SCRIPTS before the tap intent arrives makes await match only the script this
        // tap causes.
        Intent open = shadowOf(posted.contentIntent).getSavedIntent();
        RecordingWebView.SCRIPTS.clear();
        controller.newIntent(open);
        assertEquals("window.openRecord(\"r-1\")", await("window.openRecord"));
    }

    @Test public void scheduleWithStatusTellsWhetherTheReminderCanNotify() throws Exception {
        start();
        long later = System.currentTimeMillis() + 3_600_000;
        // Without POST_NOTIFICATIONS the alarm is still armed at the due time, but the status
        // reports permission_missing.
        assertEquals("permission_missing", status(timed("r-1", later)));
        assertEquals(later, alarms().getNextScheduledAlarm().getTriggerAtMs());
        shadowOf((Application) activity.getApplicationContext()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertEquals("scheduled", status(timed("r-1", later)));
        // A persistent reminder has no due and answers saved_only, and its empty title is stored
        // as a default text.
        assertEquals("saved_only", status("{\"id\":\"r-2\",\"title\":\"\",\"mode\":\"persistent\"}"));
        assertEquals("有一件小事等你完成", new JSONObject(activity.getSharedPreferences("reminders",
                Context.MODE_PRIVATE).getString("r-2", null)).getString("title"));
        // Each input is rejected: an id with a space, a due of 0, a fractional due, a
        // 101-character title, the unknown mode daily, and text that is not JSON. The input is the
        // assertion message, so a failure names its case.
        for (String bad : new String[]{timed("bad id", later), timed("r-3", 0), "{\"id\":\"r-3\",\"title\":\"a\",\"mode\":\"timed\",\"due\":1.5}",
                "{\"id\":\"r-3\",\"title\":\"" + "长".repeat(101) + "\",\"mode\":\"persistent\"}",
                "{\"id\":\"r-3\",\"title\":\"a\",\"mode\":\"daily\"}", "not json"}) {
            assertEquals(bad, "schedule_failed", status(bad));
        }
        // cancelWithStatus answers true for the armed r-1 and disarms it, and false for an id that
        // fails validation.
        assertTrue(bridge.cancelWithStatus("r-1"));
        assertNull(alarms().getNextScheduledAlarm());
        assertFalse(bridge.cancelWithStatus("bad id"));
        bridge.cancel("r-2");
        // With r-1 and r-2 both cancelled, nothing is left pending.
        assertEquals(0, ReminderReceiver.pending(activity).length());
    }

    @Test public void anEarlyOrStaleAlarmDoesNotNotify() throws Exception {
        start();
        shadowOf((Application) activity.getApplicationContext()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        long later = System.currentTimeMillis() + 3_600_000;
        bridge.schedule(timed("r-1", later));
        // The saved Intent is delivered at once, an hour before its due, and must not notify.
        Intent early = shadowOf(alarms().getNextScheduledAlarm().operation).getSavedIntent();
        new ReminderReceiver().onReceive(activity, early);
        // A copy whose due extra is 5 ms off the stored due is ignored as well.
        new ReminderReceiver().onReceive(activity, new Intent(early).putExtra("due", later - 5));
        assertEquals(0, shadowOf(activity.getSystemService(NotificationManager.class)).size());
        // Neither delivery disarms the original alarm.
        assertEquals(later, alarms().getNextScheduledAlarm().getTriggerAtMs());
    }

    @Test public void bootRestoresUndeliveredTimedRemindersOnly() throws Exception {
        start();
        long later = System.currentTimeMillis() + 3_600_000;
        // r-1 is undelivered, r-2 has deliveredAt, and key r-3 holds a record whose id is r-4, so
        // its key and id disagree.
        activity.getSharedPreferences("reminders", Context.MODE_PRIVATE).edit()
                .putString("r-1", timed("r-1", later))
                .putString("r-2", "{\"id\":\"r-2\",\"title\":\"a\",\"mode\":\"timed\",\"due\":" + later + ",\"deliveredAt\":5}")
                .putString("r-3", timed("r-4", later)).commit();
        // LOCKED_BOOT_COMPLETED arms nothing; only BOOT_COMPLETED restores.
        new BootReceiver().onReceive(activity, new Intent(Intent.ACTION_LOCKED_BOOT_COMPLETED));
        assertNull(alarms().getNextScheduledAlarm());
        new BootReceiver().onReceive(activity, new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Exactly one alarm comes back, and it is for r-1.
        assertEquals(1, alarms().getScheduledAlarms().size());
        assertEquals("r-1", shadowOf(alarms().getNextScheduledAlarm().operation).getSavedIntent().getStringExtra("id"));
    }
}
