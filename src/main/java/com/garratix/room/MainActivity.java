/*
 * Hosts a single-page web app in a WebView and gives it a native bridge for photo import, stored
 * originals, voice input, location, reminders, a floating overlay service, app updates and account
 * credentials. The page calls Bridge methods, which run off the UI thread. Those methods either
 * hop to the UI thread with runOnUiThread or hand work to one background executor. Results go back
 * through js(), which evaluates window callbacks in the page. activeAccountScope is shared by all
 * paths: most results remember the scope they started under and are dropped if the page has
 * switched accounts since. Nothing queued is delivered until the page calls ready() and the
 * activity is resumed.
 */
package com.garratix.room;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Base64;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.core.content.FileProvider;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.exifinterface.media.ExifInterface;

import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.chinese.ChineseTextRecognizerOptions;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
  /**
   * Every page, asset and local-original URL lives under this origin. shouldInterceptRequest
   * answers each one from the app's assets or the originals store, so none of them is fetched over
   * the network.
   */
  private static final String ORIGIN = "https://garratix.local/";
  @Override
  protected void onSaveInstanceState(Bundle state) {
    // Saves the in-flight picker state so that onCreate can restore it if the process is killed
    // while the camera or picker is open. onActivityResult can then still finish the request. Only
    // the camera file's path is kept, and onCreate checks it again before trusting it.
    state.putString("nativeImageOwner", nativeImageOwner);
    state.putBoolean("overlayPermissionPending", overlayPermissionPending);
    state.putString("nativeImageRequestId", nativeImageRequestId);
    state.putBoolean("nativePickerOpen", nativePickerOpen);
    if (cameraFile != null) state.putString("cameraFile", cameraFile.getAbsolutePath());
    super.onSaveInstanceState(state);
  }
  /**
   * Reads the stream to its end in 8 KiB chunks, with no size cap. The caller opens and closes the
   * stream.
   */
  private static byte[] readBytesCompat(InputStream input) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buffer = new byte[8192];
    for (int n; (n = input.read(buffer)) != -1; ) out.write(buffer, 0, n);
    return out.toByteArray();
  }
  private WebView web;
  private AppUpdater appUpdater;
  private ValueCallback<Uri[]> picker;
  private Uri cameraUri;
  private File cameraFile;
  private String backup;
  private String pendingOriginalExport;
  private String pendingOriginalScope;
  /**
   * Set first in onDestroy and read by js() from worker threads, so callbacks that finish late
   * stop touching the WebView.
   */
  private volatile boolean activityClosing;
  /**
   * Starts as "locked" until the page reports an account. It is written on the bridge thread and
   * read on the UI and worker threads, which is why it is volatile.
   */
  private volatile String activeAccountScope = "locked";
  /**
   * The scope that was active when a native picker opened. importNativeImages persists it as the
   * owner of the staged photos, so a later account switch cannot claim them.
   */
  private String nativeImageOwner = "guest";
  private String nativeImageRequestId;
  private AccountCredentials accountCredentials;
  private VoiceInputRecognizer voiceInput;
  private String permissionVoiceInputRequestId;
  private boolean waitingVoicePermission;
  private NativeImageImport nativeImport;
  /**
   * Image payloads waiting for the page. It is only touched on the UI thread and is drained in
   * order by flushNativeImages.
   */
  private final ArrayDeque<String> pendingNativeImages = new ArrayDeque<>();
  private String voiceInputRequestId;
  private String voiceInputScope;
  /**
   * Maximum recording length in ms. startVoiceInput clamps it to the range 1000 to 30000.
   */
  private int pendingVoiceMaxMs = 30000;
  private boolean ready = false;
  private PhotoRecognition photoRecognition;
  /**
   * importPreparing stops a second prepare from starting while one runs on the worker.
   * importDelivered stops the same staged import from being sent again until the page acknowledges
   * it.
   */
  private boolean importPreparing;
  private boolean importDelivered;
  private String locationRequestId;
  private LocationManager locationManager;
  private LocationListener locationListener;
  private boolean waitingLocationPermission;
  private final Handler locationHandler = new Handler(Looper.getMainLooper());
  private final LocationAddressResolver locationAddressResolver = new LocationAddressResolver();
  private boolean foregroundResumed = false;
  private boolean notificationRequestOpen;
  private SharedPreferences floatingPrefs;
  /**
   * True while the overlay-permission settings screen is open. onResume reads it to either start
   * the floating service or turn the feature off.
   */
  private boolean overlayPermissionPending = false;
  /**
   * True from a successful beginNativeImages until the picker's result arrives. It blocks a second
   * native picker from opening.
   */
  private boolean nativePickerOpen;
  /**
   * Any change in the floating_planet preferences pushes fresh state to the page. This includes
   * the activity's own edits, such as a color set through the bridge.
   */
  private final SharedPreferences.OnSharedPreferenceChangeListener floatingListener =
      (prefs, key) -> sendFloatingState();

  /**
   * A single thread, so background jobs such as imports, exports and share reads run one at a time
   * in the order they were submitted.
   */
  private final ExecutorService worker = Executors.newSingleThreadExecutor();

  @SuppressWarnings("SetJavaScriptEnabled")
  @Override
  public void onCreate(Bundle state) {
    super.onCreate(state);
    appUpdater = new AppUpdater(this,
        result -> js("window.receiveAppUpdateState&&window.receiveAppUpdateState(" + result + ")"));
    accountCredentials = new AccountCredentials(this);
    voiceInput = new VoiceInputRecognizer(this);
    nativeImport = new NativeImageImport(this);
    photoRecognition = new PhotoRecognition(result ->
        js("window.receivePhotoAnalysis&&window.receivePhotoAnalysis(" + result + ")"));
    // Restores the overlay flag so that onResume still finishes an overlay request that began
    // before the process was recreated.
    overlayPermissionPending = state != null && state.getBoolean("overlayPermissionPending", false);
    if (state != null) {
      nativeImageOwner = state.getString("nativeImageOwner", "guest");
      nativeImageRequestId = state.getString("nativeImageRequestId");
      nativePickerOpen = state.getBoolean("nativePickerOpen", false);
      String savedCamera = state.getString("cameraFile");
      if (savedCamera != null) {
        try {
          // A saved camera path is accepted only if its canonical parent is cache/camera and its
          // name starts with capture-. Otherwise cameraFile stays null and the capture result is
          // treated as empty.
          File candidate = new File(savedCamera).getCanonicalFile();
          File dir = new File(getCacheDir(), "camera").getCanonicalFile();
          if (candidate.getParentFile().equals(dir) && candidate.getName().startsWith("capture-")) {
            cameraFile = candidate;
            cameraUri = FileProvider.getUriForFile(this, getPackageName() + ".files", cameraFile);
          }
        } catch (IOException ignored) {
        }
      }
    }
    floatingPrefs = getSharedPreferences("floating_planet", MODE_PRIVATE);
    floatingPrefs.registerOnSharedPreferenceChangeListener(floatingListener);
    File cameraCache = new File(getCacheDir(), "camera");
    File[] stale = cameraCache.listFiles();
    // Stale camera captures are cleared only when no native import is pending.
    if (!nativeImport.hasPending() && stale != null) for (File file : stale) {
      // Only capture- files older than 24 hours (86,400,000 ms) are removed. The file restored
      // above is skipped, because its result may still arrive.
      if (file.getName().startsWith("capture-") && !file.equals(cameraFile)
          && System.currentTimeMillis() - file.lastModified() > 24 * 60 * 60 * 1000L) {
        file.delete();
      }
    }
    // Draws edge to edge. The insets listener below pads the container by the system bars and the
    // IME, so page content sits above the status bar, the navigation bar and the keyboard.
    WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
    FrameLayout container = new FrameLayout(this);
    container.setBackgroundColor(0xfffcfdfd);
    web = new WebView(this);
    web.setBackgroundColor(0xfffcfdfd);
    container.addView(web, new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    setContentView(container);
    ViewCompat.setOnApplyWindowInsetsListener(container, (v, insets) -> {
      Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars()
          | WindowInsetsCompat.Type.ime());
      v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
      return insets;
    });
    WebSettings s = web.getSettings();
    // Follows the system font scale. For example, a fontScale of 1.15 gives a text zoom of 115.
    s.setTextZoom(Math.round(getResources().getConfiguration().fontScale * 100f));
    s.setJavaScriptEnabled(true);
    s.setDomStorageEnabled(true);
    s.setAllowFileAccess(false);
    s.setAllowContentAccess(true);
    s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    s.setMediaPlaybackRequiresUserGesture(true);
    s.setJavaScriptCanOpenWindowsAutomatically(false);
    s.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
    // Exposes every @JavascriptInterface method of Bridge to the page as window.Garratix.
    web.addJavascriptInterface(new Bridge(), "Garratix");
    web.setWebViewClient(new WebViewClient() {
      @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
        // Returning true cancels every navigation the page starts, so the WebView stays on the
        // single page it loaded.
        return true;
      }
      @Override public WebResourceResponse shouldInterceptRequest(WebView v, WebResourceRequest r) {
        String url = r.getUrl().toString();
        // The expected path is /local-original/<scopeKey>/<id>. Splitting it gives ["",
        // "local-original", key, id], which is why the length must be 4. The key must match the
        // current scope, so files of another account answer 404.
        if (url.startsWith(ORIGIN + "local-original/")) {
          try {
            String[] pieces = r.getUrl().getPath().split("/");
            String scope = activeAccountScope;
            if (pieces.length != 4 || !pieces[2].equals(originals().scopeKey(scope))) throw new IOException();
            File file = originals().file(scope, pieces[3]);
            long offset = 0;
            long length = file.length();
            String start = r.getUrl().getQueryParameter("offset");
            String count = r.getUrl().getQueryParameter("length");
            // Ranged reads need both offset and length. If only offset is given, parseLong(null)
            // throws and the answer is 404. The length must be between 1 byte and 5 MiB and stay
            // inside the file. For example, offset=0&length=1048576 on a 3 MiB file returns its
            // first MiB.
            if (start != null) {
              offset = Long.parseLong(start);
              length = Long.parseLong(count);
              if (offset < 0 || length < 1 || length > 5L * 1024 * 1024
                  || offset + length > file.length()) throw new IOException();
            }
            // The WebView closes the wrapping stream after reading it, and that closes this file
            // through close() below.
            RandomAccessFile input = new RandomAccessFile(file, "r");
            input.seek(offset);
            long total = length;
            // Stream only the requested slice of the file.
            InputStream stream = new InputStream() {
              long left = total;
              @Override public int read() throws IOException {
                return left-- > 0 ? input.read() : -1;
              }
              @Override public int read(byte[] b, int o, int n) throws IOException {
                if (left <= 0) return -1;
                // Each bulk read is capped at the bytes still left in the slice, so reading never
                // goes past offset + length.
                int got = input.read(b, o, (int) Math.min(left, n));
                if (got > 0) left -= got;
                return got;
              }
              @Override public void close() throws IOException { input.close(); }
            };
            return new WebResourceResponse("application/octet-stream", null, 200, "OK",
                Collections.singletonMap("Cache-Control", "no-store"), stream);
          } catch (Exception ignored) {
            // Any failure answers 404 with an empty body. This covers a bad key, an id that file()
            // rejects, a bad range or an I/O error.
            return new WebResourceResponse("text/plain", "UTF-8", 404, "Not Found",
                Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));
          }
        }
        // URLs outside the origin get null, which leaves them to the WebView's normal loading.
        if (!url.startsWith(ORIGIN)) return null;
        String path = r.getUrl().getPath();
        // The root maps to index.html. The name must be one flat file name of letters, digits,
        // underscore, dot or dash, so paths with a slash never reach the asset manager and get an
        // empty 200 text response.
        String name = path == null || path.equals("/") ? "index.html" : path.substring(1);
        if (name.matches("[a-zA-Z0-9_.-]+")) try {
          // The MIME type is chosen by extension and falls back to text/html for any unlisted
          // extension.
          String mime = name.endsWith(".js") ? "application/javascript"
              : name.endsWith(".css") ? "text/css" : name.endsWith(".png") ? "image/png"
              : name.endsWith(".svg") ? "image/svg+xml" : name.endsWith(".woff") ? "font/woff"
              : name.endsWith(".txt") ? "text/plain" : "text/html";
          if (name.equals("index.html")) try (InputStream input = getAssets().open(name)) {
            // Adds a local http source to the page's connect-src policy by replacing that exact
            // text. If the asset's policy is written differently, the page is served unchanged.
            String html = new String(readBytesCompat(input), StandardCharsets.UTF_8)
                .replace("connect-src 'self' https:",
                    "connect-src 'self' https: http://127.0.0.1:8792");
            return new WebResourceResponse(mime, "UTF-8",
                new ByteArrayInputStream(html.getBytes(StandardCharsets.UTF_8)));
          }
          // Fonts are sent with no charset, because they are binary.
          return new WebResourceResponse(mime, name.endsWith(".woff") ? null : "UTF-8",
              getAssets().open(name));
        } catch (IOException ignored) { }
        // A missing asset or an unmatched name gets an empty text body instead of an error page.
        return new WebResourceResponse("text/plain", "UTF-8", new ByteArrayInputStream(new byte[0]));
      }
    });
    web.setWebChromeClient(new WebChromeClient() {
      @Override public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback,
          FileChooserParams params) {
        // WebView expects every file-chooser callback to be answered once. An older callback that
        // is still open is completed with null before being replaced.
        if (picker != null) picker.onReceiveValue(null);
        picker = callback;
        String type = "image/*";
        // The chooser asks for JSON if any accepted type mentions json, and for images otherwise.
        for (String s : params.getAcceptTypes()) if (s.contains("json")) type = "application/json";
        try {
          // A capture request for images goes to the system camera as request 12, which writes
          // into a FileProvider URI for a fresh capture- file. Everything else opens the document
          // picker as request 10, allowing several files only in multiple mode.
          if (params.isCaptureEnabled() && type.startsWith("image/")) {
            File dir = new File(getCacheDir(), "camera");
            if (!dir.exists() && !dir.mkdirs()) throw new IOException("camera cache");
            cameraFile = File.createTempFile("capture-", ".jpg", dir);
            cameraUri = FileProvider.getUriForFile(MainActivity.this,
                getPackageName() + ".files", cameraFile);
            Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, cameraUri)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            startActivityForResult(i, 12);
          } else {
            Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT).setType(type)
                .addCategory(Intent.CATEGORY_OPENABLE);
            i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, params.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE);
            startActivityForResult(i, 10);
          }
        } catch (Exception e) {
          // On failure the callback is answered with null right away, so the page's file input
          // does not wait forever.
          picker.onReceiveValue(null); picker = null; cameraUri = null;
          message("无法打开相机或文件选择器");
        }
        return true;
      }
      @Override public boolean onJsConfirm(WebView view, String url, String text, JsResult result) {
        // Both buttons and dismissing the dialog resolve the JsResult, so the script waiting on
        // confirm() always continues.
        new AlertDialog.Builder(MainActivity.this).setMessage(text)
            .setPositiveButton("确认", (d, w) -> result.confirm())
            .setNegativeButton("取消", (d, w) -> result.cancel())
            .setOnCancelListener(d -> result.cancel())
            .show();
        return true;
      }
    });
    web.loadUrl(ORIGIN + "index.html");
  }

  private void js(String code) {
    // Checks the closing flag again on the UI thread, because onDestroy can run between posting
    // and executing.
    if (activityClosing) return;
    runOnUiThread(() -> {
      if (activityClosing || isDestroyed() || web == null) return;
      web.evaluateJavascript(code, null);
    });
  }
  private void message(String text) {
    // JSONObject.quote escapes the text into a valid JS string literal.
    js("window.nativeMessage&&window.nativeMessage(" + JSONObject.quote(text) + ")");
  }
  private String floatingStateJson() {
    // A put that throws leaves a partial object. supported is always the first field written.
    JSONObject result = new JSONObject();
    try {
      result.put("supported", true);
      result.put("permission", Settings.canDrawOverlays(this));
      result.put("enabled", floatingPrefs.getBoolean("enabled", false));
      result.put("running", FloatingPlanetService.running);
      result.put("color", floatingPrefs.getString("color", "lavender"));
      result.put("bounce", floatingPrefs.getBoolean("bounce", false));
      result.put("notifications",
          getSystemService(NotificationManager.class).areNotificationsEnabled());
    } catch (Exception ignored) {
    }
    return result.toString();
  }
  private void sendFloatingState() {
    if (ready) js("window.receiveFloatingState&&window.receiveFloatingState("
        + floatingStateJson() + ")");
  }
  private void requestNotifications() { requestNotifications(false); }
  private void requestNotifications(boolean explicit) {
    // Does nothing while in the background or while a system permission dialog from request 21 is
    // already open.
    if (!foregroundResumed || notificationRequestOpen) return;
    if (getSystemService(NotificationManager.class).areNotificationsEnabled()) return;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
        && checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
        != android.content.pm.PackageManager.PERMISSION_GRANTED) {
      // If permission was asked before and no rationale is offered, Android will not show the
      // dialog again. Only an explicit request then opens the app's notification settings.
      boolean neverAskAgain = floatingPrefs.getBoolean("notification_requested", false)
          && !shouldShowRequestPermissionRationale(android.Manifest.permission.POST_NOTIFICATIONS);
      if (neverAskAgain) {
        if (explicit) {
          try {
            startActivity(new Intent(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, getPackageName()));
          } catch (Exception ignored) {
            message("请在手机系统设置中开启小林星球通知");
          }
        }
        return;
      }
      notificationRequestOpen = true;
      // Records that the dialog was shown, which is what allows the never-ask-again test above on
      // later calls.
      floatingPrefs.edit().putBoolean("notification_requested", true).apply();
      requestPermissions(new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, 21);
    } else if (explicit) {
      try {
        startActivity(new Intent(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS)
            .putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, getPackageName()));
      } catch (Exception ignored) {
        message("请在手机系统设置中开启小林星球通知");
      }
    }
  }
  private void startFloating() {
    // The service is started only from the foreground with overlay permission granted. Otherwise
    // the page just gets the current state.
    if (!foregroundResumed || !Settings.canDrawOverlays(this)) {
      sendFloatingState();
      return;
    }
    // The enabled flag is written before the service starts and rolled back if the system refuses
    // the start with a RuntimeException.
    floatingPrefs.edit().putBoolean("enabled", true).apply();
    try {
      startForegroundService(new Intent(this, FloatingPlanetService.class));
    } catch (RuntimeException e) {
      floatingPrefs.edit().putBoolean("enabled", false).apply();
      message("系统未允许开启悬浮，请在设置中重新开启");
    }
    sendFloatingState();
  }
  private void setFloatingEnabled(boolean enabled) {
    // Turning the feature off always works. It also clears a pending overlay request so that
    // onResume does not re-enable it.
    if (!enabled) {
      overlayPermissionPending = false;
      floatingPrefs.edit().putBoolean("enabled", false).apply();
      stopService(new Intent(this, FloatingPlanetService.class));
      sendFloatingState();
      return;
    }
    if (!foregroundResumed) {
      message("请回到小林星球界面后再开启悬浮");
      return;
    }
    // Without overlay permission this opens its settings screen and sets the pending flag.
    // onResume then either starts the service or turns the flag off.
    if (!Settings.canDrawOverlays(this)) {
      overlayPermissionPending = true;
      try {
        startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
            Uri.parse("package:" + getPackageName())));
      } catch (Exception e) {
        overlayPermissionPending = false;
        message("请在系统设置中允许小林星球显示在其他应用上层");
      }
      sendFloatingState();
      return;
    }
    startFloating();
    requestNotifications();
  }
  private boolean beginNativeImages(String requestId) {
    // A locked scope or a malformed id returns false with no reply at all. Only the cases below
    // send the page an empty result.
    if ("locked".equals(activeAccountScope)) return false;
    if (requestId == null || !requestId.matches("[a-zA-Z0-9-]{1,80}")) return false;
    if (!foregroundResumed || nativePickerOpen) {
      deliverNativeImages(requestId, new JSONArray());
      return false;
    }
    // While an earlier import is still staged or being prepared, the new request gets an empty
    // reply. importDelivered is then reset so that recoverNativeImages offers the older import to
    // the page again.
    if (importPreparing || nativeImport.hasPending()) {
      deliverNativeImages(requestId, new JSONArray());
      message("还有待处理的照片，请先保存或放弃上一次照片");
      importDelivered = false;
      recoverNativeImages();
      return false;
    }
    // The owner and request id are captured now, so the result is tied to the account active when
    // the picker opened, not when it returns.
    nativeImageOwner = activeAccountScope;
    nativeImageRequestId = requestId;
    nativePickerOpen = true;
    return true;
  }
  // Delivers queued image payloads once the page is ready and in the foreground.
  private void flushNativeImages() {
    // Runs on the UI thread. Payloads stay queued while the page is not ready or the activity is
    // paused, and later calls resume draining them in order.
    if (!ready || !foregroundResumed) return;
    while (!pendingNativeImages.isEmpty()) {
      String payload = pendingNativeImages.removeFirst();
      js("window.receiveNativeImages&&window.receiveNativeImages(" + payload + ")");
    }
  }
  private void deliverNativeImages(String requestId, JSONArray images) {
    try {
      // A null request id is sent as an empty string so the page always receives a string field.
      String payload = new JSONObject().put("requestId", requestId == null ? "" : requestId)
          .put("images", images).toString();
      runOnUiThread(() -> {
        // The deque is not synchronized, so entries are added on the UI thread, the same thread
        // that drains it.
        pendingNativeImages.addLast(payload);
        flushNativeImages();
      });
    } catch (Exception ignored) {
    }
  }
  private void recoverNativeImages() {
    // The owner comes from preferences, which importNativeImages wrote synchronously. A staged
    // import is therefore shown only to the account that started it.
    if (!ready || !foregroundResumed || importPreparing || importDelivered) return;
    String owner = getSharedPreferences("native_image_scope", MODE_PRIVATE)
        .getString("owner", "guest");
    if (!owner.equals(activeAccountScope)) return;
    // The flag is set before queuing, so repeated calls from onResume, ready() or a scope change
    // cannot start a second prepare.
    importPreparing = true;
    worker.execute(() -> {
      try {
        // prepare receives two steps: imageForBridge makes the page preview, and
        // OriginalStore.save keeps the original under the owner's scope. A null result means
        // nothing is staged.
        JSONObject result = nativeImport.prepare(this::imageForBridge, uri -> originals().save(owner, uri));
        if (result != null) result.put("accountScope", owner)
            .put("source", getSharedPreferences("native_image_scope", MODE_PRIVATE)
                .getString("source", "gallery"));
        runOnUiThread(() -> {
          importPreparing = false;
          // The scope is checked again after the worker finishes, because an account switch during
          // prepare must not receive this owner's photos.
          if (result != null && owner.equals(activeAccountScope)) {
            importDelivered = true;
            pendingNativeImages.addLast(result.toString());
            flushNativeImages();
            if (result.optInt("skipped") > 0) message("部分照片无法读取，请检查照片是否完整");
          }
        });
      } catch (Exception e) {
        // On failure the staged copy is left in place. A later call to recover can retry it.
        runOnUiThread(() -> {
          importPreparing = false;
          message("照片暂未导入，已保留待处理副本；返回小林星球可重试");
        });
      }
    });
  }
  private void openNativeCamera(String requestId) {
    if (!beginNativeImages(requestId)) return;
    try {
      File dir = new File(getCacheDir(), "camera");
      if (!dir.exists() && !dir.mkdirs()) throw new IOException("camera cache");
      cameraFile = File.createTempFile("capture-", ".jpg", dir);
      cameraUri = FileProvider.getUriForFile(this, getPackageName() + ".files", cameraFile);
      // CaptureActivity gets the absolute output path and answers as request 19, which can also
      // carry gallery picks.
      startActivityForResult(new Intent(this, CaptureActivity.class)
          .putExtra("output", cameraFile.getAbsolutePath()), 19);
    } catch (Exception e) {
      cameraUri = null; nativePickerOpen = false;
      deliverNativeImages(requestId, new JSONArray());
      message("无法打开手机相机，请从相册添加");
    }
  }
  private OriginalStore originals() {
    // A new store is built on each call, so this activity keeps no store state of its own.
    return new OriginalStore(this);
  }
  private String imageForBridge(Uri uri) throws IOException {
    // Only content URIs are read. The 30 MiB check uses the descriptor's length when one is given.
    if (uri == null || !"content".equals(uri.getScheme())) throw new IOException("unsupported source");
    AssetFileDescriptor fd = getContentResolver().openAssetFileDescriptor(uri, "r");
    try {
      if (fd != null && fd.getLength() > 30L * 1024 * 1024) throw new IOException("image too large");
    } finally {
      if (fd != null) fd.close();
    }
    BitmapFactory.Options options = new BitmapFactory.Options();
    options.inJustDecodeBounds = true;
    try (InputStream in = getContentResolver().openInputStream(uri)) {
      if (in == null) throw new IOException("missing image");
      // The first pass reads only the dimensions. Each pass opens the stream again because
      // decoding uses it up.
      BitmapFactory.decodeStream(in, null, options);
    }
    if (options.outWidth <= 0 || options.outHeight <= 0) throw new IOException("decode bounds");
    int sample = 1;
    int longest = Math.max(options.outWidth, options.outHeight);
    while (longest / sample > 1920) sample *= 2;
    options.inJustDecodeBounds = false;
    options.inSampleSize = sample;
    Bitmap bitmap;
    try (InputStream in = getContentResolver().openInputStream(uri)) {
      bitmap = BitmapFactory.decodeStream(in, null, options);
    }
    if (bitmap == null) throw new IOException("decode image");
    try {
      int orientation = ExifInterface.ORIENTATION_NORMAL;
      try (InputStream in = getContentResolver().openInputStream(uri)) {
        if (in != null) orientation = new ExifInterface(in)
            .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
      } catch (IOException ignored) {
        // EXIF is advisory; image bytes remain usable without correction metadata.
      }
      Matrix transform = new Matrix();
      // Maps the EXIF orientation to the transform that displays the image upright. The transposed
      // forms rotate first and then mirror.
      switch (orientation) {
        case ExifInterface.ORIENTATION_ROTATE_90: transform.setRotate(90); break;
        case ExifInterface.ORIENTATION_ROTATE_180: transform.setRotate(180); break;
        case ExifInterface.ORIENTATION_ROTATE_270: transform.setRotate(270); break;
        case ExifInterface.ORIENTATION_FLIP_HORIZONTAL: transform.setScale(-1, 1); break;
        case ExifInterface.ORIENTATION_FLIP_VERTICAL: transform.setScale(1, -1); break;
        case ExifInterface.ORIENTATION_TRANSPOSE:
          transform.setRotate(90); transform.postScale(-1, 1); break;
        case ExifInterface.ORIENTATION_TRANSVERSE:
          transform.setRotate(270); transform.postScale(-1, 1); break;
        default: break;
      }
      if (!transform.isIdentity()) {
        Bitmap corrected = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),
            transform, true);
        // createBitmap may return the same bitmap when nothing changes, so the source is recycled
        // only when a new bitmap was made.
        if (corrected != bitmap) { bitmap.recycle(); bitmap = corrected; }
      }
      try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
        if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out)) throw new IOException("encode image");
        // Encoded as JPEG at quality 85 and returned as a single-line data URL. The finally block
        // then frees the pixels.
        return "data:image/jpeg;base64," + Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
      }
    } finally {
      bitmap.recycle();
    }
  }
  private void importNativeImages(String requestId, Uri[] uris, File temporaryCamera) {
    try {
      // commit() writes the owner synchronously before staging, so recoverNativeImages never reads
      // an owner older than the photos. A failed write skips staging and keeps the camera file.
      if (!getSharedPreferences("native_image_scope", MODE_PRIVATE).edit()
          .putString("owner", nativeImageOwner).commit()) throw new IOException("Photo scope persistence failed");
      nativeImport.stage(requestId, uris, temporaryCamera);
      // Once staged, the photos belong to nativeImport, so this activity drops its references to
      // the request and the camera file.
      nativeImageRequestId = null; cameraFile = null; cameraUri = null;
      importDelivered = false;
      recoverNativeImages();
    } catch (IOException e) {
      message("照片暂未导入，未清除相机副本，请返回后重试");
      deliverNativeImages(requestId, new JSONArray());
    }
  }
  @Override
  public void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // The intent is stored so that onResume or ready() can consume it later if the page is not
    // ready yet.
    setIntent(intent);
    if (ready && foregroundResumed) consumeIntent(intent);
  }
  private void consumeIntent(Intent intent) {
    if (intent == null) return;
    String action = intent.getStringExtra("captureAction");
    if (action != null) {
      // Each extra is removed once read, so the repeated consumeIntent calls from onResume do not
      // replay a shortcut or record.
      intent.removeExtra("captureAction");
      // Only these four shortcut names are passed on to the page.
      if (Arrays.asList("record", "camera", "gallery", "reminders").contains(action)) {
        js("window.handleShortcut&&window.handleShortcut(" + JSONObject.quote(action) + ")");
      }
    }
    String record = intent.getStringExtra("record");
    if (record != null) {
      intent.removeExtra("record");
      js("window.openRecord(" + JSONObject.quote(record) + ")");
    }
    if (!Intent.ACTION_SEND.equals(intent.getAction())) return;
    String text = intent.getStringExtra(Intent.EXTRA_TEXT);
    String title = intent.getStringExtra(Intent.EXTRA_SUBJECT);
    Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
    String mime = intent.getType();
    // The action is cleared before the background read, so a later onResume does not import the
    // same share again.
    intent.setAction(null);
    // The share is tied to the account active when it arrived. It is delivered only if that
    // account is still active and not locked.
    String sharedOwner = activeAccountScope;
    worker.execute(new MainActivityAction(this, sharedOwner, text, title, uri, mime));
  }
  /** The share job of consumeIntent, which MainActivityAction runs on the worker. */
  static void runShareImport(MainActivity activity, String sharedOwner,
      String text, String title, Uri uri, String mime) {
    activity.importShare(sharedOwner, text, title, uri, mime);
  }
  private void importShare(String sharedOwner, String text, String title, Uri uri, String mime) {
      try {
        JSONObject data = new JSONObject();
        data.put("accountScope", sharedOwner);
        data.put("text", text == null ? "" : text);
        data.put("title", title != null ? title : "");
        if (uri != null && mime != null && mime.startsWith("image/")
            && "content".equals(uri.getScheme())) try (InputStream input =
                getContentResolver().openInputStream(uri);
                ByteArrayOutputStream output = new ByteArrayOutputStream()) {
          if (input == null) throw new IOException();
          byte[] buffer = new byte[8192]; int n; int total = 0;
          while ((n = input.read(buffer)) != -1) {
            total += n;
            // The byte count is checked during reading. The first read that passes 8,388,608 bytes
            // aborts the share.
            if (total > 8 * 1024 * 1024) throw new IOException("image too large");
            output.write(buffer, 0, n);
          }
          // The resolver's MIME type is preferred over the type the sender declared. The share is
          // accepted only as PNG, JPEG, WebP or GIF.
          String actual = getContentResolver().getType(uri);
          if (actual == null) actual = mime;
          if (!actual.matches("image/(png|jpeg|webp|gif)")) throw new IOException("unsupported image format");
          data.put("original", originals().save(sharedOwner, uri));
          data.put("image", "data:" + actual + ";base64,"
              + Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP));
        }
        if (sharedOwner.equals(activeAccountScope) && !"locked".equals(sharedOwner)) {
          js("window.receiveImport(" + data.toString() + ")");
        } else message("账号已变化，请在当前账号重新分享资料");
      } catch (Exception e) {
        message("分享未导入：请选择8MB以内的常见格式图片");
      }
  }

  @Override
  protected void onActivityResult(int request, int result, Intent data) {
    super.onActivityResult(request, result, data);
    if (request == 19) {
      nativePickerOpen = false;
      String token = nativeImageRequestId;
      File temporary = cameraFile;
      nativeImageRequestId = null;
      Uri[] uris = new Uri[0];
      String source = "gallery";
      if (result == RESULT_OK && data != null) {
        // CaptureActivity reports its source. Anything other than camera is recorded as gallery
        // and attached to the import by recoverNativeImages.
        source = "camera".equals(data.getStringExtra("source")) ? "camera" : "gallery";
        if (data.getClipData() != null) {
          // At most four items of a multi-selection are imported.
          int count = Math.min(4, data.getClipData().getItemCount());
          uris = new Uri[count];
          for (int n = 0; n < count; n++) uris[n] = data.getClipData().getItemAt(n).getUri();
        } else if (data.getData() != null) uris = new Uri[]{data.getData()};
      }
      getSharedPreferences("native_image_scope", MODE_PRIVATE).edit().putString("source", source).apply();
      if (uris.length > 0) importNativeImages(token, uris, temporary);
      else {
        // An empty or cancelled result deletes the unused capture file and sends the page an empty
        // reply.
        if (temporary != null) temporary.delete();
        cameraFile = null; cameraUri = null; deliverNativeImages(token, new JSONArray());
      }
    }
    // The tree is kept only if the account that asked is still active. The persistable grant lets
    // later exports write into the folder after a restart.
    if (request == 18 && result == RESULT_OK && data != null && data.getData() != null
        && pendingOriginalScope != null && pendingOriginalScope.equals(activeAccountScope)) try {
      Uri folder = data.getData();
      getContentResolver().takePersistableUriPermission(folder,
          Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
      getSharedPreferences("original_backup_folders", MODE_PRIVATE).edit()
          .putString(originals().scopeKey(activeAccountScope), folder.toString()).apply();
      message("已选择本地备份目录；导出原件时会写入该目录，不会自动上传");
    } catch (Exception e) { message("目录授权未保存，请重新选择"); }
    if (request == 16) {
      // The export id is cleared on every result, so a cancelled save does not leave a stale
      // target behind.
      String id = pendingOriginalExport; String scope = pendingOriginalScope; pendingOriginalExport = null;
      if (result == RESULT_OK && data != null && data.getData() != null
          && scope != null && scope.equals(activeAccountScope)) {
        Uri target = data.getData();
        worker.execute(() -> {
          // Copies the stored original to the chosen document in 64 KiB chunks on the worker
          // thread.
          try (InputStream in = new FileInputStream(originals().file(scope, id));
              OutputStream out = getContentResolver().openOutputStream(target)) {
            if (out == null) throw new IOException();
            byte[] b = new byte[65536]; int n;
            while ((n = in.read(b)) != -1) out.write(b, 0, n);
            message("原件已导出到你选择的位置");
          } catch (Exception e) { message("原件导出失败，请重试"); }
        });
      }
    }
    if (request == 17) {
      String scope = pendingOriginalScope;
      if (result == RESULT_OK && data != null && data.getData() != null
          && scope != null && scope.equals(activeAccountScope)) {
        Uri source = data.getData();
        worker.execute(() -> {
          try {
            JSONObject value = originals().save(scope, source);
            // The import runs under the scope captured when the picker opened. The page is
            // notified only if that scope is still active after the save.
            if (scope.equals(activeAccountScope))
              js("window.onOriginalImported&&window.onOriginalImported(" + value.toString() + ")");
          }
          catch (Exception e) { message("文件未保存，请检查大小和剩余空间"); }
        });
      }
    }
    if (request == 14) {
      // A capture counts only when the result is OK and the file is non-empty. Some camera apps
      // report success without writing anything.
      Uri uri = result == RESULT_OK && cameraFile != null && cameraFile.length() > 0 ? cameraUri : null;
      nativePickerOpen = false;
      String token = nativeImageRequestId;
      File temporary = cameraFile;
      if (uri != null) importNativeImages(token, new Uri[]{uri}, temporary);
      else {
        if (temporary != null) temporary.delete();
        cameraFile = null;
        cameraUri = null; nativeImageRequestId = null;
        deliverNativeImages(token, new JSONArray());
      }
    }
    if (request == 15) {
      // Gallery picks are always recorded as gallery. At most four items are taken, as for request
      // 19.
      getSharedPreferences("native_image_scope", MODE_PRIVATE).edit().putString("source", "gallery").apply();
      nativePickerOpen = false;
      String token = nativeImageRequestId; nativeImageRequestId = null;
      Uri[] uris = new Uri[0];
      if (result == RESULT_OK && data != null) {
        if (data.getClipData() != null) {
          int count = Math.min(4, data.getClipData().getItemCount());
          uris = new Uri[count];
          for (int n = 0; n < count; n++) uris[n] = data.getClipData().getItemAt(n).getUri();
        } else if (data.getData() != null) uris = new Uri[]{data.getData()};
      }
      if (uris.length > 0) importNativeImages(token, uris, null);
      else deliverNativeImages(token, new JSONArray());
    }
    // The chooser callback gets null on cancel and otherwise up to four URIs. It is cleared so
    // that no callback is answered twice.
    if (request == 10 && picker != null) {
      Uri[] found = null;
      if (result == RESULT_OK && data != null) {
        if (data.getClipData() != null) {
          int count = Math.min(4, data.getClipData().getItemCount());
          found = new Uri[count];
          for (int n = 0; n < count; n++) found[n] = data.getClipData().getItemAt(n).getUri();
        } else if (data.getData() != null) found = new Uri[]{data.getData()};
      }
      picker.onReceiveValue(found); picker = null;
    }
    if (request == 12 && picker != null) {
      // The WebView camera capture is returned only when the file was actually written.
      Uri captured = result == RESULT_OK && cameraFile != null && cameraFile.length() > 0 ? cameraUri : null;
      picker.onReceiveValue(captured == null ? null : new Uri[]{captured});
      picker = null; cameraUri = null;
    }
    if (request == 11) {
      // The backup JSON is held in memory only until this result arrives, and it is cleared
      // whether or not the save goes ahead.
      String content = backup; backup = null;
      if (result == RESULT_OK && data != null && data.getData() != null && content != null) {
        Uri uri = data.getData();
        worker.execute(() -> {
          try (OutputStream out = getContentResolver().openOutputStream(uri)) {
            if (out == null) throw new IOException();
            out.write(content.getBytes(StandardCharsets.UTF_8)); message("备份已保存");
          } catch (Exception e) { message("备份保存失败，请重试"); }
        });
      }
    }
  }
  private void beginCurrentLocation(String requestId) {
    // A malformed id is ignored without any reply.
    if (requestId == null || !requestId.matches("[a-zA-Z0-9-]{1,80}")) return;
    // A request still in flight is ended first with "busy". That reply goes to the previous
    // request id, because locationRequestId is replaced only after this call.
    if (waitingLocationPermission || locationListener != null) finishLocation(null, "busy");
    // Cancels any reverse-geocode callback still pending from an earlier fix.
    locationAddressResolver.cancel();
    locationRequestId = requestId;
    boolean fine = checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION)
        == android.content.pm.PackageManager.PERMISSION_GRANTED;
    boolean coarse = checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION)
        == android.content.pm.PackageManager.PERMISSION_GRANTED;
    if (!fine && !coarse) {
      waitingLocationPermission = true;
      // Asks for both levels. onRequestPermissionsResult then continues through request 23.
      requestPermissions(new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION,
          android.Manifest.permission.ACCESS_FINE_LOCATION}, 23);
      return;
    }
    readCurrentLocation();
  }
  private void readCurrentLocation() {
    if (locationRequestId == null) return;
    try {
      locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
      boolean fine = checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION)
          == android.content.pm.PackageManager.PERMISSION_GRANTED;
      // Picks GPS when fine permission is held and GPS is on, then network, then GPS even with
      // coarse permission alone. If no provider is enabled, the request ends with "unavailable".
      String provider = fine && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
          ? LocationManager.GPS_PROVIDER
          : locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
              ? LocationManager.NETWORK_PROVIDER
              : locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                  ? LocationManager.GPS_PROVIDER : null;
      if (provider == null) {
        finishLocation(null, "unavailable");
        return;
      }
      locationListener = new LocationListener() {
        @Override public void onLocationChanged(Location location) {
          if (location != null) finishLocation(location, null);
        }
      };
      locationManager.requestSingleUpdate(provider, locationListener, Looper.getMainLooper());
      String pendingRequest = locationRequestId;
      // The timeout compares the request id it captured, so a stale timer cannot end a newer
      // request. After 15 s with no fix, the page gets "timeout".
      locationHandler.postDelayed(() -> {
        if (locationListener != null && pendingRequest.equals(locationRequestId)) {
          finishLocation(null, "timeout");
        }
      }, 15000);
    } catch (SecurityException e) {
      finishLocation(null, "permission_denied");
    } catch (Exception e) {
      finishLocation(null, "unavailable");
    }
  }
  private void finishLocation(Location location, String error) {
    String request = locationRequestId;
    // Clearing the id makes this finish once per request. Later calls from the timer or listener
    // return here.
    if (request == null) return;
    locationRequestId = null;
    waitingLocationPermission = false;
    if (locationListener != null && locationManager != null) {
      try { locationManager.removeUpdates(locationListener); } catch (Exception ignored) { }
      locationListener = null;
    }
    JSONObject result = new JSONObject();
    try {
      result.put("requestId", request);
      if (location != null) {
        result.put("latitude", location.getLatitude());
        result.put("longitude", location.getLongitude());
        // Accuracy is sent as JSON null when the fix has none.
        result.put("accuracy", location.hasAccuracy() ? location.getAccuracy() : JSONObject.NULL);
      } else {
        result.put("error", error == null ? "unavailable" : error);
      }
    } catch (Exception ignored) {
    }
    String owner = activeAccountScope;
    if (location != null) try {
      // Publish coordinates before reverse geocoding completes.
      result.put("addressStatus", "pending");
      result.put("coordinateSystem", "WGS84");
      result.put("locatedAt", location.getTime());
    } catch (Exception ignored) { }
    // Coordinates are sent first with addressStatus "pending". The same object is sent again with
    // the address once the resolver answers.
    js("window.receiveLocation&&window.receiveLocation(" + result.toString() + ")");
    if (location != null) locationAddressResolver.resolve(this, location.getLatitude(),
        location.getLongitude(), (address, status) -> {
          // The address update is dropped if the activity is closing or the account changed since
          // the fix.
          if (activityClosing || !owner.equals(activeAccountScope)) return;
          try {
            result.put("address", address);
            result.put("addressStatus", status);
            result.put("addressProvider", "android_geocoder");
          } catch (Exception ignored) { }
          js("window.receiveLocation&&window.receiveLocation(" + result.toString() + ")");
        });
  }
  private void startSingleVoiceInput() {
    // Recording starts only for the request that is still current and only under the scope it was
    // asked in.
    if (!foregroundResumed || activityClosing || voiceInputRequestId == null
        || !activeAccountScope.equals(voiceInputScope)) return;
    voiceInput.start(voiceInputRequestId, voiceInputScope, pendingVoiceMaxMs,
        this::deliverVoiceInputEvent);
  }
  private void deliverVoiceInputEvent(JSONObject event) {
    runOnUiThread(() -> {
      String requestId = event.optString("requestId");
      String scope = event.optString("accountScope");
      String type = event.optString("type");
      if (!foregroundResumed || activityClosing || web == null
          || !requestId.equals(voiceInputRequestId) || !scope.equals(activeAccountScope)) return;
      // These event types end the request and clear its id, so later events for it are ignored. A
      // "stopped" event still waiting for a transcript keeps the request open.
      if (type.equals("transcript") || type.equals("error")
          || (type.equals("stopped") && !event.optBoolean("awaitingTranscript", false))) {
        voiceInputRequestId = null;
        voiceInputScope = null;
      }
      web.evaluateJavascript("window.receiveVoiceInputEvent&&window.receiveVoiceInputEvent("
          + event + ")", null);
    });
  }
  private void cancelVoiceInput() {
    // The ids are cleared before cancelling, so events the recognizer still emits are dropped by
    // deliverVoiceInputEvent.
    voiceInputRequestId = null;
    voiceInputScope = null;
    if (voiceInput != null) voiceInput.cancel();
  }
  @Override
  public void onRequestPermissionsResult(int request, String[] permissions, int[] grants) {
    super.onRequestPermissionsResult(request, permissions, grants);
    if (request == 24) {
      waitingVoicePermission = false;
      String requested = permissionVoiceInputRequestId;
      permissionVoiceInputRequestId = null;
      // The grant is used only if the same request is still current, the activity is in the
      // foreground and the account has not changed.
      if (requested != null && requested.equals(voiceInputRequestId)
          && foregroundResumed && !activityClosing && activeAccountScope.equals(voiceInputScope)) {
        if (grants.length > 0 && grants[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
          startSingleVoiceInput();
        } else try {
          // A denial reaches the page as an error event, which also clears the request state. If
          // building the event fails, the request is cancelled directly.
          deliverVoiceInputEvent(new JSONObject()
              .put("requestId", requested).put("accountScope", voiceInputScope)
              .put("type", "error").put("code", "permission_denied")
              .put("message", "麦克风权限未开启，请允许后再点击“说”。"));
        } catch (Exception ignored) {
          cancelVoiceInput();
        }
      }
    } else if (request == 21) {
      notificationRequestOpen = false;
      if (grants.length == 0 || grants[0] != android.content.pm.PackageManager.PERMISSION_GRANTED) {
        message("通知未开启：待办仍保留，但不能弹出系统提醒");
      }
    } else if (request == 23) {
      waitingLocationPermission = false;
      // Checks the actual permission state instead of the grants array, because being granted
      // either coarse or fine location is enough.
      boolean granted = checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION)
          == android.content.pm.PackageManager.PERMISSION_GRANTED
          || checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION)
          == android.content.pm.PackageManager.PERMISSION_GRANTED;
      if (granted) readCurrentLocation();
      else finishLocation(null, "permission_denied");
    }
    // Permission results can change what the overlay and notification state shows, so every result
    // pushes it again.
    sendFloatingState();
  }
  @Override
  public void onBackPressed() {
    cancelVoiceInput();
    // The page handles back first. It closes active voice input, or fires a cancelable cancel
    // event at the topmost open dialog and closes it unless prevented, or defers to handleAppBack.
    // Only a result of "true" keeps the default back action from running.
    web.evaluateJavascript(
        "(()=>{if(window.closeActiveVoiceInput&&window.closeActiveVoiceInput())return true;"
            + "const ds=document.querySelectorAll('dialog[open]');const d=ds[ds.length-1];"
            + "if(d){const event=new Event('cancel',{cancelable:true});"
            + "if(d.dispatchEvent(event))d.close();return true;}return window.handleAppBack?window.handleAppBack():false;})()",
        value -> { if (!"true".equals(value)) super.onBackPressed(); });
  }
  @Override
  protected void onResume() {
    super.onResume();
    foregroundResumed = true;
    // Finishes an overlay request that was sent to settings. It starts the service if permission
    // was granted, and otherwise turns the feature off.
    if (overlayPermissionPending) {
      overlayPermissionPending = false;
      if (Settings.canDrawOverlays(this)) {
        startFloating();
        requestNotifications();
      }
      else {
        floatingPrefs.edit().putBoolean("enabled", false).apply();
        message("未授予悬浮权限，普通记录功能仍可使用");
      }
    } else if (floatingPrefs.getBoolean("enabled", false)) {
      // If overlay permission was revoked while away, the feature is turned off. Otherwise a
      // service that has stopped is restarted.
      if (!Settings.canDrawOverlays(this)) {
        floatingPrefs.edit().putBoolean("enabled", false).apply();
        stopService(new Intent(this, FloatingPlanetService.class));
      } else if (!FloatingPlanetService.running) startFloating();
    }
    // Catches up on what may have waited while the page was in the background: state, intents,
    // queued images and staged imports.
    if (ready) {
      sendFloatingState();
      consumeIntent(getIntent());
      flushNativeImages();
      recoverNativeImages();
    }
  }
  @Override
  protected void onPause() {
    // Cleared first, so deliveries that arrive during the pause are queued instead of sent.
    foregroundResumed = false;
    cancelVoiceInput();
    js("window.pauseVoiceInput&&window.pauseVoiceInput()");
    js("window.flushDraft&&window.flushDraft()");
    super.onPause();
  }
  @Override protected void onDestroy() {
    // Set first, so js() and callbacks that finish late stop touching the WebView while it is torn
    // down.
    activityClosing = true;
    if (appUpdater != null) appUpdater.close();
    locationAddressResolver.close();
    cancelVoiceInput();
    if (accountCredentials != null) accountCredentials.cancel();
    locationHandler.removeCallbacksAndMessages(null);
    if (locationListener != null && locationManager != null) {
      try { locationManager.removeUpdates(locationListener); } catch (Exception ignored) { }
      locationListener = null;
    }
    locationRequestId = null;
    if (photoRecognition != null) photoRecognition.close();
    if (floatingPrefs != null) floatingPrefs.unregisterOnSharedPreferenceChangeListener(floatingListener);
    // Answers an open file chooser so the page's input is not left waiting.
    if (picker != null) picker.onReceiveValue(null);
    // Interrupts the worker and drops queued jobs. Results that still arrive are ignored by js().
    worker.shutdownNow();
    if (web != null) {
      web.removeJavascriptInterface("Garratix");
      web.destroy();
      web = null;
    }
    super.onDestroy();
  }
  final class Bridge {
    @JavascriptInterface public void checkAppUpdate() { appUpdater.check(); }
    @JavascriptInterface public void downloadAppUpdate() { appUpdater.download(); }
    @JavascriptInterface public void installAppUpdate() { appUpdater.install(); }
    @JavascriptInterface public void appUpdateStatus() { appUpdater.snapshot(); }
    /**
     * Bridge methods are called on a WebView background thread. Any method that touches UI or
     * activity state therefore goes through runOnUiThread.
     */
    @JavascriptInterface public void setLocalAccountScope(String scope) {
      if (scope == null || scope.equals(activeAccountScope)) return;
      // Accepts only guest, locked, or garratix-room-account- followed by letters, digits and
      // %._:-, shorter than 1024 characters. Any other value is ignored.
      if (!scope.equals("guest") && !scope.equals("locked")
          && (!scope.startsWith("garratix-room-account-") || scope.length() >= 1024
          || !scope.matches("[a-zA-Z0-9%._:-]+"))) return;
      activeAccountScope = scope;
      runOnUiThread(() -> {
        MainActivity.this.cancelVoiceInput();
        js("window.pauseVoiceInput&&window.pauseVoiceInput()");
        // Queued images for the old account are dropped, and the staged import is offered again in
        // case it belongs to the new account.
        pendingNativeImages.clear();
        importDelivered = false;
        recoverNativeImages();
      });
    }
    @JavascriptInterface public boolean hasPendingAccountMedia() {
      // True only when a staged import exists and belongs to the current account.
      return nativeImport.hasPending()
          && getSharedPreferences("native_image_scope", MODE_PRIVATE)
              .getString("owner", "guest").equals(activeAccountScope);
    }

    @JavascriptInterface public boolean isUsbDevelopment() { return true; }

    /**
     * Returns the first standalone six-digit code on the clipboard, or an
     * empty string when there is none or the clipboard cannot be read.
     */
    @JavascriptInterface public String pasteVerificationCode() {
      try {
        ClipboardManager manager =
            (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        if (!manager.hasPrimaryClip()) return "";
        CharSequence text = manager.getPrimaryClip().getItemAt(0).coerceToText(MainActivity.this);
        // The digit look-around needs exactly six digits standing alone. For example, "code
        // 123456." yields 123456, while "A1234567" yields nothing.
        Matcher m = Pattern.compile("(?<![0-9])[0-9]{6}(?![0-9])")
            .matcher(text == null ? "" : text);
        return m.find() ? m.group() : "";
      } catch (Exception ignored) {
        return "";
      }
    }
    @JavascriptInterface public void startVoiceInput(String requestId, int maxMs) {
      if (requestId == null || !requestId.matches("[a-zA-Z0-9-]{1,80}")) return;
      runOnUiThread(() -> {
        // In the background, while closing, or under a locked account, the call is ignored without
        // any reply.
        if (!foregroundResumed || activityClosing || activeAccountScope.equals("locked")) return;
        // Only one recording or permission prompt can be active at a time. A new request gets a
        // busy error event instead.
        if (voiceInputRequestId != null || waitingVoicePermission) {
          try {
            JSONObject event = new JSONObject().put("requestId", requestId)
                .put("accountScope", activeAccountScope).put("type", "error")
                .put("code", "busy")
                .put("message", "上一段语音或授权尚未结束，请稍后再试。");
            js("window.receiveVoiceInputEvent&&window.receiveVoiceInputEvent(" + event + ")");
          } catch (Exception ignored) { }
          return;
        }
        voiceInputRequestId = requestId;
        voiceInputScope = activeAccountScope;
        // Clamps the length. For example, 60000 becomes 30000 and 0 becomes 1000.
        pendingVoiceMaxMs = Math.max(1000, Math.min(maxMs, 30000));
        if (checkSelfPermission(android.Manifest.permission.RECORD_AUDIO)
            != android.content.pm.PackageManager.PERMISSION_GRANTED) {
          // The page first gets a "permission" event. onRequestPermissionsResult then continues
          // the same request through request 24.
          waitingVoicePermission = true;
          permissionVoiceInputRequestId = requestId;
          try {
            deliverVoiceInputEvent(new JSONObject()
                .put("requestId", requestId).put("accountScope", voiceInputScope)
                .put("type", "permission"));
          } catch (Exception ignored) { }
          requestPermissions(new String[]{android.Manifest.permission.RECORD_AUDIO}, 24);
          return;
        }
        startSingleVoiceInput();
      });
    }
    @JavascriptInterface public void finishVoiceInput(String requestId) {
      runOnUiThread(() -> {
        if (requestId == null || !requestId.equals(voiceInputRequestId)) return;
        // Finishing while the permission prompt is still open cancels the request, because no
        // recording has started yet.
        if (waitingVoicePermission) MainActivity.this.cancelVoiceInput();
        else if (voiceInput != null) voiceInput.finish();
      });
    }
    @JavascriptInterface public void cancelVoiceInput(String requestId) {
      runOnUiThread(() -> {
        if (requestId != null && requestId.equals(voiceInputRequestId)) MainActivity.this.cancelVoiceInput();
      });
    }
    @JavascriptInterface public boolean saveAccountSession(String origin, String raw) {
      return accountCredentials.save(origin, raw);
    }
    @JavascriptInterface public String loadAccountSession(String origin) {
      return accountCredentials.load(origin);
    }
    @JavascriptInterface public void clearAccountSession() { accountCredentials.clear(); }

    /**
     * Toggles FLAG_SECURE on the window so account screens are kept out of
     * screenshots and the recents preview.
     */
    @JavascriptInterface public void protectAccountScreen(boolean enabled) {
      runOnUiThread(() -> {
        Window window = getWindow();
        if (enabled) window.addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        else window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
      });
    }

    @JavascriptInterface public void accountCredential(String requestId, String action,
        String options) {
      if (requestId == null || !requestId.matches("[a-zA-Z0-9-]{1,80}")) return;
      // The credential result is put into the script as a literal argument after the quoted
      // request id.
      runOnUiThread(() -> accountCredentials.request(action, options, result ->
          js("window.receiveAuthCredential&&window.receiveAuthCredential("
              + JSONObject.quote(requestId) + "," + result + ")")));
    }

    @JavascriptInterface public void openAccountPolicy(String value) {
      try {
        Uri uri = Uri.parse(value);
        // Only https URLs with a host and no user-info part are opened in an external viewer.
        if (!"https".equals(uri.getScheme()) || uri.getHost() == null
            || uri.getUserInfo() != null) return;
        runOnUiThread(() -> {
          try { startActivity(new Intent(Intent.ACTION_VIEW, uri)); }
          catch (Exception e) { message("无法打开政策页面"); }
        });
      } catch (Exception ignored) { }
    }
    @JavascriptInterface public void ready() {
      runOnUiThread(() -> {
        // Marks the page as able to receive callbacks, then delivers what waited: the launching
        // intent, overlay state, queued images and staged imports.
        ready = true;
        if (foregroundResumed) consumeIntent(getIntent());
        sendFloatingState();
        flushNativeImages();
        recoverNativeImages();
      });
    }
    @JavascriptInterface public String floatingState() { return floatingStateJson(); }
    @JavascriptInterface public void setFloatingEnabled(boolean enabled) {
      runOnUiThread(() -> MainActivity.this.setFloatingEnabled(enabled));
    }
    @JavascriptInterface public void setFloatingColor(String color) {
      // Only the five named colors are stored. The preference listener then pushes the new state
      // to the page.
      if (color != null && java.util.Arrays.asList(
          "lavender", "rose", "sky", "mint", "rainbow").contains(color))
        floatingPrefs.edit().putString("color", color).apply();
    }
    @JavascriptInterface public void setFloatingBounce(boolean enabled) {
      floatingPrefs.edit().putBoolean("bounce", enabled).apply();
    }
    @JavascriptInterface public void requestNotificationPermission() {
      runOnUiThread(() -> requestNotifications(true));
    }
    @JavascriptInterface public void capturePhoto(String requestId) {
      runOnUiThread(() -> openNativeCamera(requestId));
    }
    @JavascriptInterface public void pickImages(String requestId) {
      runOnUiThread(() -> {
        if (!beginNativeImages(requestId)) return;
        try {
          startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("image/*")
              .addCategory(Intent.CATEGORY_OPENABLE)
              .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true), 15);
        } catch (Exception e) {
          nativePickerOpen = false;
          deliverNativeImages(requestId, new JSONArray());
          message("无法打开相册，请使用相册分享给小林星球");
        }
      });
    }
    @JavascriptInterface public void acknowledgeNativeImages(String requestId) {
      worker.execute(() -> {
        nativeImport.acknowledge(requestId);
        runOnUiThread(() -> importDelivered = false);
      });
    }
    @JavascriptInterface public boolean cancelWithStatus(String id) {
      return ReminderReceiver.cancel(MainActivity.this, id);
    }
    @JavascriptInterface public String scheduleWithStatus(String raw) {
      try {
        return ReminderReceiver.scheduleWithStatus(MainActivity.this, new JSONObject(raw)).toString();
      } catch (Exception ignored) {
        return "{\"status\":\"schedule_failed\"}";
      }
    }
    @JavascriptInterface public void schedule(String raw) {
      try {
        JSONObject r = new JSONObject(raw);
        ReminderReceiver.schedule(MainActivity.this, r);
        // Timed reminders need notifications, so scheduling one asks for permission without
        // forcing the settings screen.
        if ("timed".equals(r.optString("mode"))) runOnUiThread(MainActivity.this::requestNotifications);
      } catch (Exception e) { message("记录已保存，但系统提醒未设置成功"); }
    }
    @JavascriptInterface public void cancel(String id) {
      if (id == null || !id.matches("[a-zA-Z0-9-]{1,80}")) return;
      ReminderReceiver.cancel(MainActivity.this, id);
    }
    @JavascriptInterface public String listOriginals() {
      try { return originals().list(activeAccountScope).toString(); } catch (Exception e) { return "[]"; }
    }
    @JavascriptInterface public String originalUrl(String id) {
      try {
        // The returned file is discarded. The call is made so that an id that file() rejects gives
        // an empty string instead of a URL.
        originals().file(activeAccountScope, id);
        return ORIGIN + "local-original/"
            + originals().scopeKey(activeAccountScope) + "/" + id;
      } catch (Exception e) { return ""; }
    }
    @JavascriptInterface public String saveOriginal(String data, String mime, String name) {
      try {
        // The limit is on base64 characters. 44,040,192 characters decode to about 31.5 MiB.
        if (data.length() > 42 * 1024 * 1024) throw new IOException();
        return originals().save(activeAccountScope, new ByteArrayInputStream(
            Base64.decode(data, Base64.DEFAULT)), mime, name).toString();
      } catch (Exception e) { return ""; }
    }
    @JavascriptInterface public boolean deleteOriginal(String id) {
      try { originals().delete(activeAccountScope, id); return true; } catch (Exception e) { return false; }
    }

    /**
     * Downloads an original from an HTTPS aliyuncs.com URL into the local
     * store of the current account, checked against the expected hash.
     */
    @JavascriptInterface public void restoreOriginal(String url, String expectedHash,
        String mime, String name, String requestId) {
      // The scope is taken when the call arrives, so the download is stored under that account
      // even if the page switches before it finishes.
      String scope = activeAccountScope;
      // The hash must be 64 lowercase hex characters and the request id must match the usual id
      // pattern. Otherwise nothing happens and no reply is sent.
      if (!expectedHash.matches("[a-f0-9]{64}")
          || !requestId.matches("[a-zA-Z0-9-]{1,80}")) return;
      worker.execute(() -> {
        HttpURLConnection connection = null;
        try {
          URL target = new URL(url);
          // Only https on the checked host suffix with no user-info part is fetched. Redirects are
          // not followed, so another host never answers.
          if (!target.getProtocol().equals("https") || !target.getHost().endsWith(".aliyuncs.com")
              || target.getUserInfo() != null) throw new IOException();
          connection = (HttpURLConnection) target.openConnection();
          connection.setInstanceFollowRedirects(false);
          connection.setConnectTimeout(15000);
          connection.setReadTimeout(60000);
          if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException();
          JSONObject meta;
          try (InputStream in = connection.getInputStream()) {
            // The expected hash is passed to save together with the body, so a body that does not
            // match can fail the restore.
            meta = originals().save(scope, in, mime, name, expectedHash);
          }
          if (scope.equals(activeAccountScope))
            js("window.onOriginalRestored&&window.onOriginalRestored("
                + JSONObject.quote(requestId) + "," + meta.toString() + ")");
        } catch (Exception e) {
          // On any failure the page gets null for this request id.
          if (scope.equals(activeAccountScope))
            js("window.onOriginalRestored&&window.onOriginalRestored("
                + JSONObject.quote(requestId) + ",null)");
        } finally {
          if (connection != null) connection.disconnect();
        }
      });
    }

    @JavascriptInterface public void chooseOriginalBackupDirectory() {
      String scope = activeAccountScope;
      runOnUiThread(() -> {
        // The scope is recorded for request 18, so a folder picked after an account switch is not
        // stored.
        pendingOriginalScope = scope;
        try {
          startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
              .addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                  | Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION), 18);
        } catch (Exception e) { message("无法选择备份目录"); }
      });
    }
    @JavascriptInterface public void exportOriginal(String id, String name) {
      String scope = activeAccountScope;
      runOnUiThread(() -> {
        try {
          originals().file(scope, id);
          String selectedFolder = getSharedPreferences("original_backup_folders", MODE_PRIVATE)
              .getString(originals().scopeKey(scope), null);
          // With a saved folder for this account, the document is created directly in it with no
          // picker. Otherwise the system save dialog opens as request 16.
          if (selectedFolder != null) {
            worker.execute(() -> {
              try {
                Uri tree = Uri.parse(selectedFolder);
                Uri parent = DocumentsContract.buildDocumentUriUsingTree(tree,
                    DocumentsContract.getTreeDocumentId(tree));
                Uri target = DocumentsContract.createDocument(getContentResolver(), parent,
                    "application/octet-stream", name);
                if (target == null) throw new IOException();
                try (InputStream in = new FileInputStream(originals().file(scope, id));
                    OutputStream out = getContentResolver().openOutputStream(target)) {
                  if (out == null) throw new IOException();
                  byte[] b = new byte[65536]; int n;
                  while ((n = in.read(b)) != -1) out.write(b, 0, n);
                }
                message("原件已导出到选择的备份目录");
              } catch (Exception e) {
                message("目录导出失败，请重新选择可写的目录");
              }
            });
            return;
          }
          // Request 16 reads these fields to know which original to copy and for which account.
          pendingOriginalExport = id;
          pendingOriginalScope = scope;
          startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
              .setType("application/octet-stream").putExtra(Intent.EXTRA_TITLE, name), 16);
        } catch (Exception e) { message("原件暂时无法导出"); }
      });
    }
    @JavascriptInterface public void pickOriginal() {
      String scope = activeAccountScope;
      runOnUiThread(() -> {
        pendingOriginalScope = scope;
        try {
          startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
              .setType("*/*"), 17);
        } catch (Exception e) { message("无法选择文件"); }
      });
    }
    @JavascriptInterface public void exportBackup(String json) {
      // Over 64 Mi characters the backup is refused before any dialog opens.
      if (json.length() > 64 * 1024 * 1024) { message("备份过大，请先减少图片或分批整理"); return; }
      runOnUiThread(() -> {
        // The content is held until request 11 returns, and it is cleared if the dialog cannot
        // open.
        backup = json;
        try {
          startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT)
              .addCategory(Intent.CATEGORY_OPENABLE).setType("application/json")
              .putExtra(Intent.EXTRA_TITLE, "小林星球备份.json"), 11);
        } catch (Exception e) { backup = null; message("无法打开备份保存位置"); }
      });
    }
    @JavascriptInterface public void showKeyboard() {
      runOnUiThread(() -> {
        web.requestFocus();
        // The 100 ms delay lets the focus change settle before the soft keyboard is requested.
        web.postDelayed(() -> {
          if (!isDestroyed()) ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
              .showSoftInput(web, InputMethodManager.SHOW_IMPLICIT);
        }, 100);
      });
    }
    @JavascriptInterface public void hideKeyboard() {
      runOnUiThread(() -> ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
          .hideSoftInputFromWindow(web.getWindowToken(), 0));
    }
    @JavascriptInterface public void analyzePhoto(String data, String request) {
      if (activityClosing || photoRecognition == null) return;
      photoRecognition.analyze(data, request);
    }
    @JavascriptInterface public void requestLocation(String requestId) {
      runOnUiThread(() -> beginCurrentLocation(requestId));
    }
    @JavascriptInterface public void recognizeText(String data, String request) {
      // Only JPEG data URLs of at most 6 Mi characters are read. Anything else gets a message and
      // no result.
      if (data == null || data.length() > 6 * 1024 * 1024
          || !data.startsWith("data:image/jpeg;base64,")) {
        message("图片太大，暂不识字；图片仍可保存"); return;
      }
      worker.execute(() -> {
        try {
          byte[] bytes = Base64.decode(data.substring("data:image/jpeg;base64,".length()),
              Base64.DEFAULT);
          BitmapFactory.Options options = new BitmapFactory.Options();
          options.inJustDecodeBounds = true;
          BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
          options.inJustDecodeBounds = false;
          // The sample is the integer ratio of the long side to 1920, and the decoder rounds it
          // down to a power of two. For example, 5000 px gives 2, while 1900 px gives max(1, 0),
          // which is 1.
          options.inSampleSize = Math.max(1, Math.max(options.outWidth, options.outHeight) / 1920);
          final Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
          if (bitmap == null) throw new IOException("decode");
          TextRecognizer recognizer = TextRecognition.getClient(
              new ChineseTextRecognizerOptions.Builder().build());
          // A recognizer is created for each call. It is closed together with the bitmap when
          // recognition completes, whether it succeeded or failed.
          recognizer.process(InputImage.fromBitmap(bitmap, 0)).addOnCompleteListener(task -> {
            bitmap.recycle(); recognizer.close();
            if (task.isSuccessful()) js("window.receiveOcr(" + JSONObject.quote(task.getResult().getText())
                + "," + JSONObject.quote(request) + ")");
            else message("这张图暂时没识出文字，图片仍可保存");
          });
        } catch (Exception e) { message("图片识字没有完成，图片仍可保存"); }
      });
    }
  }
}
