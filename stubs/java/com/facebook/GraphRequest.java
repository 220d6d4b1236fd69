// Stand-in for the Facebook Android SDK's GraphRequest: only the "me" request. No Graph API is
// reached; executeAsync answers on the main looper with the identity behind the stand-in access
// token ("stub-facebook:<email>"): {"id": <email>, "email": <email>}.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private static final String TOKEN_PREFIX = "stub-facebook:";

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters;

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public void executeAsync() {
        final JSONObject me = new JSONObject();
        String token = accessToken == null ? "" : accessToken.getToken();
        if (token.startsWith(TOKEN_PREFIX)) {
            String email = token.substring(TOKEN_PREFIX.length());
            try {
                me.put("id", email);
                me.put("email", email);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onCompleted(me, new GraphResponse());
            }
        });
    }
}
