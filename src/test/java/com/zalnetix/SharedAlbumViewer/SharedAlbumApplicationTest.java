/*
 * Checks that start-up sets up ImageLoader and deletes the external cached_images folder only
 * while the "newcache" flag in "rated" is false, then sets the flag.
 */
package com.zalnetix.SharedAlbumViewer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.parse.ParseReset;

import org.junit.Test;

import java.io.File;

public class SharedAlbumApplicationTest extends AppTest {

    private File oldCache() {
        File dir = new File(app.getExternalCacheDir(), "cached_images");
        dir.mkdirs();
        new File(dir, "photo").mkdir();
        return dir;
    }

    private void restart() {
        // ImageLoader and Parse are torn down first so that calling onCreate again repeats
        // start-up from scratch.
        ImageLoader.getInstance().destroy();
        ParseReset.reset();
        app.onCreate();
    }

    @Test
    public void startUpClearsTheOldCacheOnceAndSetsUpImageLoader() {
        assertTrue(app.getSharedPreferences("rated", 0).getBoolean("newcache", false));
        assertTrue(ImageLoader.getInstance().isInited());

        app.getSharedPreferences("rated", 0).edit().putBoolean("newcache", false).commit();
        File cache = oldCache();
        restart();
        assertFalse(cache.exists());

        cache = oldCache();
        // The flag was set by the previous start-up, so this one leaves the new folder alone.
        restart();
        assertTrue(cache.exists());
    }
}
