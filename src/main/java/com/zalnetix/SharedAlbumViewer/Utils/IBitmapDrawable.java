package com.zalnetix.SharedAlbumViewer.Utils;

import android.graphics.Bitmap;

/**
 * Gives callers the bitmap held by an implementing object.
 */
public interface IBitmapDrawable {
	
	/**
     * Returns the internal bitmap.
     */
    public Bitmap getBitmap();

}
