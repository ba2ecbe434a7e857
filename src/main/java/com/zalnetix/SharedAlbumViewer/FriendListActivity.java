/*
 * Shows the contacts who have public albums and lets the user tick some of them. Without the
 * contacts permission it only offers a button that opens this app's settings page and then closes.
 * Otherwise a FriendListAdapter fills the list and calls updateProgress back as each feed arrives.
 * The refresh button reloads the list, and the update button stores the ticked owners in the
 * application's sSelectedOwners, sets RESULT_OK and finishes. Each step and count is appended to
 * the application's sTrack text.
 */
package com.zalnetix.SharedAlbumViewer;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.zalnetix.SharedAlbumViewer.Model.Owner;

public class FriendListActivity extends Activity {
	private static final String TAG = "FriendListActivity";
	private FriendListAdapter mAdapter;
	private int tokens;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getResources().getString(R.string.albums_of_friends));
        
        // The permission is checked only here. The settings button finishes this activity, so a
        // grant made there is seen only by a new instance.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
        	setContentView(R.layout.nofriend);
        	findViewById(R.id.button).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
					// The package name is written out, so it must match the app's package for the
					// settings page to open on this app.
					intent.setData(Uri.parse("package:com.zalnetix.SharedAlbumViewer"));
					startActivity(intent);
					finish();
				}
			});
        } else {
        	setContentView(R.layout.friends);
        	// Decremented each time a refresh reaches 100%, and the summary line is logged when it
        	// reaches zero. Each refresh counts down from here again.
        	tokens = SharedAlbumApplication.getInstance().sTokens.size();
        	SharedAlbumApplication.sTrack += "Show FriendList.\n";
        	
        	mAdapter = new FriendListAdapter(this);
        	
        	ListView friends = (ListView)findViewById(R.id.friends);
        	friends.setAdapter(mAdapter);
        	friends.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Tapping a row flips the selected flag on the shared Owner object, and the
					// redraw sets the row's checkbox from that flag in getView.
					Owner owner = (Owner)mAdapter.getItem(position);
					owner.selected = !owner.selected;
					
					mAdapter.notifyDataSetChanged();
				}
			});
        	
        	final Button update = (Button)findViewById(R.id.update);
        	update.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View view) {
					// The button is disabled before finishing, so a second tap can't store the
					// selection twice.
					update.setEnabled(false);
					// getSelected collects only from the rows being shown, so a ticked owner that
					// the filter hides is not passed on.
					SharedAlbumApplication.getInstance().sSelectedOwners = mAdapter.getSelected();
					SharedAlbumApplication.sTrack += String.format("Selected %d friends.\n", mAdapter.getSelected().size());
					FriendListActivity.this.setResult(Activity.RESULT_OK);
					finish();
				}
			});
        	// With false, filter keeps only named owners with at least one album. It runs from the
        	// adapter's handler, after onCreate returns.
        	mAdapter.setFilter(false);
        	
        	final ProgressBar progress = (ProgressBar)findViewById(R.id.progress);
        	progress.setMax(100);
        	
        	Button refresh = (Button)findViewById(R.id.refresh);
        	refresh.setOnClickListener(new OnClickListener() {		
    			@Override
    			public void onClick(View v) {
    				// Resets the countdown so that a new refresh logs its summary after as many
    				// completions as there are tokens.
    				tokens = SharedAlbumApplication.getInstance().sTokens.size();
    				mAdapter.reload();
    				
    				Button b = (Button)v;
    				b.setEnabled(false);
    				progress.setVisibility(View.VISIBLE);
    				// Both buttons stay off until updateProgress reports 100.
    				findViewById(R.id.update).setEnabled(false);
    				((Button)findViewById(R.id.update)).setText(R.string.searching);
    				
    				SharedAlbumApplication.sTrack += "Start refresh friends.\n";
    			}
    	    });
    		
        }
    }
    
    @Override
    protected void onStop() {
    	// mAdapter is null when the permission was missing. cancel stops the adapter's contact
    	// scan between rows and then drops its pending feed requests.
    	if (mAdapter != null) {
    		mAdapter.cancel();
    	}
    	
    	super.onStop();
    }
    
    /**
     * Called from the adapter's handler on the main thread with a value from 0 to 100. Below 100
     * it keeps both buttons off and shows the percent on the update button.
     */
    public void updateProgress(int percent) {
    	findViewById(R.id.refresh).setEnabled(false);
    	findViewById(R.id.update).setEnabled(false);
		((Button)findViewById(R.id.update)).setText(getString(R.string.searching) + percent + "%");
    	findViewById(R.id.progress).setVisibility(View.VISIBLE);
    	ProgressBar progress = (ProgressBar)findViewById(R.id.progress);
    	progress.setProgress(percent);
    	
    	if (percent == 100) {
    		// At 100 the bar is reset and hidden and both buttons come back.
    		progress.setProgress(0);
    		findViewById(R.id.refresh).setEnabled(true);
    		findViewById(R.id.progress).setVisibility(View.GONE);
    		findViewById(R.id.update).setEnabled(true);
        	((Button)findViewById(R.id.update)).setText(R.string.update);
        	
        	tokens--;
        	if (tokens == 0) {
        		SharedAlbumApplication.sTrack += String.format("Refresh friend list complete: Get %d friends with %d albums.\n", mAdapter.getCount(), mAdapter.getTotalAlbumsCount());
        	}
    	}
    }
}
