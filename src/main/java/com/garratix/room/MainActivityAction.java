package com.garratix.room;

import android.net.Uri;

/**
 * Runnable that carries six values and, when run, passes them in the same order to a static method
 * of MainActivity.
 */
public final class MainActivityAction implements Runnable {
  public final MainActivity activity;
  public final String first;
  public final String second;
  public final String third;
  public final Uri uri;
  public final String last;

  public MainActivityAction(MainActivity activity, String first, String second, String third, Uri uri, String last) {
    this.activity = activity;
    this.first = first;
    this.second = second;
    this.third = third;
    this.uri = uri;
    this.last = last;
  }

  @Override
  public final void run() {
    MainActivity.$r8$lambda$hkidIHVcchNml7hRiU9PWXDgiUY(activity, first, second, third, uri, last);
  }
}
