// Stand-in for the Facebook Android SDK's AccessToken: the token of the stand-in login,
// "stub-facebook:<email>". The current token is set by a successful LoginButton login and cleared
// by LoginManager.logOut().
package com.facebook;

public final class AccessToken {

    private static AccessToken current;

    private final String token;

    public AccessToken(String token) {
        this.token = token;
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        current = accessToken;
    }

    public String getToken() {
        return token;
    }
}
