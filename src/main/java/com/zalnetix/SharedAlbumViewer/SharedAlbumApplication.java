/*
 * Process-wide application object that sets up shared services once at launch and holds state that
 * the activities share. onCreate stores the singleton first, so getInstance works for everything
 * that runs later, then deletes a legacy image cache once, configures the image loader and
 * registers Parse. The token map and the fetching flag are read from background threads, for
 * example by the album download task that polls sIsFetchingToken before trying each stored token.
 */
package com.zalnetix.SharedAlbumViewer;

import android.accounts.Account;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.support.multidex.MultiDexApplication;

import com.zalnetix.SharedAlbumViewer.Model.Owner;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.parse.Parse;

import java.io.File;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class SharedAlbumApplication extends MultiDexApplication {
	/**
	 * Plain-text trail of app events; activities append a line to it.
	 */
	public static String sTrack = "";

	public Set<Owner> sSelectedOwners = new HashSet<Owner>();
	/**
	 * Concurrent map, because background download tasks iterate over the tokens while other code
	 * may update them.
	 */
	public Map<Account, String> sTokens = new ConcurrentHashMap<Account, String>();
	public boolean sIsFetchingToken = false;
	public boolean sPromptForToken = false;

	private static SharedAlbumApplication sInstance;

	/**
	 * Returns null until onCreate has run.
	 */
	public static SharedAlbumApplication getInstance() {
		return sInstance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		sInstance = this;

		// clear old cache
		clearOldCache();

		// Create global configuration and initialize ImageLoader with this configuration
		initImageLoader(getApplicationContext());

		// register parse
		Parse.initialize(this, "YOUR_PARSE_APPLICATION_ID", "YOUR_PARSE_CLIENT_KEY");

		sTrack = sTrack + "App launched.\n";
	}

	private void initImageLoader(Context context) {
		int memClass = ((ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
		// The memory cache gets one eighth of the per-app memory class, in bytes; a memory class
		// of 64 gives 1024*1024*64/8 = 8,388,608 bytes.
		int cacheSize = 1024 * 1024 * memClass / 8;

		// The disk cache is capped at 200 MB, and LIFO ordering loads the most recently requested
		// images first, such as tiles just scrolled into view.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context).threadPriority(Thread.NORM_PRIORITY - 1)
				.memoryCache(new LruMemoryCache(cacheSize)).memoryCacheSize(cacheSize)
				.diskCacheFileNameGenerator(new Md5FileNameGenerator()).diskCacheSize(200 * 1024 * 1024)
				.tasksProcessingOrder(QueueProcessingType.LIFO).build();
		ImageLoader.getInstance().init(config);
	}

	private void clearOldCache() {
		// Any exception is swallowed, so a failed cleanup never stops launch; if it fails before
		// the commit, the flag stays unset and the next launch tries again.
		try {
			// Check whether the old cache was already cleared
			SharedPreferences prefs = getSharedPreferences("rated", MODE_PRIVATE);
			// False means the legacy directory has not been removed yet; once the flag is stored,
			// later launches skip the deletion.
			boolean newcache = prefs.getBoolean("newcache", false);

			// Delete the old cache if it exists
			if (!newcache) {
				File oldCacheDir = getDiskCacheDir(this, "cached_images");
				if (oldCacheDir.exists() && oldCacheDir.isDirectory())
					deleteRecursive(oldCacheDir);

				// Mark the old cache as cleared
				SharedPreferences.Editor ed = prefs.edit();
				ed.putBoolean("newcache", true);
				ed.commit();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Deletes children first, because File.delete does not remove a non-empty directory.
	 */
	void deleteRecursive(File fileOrDirectory) {
		if (fileOrDirectory.isDirectory()) {
			for (File child : fileOrDirectory.listFiles())
				deleteRecursive(child);
		}

		fileOrDirectory.delete();
	}

	/**
	 * Uses the external cache when external storage is mounted or built in, otherwise the internal
	 * cache directory.
	 */
	private File getDiskCacheDir(Context context, String uniqueName) {
		// Check if media is mounted or storage is built-in, if so, use the
		// external cache dir. Otherwise use internal cache dir
		final String cachePath = (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
				|| !isExternalStorageRemovable()) ? getExternalCacheDir(context).getPath()
						: context.getCacheDir().getPath();

		return new File(cachePath + File.separator + uniqueName);
	}

	@SuppressLint("NewApi")
	private boolean isExternalStorageRemovable() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
			return Environment.isExternalStorageRemovable();
		return true;
	}

	@SuppressLint("NewApi")
	private File getExternalCacheDir(Context context) {
		if (hasExternalCacheDir())
			return context.getExternalCacheDir();

		// Before Froyo we need to construct the external cache dir ourselves
		final String cacheDir = "/Android/data/" + context.getPackageName() + "/cache/";
		return new File(Environment.getExternalStorageDirectory().getPath() + cacheDir);
	}

	private boolean hasExternalCacheDir() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;
	}

}
