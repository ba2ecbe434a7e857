/*
 * Full-screen photo viewer built on an AlbumViewPager fed by GalleryImageAdapter, with a
 * slideshow, wallpaper setting, caption toggling and a rotation lock. onCreate reads the album,
 * owner, start position and slideshow flag from the intent and wires the buttons. onResume
 * rebuilds the adapter, resets the per-page mLoaded flags and restarts the slideshow timer;
 * onPause cancels the timer and drops the adapter. The adapter reports each finished image through
 * setLoadingComplete, and the slideshow runnable and wallpaper button act only on pages whose flag
 * is set. Indicator reads getCount and getCurrent to draw the position bar.
 */
package com.zalnetix.SharedAlbumViewer;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalnetix.SharedAlbumViewer.Utils.FastBitmapDrawable;
import com.parse.ParseAnalytics;

import java.util.ArrayList;
import java.util.List;

public class GalleryViewActivity extends Activity {
	public static final String SLIDESHOW = "SLIDESHOW";
	protected static final String PHOTO_POSITION = "PHOTO_POSITION";
	/**
	 * Slideshow delay between pages in milliseconds; it is also the delay before the slideshow
	 * ends after the last photo.
	 */
	private static final long INTERVAL = 5000;
	private GalleryImageAdapter mAdapter;
	/**
	 * Index the slideshow shows next; onPageSelected keeps it at selectedIndex+1.
	 */
	private int mNextItem = 0;
	private ImageButton mSlideshowBn;
	private Indicator mIndicator;
	private long mAlbumRowId = 0;
	/**
	 * Index of the page on screen, which Indicator reads through getCurrent.
	 */
	int selectedIndex;
	private TextView mCaptionText;
	private AlbumViewPager mPager = null;
	private boolean mIsSlideshow = false;
	private String mOwner;
	private View mProgressBar;
	private ImageButton mWallpaperBn;
	/**
	 * One flag per photo, true once its large image has loaded; onResume sizes it to the adapter's
	 * count.
	 */
	private List<Boolean> mLoaded = new ArrayList<Boolean>();
	private ImageButton mCaptionBn;
	private ImageButton mRotateBn;
	/**
	 * True while the activity pins the orientation itself; the rotate button toggles it.
	 */
	private boolean mLockRotate = false;

	@Override
	protected void onDestroy() {
	    	super.onDestroy();
		SharedAlbumApplication.sTrack += "Finish GalleryView.\n";
	}
	   
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gallery);
		
		ParseAnalytics.trackEventInBackground("Gallery Opens");
		SharedAlbumApplication.sTrack += "Gallery opens.\n";
		
		Bundle bundle = getIntent().getExtras();
		// The intent must carry extras, since the bundle is used without a check.
		mAlbumRowId = bundle.getLong(PhotoGridActivity.ALBUM_ROW_ID);
		mOwner = bundle.getString(PhotoGridActivity.ALBUM_OWNER);
		
		selectedIndex = bundle.getInt(PHOTO_POSITION);
		mIsSlideshow = bundle.getBoolean(SLIDESHOW);
		mSlideshowBn = (ImageButton)findViewById(R.id.slideshow_button);

		// The keep-screen-on flag follows the slideshow state here and in every start and stop
		// path.
		if (mIsSlideshow) {
		    mSlideshowBn.setImageResource(R.drawable.ic_action_pause);
		    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else {
		    mSlideshowBn.setImageResource(R.drawable.ic_action_play);
		    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		mSlideshowBn.setOnClickListener(onClickSlideshowBn);
		 
		// show wall paper
		mWallpaperBn = (ImageButton)findViewById(R.id.wallpaper_button);
		mWallpaperBn.setOnClickListener(onClickWallpaperBn);
		mProgressBar = findViewById(R.id.loading);
				
		mIndicator = (Indicator)findViewById(R.id.indicator);

		mCaptionText = (TextView)findViewById(R.id.photo_caption);
		mCaptionBn = (ImageButton)findViewById(R.id.caption_button);
		// Tapping the caption hides it and shows the caption button; tapping that button reverses
		// this.
		mCaptionText.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mCaptionBn.setVisibility(View.VISIBLE);
				mCaptionText.setVisibility(View.GONE);
				Toast.makeText(GalleryViewActivity.this, R.string.hide_caption, Toast.LENGTH_SHORT).show();
			}
		    });
		mCaptionBn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
			    mCaptionBn.setVisibility(View.INVISIBLE);
			    mCaptionText.setVisibility(View.VISIBLE);
			    Toast.makeText(GalleryViewActivity.this, R.string.show_caption, Toast.LENGTH_SHORT).show();
			}
		    });

		mRotateBn = (ImageButton)findViewById(R.id.rotate_button);
		mRotateBn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
			    
			    SharedAlbumApplication.sTrack += "Rotate bn clicked.\n";
			    DisplayMetrics metrics = new DisplayMetrics();
			    getWindowManager().getDefaultDisplay().getMetrics(metrics);
			    int w = metrics.widthPixels;
			    int h = metrics.heightPixels;

			    // When locked, orientation goes back to the sensor and the lock icon matches the
			    // current shape. Otherwise the current orientation is pinned and the autorotate
			    // icon, which offers to unlock, is shown.
			    if(mLockRotate) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
				mLockRotate = false;
				// change icon
				boolean isLandscape = w > h;
				updateLockIcon(isLandscape);
			    } else {
				mLockRotate = true;
				Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
				int rotation = display.getRotation();
				
				// portrait and screen width<screen height or landscape and screen width > screen height
				if(((rotation==Surface.ROTATION_0 || rotation==Surface.ROTATION_180) && h>w) ||
				   ((rotation==Surface.ROTATION_90 || rotation==Surface.ROTATION_270) && w>h)) {
				    // device's natural orientation is portrait
				    if(rotation==Surface.ROTATION_90) {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				    } else if(rotation==Surface.ROTATION_270) {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
				    } else if(rotation==Surface.ROTATION_0) {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				    } else if(rotation==Surface.ROTATION_180) {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
				    }
				} else {
				    // device's natural orientation is landscape
				    if(rotation==Surface.ROTATION_90) {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
				    } else if(rotation==Surface.ROTATION_270) {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				    } else if(rotation==Surface.ROTATION_0) {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				    } else if(rotation==Surface.ROTATION_180) {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
				    }
				}
				mRotateBn.setImageResource(R.drawable.ic_autorotate);
			    }
			}
		    });

	}
	 
	@Override
	protected void onResume() {
	    	super.onResume();
		// The adapter is rebuilt on each resume because onPause drops it, which also reloads the
		// photo list from the database.
		mAdapter = new GalleryImageAdapter(this, mAlbumRowId, mOwner);
		mPager = (AlbumViewPager)findViewById(R.id.photo_pager);
		mPager.setAdapter(mAdapter);
		mPager.setCurrentItem(selectedIndex);
		mPager.setOnPageChangeListener(mListener);
		
		String cp = mAdapter.getPhoto(selectedIndex).getCaption();
		mCaptionText.setText(cp);
		
		// Reset to all false, one slot per photo, because the new adapter's pages are created and
		// loaded afresh.
		mLoaded.clear();
		for(int i=0; i<mAdapter.getCount(); i++) {
		    mLoaded.add(false);
		}
		
		// The slideshow continues from the page after the one selected.
		mNextItem = selectedIndex+1;
		if (mIsSlideshow) {
		    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		    handler.postDelayed(showNextRunnable, INTERVAL);
		} else {
		    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		
		// check rotate lock	
		final int DEFAULT_ACCELEROMETER_ROTATION = -1;
		// A missing setting reads as -1, which counts as locked just like 0; only 1 means
		// auto-rotate is on.
		boolean systemOrientationLocked = Settings.System.getInt(getContentResolver(), 
									 Settings.System.ACCELEROMETER_ROTATION, DEFAULT_ACCELEROMETER_ROTATION)
		    == 1 ? false : true; // 1 = auto-rotate enabled
		// Once the rotate button has been used, the requested orientation is no longer
		// unspecified, so mLockRotate keeps its own value instead of taking the system setting.
		if(getRequestedOrientation()==ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
		    mLockRotate = systemOrientationLocked;
		    if(mLockRotate)
			mRotateBn.setImageResource(R.drawable.ic_autorotate);
		    else
			mRotateBn.setImageResource(R.drawable.ic_lock_port);
		}
	}
	    
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	    Log.v("GalleryView", newConfig.toString());
	    mCurrentOrientation = newConfig.orientation;
	    // Refreshes the lock icon for the new shape; updateLockIcon leaves it alone while locked.
	    boolean isLandscape = mCurrentOrientation == Configuration.ORIENTATION_LANDSCAPE;
	    updateLockIcon(isLandscape);
	}

    private void updateLockIcon(boolean isLandscape) {
	// The lock icons appear only while unlocked, offering to pin the current orientation; while
	// locked the autorotate icon stays.
	if(isLandscape) {
			
	    if(!mLockRotate)
		mRotateBn.setImageResource(R.drawable.ic_lock_land);
	} else {
	    // portrait
	    if(!mLockRotate)
		mRotateBn.setImageResource(R.drawable.ic_lock_port);
	}
    }

    private int mCurrentOrientation;
    
	@Override
	protected void onPause() {
	    	super.onPause();
		mNextItem = mPager.getCurrentItem();
		// While the adapter is null, getCount returns 0, so Indicator draws nothing until onResume
		// builds a new one.
		mAdapter = null; // release image loaded
		    
		if (handler != null) {
		    // Only the pending step is cancelled; mIsSlideshow stays true, so onResume restarts
		    // the timer.
		    if(mIsSlideshow) {
			handler.removeCallbacks(showNextRunnable);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		    }
		}
	}


	boolean mPageEnd;
	/**
	 * Created with the activity on the main thread, so posted runnables run on the UI thread and
	 * may touch views.
	 */
	private Handler handler = new Handler();

	private Runnable showNextRunnable = new Runnable() {
		    public void run() {
			// There are three cases in order. Past the end, the slideshow stops without moving. If
			// the next page's image has not loaded, it is rechecked every 500 ms. Otherwise the
			// pager moves and the next step is scheduled.
			if (mNextItem>=mAdapter.getCount()) {
			    // stop slideshow
			    mIsSlideshow = false;
			    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			    mSlideshowBn.setImageResource(R.drawable.ic_action_play);
							
			} else if(mNextItem<mLoaded.size()&&mLoaded.get(mNextItem)==false) {
			    // wait half a second and recheck
			    handler.postDelayed(showNextRunnable, 500);
			} else {
			    // display next
			    int theItem = mNextItem;
			    if (theItem<mAdapter.getCount()) { 
				// setCurrentItem fires onPageSelected, which sets selectedIndex and advances
				// mNextItem to theItem+1 for the next run.
				mPager.setCurrentItem(theItem, true);
			    }
			    
			    // On the last photo, no further page step is posted; the slideshow ends INTERVAL
			    // later, so the last image shows as long as the others. With 10 photos, theItem 9
			    // is not below 9, so the end step is posted.
			    if(theItem<mAdapter.getCount()-1) {
				// start next runnable
				handler.postDelayed(showNextRunnable, INTERVAL);
			    } else {
				// show all the last one image, stop slide show
				handler.postDelayed(new Runnable() {
					public void run() {
					    mIsSlideshow = false;
					    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					    mSlideshowBn.setImageResource(R.drawable.ic_action_play);
					    
					}
				    }, INTERVAL);
			    }
			}
		    }
		};

    public void setLoadingComplete(int position) {
	// Called by GalleryImageAdapter when a page's large image finishes; the position must lie
	// within mLoaded, which onResume sizes to the photo count.
	mLoaded.set(position, true);
    }


	View.OnClickListener onClickWallpaperBn = new View.OnClickListener() { 
		    public void onClick(View v) {
			// The size check covers an empty list. The flag check means the task reads the page
			// only after its large image replaced the thumbnail.
			if(mLoaded.size()>selectedIndex && mLoaded.get(selectedIndex)) {
			    mWallpaperBn.setVisibility(View.INVISIBLE);
			    mProgressBar.setVisibility(View.VISIBLE);
			    Toast.makeText(getApplicationContext(), "Changing wallpaper...", Toast.LENGTH_LONG).show();
			    new SetWallpaperTask().execute();
			    SharedAlbumApplication.sTrack += "Set wallpaper.\n";
			} else {
			    Toast.makeText(getApplicationContext(), "loading image", Toast.LENGTH_SHORT).show();
			}
		    }
		};
		
		
	/**
	 * Field initializers run when onClick constructs the task on the UI thread, so the bitmap is
	 * taken from the current page's view before the background work starts; that page's drawable
	 * must be a FastBitmapDrawable.
	 */
	private class SetWallpaperTask extends AsyncTask<Void, Void, String> {
		
		ImageView imageView = (ImageView)mPager.findViewWithTag(selectedIndex);
		Bitmap bmpImg = ((FastBitmapDrawable)imageView.getDrawable()).getBitmap();
		    
		@Override
		protected String doInBackground(Void... params) { 
		    WallpaperManager wpm = WallpaperManager.getInstance(getApplicationContext());
		    String stringToShow = null;
		    
		    if (wpm==null) {
			stringToShow = getString(R.string.wallpaper_not_supported);
		    } else {
			try {
			    wpm.setBitmap(bmpImg);
			} catch (Exception e) {
			    e.printStackTrace();
			    return getString(R.string.wallpaper_failed);
			}				    
			stringToShow = getString(R.string.wallpaper_changed);
			    
		    }
		    return stringToShow;
		}
		    
		@Override
		protected void onPostExecute(String stringToShow) {
		    // Back on the UI thread, the result is shown and the button returns in place of the
		    // progress indicator, undoing what onClick hid.
		    Toast.makeText(getApplicationContext(), stringToShow, Toast.LENGTH_LONG).show();
		    mWallpaperBn.setVisibility(View.VISIBLE);
		    mProgressBar.setVisibility(View.INVISIBLE);
		}
	}

		    

    View.OnClickListener onClickSlideshowBn = new View.OnClickListener() {
	    public void onClick(View view) {
		if (mIsSlideshow) {
		    mSlideshowBn.setImageResource(R.drawable.ic_action_play);
		    if (handler != null) {
			// Also drops the pending end-of-slideshow step.
			handler.removeCallbacksAndMessages(null);
		    }
		    mIsSlideshow = false;
		    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		    SharedAlbumApplication.sTrack += "Slideshow stops.\n";
		} else {
		    // Starting while on the last photo, where mNextItem equals the count (10 with 10
		    // photos on index 9), shows only a notice.
		    if (mNextItem == mAdapter.getCount()) {
			Toast.makeText(GalleryViewActivity.this, R.string.slideshow_end, Toast.LENGTH_SHORT).show();
		    } else {
			mSlideshowBn.setImageResource(R.drawable.ic_action_pause);
			// The first step comes after a full INTERVAL, so the current photo stays on screen
			// that long.
			handler.postDelayed(showNextRunnable, INTERVAL);
			mIsSlideshow = true;
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			SharedAlbumApplication.sTrack += "Slideshow starts.\n";
		    }
		}
	    }
	};

    private ViewPager.OnPageChangeListener mListener = new ViewPager.OnPageChangeListener() {
		 public void onPageSelected (int position) {
		     // Manual swipes move the slideshow too: its next slide is always the one after the
		     // page now shown.
		     selectedIndex = position;
		     mNextItem = selectedIndex+1;
		     mIndicator.invalidate();
		     String cp = mAdapter.getPhoto(selectedIndex).getCaption();
				
		     mCaptionText.setText(cp);
		 }

		 public void onPageScrollStateChanged (int state) {
		     if ((mAdapter != null) && selectedIndex == mAdapter.getCount() - 1) {
			 mPageEnd = true;
		     }
		 }

		 public void onPageScrolled (int position, float positionOffset, int positionOffsetPixels) {
		 }
    };
	
   public int getCount() {
	// Returns 0 between onPause and onResume, when the adapter is dropped, which makes Indicator
	// skip drawing.
	if (mAdapter != null) 
	    return mAdapter.getCount();
	else
	    return 0;
   }
   public int getCurrent() {
	return selectedIndex;
   }


}
