// Stand-in for Google Play services (com.google.android.gms.common): a plain dialog that says
// the services are not available; there is nothing here to install or update.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

public final class GooglePlayServicesUtil {
    private GooglePlayServicesUtil() {
    }

    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        return new AlertDialog.Builder(activity)
                .setMessage("Google Play services are not available (status " + errorCode + ")")
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
