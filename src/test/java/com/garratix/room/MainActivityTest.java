/*
 * Tests the activity's start-up and its page-facing behaviour through the shared harness: the web
 * view setup, asset serving from the garratix.local host, shares and launch extras delivered as
 * scripts, back handling, keyboard and window helpers, the file chooser and confirm dialogs. Each
 * test calls start() first, then acts through the bridge, the activity controller, or the
 * WebChromeClient the activity installed. Outcomes are read from the scripts RecordingWebView
 * records, from started activities, or from shadow state.
 */
package com.garratix.room;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Every test runs under Robolectric on the activity, bridge and web view that start() sets up.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppHarness {
    @Test public void startLoadsThePageAndRegistersTheBridge() throws Exception {
        // A font scale of 1.15 becomes a WebView text zoom of 115, so the page follows the system
        // font size.
        RuntimeEnvironment.setFontScale(1.15f);
        start();
        assertEquals("https://garratix.local/index.html", shadowWeb(web).getLastLoadedUrl());
        assertNotNull(bridge);
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertEquals(115, web.getSettings().getTextZoom());
        View container = (View) web.getParent();
        // System-bar insets of 24 at the top and 48 at the bottom become the container's padding,
        // which keeps the page out from under the bars.
        ViewCompat.dispatchApplyWindowInsets(container, new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 24, 0, 48))
                .build());
        assertEquals(24, container.getPaddingTop());
        assertEquals(48, container.getPaddingBottom());
        String page = body(fetch("https://garratix.local/index.html"));
        // The served index.html must carry a content policy whose connect-src allows the page's
        // own origin, any https host, and the loopback port 8792.
        assertTrue(page, page.contains("connect-src 'self' https: http://127.0.0.1:8792"));
        assertTrue(page.contains("src=\"app.js\""));
        assertTrue(body(fetch("https://garratix.local/app.js")).contains("Garratix.ready()"));
    }

    /**
     * Assets are matched by file name alone, and each is served with the MIME type of its
     * extension.
     */
    @Test public void assetsAreServedFlatWithTheirMimeType() throws Exception {
        start();
        WebResourceResponse script = fetch("https://garratix.local/app.js");
        assertEquals("application/javascript", script.getMimeType());
        assertEquals("text/html", fetch("https://garratix.local/").getMimeType());
        WebResourceResponse missing = fetch("https://garratix.local/missing.css");
        // A missing asset still gets a response, typed text/plain with an empty body, rather than
        // null.
        assertEquals("text/plain", missing.getMimeType());
        assertEquals("", body(missing));
        // A path with a folder in front of a real asset name gets an empty body, because assets
        // are served flat.
        assertEquals("", body(fetch("https://garratix.local/a/app.js")));
        // A request to any other host gets null, so the web view loads it itself instead of taking
        // it from the app.
        assertEquals(null, fetch("https://example.com/app.js"));
        assertFalse(body(fetch("https://garratix.local/index.html")).isEmpty());
    }

    /**
     * Builds an ACTION_SEND share with the given text and MIME type and a fixed subject;
     * EXTRA_STREAM is added only when an image Uri is given.
     */
    private static Intent share(String text, Uri image, String mime) {
        Intent intent = new Intent(Intent.ACTION_SEND).setType(mime)
                .putExtra(Intent.EXTRA_TEXT, text).putExtra(Intent.EXTRA_SUBJECT, "标题");
        return image == null ? intent : intent.putExtra(Intent.EXTRA_STREAM, image);
    }

    @Test public void sharedTextAndImageReachThePageWithTheAccountScope() throws Exception {
        start();
        bridge.setLocalAccountScope("guest");
        controller.newIntent(share("一段文字", null, "text/plain"));
        // A text share reaches receiveImport with the current scope, the text, and the subject as
        // its title.
        JSONObject text = result("window.receiveImport(");
        assertEquals("guest", text.getString("accountScope"));
        assertEquals("一段文字", text.getString("text"));
        assertEquals("标题", text.getString("title"));
        RecordingWebView.SCRIPTS.clear();
        // An image share is sent as a PNG data URL, and the reply carries an original in the photo
        // category.
        controller.newIntent(share("", image("shared.png", Bitmap.CompressFormat.PNG, "x"), "image/*"));
        JSONObject png = result("window.receiveImport(");
        assertTrue(png.getString("image").startsWith("data:image/png;base64,iVBORw0KGgo"));
        assertEquals("photo", png.getJSONObject("original").getString("category"));
        assertEquals("guest", png.getString("accountScope"));
    }

    @Test public void aShareOverEightMegabytesOrOfAnotherImageTypeIsRefused() throws Exception {
        start();
        bridge.setLocalAccountScope("guest");
        // 8 * 1024 * 1024 + 1 = 8,388,609 bytes, one byte over the limit; the BMP has only its two
        // header letters, so it is a type the share does not accept.
        Uri big = cached("big.png", new byte[8 * 1024 * 1024 + 1]);
        Uri bmp = cached("small.bmp", new byte[]{'B', 'M', 0, 0});
        for (Uri file : new Uri[]{big, bmp}) {
            RecordingWebView.SCRIPTS.clear();
            controller.newIntent(share("", file, "image/*"));
            assertEquals("window.nativeMessage&&window.nativeMessage(\"分享未导入：请选择8MB以内的常见格式图片\")",
                    await("window.nativeMessage"));
        }
        // Neither refused share saved an original.
        assertEquals("[]", bridge.listOriginals());
    }

    @Test public void aShareUnderTheLockedScopeIsRefused() throws Exception {
        start();
        // No scope was set before this share, and it is refused with a message instead of a
        // receiveImport.
        controller.newIntent(share("一段文字", null, "text/plain"));
        assertEquals("window.nativeMessage&&window.nativeMessage(\"账号已变化，请在当前账号重新分享资料\")",
                await("window.nativeMessage"));
        settle();
        assertTrue(RecordingWebView.SCRIPTS.stream().noneMatch(s -> s.startsWith("window.receiveImport")));
    }

    @Test public void launchExtrasReachThePageOnce() throws Exception {
        // captureAction and record extras on the launch intent become one handleShortcut and one
        // openRecord script.
        start(new Intent(Intent.ACTION_MAIN).putExtra("captureAction", "camera").putExtra("record", "r-1"));
        assertEquals("window.handleShortcut&&window.handleShortcut(\"camera\")", await("window.handleShortcut"));
        assertEquals("window.openRecord(\"r-1\")", await("window.openRecord"));
        RecordingWebView.SCRIPTS.clear();
        // After a pause, a resume and a new intent that carries captureAction "settings", neither
        // script is evaluated again.
        controller.pause().resume();
        controller.newIntent(new Intent().putExtra("captureAction", "settings"));
        settle();
        assertTrue(RecordingWebView.SCRIPTS.stream().noneMatch(s -> s.startsWith("window.handleShortcut") || s.startsWith("window.openRecord")));
    }

    @Test public void backGoesToThePageFirst() {
        start();
        // Back first asks the page through handleAppBack; the page's answer "true" keeps the
        // activity open, and "false" finishes it.
        activity.onBackPressed();
        assertTrue(shadowWeb(web).getLastEvaluatedJavascript().contains("window.handleAppBack"));
        shadowWeb(web).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        shadowWeb(web).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertTrue(activity.isFinishing());
    }

    @Test public void theKeyboardIsShownAndHiddenForThePage() {
        start();
        InputMethodManager keyboard =
                activity.getSystemService(InputMethodManager.class);
        bridge.showKeyboard();
        // The main looper is advanced by 100 ms before the check, so the keyboard is visible only
        // after that time has passed.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertTrue(shadowOf(keyboard).isSoftInputVisible());
        bridge.hideKeyboard();
        idle();
        assertFalse(shadowOf(keyboard).isSoftInputVisible());
    }

    @Test public void accountScreenHelpers() throws Exception {
        start();
        // protectAccountScreen sets or clears FLAG_SECURE on the window; idle lets the posted
        // change run before the flags are read.
        bridge.protectAccountScreen(true);
        idle();
        int secure = WindowManager.LayoutParams.FLAG_SECURE;
        assertEquals(secure, activity.getWindow().getAttributes().flags & secure);
        bridge.protectAccountScreen(false);
        idle();
        assertEquals(0, activity.getWindow().getAttributes().flags & secure);
        // Plain http and an https URL with user info start no activity; only the plain https URL
        // is opened with ACTION_VIEW.
        bridge.openAccountPolicy("http://garratix.example/policy");
        bridge.openAccountPolicy("https://user@garratix.example/policy");
        idle();
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        bridge.openAccountPolicy("https://garratix.example/policy");
        idle();
        Intent policy = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, policy.getAction());
        assertEquals("https://garratix.example/policy", policy.getDataString());
        ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
        // From a clipboard text with the six digits 123456, only those digits are returned; the
        // seven digits after a letter in the next text give an empty string.
        clipboard.setPrimaryClip(ClipData.newPlainText("sms", "验证码 123456，5分钟内有效"));
        assertEquals("123456", bridge.pasteVerificationCode());
        clipboard.setPrimaryClip(ClipData.newPlainText("sms", "订单 A1234567"));
        assertEquals("", bridge.pasteVerificationCode());
        // isUsbDevelopment reports true in this test environment.
        assertTrue(bridge.isUsbDevelopment());
    }

    /**
     * Builds FileChooserParams with one accept type and the given capture flag and mode;
     * createIntent returns null, so the activity must build its own chooser intent.
     */
    private static WebChromeClient.FileChooserParams chooser(boolean capture, String type, int mode) {
        return new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return mode; }
            @Override public String[] getAcceptTypes() { return new String[]{type}; }
            @Override public boolean isCaptureEnabled() { return capture; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return null; }
        };
    }

    @Test public void theFileChooserOpensDocumentsOrTheCamera() throws Exception {
        start();
        // A one-element holder, because the callback lambda cannot assign to a local variable.
        Uri[][] chosen = new Uri[1][];
        WebChromeClient chrome = shadowWeb(web).getWebChromeClient();
        chrome.onShowFileChooser(web, value -> chosen[0] = value, chooser(false, "application/json",
                WebChromeClient.FileChooserParams.MODE_OPEN));
        ShadowActivity.IntentForResult documents =
                shadowOf(activity).getNextStartedActivityForResult();
        // A non-capture request for application/json opens a document picker with request code 10,
        // and the returned data Uri reaches the page's callback.
        assertEquals(10, documents.requestCode);
        assertEquals("application/json", documents.intent.getType());
        Uri backup = Uri.parse("content://docs/backup.json");
        shadowOf(activity).receiveResult(documents.intent, Activity.RESULT_OK,
                new Intent().setData(backup));
        assertEquals(backup, chosen[0][0]);
        chrome.onShowFileChooser(web, value -> chosen[0] = value, chooser(true, "image/*",
                WebChromeClient.FileChooserParams.MODE_OPEN));
        ShadowActivity.IntentForResult camera =
                shadowOf(activity).getNextStartedActivityForResult();
        // A capture request for images launches the camera with request code 12, passing
        // EXTRA_OUTPUT as the file to fill.
        assertEquals(12, camera.requestCode);
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Bytes are written to the output Uri before the result, as a camera would write them; the
        // result intent is null, yet the callback still gets that output Uri.
        try (OutputStream out = activity.getContentResolver().openOutputStream(output)) {
            out.write(new byte[]{1, 2, 3});
        }
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
        assertEquals(output, chosen[0][0]);
    }

    @Test public void confirmWaitsForTheUsersAnswer() {
        start();
        boolean[] answer = new boolean[2];
        JsResult result = new JsResult(r -> { answer[0] = true; answer[1] = r.getResult(); });
        // onJsConfirm returns true, so the web view leaves the answer to the app, which shows a
        // dialog with the page's message.
        assertTrue(shadowWeb(web).getWebChromeClient().onJsConfirm(web, "https://garratix.local/", "删除这条记录？", result));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("删除这条记录？", shadowOf(dialog).getMessage());
        // Pressing the positive button confirms the JsResult, which sets both flags in answer.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(answer[0] && answer[1]);
    }
}
