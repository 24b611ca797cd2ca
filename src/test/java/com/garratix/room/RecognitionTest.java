/*
 * Tests text recognition on photo data URLs sent through the bridge. analyzePhoto answers
 * receivePhotoAnalysis with a status, an errors object and the recognised text, while
 * recognizeText answers receiveOcr with the text and the request id. Data that is not a JPEG is
 * refused, and bytes that cannot be decoded fail with their own error.
 */
package com.garratix.room;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.util.Base64;

import java.io.InputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RecognitionTest extends AppHarness {
    /**
     * Reads back the JPEG that image created for this text and wraps its bytes as a base64 JPEG
     * data URL.
     */
    private String jpegWithText() throws Exception {
        try (InputStream in = activity.getContentResolver().openInputStream(
                image("text.jpg", Bitmap.CompressFormat.JPEG, "Hello Planet 2026"))) {
            return "data:image/jpeg;base64," + Base64.encodeToString(in.readAllBytes(), Base64.NO_WRAP);
        }
    }

    @Test public void analyzePhotoReadsPrintedText() throws Exception {
        start();
        bridge.analyzePhoto(jpegWithText(), "p1");
        JSONObject result = result("window.receivePhotoAnalysis&&window.receivePhotoAnalysis(");
        assertEquals("done", result.getString("status"));
        assertEquals(0, result.getJSONObject("errors").length());
        // The recognised text must contain the drawn words; on failure, the assertion message
        // shows what was read.
        assertTrue(result.getString("ocr"), result.getString("ocr").contains("Hello Planet 2026"));
    }

    @Test public void recognizeTextAnswersTheTextWithItsRequest() throws Exception {
        start();
        bridge.recognizeText(jpegWithText(), "o1");
        String script = await("window.receiveOcr(");
        assertTrue(script, script.contains("Hello Planet 2026"));
        // The request id comes last in the receiveOcr call.
        assertTrue(script, script.endsWith(",\"o1\")"));
    }

    @Test public void dataThatIsNotAJpegIsRefused() throws Exception {
        start();
        // A PNG data URL is refused before decoding, with invalid_image as the ocr error.
        bridge.analyzePhoto("data:image/png;base64,iVBORw0KGgo=", "p2");
        JSONObject result = result("window.receivePhotoAnalysis&&window.receivePhotoAnalysis(");
        assertEquals("error", result.getString("status"));
        assertEquals("invalid_image", result.getJSONObject("errors").getString("ocr"));
        // A JPEG prefix over bytes that are not a JPEG fails the decode.
        bridge.analyzePhoto("data:image/jpeg;base64,iVBORw0KGgo=", "p3");
        assertTrue(await("window.receivePhotoAnalysis&&window.receivePhotoAnalysis({\"requestId\":\"p3\"")
                .contains("decode_failed"));
        // recognizeText does not answer a PNG with receiveOcr; it shows a native message instead.
        bridge.recognizeText("data:image/png;base64,iVBORw0KGgo=", "o2");
        assertEquals("window.nativeMessage&&window.nativeMessage(\"图片太大，暂不识字；图片仍可保存\")",
                await("window.nativeMessage"));
    }
}
