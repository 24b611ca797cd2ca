/*
 * Checks a fixed HTTPS manifest for a newer build, downloads the APK it names, verifies it and
 * hands it to the system installer. The check, download and install methods each queue one job on
 * a single worker thread, and the busy flag turns away a new request while a job runs. Each job
 * reports progress as a JSON string through the callback. Download needs the release that check
 * stored, and install needs the APK that download produced. Closing stops loops and reports,
 * aborts the open connection and interrupts the worker.
 */
package com.garratix.room;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/** Checks for and installs only signed updates from the official update host. */
final class AppUpdater implements AutoCloseable {

    /**
     * Manifest that check fetches. The release it describes must then pass validate before
     * download or install may use it.
     */
    private static final String MANIFEST =
            "https://updates.example/downloads/android-latest.json";
    private final Activity activity; private final Consumer<String> callback;
    /**
     * All three files sit under the app cache directory. Download writes the partial file and
     * renames it to the APK only after verify passes.
     */
    private final File directory, partial, apk;
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Set while a job runs, so a second request gets the current state replayed instead of
     * starting a parallel job.
     */
    private final AtomicBoolean busy = new AtomicBoolean();
    private volatile boolean closed;
    /**
     * Held so that close, which runs on another thread, can abort a blocking connect or read.
     */
    private volatile HttpsURLConnection connection;
    /**
     * Last status that was reported, kept so snapshot can send it again without doing any work.
     */
    private volatile JSONObject state = new JSONObject();
    /**
     * Validated manifest from the last successful check. Each check clears it first, so a failed
     * check leaves download with nothing to use.
     */
    private JSONObject release;

    AppUpdater(Activity activity, Consumer<String> callback) {
        this.activity = activity; this.callback = callback;
        directory = new File(activity.getCacheDir(), "updates");
        partial = new File(directory, "update.part"); apk = new File(directory, "update.apk");
    }

    /**
     * Android P and later expose a long version code, and older releases only the int field.
     * Comparisons therefore always use long.
     */
    private static long code(PackageInfo info) { return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode; }
    private PackageInfo installed() throws Exception {
        return activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
    }
    /**
     * Builds the status JSON, adding the release's version, size and notes once a manifest is
     * known. It stores the JSON in state before calling back. Any exception, such as a failed
     * package lookup, drops the report silently.
     */
    private void emit(String status, String message, int progress) {
        if (closed) return; try {
            JSONObject value = new JSONObject().put("status", status).put("message", message)
                    .put("progress", progress).put("currentVersion", installed().versionName);
            if (release != null) value.put("version", release.optString("version"))
                    .put("bytes", release.optLong("bytes")).put("notes", release.optString("notes"));
            state = value; callback.accept(value.toString());
        } catch (Exception ignored) {}
    }

    /**
     * A status that was already reported is replayed as is. Before the first report, it reports
     * the idle state instead.
     */
    void snapshot() {
        if (!closed) {
            if (state.has("status")) callback.accept(state.toString());
            else emit("idle", "点击检查更新", 0);
        }
    }

    private void run(Runnable job) {
        // compareAndSet admits only one job at a time. A call that is rejected, or that arrives
        // after close, just gets the current state back.
        if (closed || !busy.compareAndSet(false, true)) { snapshot(); return; }
        // Resetting busy in finally lets a job that throws still free the worker for the next
        // request.
        worker.execute(() -> { try { job.run(); } finally { busy.set(false); } });
    }

    void check() {
        run(() -> {
            release = null; emit("checking", "正在检查更新…", 0);
            try {
                HttpsURLConnection web = open(MANIFEST);
                try (InputStream raw = web.getInputStream();
                     ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                    byte[] buffer = new byte[4096]; int read;
                    while ((read = raw.read(buffer)) != -1) {
                        // Caps the manifest at 32 KiB. For example, 30000 bytes already read plus
                        // a 4096-byte read gives 34096, which aborts.
                        if (closed || out.size() + read > 32768) throw new IOException();
                        out.write(buffer, 0, read);
                    }
                    JSONObject value = new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
                    validate(value); release = value;
                    // Only a strictly higher version code counts as available. An equal code
                    // reports the latest state.
                    emit(value.getLong("versionCode") > code(installed()) ? "available" : "latest",
                            value.getLong("versionCode") > code(installed()) ? "发现新版本" : "已经是最新版本", 0);
                } finally { disconnect(); }
            } catch (Exception error) { emit("error", "暂时无法检查更新，请稍后重试。", 0); } finally { disconnect(); }
        });
    }

    // Accepts only an https URL on the exact update host, without port, credentials, query or fragment.
    private void validate(JSONObject value) throws Exception {
        URL url = new URL(value.getString("url"));
        // The path must name an arm64 USB build. For example,
        // /downloads/garratix-0.9.28-usb-arm64.apk passes, while any query or extra path segment
        // fails.
        if (!"https".equals(url.getProtocol()) || !"updates.example".equals(url.getHost())
                || url.getPort() != -1 || url.getUserInfo() != null || url.getQuery() != null
                || url.getRef() != null || !url.getPath().matches("/downloads/garratix-[0-9.]+-usb-arm64\\.apk"))
            throw new IOException();
        // The manifest must target this package and the development channel. It also needs a
        // positive version code, a minSdk the device meets, and arm64 both as its own ABI and
        // among the device's ABIs.
        if (!activity.getPackageName().equals(value.getString("applicationId"))
                || !"development".equals(value.getString("channel"))
                || value.getLong("versionCode") < 1
                || value.getInt("minSdk") > Build.VERSION.SDK_INT
                || !"arm64-v8a".equals(value.getString("abi"))
                || !Arrays.asList(Build.SUPPORTED_ABIS).contains("arm64-v8a"))
            throw new IOException();
        // Size must be between 1 byte and 128 MiB, and the hash must be 64 lowercase hex
        // characters to match hex output. A missing notes field passes as empty.
        if (value.getLong("bytes") < 1 || value.getLong("bytes") > 128L * 1024L * 1024L
                || !value.getString("sha256").matches("[a-f0-9]{64}")
                || value.getString("version").length() > 40
                || value.optString("notes").length() > 2000) throw new IOException();
    }

    private HttpsURLConnection open(String location) throws Exception {
        HttpsURLConnection web = (HttpsURLConnection) new URL(location).openConnection();
        // Redirects are not followed, so any 3xx response fails the HTTP_OK check below.
        connection = web; web.setInstanceFollowRedirects(false);
        web.setConnectTimeout(15_000); web.setReadTimeout(30_000); web.setUseCaches(false);
        web.setRequestProperty("Cache-Control", "no-cache");
        // Asks for an uncompressed body so the Content-Length and byte count can be compared with
        // the manifest size.
        web.setRequestProperty("Accept-Encoding", "identity");
        // getResponseCode performs the request, so a connect failure or non-200 status throws
        // here.
        if (web.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException();
        return web;
    }

    private void disconnect() {
        // Clears the field before disconnecting, so a later call finds null and skips the
        // connection it has already closed.
        HttpsURLConnection web = connection; connection = null;
        if (web != null) web.disconnect();
    }

    void download() {
        run(() -> {
            try {
                // Validates the release again and requires a newer version before it spends any
                // bandwidth.
                if (release == null) throw new IOException(); validate(release);
                if (release.getLong("versionCode") <= code(installed())) throw new IOException();
                if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException();
                long expected = release.getLong("bytes");
                // Keeps a 16 MiB margin. For example, a 50 MiB APK needs at least 66 MiB of usable
                // space.
                if (directory.getUsableSpace() < expected + 16L * 1024L * 1024L) {
                    emit("error", "手机空间不足，请腾出空间后重试。", 0); return;
                }
                emit("downloading", "正在下载…", 0);
                HttpsURLConnection web = open(release.getString("url"));
                long advertised = web.getContentLengthLong();
                // -1 means the server sent no length. Any other value must equal the manifest size
                // exactly.
                if (advertised != -1 && advertised != expected) throw new IOException();
                long total = 0; int lastPercent = -1;
                try (InputStream raw = web.getInputStream(); FileOutputStream file = new FileOutputStream(partial)) {
                    byte[] buffer = new byte[64 * 1024]; int read;
                    while ((read = raw.read(buffer)) != -1) {
                        // total grows before the comparison, so a body longer than the manifest
                        // size aborts before the extra bytes are written. shutdownNow from close
                        // sets the interrupt flag checked here.
                        if (closed || Thread.currentThread().isInterrupted() || (total += read) > expected) throw new IOException();
                        file.write(buffer, 0, read);
                        // For example, 655360 of 1000000 bytes gives 65. Reporting only on a
                        // change limits updates to at most 101.
                        int percent = (int) (total * 100 / expected);
                        if (percent != lastPercent) { lastPercent = percent; emit("downloading", "正在下载…", percent); }
                    }
                    // Flushes the data to disk so verify hashes what is actually stored.
                    file.getFD().sync();
                    if (total != expected) throw new IOException();
                }
                disconnect();
                verify(partial);
                // Any old APK is removed first so the rename can take its name. If the delete or
                // rename fails, the catch below removes the partial file.
                if ((!apk.exists() || apk.delete()) && partial.renameTo(apk))
                    emit("ready", "下载完成，点击安装更新。", 100);
                else throw new IOException();
            } catch (Exception error) {
                // Any failure removes the partial file. An APK from an earlier download is left in
                // place.
                partial.delete(); emit("error", "下载或校验未完成，请重新检查更新。", 0);
            } finally { disconnect(); }
        });
    }

    private static String hex(byte[] bytes) {
        StringBuilder value = new StringBuilder();
        // Masking with 255 stops sign extension, so byte -1 becomes ff rather than a long negative
        // form.
        for (byte b : bytes) value.append(String.format(Locale.ROOT, "%02x", b & 255));
        return value.toString();
    }

    /**
     * Returns the SHA-256 of each signing certificate as hex. It throws when none are present, so
     * two unsigned packages can never match.
     */
    private HashSet<String> signers(PackageInfo info) throws Exception {
        Signature[] signatures = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? (info.signingInfo == null ? null : info.signingInfo.getApkContentsSigners())
                : info.signatures;
        if (signatures == null || signatures.length == 0) throw new IOException();
        HashSet<String> value = new HashSet<>();
        for (Signature signature : signatures)
            value.add(hex(MessageDigest.getInstance("SHA-256").digest(signature.toByteArray())));
        return value;
    }

    private void verify(File file) throws Exception {
        // Checks the size before hashing, so a file of the wrong length is rejected cheaply.
        if (release == null || file.length() != release.getLong("bytes")) throw new IOException();
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[65536]; int read;
            while ((read = input.read(buffer)) != -1) {
                if (closed) throw new IOException(); digest.update(buffer, 0, read);
            }
        }
        if (!hex(digest.digest()).equals(release.getString("sha256"))) throw new IOException();
        int flag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
        PackageManager pm = activity.getPackageManager();
        PackageInfo update = pm.getPackageArchiveInfo(file.getAbsolutePath(), flag);
        PackageInfo current = pm.getPackageInfo(activity.getPackageName(), flag);
        // The archive must be this package, carry the manifest's version code, be newer than the
        // installed build, and have exactly the same set of signer digests.
        if (update == null || !activity.getPackageName().equals(update.packageName)
                || code(update) != release.getLong("versionCode")
                || code(update) <= code(current)
                || !signers(update).equals(signers(current))) throw new IOException();
    }

    void install() {
        run(() -> {
            try {
                // Verifies on the worker thread because hashing and archive parsing are slow. Only
                // a passing APK reaches the UI thread.
                verify(apk);
                activity.runOnUiThread(() -> {
                    // The activity may have finished, or the updater closed, while the job was
                    // queued.
                    if (closed || activity.isFinishing()) return;
                    try {
                        // Without install permission, it opens this package's unknown-sources
                        // settings page and stops. The user then returns and taps install again.
                        if (!activity.getPackageManager().canRequestPackageInstalls()) {
                            emit("permission", "请允许小林安装应用，返回后再点“安装更新”。", 100);
                            activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                    Uri.parse("package:" + activity.getPackageName())));
                            return;
                        }
                        // Shares the APK through a content URI whose authority is the package name
                        // plus .files, granting read access to the installer.
                        Uri uri = FileProvider.getUriForFile(activity,
                                activity.getPackageName() + ".files", apk);
                        Intent intent = new Intent(Intent.ACTION_VIEW)
                                .setDataAndType(uri, "application/vnd.android.package-archive")
                                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        activity.startActivity(intent);
                        emit("ready", "请在系统窗口确认安装；取消后可再次安装。", 100);
                    } catch (Exception error) {
                        emit("error", "无法打开安装页面，请到官网下载更新。", 0);
                    }
                });
            } catch (Exception error) {
                emit("error", "安装包校验未通过，请重新检查更新。", 0);
            }
        });
    }

    @Override public void close() {
        // Sets closed first, so running loops and emit stop, then aborts the network read and
        // interrupts the worker.
        closed = true; disconnect(); worker.shutdownNow();
    }
}
