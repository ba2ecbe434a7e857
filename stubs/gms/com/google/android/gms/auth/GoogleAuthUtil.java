// Stand-in for Google Play services sign-in (com.google.android.gms.auth), which is not served as
// a jar: a plain replacement with only the members that the app calls.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;

import java.io.IOException;

public final class GoogleAuthUtil {
    /** Action of the consent intent that a missing token asks for. */
    public static final String ACTION_CONSENT = "com.google.android.gms.auth.CONSENT";

    private GoogleAuthUtil() {
    }

    /**
     * Answers with the auth token that Android's AccountManager holds for this account and scope;
     * where it holds none, the user's consent is needed.
     */
    public static String getToken(Context context, Account account, String scope)
            throws IOException, GoogleAuthException {
        String token = AccountManager.get(context).peekAuthToken(account, scope);
        if (token == null) {
            Intent consent = new Intent(ACTION_CONSENT)
                    .putExtra(AccountManager.KEY_ACCOUNT_NAME, account.name)
                    .putExtra(AccountManager.KEY_AUTHTOKEN, scope);
            throw new UserRecoverableAuthException("Consent needed for " + scope, consent);
        }
        return token;
    }
}
