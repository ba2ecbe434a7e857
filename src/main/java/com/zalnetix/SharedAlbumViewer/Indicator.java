/*
 * Draws a position bar along the bottom edge: a thin line across the full width, then a thicker
 * segment marking the current page. It reads the page count and current index from its context, so
 * it must be hosted in a GalleryViewActivity.
 */
package com.zalnetix.SharedAlbumViewer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

public class Indicator extends View {
    
    private Context mContext;
    Paint paint = new Paint();
    
    public Indicator (Context context) {
	super (context);
	mContext = context;
    }
    public Indicator (Context context, AttributeSet attrs) {
	super (context, attrs);
	mContext = context;
    }
    public Indicator (Context context, AttributeSet attrs, int defStyle) {
	super (context, attrs, defStyle);
	mContext = context;
    }

    @Override
    public void onDraw (Canvas canvas) {
	GalleryViewActivity gp = ((GalleryViewActivity)mContext);
			
	int count = gp.getCount();
	if (count == 0) return;
	int current = gp.getCurrent();
	    
	int w = canvas.getWidth();
	int h = this.getHeight();
			
	// Each page gets an equal slice, and the marker is centered in the current slice and at least
	// 20 px wide. With w=1000 and count=100, the slice is 10; current 5 centers at 55 and draws
	// from 45 to 65.
	float width = (float)w/(float)count;
	float ww = 20.0f;
		
	Log.v("indicator width", Integer.toString(w));
	
	//draw background
	paint.setStrokeWidth(5.0f);
	paint.setColor(0x77C3C3C3);
	canvas.drawLine(0, h, w-1, h, paint);

	//draw current position, at least 20px wide
	paint.setStrokeWidth(10.0f);
	paint.setColor(0x7733B5E5);
	float background_x = (float)(width * (current+0.5));
	if(width >= ww) ww = width;
	canvas.drawLine(background_x-ww/2, h, background_x+ww/2, h, paint);
    }
}
