// Stand-in for Google Play services sign-in: see GoogleAuthUtil.
package com.google.android.gms.auth;

import android.content.Intent;

/** A failure the user can mend through the intent it carries. */
public class UserRecoverableAuthException extends GoogleAuthException {
    private final Intent mIntent;

    public UserRecoverableAuthException(String message, Intent intent) {
        super(message);
        mIntent = intent;
    }

    public Intent getIntent() {
        return mIntent == null ? null : new Intent(mIntent);
    }
}
