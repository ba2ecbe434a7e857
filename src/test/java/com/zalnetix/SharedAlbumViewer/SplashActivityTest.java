/*
 * Checks the splash screen's handling of the contacts permission. It asks unless the permission is
 * granted or was denied five times, and counts each denial or cancelled request in the
 * "permission" preferences. Each of these paths then starts AlbumGridActivity and finishes.
 */
package com.zalnetix.SharedAlbumViewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SplashActivityTest extends AppTest {

    private static void assertStartsMainScreen(SplashActivity splash) {
        Intent next = shadowOf(splash).getNextStartedActivity();
        // Every case ends the same way: the main screen starts and the splash finishes.
        assertEquals(AlbumGridActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    private int denials() {
        return app.getSharedPreferences("permission", 0).getInt("deny_count", 0);
    }

    @Test
    public void grantedPermissionGoesStraightToTheMainScreen() {
        grantContacts();
        assertStartsMainScreen(Robolectric.setupActivity(SplashActivity.class));
    }

    @Test
    public void denialsAndCancelsAreCountedAndTheAppGoesOn() {
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        assertEquals(Manifest.permission.READ_CONTACTS, shadowOf(splash).getLastRequestedPermission().requestedPermissions[0]);
        // A denial for request code 1 raises deny_count from 0 to 1.
        splash.onRequestPermissionsResult(1, new String[] { Manifest.permission.READ_CONTACTS },
                new int[] { PackageManager.PERMISSION_DENIED });
        assertEquals(1, denials());
        assertStartsMainScreen(splash);

        SplashActivity cancelled = Robolectric.setupActivity(SplashActivity.class);
        // Empty arrays, as a cancelled request delivers, count as a denial too, making 2.
        cancelled.onRequestPermissionsResult(1, new String[0], new int[0]);
        assertEquals(2, denials());
        assertStartsMainScreen(cancelled);
    }

    @Test
    public void afterFiveDenialsItNoLongerAsks() {
        // With a stored count of 5, no permission request is made at all.
        app.getSharedPreferences("permission", 0).edit().putInt("deny_count", 5).commit();
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        assertEquals(null, shadowOf(splash).getLastRequestedPermission());
        assertStartsMainScreen(splash);
    }
}
