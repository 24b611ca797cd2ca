/*
 * On boot completed, reads the pending reminders and schedules again each timed one that has not
 * been delivered. Other intents are ignored.
 */
package com.garratix.room;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

/** Restores undelivered timed reminders after the device restarts. */
public class BootReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        if (context == null || intent == null
                || !Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) return;
        try {
            JSONArray reminders = ReminderReceiver.pending(context);
            for (int i = 0; i < reminders.length(); i++) {
                JSONObject reminder = reminders.optJSONObject(i);
                // Skips null entries, non-timed modes and any reminder with a delivery time. A
                // missing deliveredAt reads as 0, so it is scheduled.
                if (reminder != null && "timed".equals(reminder.optString("mode"))
                        && reminder.optLong("deliveredAt") == 0L) {
                    ReminderReceiver.schedule(context, reminder);
                }
            }
        } catch (RuntimeException e) {
            // A runtime failure is logged, so the broadcast ends without crashing the receiver.
            Log.w("GarratixReminders", "Could not restore reminder alarms", e);
        }
    }
}
