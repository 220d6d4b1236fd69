// Stand-in for Google Sign-In's GoogleSignIn entry point. There is no Google service here: the
// signed-in identity is a test identity read from the system property
// "calveno.signin.google.email". When it is set, the sign-in result is an account whose ID token is
// "stub-google:<email>"; when it is unset or empty, the result fails with an ApiException
// (SIGN_IN_REQUIRED).
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {

    static final String EMAIL_PROPERTY = "calveno.signin.google.email";

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient();
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String email = System.getProperty(EMAIL_PROPERTY);
        if (email == null || email.isEmpty()) {
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.SIGN_IN_REQUIRED)));
        }
        return Tasks.forResult(new GoogleSignInAccount("stub-google:" + email));
    }
}
