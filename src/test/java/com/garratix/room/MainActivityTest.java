package com.garratix.room;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.webkit.WebResourceResponse;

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
}
