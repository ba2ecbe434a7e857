package com.zalnetix.SharedAlbumViewer;

import android.app.WallpaperManager;
import android.graphics.Bitmap;
import android.graphics.Rect;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Robolectric 4.18.1's own WallpaperManager shadow can't be loaded on SDK 35 (it names a class of
 * SDK 36), so the wallpaper test uses this one, which keeps the bitmap that is set.
 */
@Implements(WallpaperManager.class)
public class WallpaperShadow {
    static Bitmap sBitmap;

    @Implementation
    protected int setBitmap(Bitmap bitmap, Rect visibleCropHint, boolean allowBackup, int which) {
        sBitmap = bitmap;
        return 1;
    }
}
