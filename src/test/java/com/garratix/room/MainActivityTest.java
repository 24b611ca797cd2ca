package com.garratix.room;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebResourceResponse;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppHarness {
    @Test public void startLoadsThePageAndRegistersTheBridge() throws Exception {
        start();
        assertEquals("https://garratix.local/index.html", shadowWeb(web).getLastLoadedUrl());
        assertNotNull(bridge);
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertEquals(100, web.getSettings().getTextZoom());
        String page = body(fetch("https://garratix.local/index.html"));
        assertTrue(page, page.contains("connect-src 'self' https: http://127.0.0.1:8792"));
        assertTrue(page.contains("src=\"app.js\""));
        assertTrue(body(fetch("https://garratix.local/app.js")).contains("Garratix.ready()"));
    }

    @Test public void assetsAreServedFlatWithTheirMimeType() throws Exception {
        start();
        WebResourceResponse script = fetch("https://garratix.local/app.js");
        assertEquals("application/javascript", script.getMimeType());
        assertEquals("text/html", fetch("https://garratix.local/").getMimeType());
        WebResourceResponse missing = fetch("https://garratix.local/missing.css");
        assertEquals("text/plain", missing.getMimeType());
        assertEquals("", body(missing));
        assertEquals("", body(fetch("https://garratix.local/a/app.js")));
        assertEquals(null, fetch("https://example.com/app.js"));
        assertFalse(body(fetch("https://garratix.local/index.html")).isEmpty());
    }

    private static Intent share(String text, Uri image, String mime) {
        Intent intent = new Intent(Intent.ACTION_SEND).setType(mime)
                .putExtra(Intent.EXTRA_TEXT, text).putExtra(Intent.EXTRA_SUBJECT, "标题");
        return image == null ? intent : intent.putExtra(Intent.EXTRA_STREAM, image);
    }

    @Test public void sharedTextAndImageReachThePageWithTheAccountScope() throws Exception {
        start();
        bridge.setLocalAccountScope("guest");
        controller.newIntent(share("一段文字", null, "text/plain"));
        JSONObject text = RecognitionTest.result("window.receiveImport(");
        assertEquals("guest", text.getString("accountScope"));
        assertEquals("一段文字", text.getString("text"));
        assertEquals("标题", text.getString("title"));
        RecordingWebView.SCRIPTS.clear();
        controller.newIntent(share("", image("shared.png", Bitmap.CompressFormat.PNG, "x"), "image/*"));
        JSONObject png = RecognitionTest.result("window.receiveImport(");
        assertTrue(png.getString("image").startsWith("data:image/png;base64,iVBORw0KGgo"));
        assertEquals("photo", png.getJSONObject("original").getString("category"));
        assertEquals("guest", png.getString("accountScope"));
    }

    @Test public void aShareUnderTheLockedScopeIsRefused() throws Exception {
        start();
        controller.newIntent(share("一段文字", null, "text/plain"));
        assertEquals("window.nativeMessage&&window.nativeMessage(\"账号已变化，请在当前账号重新分享资料\")",
                await("window.nativeMessage"));
        settle();
        assertTrue(RecordingWebView.SCRIPTS.stream().noneMatch(s -> s.startsWith("window.receiveImport")));
    }
}
