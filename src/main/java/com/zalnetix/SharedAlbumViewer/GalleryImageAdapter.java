/*
 * Supplies the pages of a ViewPager photo gallery. The constructor loads the photo list once from
 * AlbumDataSource: it takes every photo of a group owner or the photos of one album, chosen by a
 * flag in the "group" preferences. Each page is an ImageViewTouch that ImageLoader fills
 * asynchronously. When the large image is not yet on disk, a cached thumbnail is shown first and
 * the large one is requested once it arrives. Each finished large load is reported to the hosting
 * GalleryViewActivity through setLoadingComplete, and each page view carries its position as a tag
 * so the activity can find it later.
 */
package com.zalnetix.SharedAlbumViewer;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;

import com.zalnetix.SharedAlbumViewer.Model.Album;
import com.zalnetix.SharedAlbumViewer.Model.AlbumDataSource;
import com.zalnetix.SharedAlbumViewer.Model.Photo;
import com.zalnetix.SharedAlbumViewer.Utils.ImageViewTouch;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class GalleryImageAdapter extends PagerAdapter {
	private final Context mContext;
	private final List<Photo> mPhotos;	
	private final AlbumDataSource mData;
	/**
	 * Handed to getAllPhotosForOwner for group albums and exposed through getPendingAlbums; this
	 * class adds nothing to it for single albums.
	 */
	private List<Album> mPending = new ArrayList<Album> ();

	DisplayImageOptions options;
	DisplayImageOptions options_thumbnail;
	
	public GalleryImageAdapter(Context context, long albumId, String owner) {
		mContext = context;
		mData = new AlbumDataSource(mContext);
		// The data source is opened only for the photo query and closed right after, so the
		// adapter keeps the resulting list rather than an open connection.
		mData.open();
		SharedPreferences sp = SharedAlbumApplication.getInstance().getSharedPreferences("group", Context.MODE_PRIVATE);
		// The owner string itself is the preference key; a missing key counts as a non-group
		// album.
		boolean isGroup = sp.getBoolean(owner, false);
		if(isGroup) {
			// gallery view for group album
			mPhotos = mData.getAllPhotosForOwner(owner, mPending);
		}
		else {
			mPhotos = mData.getPhotosInAlbum(albumId);
		}
		mData.close();
		// Full-size options cache on disk only, so large bitmaps are not held in memory, and
		// stretch the image to the exact target size.
		options = new DisplayImageOptions.Builder()
			.showImageOnFail(R.drawable.ic_action_error)
			.cacheInMemory(false)
			.cacheOnDisk(true)
			.considerExifParams(true)
			.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
			.bitmapConfig(Bitmap.Config.ARGB_8888)
			.build();
		
		// thumbnail, show quicly
		options_thumbnail = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.mipmap.photo_album)
			.showImageOnFail(R.drawable.ic_action_error)
			.cacheInMemory(true)
			.cacheOnDisk(true)
			.considerExifParams(true)
			.bitmapConfig(Bitmap.Config.ARGB_8888)
			.build();
	}

	public List<Album> getPendingAlbums() {
	    return mPending;
	}

	@Override
	public Object instantiateItem (View collection, int position) {
	    ImageViewTouch imageView = new ImageViewTouch(mContext, null);
	    
	    final int index = position;
	    
	    // Whether the s1024 image is already on disk decides whether the thumbnail step is needed.
	    final File file = DiskCacheUtils.findInCache(mPhotos.get(index).getPhotoUrl("s1024"), ImageLoader.getInstance().getDiskCache());
        if (file == null) {
            // Not cached: the s350 thumbnail is shown first, memory-cached and with a placeholder
            // while loading. Only in its completion callback does the s1024 load start into the
            // same view, so the thumbnail stays visible until the large image replaces it.
            ImageLoader.getInstance().displayImage(mPhotos.get(position).getPhotoUrl("s350"),imageView,options_thumbnail, new SimpleImageLoadingListener() {
		@Override
		public void onLoadingComplete(String imageUri, View view,
				Bitmap loadedBitmap) {
		    ((ImageViewTouch)view).setFitToScreen(true);
		      
		    // try fit screen
		    DisplayMetrics metrics = new DisplayMetrics();
		    ((Activity) mContext).getWindowManager().getDefaultDisplay().getMetrics(metrics);
		    
		    int width = loadedBitmap.getWidth();
		    int height = loadedBitmap.getHeight();
		    if(width>0 && height>0) {
			float ratio_w = (float)metrics.widthPixels / (float)loadedBitmap.getWidth();
			float ratio_h = (float)metrics.heightPixels / (float)loadedBitmap.getHeight();
			
			float ratio = Math.min(ratio_w, ratio_h);
			// The cast truncates ratio alone before multiplying, so the scale is a whole number.
			// With a 1080x1920 screen and a 350x263 thumbnail, min(3.09, 7.30) becomes 3, giving
			// 1050x789. A bitmap wider than the screen truncates to 0, and a factor of 2 is used
			// instead.
			if( ((int)ratio*loadedBitmap.getWidth()==0) ||((int)ratio*loadedBitmap.getHeight()==0)) {
			    ratio = 2;
			}
			
			((ImageView)view).setImageBitmap(Bitmap.createScaledBitmap(loadedBitmap, (int)ratio*loadedBitmap.getWidth(), (int)ratio*loadedBitmap.getHeight(), true));
		    }
		    
		    SimpleImageLoadingListener lsn = new SimpleImageLoadingListener() {
			
			// Runs when the large image arrives. It marks this position loaded in the activity,
			// which the slideshow and the wallpaper button wait for, so mContext must be a
			// GalleryViewActivity.
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedBitmap) {
			    // Caps both sides at 2048 while keeping the aspect ratio. For a 4000x3000 bitmap,
			    // the ratio is min(2048/3000, 2048/4000) = 0.512, and after the -1 the result is
			    // 2047x1535.
			    if (loadedBitmap.getHeight() > 2048 || loadedBitmap.getWidth() > 2048) {
				float ratio = Math.min((float)2048/(float)loadedBitmap.getHeight(), (float)2048/(float)loadedBitmap.getWidth());
				Bitmap smallbmp = Bitmap.createScaledBitmap(loadedBitmap, (int)(loadedBitmap.getWidth()*ratio)-1, (int)(loadedBitmap.getHeight()*ratio)-1, true);
				((ImageView)view).setImageBitmap(smallbmp);
			    }
			    ((GalleryViewActivity) mContext).setLoadingComplete(index);
			}
		    };
		    ImageLoader.getInstance().displayImage(mPhotos.get(index).getPhotoUrl("s1024"),imageView,options, lsn);
		}
	    });
        } else {
            ImageLoader.getInstance().displayImage(mPhotos.get(index).getPhotoUrl("s1024"),imageView,options, new SimpleImageLoadingListener() {
		@Override
		public void onLoadingComplete(String imageUri, View view,
					      Bitmap loadedBitmap) {
		    // Same cap as the follow-up load in the thumbnail path; the loaded flag is set whether
		    // or not the bitmap was shrunk.
		    if (loadedBitmap.getHeight() > 2048 || loadedBitmap.getWidth() > 2048) {
			float ratio = Math.min((float)2048/(float)loadedBitmap.getHeight(), (float)2048/(float)loadedBitmap.getWidth());
			Bitmap smallbmp = Bitmap.createScaledBitmap(loadedBitmap, (int)(loadedBitmap.getWidth()*ratio)-1, (int)(loadedBitmap.getHeight()*ratio)-1, true);
			((ImageView)view).setImageBitmap(smallbmp);
		    }
		    ((GalleryViewActivity) mContext).setLoadingComplete(index);
		}
	    });
        }
	    
	    // The tag lets the activity's wallpaper task find this page with
	    // findViewWithTag(selectedIndex).
	    imageView.setTag(Integer.valueOf(position));
	    ((ViewPager) collection).addView(imageView, 0);
	        
	       
	    // The view itself is the page key, which isViewFromObject relies on.
	    return imageView;
	}
	    
	@Override
	public int getCount() {
		return mPhotos.size();
	}
	    
	public Photo getPhoto(int position) {
	    // Out-of-range positions, such as any position in an empty album, yield an empty Photo
	    // instead of throwing.
	    return mPhotos.size() > position ? mPhotos.get(position) : new Photo();
	}
	 
	@Override
	public boolean isViewFromObject(View view, Object object) {
		    return view == object;
	}

	@Override
	public Parcelable saveState() {
	    // Returning null means no pager state is saved for restoring.
	    return null;
	}
	
	@Override
	    public void destroyItem (View container, int position, Object object) {
	    // Only removes the view from the pager; the activity's loaded flag for this position stays
	    // set.
	    ImageView imageView = (ImageView) object;
	   	  
	    ((ViewPager) container).removeView(imageView);
	}
}
