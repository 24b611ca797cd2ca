/*
 * Copies an incoming byte stream into a per-user directory under no-backup storage and names each
 * file by its SHA-256, so identical content shares one .bin file, then writes a JSON sidecar that
 * describes it. Every public method first resolves that directory from a hash of the user id,
 * which rejects a null or "locked" user. save streams the bytes to a temp file while hashing,
 * moves the file into place, and then writes the sidecar. list reads the sidecars back and
 * rechecks each .bin, while file and delete address a stored .bin by its hex id.
 */
package com.garratix.room;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stores originals as immutable files below no-backup private storage.
 *
 * <p>The files are content-addressed by SHA-256 and written to a temporary file first,
 * so new bytes only become visible under their final name once they are complete on disk.</p>
 */
public final class OriginalStore {

    /**
     * Holds the application context so the store does not keep an Activity alive.
     */
    private final Context context;

    public OriginalStore(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Falls back to a generic binary MIME type and a fixed default name when the provider gives
     * none. The try-with-resources here closes the opened stream after the streaming overload has
     * consumed it.
     */
    public JSONObject save(String userId, Uri uri) throws Exception {
        String type = context.getContentResolver().getType(uri);
        if (type == null) {
            type = "application/octet-stream";
        }
        String name = "原件";
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                name = cursor.getString(0);
            }
        } catch (RuntimeException ignored) {
            // Some content providers expose a readable stream but no display-name column.
        }
        try (InputStream source = context.getContentResolver().openInputStream(uri)) {
            return save(userId, source, type, name);
        }
    }

    public synchronized JSONObject save(String userId, InputStream source, String mime, String name) throws Exception {
        return save(userId, source, mime, name, null);
    }

    /**
     * @param expectedSha256 optional SHA-256 the content must match. A mismatch never installs the file.
     */
    public synchronized JSONObject save(String userId, InputStream source, String mime, String name, String expectedSha256) throws Exception {
        if (source == null) {
            throw new IOException("Missing original");
        }
        File dir = directory(userId);
        // The temp file is created inside the target directory so the later rename stays within
        // one filesystem.
        File tmp = File.createTempFile("import-", ".part", dir);
        long size = 0;
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try {
            try (FileOutputStream out = new FileOutputStream(tmp)) {
                byte[] buffer = new byte[65536];
                int count;
                // Each chunk is hashed and written in the same pass. The running total is checked
                // before the chunk is written, so a stream that crosses 1 GiB (1,073,741,824
                // bytes) fails without writing that chunk.
                while ((count = source.read(buffer)) != -1) {
                    size += count;
                    if (size > 1024L * 1024L * 1024L) {
                        throw new IOException("Original too large");
                    }
                    digest.update(buffer, 0, count);
                    out.write(buffer, 0, count);
                }
                // Forces the bytes to disk before the rename makes them visible under their final
                // name.
                out.getFD().sync();
            }
            if (size == 0) {
                throw new IOException("Empty original");
            }
            String sha = hex(digest.digest());
            // This is an exact string comparison, so expectedSha256 can only match as 64 lowercase
            // hex characters.
            if (expectedSha256 != null && !sha.equals(expectedSha256)) {
                throw new IOException("Original checksum mismatch");
            }
            File stored = new File(dir, sha + ".bin");
            // Identical content that is already stored is kept as it is, and only its length is
            // compared. The new temp file is then removed by the finally block.
            if (stored.exists()) {
                if (stored.length() != size) {
                    throw new IOException("Local original conflict");
                }
            } else if (!tmp.renameTo(stored)) {
                throw new IOException("Could not save original");
            }
            // Only the MIME prefix decides the category: "image/png" gives photo and
            // "application/pdf" gives file.
            String category = mime.startsWith("image/") ? "photo" : mime.startsWith("audio/") ? "audio" : mime.startsWith("video/") ? "video" : "file";
            // The name is cut to 240 characters. Because the id is the hash itself, saving the
            // same bytes twice overwrites the sidecar with the latest name and type.
            JSONObject result = new JSONObject()
                    .put("id", sha)
                    .put("sha256", sha)
                    .put("sizeBytes", size)
                    .put("mimeType", mime)
                    .put("name", name == null ? "原件" : name.substring(0, Math.min(name.length(), 240)))
                    .put("category", category)
                    .put("localState", "LOCAL_ONLY")
                    .put("native", true);
            // AtomicFile keeps the previous metadata intact if writing fails midway.
            // A .bin without its .json sidecar is not listed.
            AtomicFile metadata = new AtomicFile(new File(dir, sha + ".json"));
            FileOutputStream out = metadata.startWrite();
            try {
                out.write(result.toString().getBytes(StandardCharsets.UTF_8));
                out.getFD().sync();
                metadata.finishWrite(out);
            } catch (Exception e) {
                // failWrite discards the partial new file, and the exception still propagates to
                // the caller.
                metadata.failWrite(out);
                throw e;
            }
            return result;
        } finally {
            // After a successful rename tmp no longer exists, so this only removes leftovers from
            // failed or duplicate saves.
            if (tmp.exists()) {
                tmp.delete();
            }
        }
    }

    /**
     * Returns one entry per readable sidecar, in whatever order listFiles gives. An unknown user
     * gets a freshly created, empty directory and so an empty array. localState is recomputed from
     * the .bin on every call instead of being read from the stored value.
     */
    public synchronized JSONArray list(String userId) throws Exception {
        JSONArray result = new JSONArray();
        File[] files = directory(userId).listFiles((dir, name) -> name.matches("[a-f0-9]{64}\\.json"));
        if (files == null) {
            return result;
        }
        for (File file : files) {
            try {
                JSONObject item = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
                File stored = new File(file.getParentFile(), item.getString("sha256") + ".bin");
                boolean ok = stored.isFile() && stored.length() == item.getLong("sizeBytes");
                item.put("localState", ok ? "LOCAL_ONLY" : "LOCAL_MISSING");
                result.put(item);
            } catch (Exception ignored) {
                // A damaged sidecar must not prevent all other originals from being listed.
            }
        }
        return result;
    }

    public File file(String userId, String id) throws Exception {
        // Requiring exactly 64 lowercase hex characters restricts the id to naming a file directly
        // inside the user's directory.
        if (id == null || !id.matches("[a-f0-9]{64}")) {
            throw new IOException("Invalid original");
        }
        File file = new File(directory(userId), id + ".bin");
        if (!file.isFile()) {
            throw new FileNotFoundException();
        }
        return file;
    }

    public String scopeKey(String userId) throws Exception {
        return directory(userId).getName();
    }

    /** Deletes the local file of one original. */
    public synchronized void delete(String userId, String id) throws Exception {
        File file = file(userId, id);
        if (!file.delete()) {
            throw new IOException("Delete failed");
        }
    }

    private File directory(String userId) throws Exception {
        // The literal "locked" is refused just like a null id, so no directory is ever created for
        // it.
        if (userId == null || userId.equals("locked")) {
            throw new IOException("Account locked");
        }
        File root = new File(context.getNoBackupFilesDir(), "originals");
        // The directory name is the SHA-256 hex of the UTF-8 user id, which scopeKey also returns,
        // so raw user ids never appear in paths.
        File scoped = new File(root, hash(userId.getBytes(StandardCharsets.UTF_8)));
        if (!scoped.isDirectory() && !scoped.mkdirs()) {
            throw new IOException("Local storage unavailable");
        }
        return scoped;
    }

    private static String hash(byte[] bytes) throws Exception {
        return hex(MessageDigest.getInstance("SHA-256").digest(bytes));
    }

    private static String hex(byte[] hash) {
        StringBuilder result = new StringBuilder();
        for (byte value : hash) {
            // Masking with 0xff stops sign extension, so byte -1 becomes "ff" rather than
            // "ffffffff".
            result.append(String.format("%02x", value & 0xff));
        }
        return result.toString();
    }
}
