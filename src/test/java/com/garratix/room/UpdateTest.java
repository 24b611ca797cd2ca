/*
 * Tests the in-app update flow and the restoring of original photos against a local HTTPS host
 * that StandInHost starts on port 443, serving a TemporaryFolder. Each test publishes files into
 * that folder, calls start() and a bridge method, then waits for the script the bridge sends to
 * the page and reads its JSON argument through payload. The host starts in @Before, ahead of the
 * test body, and stops in @After. ShadowBuild gives the device the arm64-v8a ABI that the
 * published manifest names. Robolectric cannot parse a package or read its signers, so the
 * download and install tests here end in an error state.
 */
package com.garratix.room;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;


import com.garratix.room.stubs.StandInHost;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest extends AppHarness {
    /**
     * The guarded call prefix; matching on it picks out update-state scripts from everything else
     * the page receives.
     */
    private static final String STATE = "window.receiveAppUpdateState&&window.receiveAppUpdateState(";
    /**
     * The folder is the host's document root: downloads/ holds the update files and photos/ holds
     * the originals.
     */
    @Rule public TemporaryFolder served = new TemporaryFolder();
    private HttpsServer host;

    @Before public void startHost() throws Exception {
        // Port 443 is the default HTTPS port, so manifest URLs without a port reach this host; a
        // URL with :8443 is one of the rejected cases below.
        host = StandInHost.start(served.getRoot(), new File("target/host/host.p12"), "garratix".toCharArray(), 443);
        ShadowBuild.setSupportedAbis(new String[]{"arm64-v8a"});
    }

    @After public void stopHost() {
        // Stops at once, freeing port 443 for the next test's host.
        host.stop(0);
    }

    /**
     * Lower-case hex of the SHA-256 digest at two digits per byte, so 64 characters; for example
     * the byte 0x0a becomes 0a.
     */
    private static String sha256(byte[] bytes) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    /** Publishes a package and the manifest that names it, as the update host does. */
    private void publish(int versionCode, byte[] apk) throws Exception {
        File downloads = new File(served.getRoot(), "downloads");
        downloads.mkdirs();
        // The served body is whatever bytes the caller passes.
        Files.write(new File(downloads, "garratix-0.9.28-usb-arm64.apk").toPath(), apk);
        // The manifest's bytes and sha256 always describe target/host/update.apk, so passing any
        // other body makes the download disagree with the manifest.
        byte[] real = Files.readAllBytes(new File("target/host/update.apk").toPath());
        // Carries the fields the tests below vary or read back: URL, application id, channel,
        // versionCode, minSdk, ABI, size, hash, version and notes.
        JSONObject manifest = new JSONObject()
                .put("url", "https://updates.example/downloads/garratix-0.9.28-usb-arm64.apk")
                .put("applicationId", "com.garratix.room.dev").put("channel", "development")
                .put("versionCode", versionCode).put("minSdk", 26).put("abi", "arm64-v8a")
                .put("bytes", real.length).put("sha256", sha256(real))
                .put("version", "0.9.28-usb").put("notes", "修复若干问题");
        Files.writeString(new File(downloads, "android-latest.json").toPath(), manifest.toString());
    }

    /** The state sent with this status, and a message that starts with the given text. */
    private JSONObject state(String status, String message) throws Exception {
        // The expected text is matched by await as a prefix, so an empty message matches any
        // message; payload then strips STATE and parses the JSON argument.
        return payload(STATE, await(STATE + "{\"status\":\"" + status + "\",\"message\":\"" + message));
    }

    @Test public void aHigherVersionIsAvailableAndAnEqualOneIsLatest() throws Exception {
        // versionCode 50 is reported as available, with the manifest's version, notes and size.
        publish(50, Files.readAllBytes(new File("target/host/update.apk").toPath()));
        start();
        bridge.checkAppUpdate();
        JSONObject available = state("available", "");
        assertEquals("0.9.28-usb", available.getString("version"));
        assertEquals("修复若干问题", available.getString("notes"));
        assertEquals(new File("target/host/update.apk").length(), available.getLong("bytes"));
        // versionCode 49 answers latest, with the installed version as currentVersion; the
        // one-byte body is never fetched, since only a check runs.
        publish(49, new byte[]{1});
        bridge.checkAppUpdate();
        assertEquals("0.9.27-usb", state("latest", "").getString("currentVersion"));
    }

    @Test public void aManifestOutsideTheRulesIsAnError() throws Exception {
        publish(50, new byte[]{1});
        File manifest = new File(served.getRoot(), "downloads/android-latest.json");
        JSONObject valid = new JSONObject(Files.readString(manifest.toPath()));
        start();
        // Each case changes one field of the valid manifest: a non-default port, another host,
        // another channel, another application id, and a hash that is not 64 hex digits. Each must
        // end in the check error.
        for (String[] change : new String[][]{{"url", "https://updates.example:8443/downloads/garratix-0.9.28-usb-arm64.apk"},
                {"url", "https://cdn.example/downloads/garratix-0.9.28-usb-arm64.apk"}, {"channel", "stable"},
                {"applicationId", "com.garratix.room"}, {"sha256", "ABC"}}) {
            // Copying valid before each put keeps the changes from piling up.
            Files.writeString(manifest.toPath(), new JSONObject(valid.toString()).put(change[0], change[1]).toString());
            // Clearing first keeps await from matching the previous round's error.
            RecordingWebView.SCRIPTS.clear();
            bridge.checkAppUpdate();
            state("error", "暂时无法检查更新");
        }
        Files.writeString(manifest.toPath(), valid.toString());
        // A valid manifest still fails once the device's only ABI no longer matches its arm64-v8a.
        ShadowBuild.setSupportedAbis(new String[]{"x86_64"});
        RecordingWebView.SCRIPTS.clear();
        bridge.checkAppUpdate();
        state("error", "暂时无法检查更新");
        RecordingWebView.SCRIPTS.clear();
        // With no manifest accepted, a download request answers the download error.
        bridge.downloadAppUpdate();
        state("error", "下载或校验未完成");
    }

    /**
     * Runs a full check and download of the real package; the download ends in the download error
     * because Robolectric cannot parse the archive, and that state is returned.
     */
    private JSONObject download() throws Exception {
        publish(50, Files.readAllBytes(new File("target/host/update.apk").toPath()));
        start();
        bridge.checkAppUpdate();
        state("available", "");
        bridge.downloadAppUpdate();
        return state("error", "下载或校验未完成");
    }

    /**
     * Robolectric's PackageManager cannot parse an archive ("Failure to parse package archive"),
     * so the signed package fails verification after its size and SHA-256 have passed.
     */
    @Test public void aDownloadedPackageThatAndroidCannotReadFailsVerification() throws Exception {
        download();
        // Progress 100 shows the whole body arrived before verification failed.
        assertTrue(RecordingWebView.SCRIPTS.stream().anyMatch(s -> s.contains("\"status\":\"downloading\",\"message\":\"正在下载…\",\"progress\":100")));
        File updates = new File(activity.getCacheDir(), "updates");
        // After the failure neither the partial file nor the finished package is left in
        // cache/updates.
        assertTrue(!new File(updates, "update.part").exists() && !new File(updates, "update.apk").exists());
    }

    @Test public void aCorruptedBodyAnswersTheErrorState() throws Exception {
        byte[] real = Files.readAllBytes(new File("target/host/update.apk").toPath());
        // copyOf pads with one zero byte, so the body is one byte longer than the manifest's size.
        publish(50, java.util.Arrays.copyOf(real, real.length + 1));
        start();
        bridge.checkAppUpdate();
        state("available", "");
        bridge.downloadAppUpdate();
        state("error", "下载或校验未完成");
        // The oversize body never reaches progress 100, and update.part is removed.
        assertTrue(RecordingWebView.SCRIPTS.stream().noneMatch(s -> s.contains("\"progress\":100")));
        assertTrue(!new File(activity.getCacheDir(), "updates/update.part").exists());
    }

    /** Robolectric cannot read a package's signers either, so install stops at verification. */
    @Test public void installVerifiesThePackageFirst() throws Exception {
        // The download leaves no package that passes verification, so install answers its own
        // error and starts no activity.
        download();
        bridge.installAppUpdate();
        state("error", "安装包校验未通过");
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /**
     * Asks for r-1's original by URL and expected hash, then waits for onOriginalRestored, whose
     * second argument is the stored original's metadata or null.
     */
    private String restore(String url, String hash) {
        bridge.restoreOriginal(url, hash, "image/jpeg", "a.jpg", "r-1");
        return await("window.onOriginalRestored&&window.onOriginalRestored(\"r-1\",");
    }

    @Test public void anOriginalIsRestoredFromTheStorageHostWhenItsHashMatches() throws Exception {
        File photos = new File(served.getRoot(), "photos");
        photos.mkdirs();
        byte[] body = "原件内容".getBytes(java.nio.charset.StandardCharsets.UTF_8);
        Files.write(new File(photos, "a.jpg").toPath(), body);
        String sha = sha256(body);
        start();
        bridge.setLocalAccountScope("garratix-room-account-u1");
        String ok = restore("https://garratix-test.aliyuncs.com/photos/a.jpg", sha);
        // The metadata JSON lies between the first comma, right after "r-1", and the final closing
        // parenthesis; its id is the content hash.
        JSONObject meta = new JSONObject(ok.substring(ok.indexOf(',') + 1, ok.length() - 1));
        assertEquals(sha, meta.getString("id"));
        assertTrue(bridge.listOriginals().contains(sha));
        RecordingWebView.SCRIPTS.clear();
        // Replacing every occurrence of the first hex digit by a or b gives a different hash of
        // the same length, and the mismatch answers null.
        String wrong = sha.replace(sha.charAt(0), sha.charAt(0) == 'a' ? 'b' : 'a');
        assertTrue(restore("https://garratix-test.aliyuncs.com/photos/a.jpg", wrong).endsWith(",null)"));
        RecordingWebView.SCRIPTS.clear();
        // The same file fetched under the update host's name instead of the storage host's also
        // answers null.
        assertTrue(restore("https://updates.example/photos/a.jpg", sha).endsWith(",null)"));
    }
}
