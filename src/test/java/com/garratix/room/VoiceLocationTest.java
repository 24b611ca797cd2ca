/*
 * Tests voice input and location requests made through the bridge, which answer the page with
 * receiveVoiceInputEvent and receiveLocation scripts. Voice input asks for RECORD_AUDIO, drives a
 * SpeechRecognizer through ShadowSpeechRecognizer, and sends one event per step tagged with
 * request id and account scope. A location request asks for permission, sends the fix with its
 * address pending, then sends a second script once the Places geocoder shadow answers. idle() and
 * settle() run before checks that depend on queued work.
 */
package com.garratix.room;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSpeechRecognizer;

@RunWith(RobolectricTestRunner.class)
public class VoiceLocationTest extends AppHarness {
    /**
     * Prefixes of the guarded page calls, which await matches and payload strips.
     */
    private static final String VOICE = "window.receiveVoiceInputEvent&&window.receiveVoiceInputEvent(";
    private static final String LOCATION = "window.receiveLocation&&window.receiveLocation(";

    /**
     * The match is on a text prefix, so the event must list requestId, accountScope and type first
     * and in this order.
     */
    private JSONObject voice(String type) throws Exception {
        return payload(VOICE, await(VOICE + "{\"requestId\":\"v1\",\"accountScope\":\"guest\",\"type\":\"" + type + "\""));
    }

    @Test public void voiceInputAsksForTheMicrophoneRecordsAndDeliversTheTranscript() throws Exception {
        start();
        // Registers a service for RecognitionService.SERVICE_INTERFACE so the device resolves a
        // speech recognizer.
        ResolveInfo service = new ResolveInfo();
        service.serviceInfo = new ServiceInfo();
        service.serviceInfo.packageName = "com.example.speech";
        service.serviceInfo.name = "Recognizer";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(RecognitionService.SERVICE_INTERFACE), service);
        bridge.setLocalAccountScope("guest");
        // Without RECORD_AUDIO the bridge first reports a permission event and requests the
        // permission with code 24.
        bridge.startVoiceInput("v1", 60_000);
        voice("permission");
        assertEquals(24, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf((Application) activity.getApplicationContext()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Granting the permission and then delivering the result starts recognition.
        activity.onRequestPermissionsResult(24, new String[]{Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_GRANTED});
        SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        ShadowSpeechRecognizer speech = shadowOf(recognizer);
        // The recognizer is asked for zh-CN.
        assertEquals("zh-CN", speech.getLastRecognizerIntent().getStringExtra("android.speech.extra.LANGUAGE"));
        speech.triggerOnReadyForSpeech(new Bundle());
        voice("recording_started");
        // A second request while v1 is recording is refused with code busy.
        bridge.startVoiceInput("v2", 5000);
        idle();
        assertTrue(await(VOICE + "{\"requestId\":\"v2\"").contains("\"code\":\"busy\""));
        // Finishing reports stopped and that a transcript is still to come.
        bridge.finishVoiceInput("v1");
        idle();
        assertTrue(voice("stopped").getBoolean("awaitingTranscript"));
        Bundle results = new Bundle();
        // The transcript arrives with its spaces trimmed, and the recognizer is destroyed after
        // it.
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of(" 明天买菜 ")));
        speech.triggerOnResults(results);
        assertEquals("明天买菜", voice("transcript").getString("text"));
        assertTrue(speech.isDestroyed());
        // Clearing here lets the final check see only events from the cancelled session.
        RecordingWebView.SCRIPTS.clear();
        bridge.startVoiceInput("v1", 5000);
        idle();
        SpeechRecognizer second = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        // Cancelling destroys the second recognizer, and a late callback from it sends nothing to
        // the page.
        bridge.cancelVoiceInput("v1");
        idle();
        assertTrue(shadowOf(second).isDestroyed());
        shadowOf(second).triggerOnReadyForSpeech(new Bundle());
        assertTrue(RecordingWebView.SCRIPTS.stream().noneMatch(s -> s.startsWith(VOICE)));
    }

    /** A geocoder that knows the test's places; Robolectric's answers per Geocoder instance. */
    @Implements(Geocoder.class)
    public static class Places {
        /**
         * Static, so the test sets the answer before the app creates its Geocoder and every
         * instance sees it.
         */
        static List<Address> addresses = List.of();

        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        @Implementation
        protected void getFromLocation(double latitude, double longitude, int max, Geocoder.GeocodeListener listener) {
            listener.onGeocode(addresses);
        }
    }

    @Config(shadows = Places.class)
    @Test public void aLocationFixIsDeliveredThenItsAddress() throws Exception {
        start();
        bridge.setLocalAccountScope("guest");
        shadowOf((Application) activity.getApplicationContext()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager manager = activity.getSystemService(LocationManager.class);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Admin area and locality are both 上海市, and the expected address 上海市南京东路 holds that
        // repeated part once, followed by the street.
        Address address = new Address(Locale.SIMPLIFIED_CHINESE);
        address.setAdminArea("上海市");
        address.setLocality("上海市");
        address.setThoroughfare("南京东路");
        Places.addresses = List.of(address);
        bridge.requestLocation("l1");
        idle();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(31.23);
        fix.setLongitude(121.47);
        fix.setAccuracy(12f);
        fix.setTime(1000);
        shadowOf(manager).simulateLocation(fix);
        settle();
        // Two location scripts are expected: the fix with addressStatus pending, then the same
        // request with the address resolved.
        List<String> sent = RecordingWebView.SCRIPTS.stream().filter(s -> s.startsWith(LOCATION)).toList();
        assertEquals(2, sent.size());
        JSONObject first = payload(LOCATION, sent.get(0));
        assertEquals(31.23, first.getDouble("latitude"), 1e-9);
        assertEquals("pending", first.getString("addressStatus"));
        JSONObject second = payload(LOCATION, sent.get(1));
        assertEquals("上海市南京东路", second.getString("address"));
        assertEquals("resolved", second.getString("addressStatus"));
    }

    @Test public void aDeniedPermissionOrNoProviderEndsTheRequest() throws Exception {
        start();
        bridge.requestLocation("l1");
        idle();
        // Without a location permission the bridge requests one with code 23, and the denial ends
        // the request with permission_denied.
        assertEquals(23, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(23, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(LOCATION + "{\"requestId\":\"l1\",\"error\":\"permission_denied\"})", await(LOCATION));
        RecordingWebView.SCRIPTS.clear();
        // With the coarse permission granted but both GPS and network providers off, the request
        // ends as unavailable.
        shadowOf((Application) activity.getApplicationContext()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager manager = activity.getSystemService(LocationManager.class);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        bridge.requestLocation("l2");
        assertEquals(LOCATION + "{\"requestId\":\"l2\",\"error\":\"unavailable\"})", await(LOCATION));
    }
}
