/*
 * Opens the full-screen photo pager over an album written to the local database. The tests check
 * paging with captions, the wallpaper action, the timed slideshow, double-tap zoom and the
 * orientation lock. open stores an album row and one photo row per name and lays out matching
 * image files. It then starts GalleryViewActivity with the row id, owner, start position and
 * slideshow flag as extras. Tests find pages by their position tag, wait until the full-size
 * bitmap is in place, and advance the main looper by set times to play out timers and animations.
 */
package com.zalnetix.SharedAlbumViewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Matrix;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.zalnetix.SharedAlbumViewer.Model.AlbumDataSource;
import com.zalnetix.SharedAlbumViewer.Utils.FastBitmapDrawable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

public class GalleryViewActivityTest extends AppTest {
    /**
     * Each photo row's URL is this prefix plus one of the file names passed to album.
     */
    private static final String PHOTOS = "https://lh3.googleusercontent.com/ann/Trip/";

    private GalleryViewActivity open(int position, boolean slideshow, String... photos) throws Exception {
        album("picasa/ann/Trip", photos);
        AlbumDataSource data = data();
        // The stored photo count is the number of names given; the returned row id is what the
        // activity receives as album_row_id.
        long id = data.createOrUpdateAlbum("Trip", "cover", "ann", photos.length, "d", "https://picasaweb.google.com/ann/Trip");
        for (String photo : photos)
            data.createOrUpdatePhoto(id, PHOTOS + photo, "caption " + photo);
        data.close();
        Intent intent = new Intent(app, GalleryViewActivity.class).putExtra("album_row_id", id).putExtra("album_owner", "ann")
                .putExtra("PHOTO_POSITION", position).putExtra("SLIDESHOW", slideshow);
        // setup() runs the activity through create, start and resume, so the pager exists when
        // open returns.
        return Robolectric.buildActivity(GalleryViewActivity.class, intent).setup().get();
    }

    private static AlbumViewPager pager(GalleryViewActivity gallery) {
        return (AlbumViewPager) gallery.findViewById(R.id.photo_pager);
    }

    /** The page's photo, once its full-size image is shown: nothing is loading for it any more. */
    private static ImageView page(GalleryViewActivity gallery, int position) throws Exception {
        idleUntil(() -> {
            // Pages are tagged with their position; findViewWithTag returns null until the pager
            // has built that page.
            View page = pager(gallery).findViewWithTag(position);
            // The drawable type shows a bitmap is set, and a null loading URI shows ImageLoader
            // has finished with the view, so no later load will replace the drawable.
            return page != null && ((ImageView) page).getDrawable() instanceof FastBitmapDrawable
                    && ImageLoader.getInstance().getLoadingUriForView((ImageView) page) == null;
        });
        return (ImageView) pager(gallery).findViewWithTag(position);
    }

    private static int icon(GalleryViewActivity gallery, int button) {
        // Reads which drawable resource the button's current icon came from, telling play from
        // pause and lock from autorotate.
        return shadowOf(((ImageButton) gallery.findViewById(button)).getDrawable()).getCreatedFromResId();
    }

    @Test
    @Config(shadows = WallpaperShadow.class)
    public void photosArePagedWithCaptionsAndTheShownOneBecomesTheWallpaper() throws Exception {
        // Starting at position 1 of three photos, the caption shown is b.png's.
        GalleryViewActivity gallery = open(1, false, "a.png", "b.png", "c.png");
        assertEquals(3, gallery.getCount());
        assertEquals(1, pager(gallery).getCurrentItem());
        View caption = gallery.findViewById(R.id.photo_caption);
        assertEquals("caption b.png", ((android.widget.TextView) caption).getText().toString());
        pager(gallery).setCurrentItem(2);
        assertEquals(2, gallery.getCurrent());
        assertEquals("caption c.png", ((android.widget.TextView) caption).getText().toString());

        // Tapping the caption hides it; the caption button brings it back.
        caption.performClick();
        assertEquals(View.GONE, caption.getVisibility());
        gallery.findViewById(R.id.caption_button).performClick();
        assertEquals(View.VISIBLE, caption.getVisibility());

        // Keeps the bitmap shown on page 2 to compare with what the wallpaper receives.
        FastBitmapDrawable shown = (FastBitmapDrawable) page(gallery, 2).getDrawable();
        // The click is repeated on every poll until the "Changing wallpaper..." toast appears; the
        // next wait covers the change finishing.
        idleUntil(() -> {
            gallery.findViewById(R.id.wallpaper_button).performClick();
            return "Changing wallpaper...".equals(ShadowToast.getTextOfLatestToast());
        });
        idleUntil(() -> app.getString(R.string.wallpaper_changed).equals(ShadowToast.getTextOfLatestToast()));
        // WallpaperShadow, installed by @Config, holds the bitmap the app set, which must be the
        // very one on screen.
        assertEquals(shown.getBitmap(), WallpaperShadow.sBitmap);
    }

    @Test
    public void theSlideshowAdvancesStopsAtTheEndAndCanBeStopped() throws Exception {
        GalleryViewActivity gallery = open(0, true, "a.png", "b.png");
        // The pause icon shows the slideshow is already playing because of the SLIDESHOW extra.
        assertEquals(R.drawable.ic_action_pause, icon(gallery, R.id.slideshow_button));
        page(gallery, 1);
        // Five seconds of main-looper time move the pager from photo 0 to photo 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(1, pager(gallery).getCurrentItem());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // The next five seconds find no photo after the last, so the slideshow stops and the icon
        // turns back to play.
        assertEquals(R.drawable.ic_action_play, icon(gallery, R.id.slideshow_button));

        // At the last photo there is nothing left to play.
        gallery.findViewById(R.id.slideshow_button).performClick();
        assertEquals(app.getString(R.string.slideshow_end), ShadowToast.getTextOfLatestToast());
        pager(gallery).setCurrentItem(0);
        // From photo 0, play restarts and a second click pauses it. Six idle seconds then leave
        // the pager on 0, so pausing cancels the pending advance.
        gallery.findViewById(R.id.slideshow_button).performClick();
        assertEquals(R.drawable.ic_action_pause, icon(gallery, R.id.slideshow_button));
        gallery.findViewById(R.id.slideshow_button).performClick();
        assertEquals(R.drawable.ic_action_play, icon(gallery, R.id.slideshow_button));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(0, pager(gallery).getCurrentItem());
    }

    private static void tap(View view, long downTime) {
        // A down and an up 50 ms apart at the same point make one tap. Two taps 150 ms apart make
        // the double taps below.
        view.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_DOWN, 100, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime + 50, MotionEvent.ACTION_UP, 100, 100, 0));
    }

    private static float scale(ImageView view) {
        float[] values = new float[9];
        view.getImageMatrix().getValues(values);
        // MSCALE_X of the 3x3 image matrix is the horizontal scale factor.
        return values[Matrix.MSCALE_X];
    }

    @Test
    public void aDoubleTapZoomsThePhotoWhichThenPansBeforeThePageTurns() throws Exception {
        GalleryViewActivity gallery = open(0, false, "a.png", "b.png");
        ImageView photo = page(gallery, 0);
        float fitted = scale(photo);
        // Fitted to the view, the photo cannot scroll, so a drag goes to the pager.
        assertFalse(photo.canScrollHorizontally(1));

        long now = SystemClock.uptimeMillis();
        tap(photo, now);
        tap(photo, now + 150);
        // 500 ms lets the zoom animation finish before the scale is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // The first double tap doubles the fitted scale. The zoomed photo can then scroll
        // sideways, taking drags before the page turns.
        assertEquals(2 * fitted, scale(photo), 0.01);
        assertTrue(photo.canScrollHorizontally(1) || photo.canScrollHorizontally(-1));

        now = SystemClock.uptimeMillis();
        tap(photo, now);
        tap(photo, now + 150);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // A second double tap returns to the fitted scale.
        assertEquals(fitted, scale(photo), 0.01);
    }

    @Test
    public void theRotateButtonLocksAndUnlocksTheOrientation() throws Exception {
        GalleryViewActivity gallery = open(0, false, "a.png");
        View rotate = gallery.findViewById(R.id.rotate_button);
        // Without the auto-rotate setting the system counts as locked: the first press unlocks.
        assertEquals(R.drawable.ic_autorotate, icon(gallery, R.id.rotate_button));
        rotate.performClick();
        // Unlocked, the activity follows the sensor, and the icon offers the lock.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, gallery.getRequestedOrientation());
        assertEquals(R.drawable.ic_lock_port, icon(gallery, R.id.rotate_button));
        rotate.performClick();
        // Locking again pins portrait.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, gallery.getRequestedOrientation());
        assertEquals(R.drawable.ic_autorotate, icon(gallery, R.id.rotate_button));
    }
}
