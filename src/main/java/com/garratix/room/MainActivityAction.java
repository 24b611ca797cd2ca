package com.garratix.room;

import android.net.Uri;

/**
 * Runnable that carries one share (its owner scope, text, title, image Uri and MIME type) and, when
 * run on the worker, imports it through MainActivity.runShareImport.
 */
public final class MainActivityAction implements Runnable {
  public final MainActivity activity;
  public final String sharedOwner;
  public final String text;
  public final String title;
  public final Uri uri;
  public final String mime;

  public MainActivityAction(MainActivity activity, String sharedOwner, String text, String title, Uri uri, String mime) {
    this.activity = activity;
    this.sharedOwner = sharedOwner;
    this.text = text;
    this.title = title;
    this.uri = uri;
    this.mime = mime;
  }

  @Override
  public final void run() {
    MainActivity.runShareImport(activity, sharedOwner, text, title, uri, mime);
  }
}
