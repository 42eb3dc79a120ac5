package com.google.android.gms.auth.api;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

/**
 * Stand-in for Play services' Auth entry point (Google sign-in is not rebuilt here). The sign-in
 * screen is the host's part: getSignInIntent asks for it, carrying the requested options, and its
 * answer (the result Intent of that activity) carries the account in the extras named by
 * GoogleSignInAccount; getSignInResultFromIntent reads them back, and no account means no success.
 */
public final class Auth {

    public static final Api<GoogleSignInOptions> GOOGLE_SIGN_IN_API = new Api<GoogleSignInOptions>("Auth.GOOGLE_SIGN_IN_API");

    public static final GoogleSignInApi GoogleSignInApi = new GoogleSignInApi() {
        @Override
        public Intent getSignInIntent(GoogleApiClient client) {
            Intent intent = new Intent(ACTION_SIGN_IN);
            intent.setPackage("com.google.android.gms");
            GoogleSignInOptions options = client.getOptions(GOOGLE_SIGN_IN_API);
            if (options != null) {
                intent.putExtra(EXTRA_SERVER_CLIENT_ID, options.getServerClientId());
                intent.putExtra(EXTRA_REQUEST_EMAIL, options.isEmailRequested());
            }
            return intent;
        }

        @Override
        public GoogleSignInResult getSignInResultFromIntent(Intent data) {
            if (data == null || data.getStringExtra(GoogleSignInAccount.EXTRA_ID) == null) {
                return new GoogleSignInResult(null);
            }
            GoogleSignInAccount account = new GoogleSignInAccount(
                    data.getStringExtra(GoogleSignInAccount.EXTRA_ID),
                    data.getStringExtra(GoogleSignInAccount.EXTRA_DISPLAY_NAME),
                    data.getStringExtra(GoogleSignInAccount.EXTRA_EMAIL),
                    data.getStringExtra(GoogleSignInAccount.EXTRA_ID_TOKEN));
            return new GoogleSignInResult(account);
        }

        @Override
        public PendingResult<Status> signOut(GoogleApiClient client) {
            // Signs nothing out and reports success at once; Play services clears the account
            // asynchronously.
            return new PendingResult<Status>(new Status(0));
        }
    };

    private Auth() {
    }
}
