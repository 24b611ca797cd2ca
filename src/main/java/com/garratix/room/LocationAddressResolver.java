/*
 * Reverse-geocodes one coordinate into a single display string and a status ("resolved",
 * "no_match", "unavailable" or "timeout"), and hands both to the caller's callback on the main
 * thread. Each resolve call cancels the previous request and gets its own completion flag. The
 * first of the geocoder result, an error or the eight-second timer to reach the main thread is
 * delivered, and any later one is dropped. After close, a lookup on releases before API 33 is
 * rejected by the stopped worker, and resolve reports "unavailable".
 */
package com.garratix.room;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Runs at most one reverse-geocoding request at a time and delivers its result on the
 * main looper. API 33+ uses the asynchronous Geocoder API; older releases use a single
 * background worker.
 */
final class LocationAddressResolver {
  interface Callback {
    void complete(String displayName, String status);
  }

  private final Handler handler = new Handler(Looper.getMainLooper());
  private final ExecutorService executor = Executors.newSingleThreadExecutor();
  /**
   * Completion flag of the most recent request; cancel sets it so that a late result from that
   * request is ignored.
   */
  private AtomicBoolean pending;

  void resolve(Context context, double latitude, double longitude, Callback callback) {
    cancel();
    AtomicBoolean completed = new AtomicBoolean(false);
    pending = completed;
    // Every outcome, from any thread, is posted to the main looper, and compareAndSet lets exactly
    // one of them through per request.
    Callback finish =
        (displayName, status) ->
            handler.post(
                () -> {
                  if (completed.compareAndSet(false, true)) {
                    // Removes the pending timeout and any other queued posts on this handler once
                    // a result is delivered.
                    handler.removeCallbacksAndMessages(null);
                    callback.complete(displayName, status);
                  }
                });
    // The timer is posted before geocoding starts, so it also covers a listener that never calls
    // back.
    handler.postDelayed(() -> finish.complete("", "timeout"), 8000L);
    try {
      if (!Geocoder.isPresent()) {
        finish.complete("", "unavailable");
        return;
      }
      Context appContext = context.getApplicationContext();
      Geocoder geocoder = new Geocoder(appContext, Locale.SIMPLIFIED_CHINESE);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        geocoder.getFromLocation(
            latitude,
            longitude,
            1,
            new Geocoder.GeocodeListener() {
              @Override
              public void onGeocode(List<Address> addresses) {
                deliver(addresses, finish);
              }

              @Override
              public void onError(String errorMessage) {
                finish.complete("", "unavailable");
              }
            });
      } else {
        executor.execute(
            () -> {
              // The worker runs tasks one at a time, so a queued lookup may start after its
              // request was cancelled or timed out; it is skipped then.
              if (completed.get()) {
                return;
              }
              try {
                deliver(geocoder.getFromLocation(latitude, longitude, 1), finish);
              } catch (Exception ignored) {
                finish.complete("", "unavailable");
              }
            });
      }
    } catch (Exception ignored) {
      finish.complete("", "unavailable");
    }
  }

  private static void deliver(List<Address> addresses, Callback callback) {
    String displayName = "";
    if (addresses != null && !addresses.isEmpty()) {
      Address address = addresses.get(0);
      StringBuilder value = new StringBuilder();
      String last = "";
      for (String part :
          new String[] {
            address.getAdminArea(),
            address.getLocality(),
            address.getSubLocality(),
            address.getThoroughfare(),
            address.getSubThoroughfare()
          }) {
        // Only a part equal to the one just appended is dropped, so if the admin area and the
        // locality are both "Shanghai" it appears once; parts are joined with no separator.
        if (part != null && !part.trim().isEmpty() && !part.equals(last)) {
          value.append(part);
          last = part;
        }
      }
      displayName = value.toString().trim();
    }
    callback.complete(displayName, displayName.isEmpty() ? "no_match" : "resolved");
  }

  void cancel() {
    if (pending != null) {
      pending.set(true);
    }
    // Drops the timeout and any undelivered result posts.
    handler.removeCallbacksAndMessages(null);
  }

  void close() {
    cancel();
    // shutdownNow interrupts a blocking lookup that is still running.
    executor.shutdownNow();
  }
}
