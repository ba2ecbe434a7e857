// Stand-in for Google Play services sign-in: see GoogleAuthUtil.
package com.google.android.gms.auth;

import android.content.Intent;

/** Google Play services are missing, old or disabled; the status code tells which. */
public class GooglePlayServicesAvailabilityException extends UserRecoverableAuthException {
    private final int mConnectionStatusCode;

    public GooglePlayServicesAvailabilityException(int connectionStatusCode, String message, Intent intent) {
        super(message, intent);
        mConnectionStatusCode = connectionStatusCode;
    }

    public int getConnectionStatusCode() {
        return mConnectionStatusCode;
    }
}
