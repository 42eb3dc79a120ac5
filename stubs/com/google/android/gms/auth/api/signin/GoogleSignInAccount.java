package com.google.android.gms.auth.api.signin;

/**
 * Stand-in for Play services' GoogleSignInAccount (Google sign-in is not rebuilt here): the
 * signed-in user, and the extras of the sign-in screen's answer that carry it.
 */
public class GoogleSignInAccount {

    public static final String EXTRA_ID = "googleSignInAccount.id";
    public static final String EXTRA_DISPLAY_NAME = "googleSignInAccount.displayName";
    public static final String EXTRA_EMAIL = "googleSignInAccount.email";
    public static final String EXTRA_ID_TOKEN = "googleSignInAccount.idToken";

    private final String id;
    private final String displayName;
    private final String email;
    private final String idToken;

    /**
     * Public here; Play services has no public constructor.
     */
    public GoogleSignInAccount(String id, String displayName, String email, String idToken) {
        this.id = id;
        this.displayName = displayName;
        this.email = email;
        this.idToken = idToken;
    }

    public String getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getEmail() {
        return email;
    }

    public String getIdToken() {
        return idToken;
    }
}
