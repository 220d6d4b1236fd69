// Stand-in for Google Sign-In's GoogleSignInApi (reached as Auth.GoogleSignInApi): only signOut,
// which has nothing to revoke here and answers Status.RESULT_SUCCESS.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public class GoogleSignInApi {

    public PendingResult<Status> signOut(GoogleApiClient client) {
        return new PendingResult<>(Status.RESULT_SUCCESS);
    }
}
