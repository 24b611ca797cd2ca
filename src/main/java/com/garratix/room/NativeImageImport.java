/*
 * Saves a pending photo import in the app cache so it survives until the caller confirms it. The
 * saved request holds up to four content Uris, an optional camera capture file and the read grants
 * taken for them. stage writes request.json; prepare reads it and either returns a cached
 * result.json for the same id or encodes each source through the Encoder, optionally calls the
 * Preserver, and caches the new result. acknowledge with that id deletes both files and the
 * capture file, and releases the grants stage took. All file work runs under one static lock, and
 * each write goes through AtomicFile and is read back to check it.
 */
package com.garratix.room;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.UriPermission;
import android.net.Uri;
import android.util.AtomicFile;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class NativeImageImport {
  private static final String TAG = "GarratixImageImport";
  /**
   * Caps the staged Uris, the saved grants and the cached images alike.
   */
  private static final int MAX_IMAGES = 4;
  /**
   * Size cap for request.json, checked both when writing and when reading.
   */
  private static final int MAX_METADATA_BYTES = 32 * 1024;
  /**
   * Size cap for result.json; it also bounds a single encoded image in validImage.
   */
  private static final int MAX_RESULT_BYTES = 24 * 1024 * 1024;
  /**
   * Static, so every instance working on the same cache directory is serialized.
   */
  private static final Object LOCK = new Object();
  /**
   * Read without the lock so hasPending does not wait for a long prepare.
   */
  private static volatile boolean preparing;

  private final Context context;
  private final File directory;
  private final AtomicFile requestFile;
  private final AtomicFile resultFile;

  public interface Encoder {
    String encode(Uri uri) throws IOException;
  }

  public interface Preserver {
    JSONObject preserve(Uri source) throws Exception;
  }

  public NativeImageImport(Context context) {
    if (context == null) throw new IllegalArgumentException("Missing application context");
    Context applicationContext = context.getApplicationContext();
    // Falls back to the given context when no application context is returned.
    this.context = applicationContext == null ? context : applicationContext;
    this.directory = new File(this.context.getCacheDir(), "native-image-import");
    this.requestFile = new AtomicFile(new File(directory, "request.json"));
    this.resultFile = new AtomicFile(new File(directory, "result.json"));
  }

  public boolean hasPending() {
    // prepare holds LOCK for its whole run, so the flag and the base file are checked first to
    // answer without blocking.
    if (preparing || requestFile.getBaseFile().exists()) return true;
    synchronized (LOCK) {
      return requestExists();
    }
  }

  /**
   * AtomicFile.openRead also finds a request kept only as a backup copy, which the plain base-file
   * check misses.
   */
  private boolean requestExists() {
    try {
      FileInputStream input = requestFile.openRead();
      if (input != null) input.close();
      return true;
    } catch (FileNotFoundException missing) {
      return requestFile.getBaseFile().exists();
    } catch (IOException | RuntimeException unavailable) {
      // An unreadable request still counts as pending.
      return true;
    }
  }

  /**
   * Everything is validated, including the camera path, before any grant is taken, so a rejected
   * call leaves no permissions behind.
   */
  public void stage(String id, Uri[] values, File temporaryCamera) throws IOException {
    synchronized (LOCK) {
      if (!validId(id)) throw new IOException("Invalid photo request");
      if (requestExists()) throw new IOException("A photo import is already pending");
      if (values == null || values.length < 1 || values.length > MAX_IMAGES) {
        throw new IOException("Select between one and four photos");
      }
      File camera = temporaryCamera == null ? null : ownedCamera(temporaryCamera);
      JSONArray uris = new JSONArray();
      for (Uri value : values) {
        if (!validUri(value)) throw new IOException("Unsupported photo source");
        uris.put(value.toString());
      }
      ArrayList<Uri> acquired = new ArrayList<>();
      try {
        JSONArray acquiredGrants = new JSONArray();
        ContentResolver resolver = context.getContentResolver();
        for (Uri value : values) {
          // A grant is taken only when no persisted read grant exists, and it is recorded so
          // acknowledge releases only grants taken here; a Uri listed twice is taken once.
          if (!hasReadGrant(resolver, value) && !acquired.contains(value)) {
            try {
              resolver.takePersistableUriPermission(value, Intent.FLAG_GRANT_READ_URI_PERMISSION);
              acquired.add(value);
              acquiredGrants.put(value.toString());
            } catch (SecurityException ignored) {
              // Without persistable access the source is staged but no grant is recorded.
            } catch (IllegalArgumentException ignored) {
              // Sources that cannot be persisted are staged without a recorded grant.
            }
          }
        }
        JSONObject request =
            new JSONObject()
                .put("version", 1)
                .put("requestId", id)
                .put("uris", uris)
                .put("acquiredGrants", acquiredGrants);
        if (camera != null) request.put("temporaryCamera", camera.getAbsolutePath());
        write(requestFile, request, MAX_METADATA_BYTES);
      } catch (JSONException | IOException | RuntimeException unavailable) {
        // Grants are released only when no saved request could still refer to them.
        if (!requestExists()) releaseGrants(acquired);
        throw new IOException("Could not preserve the selected photos");
      }
    }
  }

  public JSONObject prepare(Encoder encoder) throws Exception {
    return prepare(encoder, null);
  }

  /**
   * Returns null when nothing is staged.
   */
  public JSONObject prepare(Encoder encoder, Preserver preserver) throws Exception {
    if (encoder == null) throw new IOException("Missing photo encoder");
    synchronized (LOCK) {
      preparing = true;
      try {
        Request request = readRequest();
        if (request == null) return null;
        try {
          JSONObject cached = read(resultFile, MAX_RESULT_BYTES);
          if (cached != null && validResult(cached, request.id)) {
            // With a Preserver, a cached result is reused only if it has one original per image,
            // so a result built without one is rebuilt.
            if (preserver == null
                || (cached.optJSONArray("originals") != null
                    && cached.optJSONArray("originals").length()
                        == cached.optJSONArray("images").length())) return cached;
          }
        } catch (IOException unreadable) {
          // An unreadable cached result is regenerated from the saved request.
        }
        JSONArray images = new JSONArray();
        JSONArray originals = new JSONArray();
        int skipped = 0;
        long encodedBytes = 0;
        for (Uri uri : request.uris) {
          // Checked before each source so an interrupted import stops early.
          if (Thread.currentThread().isInterrupted()) throw new IOException("Photo import interrupted");
          try {
            String encoded = encoder.encode(uri);
            if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException("Photo import interrupted");
            if (!validImage(encoded)) throw new IOException("Invalid encoded photo");
            long encodedSize = quotedImageBytes(encoded);
            // The running total of quoted sizes keeps 1024 bytes free for the other fields. For
            // example, two images of 10 MiB each fit; a third of 5 MiB throws and is counted as
            // skipped.
            if (encodedBytes + encodedSize > MAX_RESULT_BYTES - 1024) throw new IOException("Encoded photos exceed the handoff limit");
            // Runs after the size check, so nothing is preserved for an image that is dropped.
            JSONObject original = preserver == null ? null : preserver.preserve(uri);
            images.put(encoded);
            originals.put(original == null ? JSONObject.NULL : original);
            encodedBytes += encodedSize;
          } catch (Exception unavailable) {
            // Interruption aborts the whole import instead of counting a skip, and the request
            // stays in place; any other failure drops only that image.
            if (Thread.currentThread().isInterrupted() || unavailable instanceof InterruptedIOException
                || unavailable instanceof InterruptedException) {
              throw new IOException("Photo import interrupted");
            }
            skipped++;
          }
        }
        JSONObject result = new JSONObject().put("requestId", request.id).put("images", images).put("originals", originals).put("skipped", skipped);
        if (Thread.currentThread().isInterrupted()) {
          throw new IOException("Photo import interrupted");
        }
        // Cached so that a later prepare for the same request returns the same images without
        // encoding again.
        write(resultFile, result, MAX_RESULT_BYTES);
        return result;
      } finally {
        preparing = false;
      }
    }
  }

  public void acknowledge(String id) {
    if (!validId(id)) return;
    synchronized (LOCK) {
      try {
        Request request = readRequest();
        // A missing request or a different id leaves everything untouched.
        if (request == null || !request.id.equals(id)) return;
        requestFile.delete();
        // If the request survives deletion, the result, capture file and grants are kept so the
        // import can still be retried.
        if (requestExists()) {
          Log.w(TAG, "Photo acknowledgement could not be saved; sources retained");
          return;
        }
        resultFile.delete();
        if (request.camera != null) {
          File camera = ownedCamera(request.camera);
          if (camera.exists() && !camera.delete()) Log.w(TAG, "Acknowledged temporary camera photo could not be removed");
        }
        // Only grants recorded at staging are released; grants held before stage are kept.
        releaseGrants(request.grants);
      } catch (IOException | RuntimeException unreadable) {
        Log.w(TAG, "Photo acknowledgement failed; no gallery source was removed");
      }
    }
  }

  private Request readRequest() throws IOException {
    JSONObject request = read(requestFile, MAX_METADATA_BYTES);
    if (request == null) return null;
    Object idValue = request.opt("requestId");
    JSONArray uriValues = request.optJSONArray("uris");
    // Applies the same limits as stage to data read back from disk.
    if (request.optInt("version") != 1 || !(idValue instanceof String) || !validId((String) idValue) || uriValues == null || uriValues.length() < 1 || uriValues.length() > MAX_IMAGES) throw new IOException("Saved photo request is invalid");
    ArrayList<Uri> uris = new ArrayList<>();
    for (int index = 0; index < uriValues.length(); index++) {
      if (!(uriValues.opt(index) instanceof String)) throw new IOException("Saved photo source is invalid");
      Uri uri = Uri.parse((String) uriValues.opt(index));
      if (!validUri(uri)) throw new IOException("Saved photo source is invalid");
      uris.add(uri);
    }
    File camera = null;
    if (request.has("temporaryCamera")) {
      if (!(request.opt("temporaryCamera") instanceof String)) {
        throw new IOException("Saved camera reference is invalid");
      }
      // The saved path is checked again because it is read back from disk.
      camera = ownedCamera(new File((String) request.opt("temporaryCamera")));
    }
    ArrayList<Uri> grants = new ArrayList<>();
    JSONArray grantValues = request.optJSONArray("acquiredGrants");
    if (grantValues != null) {
      if (grantValues.length() > MAX_IMAGES) throw new IOException("Saved photo grants are invalid");
      for (int index = 0; index < grantValues.length(); index++) {
        if (!(grantValues.opt(index) instanceof String)) throw new IOException("Saved photo grant is invalid");
        Uri grant = Uri.parse((String) grantValues.opt(index));
        // A grant must belong to one of the request's own Uris, so acknowledge never releases
        // permission on any other Uri.
        if (!validUri(grant) || !uris.contains(grant)) throw new IOException("Saved photo grant is invalid");
        if (!grants.contains(grant)) {
          grants.add(grant);
        }
      }
    }
    return new Request((String) idValue, uris, camera, grants);
  }

  /**
   * Canonical paths resolve ".." and symbolic links; only cacheDir/camera/capture-*.jpg is
   * accepted. For example, cache/camera/../capture-1.jpg becomes cache/capture-1.jpg, whose parent
   * is not the camera directory, so it is rejected.
   */
  private File ownedCamera(File candidate) throws IOException {
    File root = context.getCacheDir().getCanonicalFile();
    File expectedDirectory = new File(root, "camera").getCanonicalFile();
    File file = candidate.getCanonicalFile();
    if (!root.equals(expectedDirectory.getParentFile()) || !expectedDirectory.equals(file.getParentFile()) || !file.getName().startsWith("capture-") || !file.getName().endsWith(".jpg")) {
      throw new IOException("Invalid temporary camera reference");
    }
    return file;
  }

  /**
   * If the grant list cannot be read, the Uri counts as granted, so stage does not try to take a
   * grant.
   */
  private static boolean hasReadGrant(ContentResolver resolver, Uri uri) {
    try {
      for (UriPermission permission : resolver.getPersistedUriPermissions()) {
        if (uri.equals(permission.getUri()) && permission.isReadPermission()) return true;
      }
    } catch (RuntimeException ignored) {
      return true;
    }
    return false;
  }

  private void releaseGrants(List<Uri> grants) {
    for (Uri grant : grants) {
      try {
        context.getContentResolver().releasePersistableUriPermission(
            grant, Intent.FLAG_GRANT_READ_URI_PERMISSION);
      } catch (SecurityException | IllegalArgumentException ignored) {
        // Release is best-effort.
      }
    }
  }

  private static boolean validId(String value) {
    // One to 80 ASCII letters, digits or hyphens.
    return value != null && value.matches("[a-zA-Z0-9-]{1,80}");
  }

  /**
   * Accepts only content Uris with a non-empty authority and at most 4096 characters.
   */
  private static boolean validUri(Uri uri) {
    return uri != null && ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())
        && uri.getAuthority() != null && !uri.getAuthority().isEmpty()
        && uri.toString().length() <= 4096;
  }

  /**
   * Accepts only a JPEG, PNG, WebP or GIF base64 data URI whose payload is non-empty and uses only
   * the base64 alphabet.
   */
  private static boolean validImage(String image) {
    if (image == null || image.length() > MAX_RESULT_BYTES) return false;
    int split = image.indexOf(',');
    if (split < 0) return false;
    String prefix = image.substring(0, split + 1);
    if (!(prefix.equals("data:image/jpeg;base64,")
        || prefix.equals("data:image/png;base64,")
        || prefix.equals("data:image/webp;base64,")
        || prefix.equals("data:image/gif;base64,"))) return false;
    // For example, "data:image/png;base64," with nothing after the comma is rejected.
    if (image.length() == split + 1) return false;
    for (int i = split + 1; i < image.length(); i++) {
      char c = image.charAt(i);
      if (!((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '+' || c == '/' || c == '=')) return false;
    }
    return true;
  }

  private static boolean validResult(JSONObject result, String requestId) {
    // optString gives an empty string for a missing id, which never equals a valid id.
    if (!requestId.equals(result.optString("requestId"))) return false;
    JSONArray images = result.optJSONArray("images");
    if (images == null || images.length() > MAX_IMAGES) return false;
    for (int index = 0; index < images.length(); index++) {
      if (!(images.opt(index) instanceof String) || !validImage((String) images.opt(index))) return false;
    }
    return true;
  }

  // Size of the image as a JSON string: quotes, a separator and an escape for every '/'.
  private static long quotedImageBytes(String image) {
    // For example, "ab/c" has length 4, plus 3, plus 1 for the slash, giving 8.
    long size = image.length() + 3L;
    for (int index = 0; index < image.length(); index++) if (image.charAt(index) == '/') size++;
    return size;
  }

  private static JSONObject read(AtomicFile file, int limit) throws IOException {
    try (FileInputStream input = file.openRead();
         ByteArrayOutputStream output = new ByteArrayOutputStream()) {
      // The channel size rejects an oversized file before reading, and the running total still
      // catches a file that grows while it is read.
      if (input.getChannel().size() > limit) throw new IOException("Saved photo data exceeds the limit");
      byte[] buffer = new byte[8192];
      int read;
      int total = 0;
      while ((read = input.read(buffer)) != -1) {
        total += read;
        if (total > limit) throw new IOException("Saved photo data exceeds the limit");
        output.write(buffer, 0, read);
      }
      try {
        return new JSONObject(output.toString(StandardCharsets.UTF_8.name()));
      } catch (JSONException invalid) {
        throw new IOException("Saved photo data is invalid");
      }
    } catch (FileNotFoundException missing) {
      // A missing base file means nothing is saved; a base file that exists but cannot be opened
      // is an error, not an empty state.
      if (file.getBaseFile().exists()) throw new IOException("Saved photo data is unavailable");
      return null;
    }
  }

  private void write(AtomicFile file, JSONObject value, int limit) throws IOException {
    byte[] data = value.toString().getBytes(StandardCharsets.UTF_8);
    // The size is checked before the cache directory is touched.
    if (data.length > limit) throw new IOException("Selected photos exceed the handoff limit");
    if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("Photo cache is unavailable");
    FileOutputStream output = null;
    try {
      output = file.startWrite();
      output.write(data);
      // Synced before finishWrite so the committed file is on disk before it replaces the old one.
      output.getFD().sync();
      file.finishWrite(output);
      // The committed file is read back and compared byte for byte; any difference in length or
      // content counts as a failed write.
      try (FileInputStream verification = file.openRead()) {
        if (verification.getChannel().size() != data.length) throw new IOException("Photo cache commit failed");
        byte[] buffer = new byte[8192];
        int read;
        int total = 0;
        while ((read = verification.read(buffer)) != -1) {
          if (total + read > data.length) throw new IOException("Photo cache commit failed");
          for (int index = 0; index < read; index++) if (buffer[index] != data[total + index]) throw new IOException("Photo cache commit failed");
          total += read;
        }
        if (total != data.length) throw new IOException("Photo cache commit failed");
      }
    } catch (IOException | RuntimeException unavailable) {
      if (output != null) file.failWrite(output);
      throw new IOException("Could not preserve the selected photos");
    }
  }

  /**
   * Holds a request parsed and checked by readRequest.
   */
  private static final class Request {
    final String id;
    final List<Uri> uris;
    final File camera;
    final List<Uri> grants;

    Request(String id, List<Uri> uris, File camera, List<Uri> grants) {
      this.id = id;
      this.uris = uris;
      this.camera = camera;
      this.grants = grants;
    }
  }
}
