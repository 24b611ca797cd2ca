/*
 * Tests gallery image import through the bridge and the NativeImageImport that stages it. A pick
 * sets the account scope, calls pickImages, answers the gallery intent it launched with a ClipData
 * of Uris, and reads the receiveNativeImages script the app then evaluates. A staged import stays
 * pending until the page acknowledges it with the same request id, and it is offered again after a
 * restart only under the scope that made it. While one import is staged, no second can be staged.
 */
package com.garratix.room;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * Each test begins with start(), which sets up the activity, bridge and web view these tests
 * share, then drives them through the harness helpers.
 */
@RunWith(RobolectricTestRunner.class)
public class ImportTest extends AppHarness {
    /**
     * Prefix of the script that hands picked images to the page; result and await look up the
     * evaluated script that starts with it, and the empty reply for a blocked pick begins with it
     * too.
     */
    private static final String IMAGES = "window.receiveNativeImages&&window.receiveNativeImages(";

    /** Picks images in the gallery as pickImages asks, under the given account. */
    private JSONObject pick(String scope, Uri... images) throws Exception {
        bridge.setLocalAccountScope(scope);
        settle();
        bridge.pickImages("pick-1");
        idle();
        ShadowActivity.IntentForResult gallery = shadowOf(activity).getNextStartedActivityForResult();
        // The gallery must be launched for a result with request code 15 and with multi-select on,
        // or the picked Uris could not come back as one ClipData.
        assertEquals(15, gallery.requestCode);
        assertTrue(gallery.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        // The first Uri goes into the ClipData constructor and the rest are added as items, so
        // five Uris become five clip items.
        ClipData picked = ClipData.newRawUri("", images[0]);
        for (int i = 1; i < images.length; i++) picked.addItem(new ClipData.Item(images[i]));
        Intent chosen = new Intent();
        chosen.setClipData(picked);
        shadowOf(activity).receiveResult(gallery.intent, Activity.RESULT_OK, chosen);
        return result(IMAGES);
    }

    private Uri png(String name) throws Exception {
        return image(name, Bitmap.CompressFormat.PNG, name);
    }

    @Test public void aGalleryPickOfUpToFourImagesReachesThePage() throws Exception {
        start();
        // Five PNGs are picked but only four appear in both images and originals, so the fifth is
        // dropped rather than refusing the whole pick.
        JSONObject result = pick("guest", png("1.png"), png("2.png"), png("3.png"), png("4.png"), png("5.png"));
        assertEquals("pick-1", result.getString("requestId"));
        assertEquals("gallery", result.getString("source"));
        assertEquals(4, result.getJSONArray("images").length());
        assertEquals(4, result.getJSONArray("originals").length());
        // The pick stays pending as account media until the page acknowledges the same request id;
        // after that, nothing is pending.
        assertTrue(bridge.hasPendingAccountMedia());
        bridge.acknowledgeNativeImages("pick-1");
        settle();
        assertFalse(bridge.hasPendingAccountMedia());
    }

    @Test public void aSkippedFileLeavesNoOriginal() throws Exception {
        start();
        // A text file picked next to a PNG counts once in skipped, and only the PNG gets an
        // original, so listOriginals holds exactly one entry.
        JSONObject result = pick("garratix-room-account-kai", png("1.png"),
                cached("notes.txt", "买牛奶".getBytes(StandardCharsets.UTF_8)));
        assertEquals(1, result.getJSONArray("images").length());
        assertEquals(1, result.getJSONArray("originals").length());
        assertEquals(1, result.getInt("skipped"));
        assertEquals(1, new JSONArray(bridge.listOriginals()).length());
    }

    @Test public void aStagedImportIsOfferedAgainAfterARestartToItsOwnerOnly() throws Exception {
        start();
        pick("garratix-room-account-u1", png("1.png"));
        // The activity is destroyed and the recorded scripts are cleared, so every later check
        // sees only what the second start evaluates.
        controller.pause().stop().destroy();
        RecordingWebView.SCRIPTS.clear();
        start();
        bridge.setLocalAccountScope("garratix-room-account-u2");
        settle();
        // Under another account the staged import is neither pending nor sent to the page.
        assertFalse(bridge.hasPendingAccountMedia());
        assertTrue(RecordingWebView.SCRIPTS.stream().noneMatch(s -> s.startsWith(IMAGES)));
        // Switching back to the owning scope replays the same reply, with the old request id
        // "pick-1" and the owner's accountScope.
        bridge.setLocalAccountScope("garratix-room-account-u1");
        JSONObject again = result(IMAGES);
        assertEquals("pick-1", again.getString("requestId"));
        assertEquals("garratix-room-account-u1", again.getString("accountScope"));
        assertTrue(bridge.hasPendingAccountMedia());
        // A new pick waits until the staged import is acknowledged.
        RecordingWebView.SCRIPTS.clear();
        bridge.pickImages("pick-2");
        // While the staged import is unacknowledged, a new pick is answered at once with its own
        // id and an empty images list.
        assertEquals(IMAGES + "{\"requestId\":\"pick-2\",\"images\":[]})", await(IMAGES));
    }

    @Test public void onlyTheAcceptedScopeFormsAreTaken() throws Exception {
        start();
        // Refused: a scope without the account prefix, one with a space, and one of 22 + 1010 =
        // 1032 characters; for each, saveOriginal returns an empty string.
        for (String refused : new String[]{"admin", "garratix-room-account-a b", "garratix-room-account-" + "x".repeat(1010)}) {
            bridge.setLocalAccountScope(refused);
            assertEquals(refused, "", bridge.saveOriginal("YQ==", "text/plain", "a.txt"));
        }
        // A scope that keeps the prefix and has a percent sign and colon in its tail is accepted,
        // so saving an original returns a non-empty reply.
        bridge.setLocalAccountScope("garratix-room-account-u1%40mail.example:1");
        assertFalse(bridge.saveOriginal("YQ==", "text/plain", "a.txt").isEmpty());
        bridge.setLocalAccountScope("locked");
        assertEquals("", bridge.saveOriginal("YQ==", "text/plain", "a.txt"));
        // Under the locked scope, and with a malformed id, a pick gets no reply at all.
        bridge.pickImages("pick-1");
        bridge.setLocalAccountScope("guest");
        bridge.pickImages("bad id");
        settle();
        assertTrue(RecordingWebView.SCRIPTS.stream().noneMatch(s -> s.startsWith(IMAGES)));
        // Neither pick launched the gallery and neither got a receiveNativeImages reply.
        assertEquals(null, shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test public void stagingRefusesWhatCannotBeRecovered() throws Exception {
        start();
        // Drives NativeImageImport directly, without the bridge, to check what stage refuses.
        NativeImageImport staged = new NativeImageImport(activity);
        Uri image = png("1.png");
        // Each bad case must throw IOException and leave nothing pending: a malformed id, no Uris,
        // five Uris, and a file Uri that points at the cache directory.
        for (Object[] bad : new Object[][]{
                {"bad id", new Uri[]{image}}, {"r1", new Uri[0]},
                {"r1", new Uri[]{image, image, image, image, image}},
                {"r1", new Uri[]{Uri.fromFile(activity.getCacheDir())}}}) {
            try {
                staged.stage((String) bad[0], (Uri[]) bad[1], null);
                // Reached only if stage returned normally; AssertionError is not an IOException,
                // so the catch below does not swallow it.
                throw new AssertionError("staged " + bad[0]);
            } catch (java.io.IOException expected) {
                assertFalse(staged.hasPending());
            }
        }
        try {
            staged.stage("r1", new Uri[]{image}, new java.io.File(activity.getCacheDir(), "other.jpg"));
            throw new AssertionError("staged a camera file outside cache/camera");
        } catch (java.io.IOException expected) {
            assertFalse(staged.hasPending());
        }
        // One import can be staged at a time: a second stage throws, and the first stays pending.
        staged.stage("r1", new Uri[]{image}, null);
        try {
            staged.stage("r2", new Uri[]{image}, null);
            throw new AssertionError("staged a second import");
        } catch (java.io.IOException expected) {
            assertTrue(staged.hasPending());
        }
        // An encoder that gives no image skips it; a prepared result is kept until acknowledged.
        JSONObject skipped = staged.prepare(uri -> "not an image");
        assertEquals(1, skipped.getInt("skipped"));
        assertEquals(0, skipped.getJSONArray("images").length());
        // A second prepare with an encoder that would succeed returns the same JSON, so the first
        // prepared result is kept and the encoder is not consulted again.
        assertEquals(skipped.toString(), staged.prepare(uri -> "data:image/png;base64,AAAA").toString());
        // Acknowledging a different id leaves the import pending; only the staged id "r1" clears
        // it.
        staged.acknowledge("r2");
        assertTrue(staged.hasPending());
        staged.acknowledge("r1");
        assertFalse(staged.hasPending());
        assertEquals(null, staged.prepare(uri -> "data:image/png;base64,AAAA"));
        // A photo whose original fails with any exception is skipped; the rest are kept.
        Uri failing = png("2.png");
        // Two Uris are staged. The second lambda handles each Uri's original; returning null for
        // the first is accepted, and throwing for the second skips just that photo.
        staged.stage("r3", new Uri[]{image, failing}, null);
        JSONObject partial = staged.prepare(uri -> "data:image/png;base64,AAAA", uri -> {
            if (uri.equals(failing)) throw new Exception("original unavailable");
            return null;
        });
        assertEquals(1, partial.getInt("skipped"));
        assertEquals(1, partial.getJSONArray("images").length());
    }
}
