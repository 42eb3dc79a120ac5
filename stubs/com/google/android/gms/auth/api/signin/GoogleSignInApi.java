package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

/**
 * Stand-in for Play services' GoogleSignInApi (Google sign-in is not rebuilt here): the calls
 * behind Auth.GoogleSignInApi, and the action and extras of the sign-in screen's intent.
 */
public interface GoogleSignInApi {

    String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    String EXTRA_SERVER_CLIENT_ID = "serverClientId";
    String EXTRA_REQUEST_EMAIL = "requestEmail";

    Intent getSignInIntent(GoogleApiClient client);

    GoogleSignInResult getSignInResultFromIntent(Intent data);

    PendingResult<Status> signOut(GoogleApiClient client);
}
