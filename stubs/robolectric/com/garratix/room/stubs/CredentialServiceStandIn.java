// Stand-in for the device's credential service (a sign-in service, not rebuilt here): a
// Robolectric shadow of android.credentials.CredentialManager, registered in
// robolectric.properties. Under Robolectric the real service never answers; this one answers
// every request as a device with no passkey provider would: no credential to sign in with, and
// nowhere to register a new one.
package com.garratix.room.stubs;

import android.content.Context;
import android.credentials.CreateCredentialException;
import android.credentials.CreateCredentialRequest;
import android.credentials.CreateCredentialResponse;
import android.credentials.CredentialManager;
import android.credentials.GetCredentialException;
import android.credentials.GetCredentialRequest;
import android.credentials.GetCredentialResponse;
import android.os.CancellationSignal;
import android.os.OutcomeReceiver;

import java.util.concurrent.Executor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = CredentialManager.class, minSdk = 34)
public class CredentialServiceStandIn {
    @Implementation
    protected void getCredential(Context context, GetCredentialRequest request,
            CancellationSignal cancellationSignal, Executor executor,
            OutcomeReceiver<GetCredentialResponse, GetCredentialException> callback) {
        executor.execute(() -> callback.onError(new GetCredentialException(
                GetCredentialException.TYPE_NO_CREDENTIAL, "No credential is available")));
    }

    @Implementation
    protected void createCredential(Context context, CreateCredentialRequest request,
            CancellationSignal cancellationSignal, Executor executor,
            OutcomeReceiver<CreateCredentialResponse, CreateCredentialException> callback) {
        executor.execute(() -> callback.onError(new CreateCredentialException(
                CreateCredentialException.TYPE_NO_CREATE_OPTIONS, "No provider can create it")));
    }
}
