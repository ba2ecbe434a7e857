/*
 * Draws a vertical bar down the middle of the view that maps the host activity's item count onto
 * the view height, with each tagged index shown as a green segment on a black track.
 */
package com.zalnetix.SharedAlbumViewer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import java.util.List;

public class ScrollTrack extends View{
	
	private Context c;
	Paint p = new Paint();

	public ScrollTrack(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		c = context;
	}

	public ScrollTrack(Context context, AttributeSet attrs) {
		super(context, attrs);	
		c = context;
	}

	public ScrollTrack(Context context) {
		super(context);
		c = context;
	}	
	
	@Override
	public void onDraw(Canvas canvas) {
		// The host context must be an AlbumGridActivity, or the cast throws; a count of zero
		// returns before block is computed, avoiding a division by zero.
		int total = ((AlbumGridActivity)c).getCount();
		if (total == 0) return;
		List<Integer> tags = ((AlbumGridActivity)c).getTags();
		
		// draw progress indicator
		int width = canvas.getWidth();
		int height = canvas.getHeight(); 
		float block = (float) height / total;
		Log.v("ScrollTrack height", Integer.toString(height));
		
		p.setStrokeWidth(10);
		float lastpos = 0, pos;
		int position = width/2;

		// draw from the top
		for (int i : tags) {
			p.setColor(Color.BLACK);
			canvas.drawLine(position, lastpos, position, block * i, p);
			lastpos = block * i;
			// draw matches
			p.setColor(Color.GREEN);
			pos = lastpos + block;
			canvas.drawLine(position, lastpos, position, pos, p);
			lastpos += block;
		}

		p.setColor(Color.BLACK);
		canvas.drawLine(position, lastpos, position, height, p);
	}
}
