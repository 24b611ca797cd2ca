package com.garratix.room;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;

/** Starts MainActivity as the launcher does and talks to it as its page would. */
@Config(shadows = RecordingWebView.class)
public abstract class AppHarness {
    ActivityController<MainActivity> controller;
    MainActivity activity;
    WebView web;
    MainActivity.Bridge bridge;

    @Before public void clearScripts() throws Exception {
        RecordingWebView.SCRIPTS.clear();
        // FileProvider caches each authority's roots across tests, and each test has its own data dir.
        java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
    }

    /** Closes the app, and waits for its worker, whose jobs would otherwise run into the next test. */
    @After public void close() throws Exception {
        if (activity == null || activity.isDestroyed()) return;
        controller.pause().stop().destroy();
        java.lang.reflect.Field worker = MainActivity.class.getDeclaredField("worker");
        worker.setAccessible(true);
        ((java.util.concurrent.ExecutorService) worker.get(activity)).awaitTermination(30, java.util.concurrent.TimeUnit.SECONDS);
    }

    /** Launches the app and lets its page call ready(). */
    MainActivity start() {
        return start(null);
    }

    MainActivity start(android.content.Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        attach();
        bridge.ready();
        idle();
        return activity;
    }

    /** Finds the running activity's WebView and the bridge it gives its page. */
    void attach() {
        activity = controller.get();
        web = (WebView) ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content))
                .getChildAt(0)).getChildAt(0);
        bridge = (MainActivity.Bridge) shadowOf(web).getJavascriptInterface("Garratix");
    }

    static RecordingWebView shadowWeb(WebView web) {
        return Shadow.extract(web);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the page to be sent a script that starts with the prefix, and returns it. */
    static String await(String prefix) {
        long end = System.currentTimeMillis() + 60_000;
        while (System.currentTimeMillis() < end) {
            idle();
            for (String script : RecordingWebView.SCRIPTS) if (script.startsWith(prefix)) return script;
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        fail("no script " + prefix + " in " + RecordingWebView.SCRIPTS);
        return null;
    }

    /** Waits for a script that starts with the prefix, and returns the JSON object it hands the page. */
    static JSONObject result(String prefix) throws Exception {
        return payload(prefix, await(prefix));
    }

    /** The JSON object that a script of the form call(object) hands the page. */
    static JSONObject payload(String call, String script) throws Exception {
        return new JSONObject(script.substring(call.length(), script.length() - 1));
    }

    /** Lets worker jobs finish, then runs what they posted. */
    static void settle() {
        for (int i = 0; i < 20; i++) {
            idle();
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        idle();
    }

    WebResourceResponse fetch(String url) {
        Uri uri = Uri.parse(url);
        return shadowWeb(web).getWebViewClient().shouldInterceptRequest(web, new WebResourceRequest() {
            @Override public Uri getUrl() { return uri; }
            @Override public boolean isForMainFrame() { return false; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        });
    }

    /** Writes an image into the app's cache and hands it out as the FileProvider does. */
    Uri image(String name, android.graphics.Bitmap.CompressFormat format, String text) throws Exception {
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(640, 160,
                android.graphics.Bitmap.Config.ARGB_8888);
        android.graphics.Canvas canvas = new android.graphics.Canvas(bitmap);
        canvas.drawColor(android.graphics.Color.WHITE);
        android.graphics.Paint paint = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(64);
        canvas.drawText(text, 24, 104, paint);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        bitmap.compress(format, 90, out);
        return cached(name, out.toByteArray());
    }

    /** Writes the bytes into the app's cache and hands the file out as the FileProvider does. */
    Uri cached(String name, byte[] bytes) throws Exception {
        java.io.File dir = new java.io.File(activity.getCacheDir(), "camera");
        dir.mkdirs();
        java.io.File file = new java.io.File(dir, name);
        java.nio.file.Files.write(file.toPath(), bytes);
        return androidx.core.content.FileProvider.getUriForFile(activity, "com.garratix.room.dev.files", file);
    }

    static String body(WebResourceResponse response) throws Exception {
        return new String(response.getData().readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
    }
}
