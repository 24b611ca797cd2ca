/*
 * Keeps reminders as JSON strings in a private SharedPreferences file keyed by reminder id, and
 * for timed reminders arms an inexact AlarmManager broadcast back to this receiver. Every
 * read-modify-write, including onReceive, runs under one shared LOCK. Incoming requests pass
 * through normalize, which whitelists the fields and validates them. Stored values pass through
 * stored before use. When a timed reminder's alarm fires at or after its due time, onReceive posts
 * a notification if permission and channel allow it. It then records deliveredAt so the reminder
 * is not delivered again, and drops the alarm.
 */
package com.garratix.room;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReminderReceiver extends BroadcastReceiver {
    static final String CHANNEL = "garratix-reminders";
    private static final String TAG = "GarratixReminders";
    /**
     * Evaluates to 8,640,000,000,000,000 milliseconds, the largest due value accepted.
     */
    private static final long MAX_TIME = 8_640_000_000_000_000L / 1000;
    /**
     * Java monitors are reentrant, so scheduleWithStatus can call schedule while already holding
     * this lock.
     */
    private static final Object LOCK = new Object();

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("reminders", Context.MODE_PRIVATE);
    }

    /**
     * The id doubles as preference key, alarm URI segment and notification tag, so it is limited
     * to 1 to 80 letters, digits or hyphens.
     */
    private static boolean validId(String value) {
        return value != null && value.matches("[a-zA-Z0-9-]{1,80}");
    }

    /**
     * Accepts only whole numbers. For example, 1.5 fails. Zero passes only for persistent
     * reminders, and timed ones need at least 1.
     */
    private static boolean validTime(Object value, boolean persistent) {
        if (!(value instanceof Number)) return false;
        double milliseconds = ((Number) value).doubleValue();
        return Double.isFinite(milliseconds)
                && milliseconds == Math.floor(milliseconds)
                && milliseconds >= (persistent ? 0 : 1)
                && milliseconds <= MAX_TIME;
    }

    /**
     * Returns a fresh object with only id, title, mode and due. Any other incoming field is
     * dropped, including deliveredAt and scheduleStatus.
     */
    private static JSONObject normalize(JSONObject value) {
        if (value == null) return null;
        try {
            Object identity = value.opt("id");
            Object title = value.opt("title");
            Object modeName = value.opt("mode");
            Object due = value.opt("due");
            // The 100-character title limit is checked before trimming and counts UTF-16 units.
            if (!(identity instanceof String) || !validId((String) identity)
                    || !(title instanceof String) || ((String) title).length() > 100
                    || !(modeName instanceof String)) {
                return null;
            }
            String mode = (String) modeName;
            if (!"persistent".equals(mode) && !"timed".equals(mode)) return null;
            if ("timed".equals(mode) && !validTime(due, false)) return null;
            if ("persistent".equals(mode) && due != null
                    && due != JSONObject.NULL && !validTime(due, true)) return null;
            String spokenTitle = ((String) title).trim();
            // A blank or all-whitespace title is replaced by a fixed fallback text.
            if (spokenTitle.isEmpty()) spokenTitle = "有一件小事等你完成";
            return new JSONObject()
                    .put("id", identity)
                    .put("title", spokenTitle)
                    .put("mode", mode)
                    .put("due", "timed".equals(mode) ? ((Number) due).longValue() : 0);
        } catch (Exception failure) { return null; }
    }

    /**
     * Rejects a record whose id differs from its preference key. It restores deliveredAt only for
     * timed reminders, and scheduleStatus is not carried over.
     */
    private static JSONObject stored(String key, Object value) {
        if (!(value instanceof String)) return null;
        try {
            JSONObject parsed = new JSONObject((String) value);
            JSONObject normalized = normalize(parsed);
            if (normalized == null || !key.equals(normalized.optString("id"))) return null;
            Object delivered = parsed.opt("deliveredAt");
            if ("timed".equals(normalized.optString("mode"))
                    && validTime(delivered, false)) {
                normalized.put("deliveredAt", ((Number) delivered).longValue());
            }
            return normalized;
        }
        catch (Exception failure) { return null; }
    }

    private static JSONObject load(SharedPreferences store, String identity) {
        // getString throws ClassCastException when the key holds a non-string value; that case is
        // treated as no reminder.
        try { return stored(identity, store.getString(identity, null)); }
        catch (RuntimeException failure) { return null; }
    }

    /**
     * The per-id data URI makes each reminder's intent distinct under intent equality, so all
     * alarms can share request code 0. Extras such as due are not part of that equality.
     */
    private static Intent alarmBase(Context context, String identity) {
        return new Intent(context, ReminderReceiver.class)
                .setData(Uri.parse("garratix://reminder/" + identity))
                .putExtra("id", identity);
    }

    private static void cancelAlarm(Context context, String identity) {
        try {
            // FLAG_NO_CREATE yields null when no matching alarm exists, so nothing is created just
            // to cancel it.
            PendingIntent pending = PendingIntent.getBroadcast(context, 0,
                    alarmBase(context, identity),
                    PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
            if (pending == null) return;
            AlarmManager alarms = (AlarmManager)
                    context.getSystemService(Context.ALARM_SERVICE);
            if (alarms != null) alarms.cancel(pending);
            pending.cancel();
        } catch (RuntimeException failure) {
            Log.w(TAG, "Could not cancel reminder alarm", failure);
        }
    }

    private static void cancelNotification(Context context, String identity) {
        try {
            NotificationManager notifications = (NotificationManager)
                    context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Each reminder's notification is addressed by its id as tag with the fixed number 1.
            if (notifications != null) notifications.cancel(identity, 1);
        } catch (RuntimeException failure) {
            Log.w(TAG, "Could not clear reminder notification", failure);
        }
    }

    private static boolean arm(Context context, JSONObject reminder) {
        // Persistent or already delivered reminders need no alarm and count as success. Only a
        // missing AlarmManager or a thrown exception returns false.
        if (!"timed".equals(reminder.optString("mode"))
                || reminder.optLong("deliveredAt") > 0) return true;
        try {
            AlarmManager alarms = (AlarmManager)
                    context.getSystemService(Context.ALARM_SERVICE);
            if (alarms == null) return false;
            long due = reminder.optLong("due");
            Intent event = alarmBase(context, reminder.optString("id"))
                    .putExtra("due", due);
            PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0, event,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            // A due time in the past still fires, about one second from now. FLAG_UPDATE_CURRENT
            // replaces the due extra of an earlier alarm for the same id.
            alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, Math.max(
                    System.currentTimeMillis() + 1000, due), alarmIntent);
            return true;
        } catch (RuntimeException failure) {
            Log.w(TAG, "Could not schedule reminder alarm");
            return false;
        }
    }

    // Saves the reminder and arms its alarm. Notification permission is checked only when
    // the alarm fires.
    public static void schedule(Context context, JSONObject request) {
        // Normalizing before the context check means a null or invalid request is dropped
        // silently.
        JSONObject reminder = normalize(request);
        if (context == null || reminder == null) return;
        synchronized (LOCK) {
            try {
                String identity = reminder.optString("id");
                SharedPreferences store = preferences(context);
                JSONObject current = load(store, identity);
                // The trigger is the same only when both old and new are timed with an equal due
                // time. Then the earlier deliveredAt is kept, so re-saving does not notify twice.
                // A changed due time clears it and allows a new delivery.
                boolean sameTrigger = current != null
                        && "timed".equals(current.optString("mode"))
                        && "timed".equals(reminder.optString("mode"))
                        && current.optLong("due") == reminder.optLong("due");
                if (sameTrigger && current.optLong("deliveredAt") > 0) {
                    reminder.put("deliveredAt", current.optLong("deliveredAt"));
                }
                String serialized = reminder.toString();
                // If the first write fails, the method stops before touching the alarm or
                // notification.
                if (!serialized.equals(store.getString(identity, null))
                        && !store.edit().putString(identity, serialized).commit()) return;
                cancelAlarm(context, identity);
                // With the same trigger, an already posted notification is left in place.
                if (!sameTrigger) cancelNotification(context, identity);
                // The second write adds scheduleStatus. Its commit result is not checked.
                reminder.put("scheduleStatus", arm(context, reminder)
                        ? "scheduled" : "schedule_failed");
                store.edit().putString(identity, reminder.toString()).commit();
            } catch (Exception failure) {
                Log.w(TAG, "Could not save reminder", failure);
            }
        }
    }

    private static boolean notificationsAllowed(Context context) {
        // Runtime notification permission exists only from API 33, so older versions skip this
        // check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && context.checkSelfPermission(
                android.Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        NotificationManager notifications = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notifications == null || !notifications.areNotificationsEnabled()) return false;
        // Creating the channel each time makes sure it exists before its importance is read. The
        // user can still have set that importance to none.
        notifications.createNotificationChannel(new NotificationChannel(
                CHANNEL, "小林星球提醒", NotificationManager.IMPORTANCE_DEFAULT));
        NotificationChannel channel = notifications.getNotificationChannel(CHANNEL);
        return channel != null && channel.getImportance()
                != NotificationManager.IMPORTANCE_NONE;
    }

    // Schedules the reminder and reports its delivery state. Persistent reminders do not
    // depend on notification permission; timed reminders are armed first, then permission
    // and channel state decide whether they can notify.
    public static JSONObject scheduleWithStatus(Context context, JSONObject request) {
        JSONObject result = new JSONObject();
        synchronized (LOCK) {
            try {
                // Normalized separately because schedule returns nothing and gives no other way to
                // detect a rejected request.
                JSONObject reminder = normalize(request);
                if (reminder == null) return result.put("status", "schedule_failed");
                schedule(context, request);
                // The reminder is confirmed as persisted by reading it back and matching mode and
                // due. The "{}" default has no mode, so a missing record fails the match.
                JSONObject saved = new JSONObject(preferences(context).getString(
                        reminder.getString("id"), "{}"));
                boolean persisted = reminder.getString("mode").equals(saved.optString("mode"))
                        && reminder.optLong("due") == saved.optLong("due");
                if (!persisted) return result.put("status", "schedule_failed");
                String status;
                // The checks run in order: a persistent reminder is saved_only, then missing
                // permission wins over any recorded outcome, then an earlier delivery, then the
                // stored scheduleStatus.
                if (!"timed".equals(reminder.optString("mode"))) {
                    status = "saved_only";
                } else if (!notificationsAllowed(context)) {
                    status = "permission_missing";
                } else if (saved.optLong("deliveredAt") > 0) {
                    status = "notification_posted";
                } else {
                    status = saved.optString("scheduleStatus", "schedule_failed");
                }
                // The alarm is inexact, so delivery may come slightly after the due time.
                return result.put("status", status).put("exact", false);
            } catch (Exception failure) {
                // A null context makes preferences throw here, so the result becomes
                // schedule_failed.
                try { return result.put("status", "schedule_failed"); }
                catch (Exception ignored) { return result; }
            }
        }
    }

    // Removes a reminder together with its alarm and notification, regardless of
    // notification permission.
    public static boolean cancel(Context context, String identity) {
        if (context == null || !validId(identity)) return false;
        synchronized (LOCK) {
            try {
                SharedPreferences store = preferences(context);
                // If the removal is not committed, the alarm and notification are left untouched.
                if (!store.edit().remove(identity).commit()) return false;
                cancelAlarm(context, identity);
                cancelNotification(context, identity);
                return true;
            } catch (RuntimeException failure) {
                Log.w(TAG, "Could not remove reminder");
                return false;
            }
        }
    }

    /**
     * Lists every stored reminder that passes stored. Malformed entries or entries whose key does
     * not match their id are skipped. The returned objects carry no scheduleStatus.
     */
    public static JSONArray pending(Context context) {
        JSONArray result = new JSONArray();
        if (context == null) return result;
        synchronized (LOCK) {
            try {
                for (Map.Entry<String, ?> entry
                        : preferences(context).getAll().entrySet()) {
                    JSONObject normalized = stored(entry.getKey(), entry.getValue());
                    if (normalized != null) result.put(normalized);
                }
            } catch (RuntimeException failure) {
                Log.w(TAG, "Could not read reminders", failure);
            }
        }
        return result;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (context == null || intent == null) return;
        String identity = intent.getStringExtra("id");
        if (!validId(identity)) return;
        synchronized (LOCK) {
            try {
                SharedPreferences store = preferences(context);
                JSONObject reminder = load(store, identity);
                // Persistent, missing or already delivered reminders ignore the broadcast.
                if (reminder == null || !"timed".equals(reminder.optString("mode"))
                        || reminder.optLong("deliveredAt") > 0) return;
                long due = reminder.optLong("due");
                long now = System.currentTimeMillis();
                // Drops a stale alarm. For example, an intent carrying an old due time of 10:00 is
                // ignored after the reminder was rescheduled to 11:00. An intent with no due extra
                // skips this check.
                if (intent.hasExtra("due") && intent.getLongExtra("due", 0) != due) return;
                if (due > now) {
                    // An early alarm never notifies; it is re-armed for the saved due time.
                    arm(context, reminder);
                    return;
                }
                NotificationManager notifications = (NotificationManager)
                        context.getSystemService(Context.NOTIFICATION_SERVICE);
                // notificationsAllowed returns false for a null manager, so notifications is
                // non-null past this point. Without permission, only the status is recorded, and
                // deliveredAt stays unset.
                if (!notificationsAllowed(context)) {
                    reminder.put("scheduleStatus", "permission_missing");
                    store.edit().putString(identity, reminder.toString()).commit();
                    return;
                }
                // The per-record data URI keeps each reminder's tap intent distinct under intent
                // equality.
                Intent open = new Intent(context, MainActivity.class)
                        .setData(Uri.parse("garratix://record/" + identity))
                        .putExtra("record", identity)
                        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                                | Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                PendingIntent click = PendingIntent.getActivity(context, 0, open,
                        PendingIntent.FLAG_UPDATE_CURRENT
                                | PendingIntent.FLAG_IMMUTABLE);
                Notification notification =
                        new Notification.Builder(context, CHANNEL)
                        .setSmallIcon(R.drawable.ic_planet)
                        .setContentTitle("小林星球提醒")
                        .setContentText(reminder.optString("title"))
                        .setContentIntent(click).setAutoCancel(true)
                        .setOnlyAlertOnce(true)
                        .setVisibility(Notification.VISIBILITY_PRIVATE).build();
                notifications.notify(identity, 1, notification);
                // deliveredAt makes later broadcasts and re-arming skip this reminder until its
                // due time changes.
                reminder.put("deliveredAt", now);
                reminder.put("scheduleStatus", "notification_posted");
                store.edit().putString(identity, reminder.toString()).commit();
                // The reminder has been delivered, so its pending alarm is dropped.
                cancelAlarm(context, identity);
            } catch (Exception failure) {
                Log.w(TAG, "Could not deliver reminder", failure);
            }
        }
    }
}
