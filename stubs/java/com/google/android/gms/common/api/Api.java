// Stand-in for Google Play services' Api (play-services-base is not on the class path): a key for
// an API added to a GoogleApiClient, typed by the options it takes.
package com.google.android.gms.common.api;

public final class Api<O> {

    public Api() {
    }
}
