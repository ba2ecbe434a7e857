package com.zalnetix.SharedAlbumViewer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import com.zalnetix.SharedAlbumViewer.Model.Album;
import com.zalnetix.SharedAlbumViewer.Utils.AlbumUtils;
import com.zalnetix.SharedAlbumViewer.Utils.Utils;
import com.parse.ParseAnalytics;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.net.UnknownHostException;

/**
 * Shows one album's photos, or every photo of a group owner. Flickr and 500px URLs are re-fetched
 * over HTTP on each open. Other URLs are parsed by DownloadAlbumInfo.
 */
public class PhotoGridActivity extends Activity {

	private static final String TAG = "PhotoGridActivity";

	protected static final String ALBUM_ROW_ID = "album_row_id";
	protected static final String ALBUM_TITLE = "album_title";
	protected static final String ALBUM_SIZE = "album_size";
	protected static final String ALBUM_OWNER = "album_owner";
	protected static final String ALBUM_URL = "album_url";

	private View pd;
	private PhotoGridAdapter mAdapter;
	private long mAlbumRowId;
	private String mTitle, mUrl, mOwner;
	private int mCount;
	private boolean mCancel = false;
	private boolean mIsGroup = false;
	/**
	 * A single toast built on the application context is reused, so a new message replaces the
	 * text of the one showing.
	 */
	Toast toast = Toast.makeText(SharedAlbumApplication.getInstance(), "", Toast.LENGTH_LONG);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.photos);

		ParseAnalytics.trackEventInBackground("Album Opens");
		SharedAlbumApplication.sTrack = SharedAlbumApplication.sTrack + "Album opens.\n";

		Bundle b = getIntent().getExtras();
		// The launching intent must carry these extras. Without any extras b is null and this line
		// throws.
		mAlbumRowId = b.getLong(ALBUM_ROW_ID);
		mTitle = b.getString(ALBUM_TITLE);
		mCount = b.getInt(ALBUM_SIZE);
		mOwner = b.getString(ALBUM_OWNER);
		mUrl = b.getString(ALBUM_URL);

		pd = findViewById(R.id.progress);

		GridView grid = (GridView) findViewById(R.id.photos);

		// Set photo tile width and height
		AlbumUtils.updateTileSize(this);
		grid.setColumnWidth(AlbumUtils.getTileSize());

		// Grid list adapter
		// if is Group, list all photos in the group
		SharedPreferences sp = SharedAlbumApplication.getInstance().getSharedPreferences("group", Context.MODE_PRIVATE);
		// The group flag is stored in the "group" preferences under the owner name, and is false
		// when absent.
		mIsGroup = sp.getBoolean(mOwner, false);

		if (mIsGroup) {
			mAdapter = new PhotoGridAdapter(this, mOwner);
			Utils.titleSetup(this, mOwner, getString(R.string.groups) + " (" + mCount + ")");
		} else {
			mAdapter = new PhotoGridAdapter(this, mAlbumRowId);
			Utils.titleSetup(this, mOwner, mTitle + " (" + mCount + ")");
		}

		grid.setAdapter(mAdapter);
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				Intent i = new Intent(PhotoGridActivity.this, GalleryViewActivity.class);
				// The gallery gets the same row id and owner that the adapter was built from, plus
				// the tapped grid index.
				i.putExtra(ALBUM_ROW_ID, mAlbumRowId);
				i.putExtra(GalleryViewActivity.PHOTO_POSITION, position);
				i.putExtra(ALBUM_OWNER, mOwner);
				startActivity(i);
			}
		});

		// refresh Flickr and 500px album details (always force refresh)
		if (mUrl.contains("500px.com") || mUrl.contains("flickr.com"))
			refreshStream();

		// If album already has photos, download new info
		else {
			// Only albums that already have photos are refreshed here. An empty list is loaded by
			// onResume, which runs right after onCreate.
			if (mAdapter.getCount() > 0){
				(new DownloadAlbumInfo(mUrl)).execute();
				pd.setVisibility(View.VISIBLE);
			}
		}
	}


	/**
	 * Downloads mUrl and hands the response to the parser for its owner. The callbacks run off the
	 * main thread, so view changes go through runOnUiThread. The spinner is hidden on both success
	 * and failure.
	 */
	private void refreshStream() {
		pd.setVisibility(View.VISIBLE);

		final OkHttpClient client = new OkHttpClient();

		final Call call = client.newCall(new Request.Builder().url(mUrl).tag(this).build());
		call.enqueue(new Callback() {
			@Override
			public void onFailure(Request request, IOException e) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						pd.setVisibility(View.GONE);
					}
				});
			}

			@Override
			public void onResponse(final Response response) throws IOException {
				// For owners other than "Flickr" and "500px" nothing is parsed, but the list still
				// reloads.
				// A refresh that throws still hides the spinner.
				try {
					if (mOwner.equals("Flickr"))
						AlbumUtils.refreshFlickrAlbum(mTitle, mUrl, response);
					else if (mOwner.equals("500px"))
						AlbumUtils.refresh500pxAlbum(mTitle, mUrl, response);
				} finally {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							pd.setVisibility(View.GONE);
							mAdapter.reloadPhotos();
						}
					});
				}
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// Clearing the flag lets the pending-album chain in onPostExecute continue.
		mCancel = false;

		// Flickr and 500px albums are refreshed in onCreate
		if (mUrl.contains("500px.com") || mUrl.contains("flickr.com"))
			return;
		// if is Group, load detail for 1st pending album
		// if not a group and list is empty, load album detail
		if ( mIsGroup && mAdapter.getPendingAlbums().size() > 0) {
			(new DownloadAlbumInfo(mAdapter.getPendingAlbums().get(0).getAlbumUrl())).execute();
			// Only the first pending album is started here. Each finished task starts the next
			// one.
			pd.setVisibility(View.VISIBLE);
		} else if ( mAdapter.getCount() == 0) {
			(new DownloadAlbumInfo(mUrl)).execute();
			pd.setVisibility(View.VISIBLE);
		}
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onPause() {
		// This stops the chain after the current task. A task already running still finishes and
		// updates the views.
		mCancel = true;
		super.onPause();
	}

	@Override
	public void finish() {
		// Pass result back to the caller
		setResult(Activity.RESULT_OK);
		// RESULT_OK is set on every finish, including the back button.
		super.finish();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.slideshow, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		boolean result = false;
		switch (item.getItemId()) {
		case R.id.slideshow:
			Intent i = new Intent(this, GalleryViewActivity.class);
			i.putExtra(ALBUM_ROW_ID, mAlbumRowId);
			i.putExtra(GalleryViewActivity.PHOTO_POSITION, 0);
			i.putExtra(GalleryViewActivity.SLIDESHOW, true);
			i.putExtra(ALBUM_OWNER, mOwner);
			startActivity(i);
			result = true;
			break;

		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		GridView grid = (GridView) findViewById(R.id.photos);
		AlbumUtils.updateTileSize(this);
		// Tile size depends on screen width, so it is recomputed when the configuration changes
		// without a restart.
		grid.setColumnWidth(AlbumUtils.getTileSize());
	}


	/**
	 * Download album info. This async task takes the album url in its
	 * constructor and parses the album page, either as an XML feed or as
	 * an HTML page, to extract album metadata.
	 *
	 * Result : 0 or a positive count from the parser, -1 for a locked album,
	 * -2 when there is no data connection.
	 *
	 */
	private class DownloadAlbumInfo extends AsyncTask<Void, Void, Integer> {

		private final String mAlbumUrl;
		private static final String TAG = "Download album info: ";
		private boolean mIsXML;

		public DownloadAlbumInfo(String albumUrl) {
			mAlbumUrl = albumUrl;
			// The XML feed is chosen only by the "data/feed/api" substring in the URL.
			mIsXML = (albumUrl.contains("data/feed/api"));
		}

		@Override
		protected Integer doInBackground(Void... params) {
			int result = 0;

			// check first whether we have active data connection
			if (!AlbumUtils.hasDataConnection())
				result = -2;
			else {
				if (mIsXML) {
					// wait for up to 2.5s for a token
					int trials = 5;
					while (SharedAlbumApplication.getInstance().sIsFetchingToken && trials > 0) {
						trials--;
						try {
							// An interruption is only logged and the loop goes on. After 5 × 500
							// ms it proceeds whether or not the token arrived.
							Thread.sleep(500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}

					// XML album feed
					// try every account in case url for the current account
					// is
					// not working
					for (String token : SharedAlbumApplication.getInstance().sTokens.values()) {
						String url = mAlbumUrl;
						// The token is added as a query parameter. For example,
						// "…/album?kind=photo" becomes "…/album?kind=photo&access_token=T".
						if (mAlbumUrl.contains("?"))
							url += "&access_token=" + token;
						else
							url += "?access_token=" + token;
						try {
							result = AlbumUtils.parseAlbumPageXML(url);
						} catch (Exception e) {
							// A failing account falls through to the next token. The first parse
							// that does not throw ends the method.
							continue;
						}
						// if there is no exception, break out of the loop
						return result;
					}
					// when there is no token, still try to find anything out
					try {
						// This is reached when there are no tokens and also when every token
						// threw.
						result = AlbumUtils.parseAlbumPageXML(mAlbumUrl);
					} catch (Exception e) {
						// As for an album page: an unknown host means no connection, any other
						// failure a locked album.
						result = e instanceof UnknownHostException ? -2 : -1;
					}
				} else
					// HTML page
					result = AlbumUtils.parseAlbumPageHTML(Uri.parse(mAlbumUrl));
			}
			return result;
		}

		@Override
		protected void onPostExecute(Integer response) {
			// The list is reloaded before any message so that rows already saved appear.
			mAdapter.reloadPhotos();
			pd.setVisibility(View.GONE);

			// Positive counts show no message.
			switch (response) {
			case -1:
				toast.setText(R.string.locked_album);
				toast.show();
				Log.v(TAG, getString(R.string.locked_album));
				break;
			case 0:
				toast.setText(R.string.not_album);
				toast.show();
				Log.v(TAG, getString(R.string.not_album));
				break;
			case -2:
				toast.setText(R.string.no_connection);
				toast.show();
				Log.v(TAG, getString(R.string.no_connection));
				break;
			}
			// Handle pending albums, start task again
			if (mAdapter.getPendingAlbums().size() > 0 && !mCancel) {
				(new DownloadAlbumInfo(mAdapter.getPendingAlbums().get(0).getAlbumUrl())).execute();
				// In group mode reloadPhotos above has just refilled the pending list. The chain
				// stops when it is empty or when the activity has paused.
				pd.setVisibility(View.VISIBLE);
			}
		}
	}
}
