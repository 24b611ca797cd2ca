/*
 * Robolectric tests of the photo path. The page calls capturePhoto, MainActivity starts
 * CaptureActivity, the test plays the camera or gallery and relays CaptureActivity's result, and
 * the page must then receive a receiveNativeImages script. Each test captures with account scope
 * "guest" and request id "cap-1".
 */
package com.garratix.room;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.OutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CaptureTest extends AppHarness {
    /**
     * Prefix of the reply script; result parses the object between it and the closing parenthesis.
     */
    private static final String IMAGES = "window.receiveNativeImages&&window.receiveNativeImages(";

    /** Opens CaptureActivity as capturePhoto does and picks the dialog's item. */
    private CaptureActivity openCapture(int item) {
        start();
        bridge.setLocalAccountScope("guest");
        // Settled so the scope is in place before capturing; it comes back as accountScope in the
        // reply.
        settle();
        bridge.capturePhoto("cap-1");
        idle();
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        // MainActivity starts CaptureActivity for a result with request code 19.
        assertEquals(19, asked.requestCode);
        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, asked.intent).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 0 opens the camera and item 1 the gallery.
        shadowOf(dialog).clickOnItem(item);
        idle();
        return capture;
    }

    /** Hands CaptureActivity's answer back to MainActivity. */
    private void answer(CaptureActivity capture) {
        assertTrue(capture.isFinishing());
        // Delivered by hand, as the system would do once CaptureActivity finishes.
        shadowOf(activity).receiveResult(new Intent(activity, CaptureActivity.class),
                shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
    }

    @Test public void aCameraPhotoReachesThePageAndItsOriginalIsSaved() throws Exception {
        CaptureActivity capture = openCapture(0);
        Intent camera = shadowOf(capture).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Uri photo = image("photo.jpg", Bitmap.CompressFormat.JPEG, "camera");
        // Playing the camera app: real JPEG bytes go to the EXTRA_OUTPUT Uri, because
        // CaptureActivity treats an empty output file as no photo.
        try (OutputStream out = activity.getContentResolver().openOutputStream(output)) {
            out.write(activity.getContentResolver().openInputStream(photo).readAllBytes());
        }
        // The camera answers with no data, so the photo is read from the output file.
        shadowOf(capture).receiveResult(camera, Activity.RESULT_OK, null);
        answer(capture);
        JSONObject result = result(IMAGES);
        assertEquals("cap-1", result.getString("requestId"));
        assertEquals("camera", result.getString("source"));
        assertEquals("guest", result.getString("accountScope"));
        assertEquals(1, result.getJSONArray("images").length());
        assertTrue(result.getJSONArray("images").getString(0).startsWith("data:image/jpeg;base64,"));
        String id = result.getJSONArray("originals").getJSONObject(0).getString("id");
        // The reply names a saved original, and the bridge lists it.
        assertTrue(bridge.listOriginals().contains(id));
    }

    @Test public void aGalleryPickOfTwoImagesReachesThePage() throws Exception {
        CaptureActivity capture = openCapture(1);
        Intent gallery = shadowOf(capture).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, gallery.getAction());
        // Two picks arrive as ClipData rather than through getData.
        ClipData picked = ClipData.newRawUri("", image("a.png", Bitmap.CompressFormat.PNG, "a"));
        picked.addItem(new ClipData.Item(image("b.png", Bitmap.CompressFormat.PNG, "b")));
        Intent chosen = new Intent();
        chosen.setClipData(picked);
        shadowOf(capture).receiveResult(gallery, Activity.RESULT_OK, chosen);
        answer(capture);
        JSONObject result = result(IMAGES);
        assertEquals("gallery", result.getString("source"));
        assertEquals(2, result.getJSONArray("images").length());
    }

    @Test public void aCancelledCaptureAnswersNothingAndLeavesNoFile() throws Exception {
        CaptureActivity capture = openCapture(0);
        Intent camera = shadowOf(capture).getNextStartedActivityForResult().intent;
        shadowOf(capture).receiveResult(camera, Activity.RESULT_CANCELED, null);
        // CaptureActivity keeps the RESULT_CANCELED it set at the start of onCreate.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(capture).getResultCode());
        answer(capture);
        // The page is still answered, with an empty images list and no source.
        assertEquals(IMAGES + "{\"requestId\":\"cap-1\",\"images\":[]})", await(IMAGES));
        // No capture- file is left in the cache's camera directory, and no media waits for an
        // account.
        File[] left = new File(activity.getCacheDir(), "camera").listFiles((dir, name) -> name.startsWith("capture-"));
        assertEquals(0, left.length);
        assertFalse(bridge.hasPendingAccountMedia());
    }

    @Test public void aCaptureStillArrivesAfterTheAppIsRecreated() throws Exception {
        CaptureActivity capture = openCapture(1);
        Intent gallery = shadowOf(capture).getNextStartedActivityForResult().intent;
        // recreate replaces MainActivity while CaptureActivity is still waiting; attach then finds
        // the new WebView and bridge.
        controller.recreate();
        attach();
        shadowOf(capture).receiveResult(gallery, Activity.RESULT_OK,
                new Intent().setData(image("a.png", Bitmap.CompressFormat.PNG, "a")));
        answer(capture);
        // The recreated page reports its account, then that it is ready.
        bridge.setLocalAccountScope("guest");
        bridge.ready();
        JSONObject result = result(IMAGES);
        // The request id from before recreation survives into the reply.
        assertEquals("cap-1", result.getString("requestId"));
        assertEquals(1, result.getJSONArray("images").length());
    }
}
