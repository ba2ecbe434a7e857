package com.zalnetix.SharedAlbumViewer;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The gallery's pager. ViewPager asks each page's canScrollHorizontally before it turns the page,
 * and ImageViewTouch answers true while a zoomed photo can still pan that way.
 */
public class AlbumViewPager extends ViewPager {

	public AlbumViewPager(Context context) {
		super(context);
	}

	public AlbumViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
