package com.garratix.room;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start under Robolectric, with the real manifest, resources and assets: prints the URL
 * that MainActivity loads and the page that shouldInterceptRequest serves for it. Not part of the
 * test suite; the README runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch extends AppHarness {
    @Test public void launch() throws Exception {
        start();
        String url = shadowWeb(web).getLastLoadedUrl();
        assertNotNull(url);
        System.out.println("Loaded " + url);
        System.out.println(body(fetch(url)));
        System.out.println("Bridge window.Garratix: " + bridge.getClass().getName()
                + ", ready() called as the page's app.js does");
    }
}
