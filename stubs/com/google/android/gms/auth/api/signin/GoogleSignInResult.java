package com.google.android.gms.auth.api.signin;

/**
 * Stand-in for Play services' GoogleSignInResult (Google sign-in is not rebuilt here): the account
 * the sign-in screen answered with, successful only when there is one.
 */
public class GoogleSignInResult {

    private final GoogleSignInAccount account;

    public GoogleSignInResult(GoogleSignInAccount account) {
        this.account = account;
    }

    public boolean isSuccess() {
        return account != null;
    }

    public GoogleSignInAccount getSignInAccount() {
        return account;
    }
}
