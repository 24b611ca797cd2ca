/*
 * Robolectric tests that call the account methods of MainActivity's bridge through AppHarness and
 * read the scripts it sends back to the page.
 */
package com.garratix.room;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccountTest extends AppHarness {
    @Test public void aSessionLoadsBackForItsOriginOnlyUntilCleared() {
        start();
        assertTrue(bridge.saveAccountSession("https://a.example", "{\"token\":\"t1\"}"));
        assertEquals("{\"token\":\"t1\"}", bridge.loadAccountSession("https://a.example"));
        // Lookup is by exact origin, so another origin gets nothing.
        assertNull(bridge.loadAccountSession("https://b.example"));
        bridge.clearAccountSession();
        assertNull(bridge.loadAccountSession("https://a.example"));
    }

    @Test public void aCredentialRequestIsAnsweredWithItsRequestId() {
        start();
        // Under Robolectric no passkey is found, so a well-formed get is expected to answer
        // no_credential.
        bridge.accountCredential("req-1", "get", "{\"challenge\":\"AAAA\",\"rpId\":\"garratix.local\"}");
        assertEquals("window.receiveAuthCredential&&window.receiveAuthCredential(\"req-1\",{\"error\":\"no_credential\"})",
                await("window.receiveAuthCredential"));
        // Cleared so await matches the next reply, not the previous one.
        RecordingWebView.SCRIPTS.clear();
        bridge.accountCredential("req-2", "delete", "{}");
        assertEquals("window.receiveAuthCredential&&window.receiveAuthCredential(\"req-2\",{\"error\":\"invalid_request\"})",
                await("window.receiveAuthCredential"));
        RecordingWebView.SCRIPTS.clear();
        // Options that are not JSON are answered as invalid_request rather than failed.
        bridge.accountCredential("req-3", "get", "not json");
        assertEquals("window.receiveAuthCredential&&window.receiveAuthCredential(\"req-3\",{\"error\":\"invalid_request\"})",
                await("window.receiveAuthCredential"));
    }

    @Test public void aRequestWithAMalformedIdGetsNoReply() {
        start();
        bridge.accountCredential("bad id!", "get", "{\"challenge\":\"AAAA\"}");
        // settle lets worker jobs finish first, so the absence of a reply is not checked too
        // early.
        settle();
        assertTrue(RecordingWebView.SCRIPTS.stream().noneMatch(s -> s.contains("receiveAuthCredential")));
    }
}
