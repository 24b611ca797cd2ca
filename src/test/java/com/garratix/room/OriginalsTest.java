/*
 * Tests originals, the files kept per account scope: saving from base64, listing, serving over the
 * garratix.local host, deleting, exporting, importing from a picked file, and saving a backup.
 * Saves need an account scope; before one is set, saving returns an empty string. Served originals
 * are reachable only under the scope that saved them. Exports go through a save dialog until a
 * backup folder is chosen, then straight into that folder through its documents provider.
 */
package com.garratix.room;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.util.Base64;
import android.webkit.WebResourceResponse;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class OriginalsTest extends AppHarness {
    /**
     * Prefix of the script that shows a native message on the page; await returns the full script
     * that starts with it.
     */
    private static final String MESSAGE = "window.nativeMessage&&window.nativeMessage(";

    /**
     * Saves the UTF-8 text as a text/plain original named note.txt and returns the id from the
     * JSON reply.
     */
    private String save(String text) throws Exception {
        String saved = bridge.saveOriginal(Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8),
                Base64.NO_WRAP), "text/plain", "note.txt");
        return new JSONObject(saved).getString("id");
    }

    @Test public void originalsAreSavedListedServedAndDeleted() throws Exception {
        start();
        // No scope has been set yet, so saving returns an empty string.
        assertEquals("", bridge.saveOriginal("YQ==", "text/plain", "locked.txt"));
        bridge.setLocalAccountScope("garratix-room-account-u1");
        String id = save("0123456789");
        JSONObject listed = new JSONArray(bridge.listOriginals()).getJSONObject(0);
        assertEquals(id, listed.getString("id"));
        assertEquals("file", listed.getString("category"));
        // A new original is listed in the file category with localState LOCAL_ONLY.
        assertEquals("LOCAL_ONLY", listed.getString("localState"));
        String url = bridge.originalUrl(id);
        assertTrue(url, url.startsWith("https://garratix.local/local-original/"));
        assertEquals("0123456789", body(fetch(url)));
        // A second delete returns false, and the deleted original gets no URL.
        assertTrue(bridge.deleteOriginal(id));
        assertFalse(bridge.deleteOriginal(id));
        assertEquals("", bridge.originalUrl(id));
        // After the delete, the listing keeps the entry with localState LOCAL_MISSING instead of
        // dropping it.
        assertEquals("LOCAL_MISSING", new JSONArray(bridge.listOriginals()).getJSONObject(0).getString("localState"));
        // An id with "../" in front gets no URL, and empty base64 is not saved.
        assertEquals("", bridge.originalUrl("../" + id));
        assertEquals("", bridge.saveOriginal("", "text/plain", "empty.txt"));
    }

    @Test public void localOriginalsAreServedWholeOrRangedToTheirScopeOnly() throws Exception {
        start();
        bridge.setLocalAccountScope("guest");
        String url = bridge.originalUrl(save("0123456789"));
        // offset=2 and length=3 over "0123456789" serve "234" with status 200, marked no-store.
        WebResourceResponse part = fetch(url + "?offset=2&length=3");
        assertEquals(200, part.getStatusCode());
        assertEquals("234", body(part));
        assertEquals("no-store", part.getResponseHeaders().get("Cache-Control"));
        // Each bad range gives 404: length missing, offset 8 plus length 3 running past the ten
        // bytes, zero length, and a negative offset.
        for (String bad : new String[]{"?offset=2", "?offset=8&length=3", "?offset=0&length=0", "?offset=-1&length=2"}) {
            assertEquals(bad, 404, fetch(url + bad).getStatusCode());
        }
        // Changing the id in the path gives 404, and so does the right URL under another scope.
        assertEquals(404, fetch(url.replace("/local-original/", "/local-original/0")).getStatusCode());
        bridge.setLocalAccountScope("garratix-room-account-u2");
        assertEquals(404, fetch(url).getStatusCode());
    }

    /** A documents folder the user picked, as its provider answers. */
    public static class Folder extends ContentProvider {
        /**
         * Set by the test before the provider is used; every document name resolves to a file
         * under it.
         */
        static File root;
        @Override public boolean onCreate() { return true; }
        /**
         * Answers the documents call by returning a document Uri built from the requested display
         * name, so a created document is named after its display name.
         */
        @Override public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(DocumentsContract.EXTRA_URI, Uri.parse("content://backup.docs/document/"
                    + extras.getString(DocumentsContract.Document.COLUMN_DISPLAY_NAME)));
            return out;
        }
        /**
         * Opens the file under root named by the Uri's last segment, in the requested mode.
         */
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            return ParcelFileDescriptor.open(new File(root, uri.getLastPathSegment()),
                    ParcelFileDescriptor.parseMode(mode));
        }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test public void anOriginalIsExportedToTheChosenFolderOrThroughTheSaveDialog() throws Exception {
        start();
        bridge.setLocalAccountScope("guest");
        String id = save("原件");
        Folder.root = Files.createTempDirectory("folder").toFile();
        Robolectric.setupContentProvider(Folder.class, "backup.docs");
        // With no backup folder chosen, export opens an ACTION_CREATE_DOCUMENT dialog with request
        // code 16, and the original's bytes are written to the Uri that comes back.
        bridge.exportOriginal(id, "a.txt");
        idle();
        ShadowActivity.IntentForResult dialog = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(16, dialog.requestCode);
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, dialog.intent.getAction());
        File saved = new File(Folder.root, "saved.txt");
        shadowOf(activity).receiveResult(dialog.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(saved)));
        assertEquals(MESSAGE + "\"原件已导出到你选择的位置\")", await(MESSAGE));
        assertEquals("原件", Files.readString(saved.toPath()));
        // Choosing a tree Uri from the provider makes it the backup folder; the page is told it
        // was selected.
        bridge.chooseOriginalBackupDirectory();
        idle();
        ShadowActivity.IntentForResult tree = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, tree.intent.getAction());
        RecordingWebView.SCRIPTS.clear();
        shadowOf(activity).receiveResult(tree.intent, Activity.RESULT_OK,
                new Intent().setData(DocumentsContract.buildTreeDocumentUri("backup.docs", "root")));
        assertTrue(await(MESSAGE).contains("已选择本地备份目录"));
        RecordingWebView.SCRIPTS.clear();
        // Now the export needs no dialog: b.txt is created in the chosen folder through the
        // provider and filled with the original.
        bridge.exportOriginal(id, "b.txt");
        assertEquals(MESSAGE + "\"原件已导出到选择的备份目录\")", await(MESSAGE));
        assertEquals("原件", Files.readString(new File(Folder.root, "b.txt").toPath()));
    }

    @Test public void aPickedFileIsImportedAsAnOriginal() throws Exception {
        start();
        bridge.setLocalAccountScope("guest");
        bridge.pickOriginal();
        idle();
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        // pickOriginal launches a picker with request code 17; the picked PNG comes back as an
        // original whose name, MIME type and photo category reach onOriginalImported.
        assertEquals(17, pick.requestCode);
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(image("picked.png", Bitmap.CompressFormat.PNG, "p")));
        JSONObject imported = result("window.onOriginalImported&&window.onOriginalImported(");
        assertEquals("picked.png", imported.getString("name"));
        assertEquals("image/png", imported.getString("mimeType"));
        assertEquals("photo", imported.getString("category"));
    }

    @Test public void aBackupIsSavedWhereTheUserChose() throws Exception {
        start();
        // exportBackup asks for a JSON target with request code 11 and writes the given string
        // there unchanged.
        bridge.exportBackup("{\"records\":[]}");
        idle();
        ShadowActivity.IntentForResult dialog = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(11, dialog.requestCode);
        assertEquals("application/json", dialog.intent.getType());
        File target = File.createTempFile("backup", ".json");
        shadowOf(activity).receiveResult(dialog.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(target)));
        assertEquals(MESSAGE + "\"备份已保存\")", await(MESSAGE));
        assertEquals("{\"records\":[]}", Files.readString(target.toPath()));
    }
}
