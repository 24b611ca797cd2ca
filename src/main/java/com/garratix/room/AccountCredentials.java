/*
 * Keeps raw session text per origin in the private "account_sessions" preferences and runs passkey
 * sign-in or registration through Credential Manager, answering each request through a string
 * callback. Only the latest request is wanted: request cancels any earlier one and records its own
 * CancellationSignal in inFlight. finish and fail answer only while inFlight still holds the
 * signal they were given, and they clear it before calling back, so each request answers at most
 * once. A passkey response is passed on as re-serialized JSON, and every other answered outcome
 * becomes an object with one error code.
 */
package com.garratix.room;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.CancellationSignal;

import androidx.core.content.ContextCompat;
import androidx.credentials.CreateCredentialResponse;
import androidx.credentials.CreatePublicKeyCredentialRequest;
import androidx.credentials.CreatePublicKeyCredentialResponse;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.GetPublicKeyCredentialOption;
import androidx.credentials.PublicKeyCredential;
import androidx.credentials.exceptions.CreateCredentialCancellationException;
import androidx.credentials.exceptions.CreateCredentialException;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.NoCredentialException;

import java.util.function.Consumer;

import org.json.JSONObject;

/**
 * Keeps the page's account sessions in private storage, one per origin, and runs its passkey
 * requests through Android's Credential Manager.
 */
final class AccountCredentials {
    private final Activity activity;
    private final SharedPreferences sessions;
    /**
     * Signal of the one request whose answer is still wanted; null when none is pending.
     */
    private CancellationSignal inFlight;

    AccountCredentials(Activity activity) {
        this.activity = activity;
        sessions = activity.getSharedPreferences("account_sessions", Context.MODE_PRIVATE);
    }

    /** Stores the raw session text for the origin; true once it is written. */
    boolean save(String origin, String raw) {
        if (origin == null || raw == null) return false;
        // commit writes synchronously and returns whether the write reached storage, and that
        // result is what the caller gets.
        return sessions.edit().putString(origin, raw).commit();
    }

    /** The session stored for exactly this origin, or null. */
    String load(String origin) {
        // There is no prefix or host matching, so an origin that was never saved, or null, gives
        // null.
        return origin == null ? null : sessions.getString(origin, null);
    }

    /** Removes every stored session. */
    void clear() {
        // Drops all origins at once, not only the current page's.
        sessions.edit().clear().commit();
    }

    /**
     * Runs a passkey sign-in ("get") or registration ("create") with the page's WebAuthn options.
     * The callback gets the credential's response JSON, or an object with an error code.
     */
    void request(String action, String options, Consumer<String> callback) {
        // Cancelling first makes the earlier request's signal stale, so the inFlight checks in
        // finish and fail drop its late callbacks.
        cancel();
        CancellationSignal signal = new CancellationSignal();
        // Each callback below compares this local signal against inFlight, so a newer request that
        // replaces the field silences this one.
        inFlight = signal;
        try {
            CredentialManager manager = CredentialManager.create(activity);
            if ("get".equals(action)) {
                GetCredentialRequest request = new GetCredentialRequest.Builder()
                        .addCredentialOption(new GetPublicKeyCredentialOption(options)).build();
                manager.getCredentialAsync(activity, request, signal, ContextCompat.getMainExecutor(activity),
                        new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
                            @Override public void onResult(GetCredentialResponse response) {
                                // A credential that is not a passkey yields null, which finish
                                // turns into "failed".
                                finish(signal, callback, response.getCredential() instanceof PublicKeyCredential
                                        ? ((PublicKeyCredential) response.getCredential())
                                                .getAuthenticationResponseJson() : null);
                            }

                            @Override public void onError(GetCredentialException error) {
                                fail(signal, callback, error instanceof GetCredentialCancellationException
                                        ? "cancelled" : error instanceof NoCredentialException
                                        ? "no_credential" : "failed");
                            }
                        });
            } else if ("create".equals(action)) {
                manager.createCredentialAsync(activity, new CreatePublicKeyCredentialRequest(options),
                        signal, ContextCompat.getMainExecutor(activity),
                        new CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException>() {
                            @Override public void onResult(CreateCredentialResponse response) {
                                finish(signal, callback, response instanceof CreatePublicKeyCredentialResponse
                                        ? ((CreatePublicKeyCredentialResponse) response)
                                                .getRegistrationResponseJson() : null);
                            }

                            @Override public void onError(CreateCredentialException error) {
                                fail(signal, callback, error instanceof CreateCredentialCancellationException
                                        ? "cancelled" : "failed");
                            }
                        });
            } else {
                // Answered synchronously, before request returns, because inFlight still holds
                // this signal.
                fail(signal, callback, "invalid_request");
            }
        } catch (IllegalArgumentException | NullPointerException badOptions) {
            fail(signal, callback, "invalid_request");
        } catch (RuntimeException unavailable) {
            fail(signal, callback, "failed");
        }
    }

    /** Cancels the request still in flight; it answers nothing afterwards. */
    void cancel() {
        CancellationSignal signal = inFlight;
        inFlight = null;
        // The field is read and cleared before cancelling, so the cancelled request's callbacks
        // find a mismatch and answer nothing.
        if (signal != null) signal.cancel();
    }

    /** A response that is not a passkey's JSON object counts as failed. */
    private void finish(CancellationSignal signal, Consumer<String> callback, String json) {
        try {
            // Parsing rejects null and any text that is not one JSON object, and toString
            // re-serializes it compactly. This runs before the stale check, so a failure still
            // passes through fail's own check.
            String result = new JSONObject(json).toString();
            if (inFlight != signal) return;
            inFlight = null;
            callback.accept(result);
        } catch (Exception invalid) {
            fail(signal, callback, "failed");
        }
    }

    private void fail(CancellationSignal signal, Consumer<String> callback, String code) {
        if (inFlight != signal) return;
        inFlight = null;
        // JSONObject.quote adds the quotes and escaping, so "cancelled" becomes
        // {"error":"cancelled"}.
        callback.accept("{\"error\":" + JSONObject.quote(code) + "}");
    }
}
