// Stand-in for Google Sign-In's GoogleSignInAccount: the signed-in account handed back by the
// stand-in GoogleSignIn. Its ID token is "stub-google:<email>", which the backend stand-in accepts.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {

    private final String idToken;

    GoogleSignInAccount(String idToken) {
        this.idToken = idToken;
    }

    public String getIdToken() {
        return idToken;
    }
}
