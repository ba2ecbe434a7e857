/*
 * Calls shared helpers directly with small worked inputs. It covers tile sizing per screen, bitmap
 * sample sizes, MD5 keys and the connectivity check. It also covers cubic easing, both background
 * task pools, album merging and the photo URL picked for a requested size. The @Config qualifiers
 * set the screen that the tile size is computed from.
 */
package com.zalnetix.SharedAlbumViewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;

import com.zalnetix.SharedAlbumViewer.Model.Album;
import com.zalnetix.SharedAlbumViewer.Model.Owner;
import com.zalnetix.SharedAlbumViewer.Model.Photo;
import com.zalnetix.SharedAlbumViewer.Utils.AlbumUtils;
import com.zalnetix.SharedAlbumViewer.Utils.Cubic;
import com.zalnetix.SharedAlbumViewer.Utils.ThreadPoolAsyncTask;
import com.zalnetix.SharedAlbumViewer.Utils.ThreadPoolAsyncTaskDisk;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class HelpersTest extends AppTest {

    @Test
    @Config(qualifiers = "w360dp-h640dp-port-mdpi")
    public void tileSizeSplitsTheWidthByOrientation() {
        // 360dp wide at mdpi is 360 px; portrait splits it in two, giving 180.
        AlbumUtils.updateTileSize(mainScreen());
        assertEquals(180, AlbumUtils.getTileSize());
    }

    @Test
    @Config(qualifiers = "w640dp-h360dp-land-mdpi")
    public void tileSizeInLandscapeIsAThird() {
        AlbumUtils.updateTileSize(mainScreen());
        // 640 px split in three in landscape is 213.33, kept as 213.
        assertEquals(213, AlbumUtils.getTileSize());
    }

    @Test
    public void sampleSizeRoundsTheShorterSideRatio() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.outWidth = 4000;
        options.outHeight = 3000;
        // 4000x3000 down to 1000x1000: the shorter side gives 3000/1000 = 3.
        assertEquals(3, AlbumUtils.calculateInSampleSize(options, 1000, 1000));
        options.outWidth = 1000;
        options.outHeight = 2500;
        // 1000x2500 down to 500x500: the shorter side gives 1000/500 = 2, not the height ratio 5.
        assertEquals(2, AlbumUtils.calculateInSampleSize(options, 500, 500));
        // Asking for the full size gives ratio 1, so no downsampling.
        assertEquals(1, AlbumUtils.calculateInSampleSize(options, 1000, 2500));
    }

    @Test
    public void keyIsTheUppercaseMd5() {
        assertEquals("900150983CD24FB0D6963F7D28E17F72", AlbumUtils.getKey("abc"));
    }

    @Test
    public void dataConnectionFollowsTheActiveNetwork() {
        // Robolectric reports an active network by default, so the check starts true; clearing the
        // active network info makes it false.
        assertTrue(AlbumUtils.hasDataConnection());
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(AlbumUtils.hasDataConnection());
    }

    @Test
    public void cubicEasing() {
        Cubic cubic = new Cubic();
        // With b=0, c=10 and d=1: easeOut at t=1 reaches the full 10; easeIn at 0.5 is 10*0.125 =
        // 1.25; easeInOut is 5 halfway; easeOut at 0.5 is 10*(1-0.125) = 8.75.
        assertEquals(10.0, cubic.easeOut(1, 0, 10, 1), 1e-9);
        assertEquals(1.25, cubic.easeIn(0.5, 0, 10, 1), 1e-9);
        assertEquals(5.0, cubic.easeInOut(0.5, 0, 10, 1), 1e-9);
        assertEquals(8.75, cubic.easeOut(0.5, 0, 10, 1), 1e-9);
    }

    @Test
    public void threadPoolTasksRun() throws Exception {
        final List<String> done = new ArrayList<String>();
        // One task per pool; each hands its argument to onPostExecute, and idleUntil waits for
        // both in either order.
        new ThreadPoolAsyncTask<String, Void, String>() {
            protected String doInBackground(String... s) {
                return s[0];
            }

            protected void onPostExecute(String s) {
                done.add(s);
            }
        }.executeOnThreadPool("network");
        new ThreadPoolAsyncTaskDisk<String, Void, String>() {
            protected String doInBackground(String... s) {
                return s[0];
            }

            protected void onPostExecute(String s) {
                done.add(s);
            }
        }.executeOnThreadPool("disk");
        idleUntil(() -> done.size() == 2);
        assertTrue(done.containsAll(Arrays.asList("network", "disk")));
    }

    private static Album album(String url, int count) {
        // Albums are matched by URL; only the URL and photo count vary here.
        return new Album(0, "t", "c", "o", count, "d", url);
    }

    @Test
    public void mergeKeepsTheFullerCopyOfAnAlbum() {
        Owner owner = new Owner();
        owner.albums.add(album("a", 3));
        owner.albums.add(album("b", 5));
        // For a, 3 against 4 keeps 4; for b, 5 against 2 keeps 5; c is new and added with 1, so
        // three albums remain.
        owner.mergeAlbums(Arrays.asList(album("a", 4), album("b", 2), album("c", 1)));
        assertEquals(3, owner.albums.size());
        for (Album al : owner.albums)
            assertEquals(al.getAlbumUrl().equals("a") ? 4 : al.getAlbumUrl().equals("b") ? 5 : 1, al.getAlbumPhotoCount());
    }

    @Test
    public void photoUrlScalesByKindOfUrl() {
        // A Flickr entry holds two URLs split by '>': the first, large one serves s1024 and the
        // second, small one serves s350.
        Photo flickr = new Photo(1, 1, "https://farm1.staticflickr.com/1/x_b.jpg>https://farm1.staticflickr.com/1/x_n.jpg", "");
        assertEquals("https://farm1.staticflickr.com/1/x_b.jpg", flickr.getPhotoUrl("s1024"));
        assertEquals("https://farm1.staticflickr.com/1/x_n.jpg", flickr.getPhotoUrl("s350"));
        // A 500px entry is a JSON array in the same order.
        Photo px = new Photo(1, 1, "[\"https://drscdn.500px.org/big.jpg\",\"https://drscdn.500px.org/small.jpg\"]", "");
        assertEquals("https://drscdn.500px.org/big.jpg", px.getPhotoUrl("s1024"));
        assertEquals("https://drscdn.500px.org/small.jpg", px.getPhotoUrl("s350"));
        // A malformed array gives an empty URL.
        assertEquals("", new Photo(1, 1, "[500px.org", "").getPhotoUrl("s350"));
        // The Ic42 segment becomes s350-Ic42. Without such a segment, s350 is inserted as its own
        // segment before the file name.
        assertEquals("https://h/u/s350-Ic42/p.jpg", new Photo(1, 1, "https://h/u/Ic42/p.jpg", "").getPhotoUrl("s350"));
        assertEquals("https://h/u/a/s350/p.jpg", new Photo(1, 1, "https://h/u/a/p.jpg", "").getPhotoUrl("s350"));
    }
}
