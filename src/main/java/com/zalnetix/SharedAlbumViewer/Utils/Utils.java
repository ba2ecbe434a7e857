package com.zalnetix.SharedAlbumViewer.Utils;

import android.app.ActionBar;
import android.app.Activity;

/**
 * Screen helpers shared by the activities.
 */
public class Utils {

	/**
	 * Sets the screen's title, with the owner beside it as the action bar's subtitle.
	 */
	public static void titleSetup(Activity activity, String owner, String title) {
		activity.setTitle(title);
		ActionBar bar = activity.getActionBar();
		if (bar != null)
			bar.setSubtitle(owner);
	}
}
