/*
 * Asks for the contacts permission before opening the album grid, and stops asking once the user
 * has denied it five times. The deny count lives in the "permission" preferences, and each answer
 * that is not a grant increments it. Either answer then launches the app, so the splash layout
 * shows only while a request is open.
 */
package com.zalnetix.SharedAlbumViewer;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

public class SplashActivity extends Activity {

	private static final int REQUEST_READ_CONTACTS = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_CONTACTS)
				!= PackageManager.PERMISSION_GRANTED) {
			// Stop asking after 5 denials
			SharedPreferences prefs = getSharedPreferences("permission", MODE_PRIVATE);
			int previousDeny = prefs.getInt("deny_count", 0);
			// At a count of 5 or more the request is skipped and the grid opens at once.
			if (previousDeny >= 5)
				launchApp();
			else {
				// Request permission
				ActivityCompat.requestPermissions(this, new String[] { android.Manifest.permission.READ_CONTACTS },
						REQUEST_READ_CONTACTS);
				// show splash
				setContentView(R.layout.activity_splash);
			}
		} else {
			// there has been a permission given
			launchApp();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
		case REQUEST_READ_CONTACTS: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// permission was granted
			} else {
				// permission denied, 5 times only
				SharedPreferences prefs = getSharedPreferences("permission", MODE_PRIVATE);
				// A cancelled request arrives with empty arrays and is counted as a denial too.
				int previousDeny = prefs.getInt("deny_count", 0);
				SharedPreferences.Editor ed = prefs.edit();
				ed.putInt("deny_count", previousDeny + 1);
				ed.commit();
			}
			launchApp();
		}
			break;
		}

	}

	private void launchApp() {
		Intent i = new Intent();
		i.setClass(SplashActivity.this, AlbumGridActivity.class);
		startActivity(i);
		// Finishing removes the splash from the back stack, so Back from the grid does not return
		// here.
		finish();
	}

}
