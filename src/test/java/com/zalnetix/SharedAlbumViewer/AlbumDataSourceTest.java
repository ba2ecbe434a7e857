package com.zalnetix.SharedAlbumViewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import com.zalnetix.SharedAlbumViewer.Model.Album;
import com.zalnetix.SharedAlbumViewer.Model.AlbumDataSource;
import com.zalnetix.SharedAlbumViewer.Model.Photo;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class AlbumDataSourceTest extends AppTest {

    private SharedPreferences newAlbums() {
        return app.getSharedPreferences("new_albums", 0);
    }

    @Test
    public void createsUpdatesQueriesAndDeletes() {
        AlbumDataSource data = data();
        long id = data.createOrUpdateAlbum("Trip", "cover", "Ann", 2, "desc", "url1");
        data.createOrUpdatePhoto(id, "p1", "one");
        data.createOrUpdatePhoto(id, "p2", "two");
        data.createOrUpdatePhoto(id, "p2", "two again");
        assertTrue(newAlbums().getBoolean("url1", false));

        assertEquals(id, data.createOrUpdateAlbum("Trip", "cover2", "Ann", 3, "desc", "url1"));
        List<Album> albums = data.getAllAlbums();
        assertEquals(1, albums.size());
        assertEquals("cover2", albums.get(0).getAlbumCover());
        assertEquals(3, albums.get(0).getAlbumPhotoCount());
        List<Photo> photos = data.getPhotosInAlbum(id);
        assertEquals(2, photos.size());
        assertEquals("two again", photos.get(1).getCaption());
        // The same photo in another album is a row of its own.
        long other = data.createOrUpdateAlbum("Best", "cover", "Ann", 1, "desc", "url2");
        data.createOrUpdatePhoto(other, "p2", "best");
        data.createOrUpdatePhoto(other, "p2", "best again");
        assertEquals(2, data.getPhotosInAlbum(id).size());
        data.deleteAlbum(data.getAllAlbums().get(1));

        data.deleteAlbum(albums.get(0));
        assertTrue(data.getAllAlbums().isEmpty());
        assertTrue(data.getPhotosInAlbum(id).isEmpty());
        assertFalse(newAlbums().contains("url1"));
        data.close();
    }

    @Test
    public void albumsMatchOnTitleAndOwnerAndANewUrlIsFlaggedNew() {
        AlbumDataSource data = data();
        long id = data.createOrUpdateAlbum("Trip", "c", "Ann", 1, "d", "old");
        newAlbums().edit().remove("old").commit();
        assertEquals(id, data.createOrUpdateAlbum("Trip", "c", "Ann", 1, "d", "OLD"));
        assertFalse(newAlbums().contains("OLD"));
        assertEquals(id, data.createOrUpdateAlbum("Trip", "c", "Ann", 1, "d", "new"));
        assertTrue(newAlbums().getBoolean("new", false));
        assertTrue(id != data.createOrUpdateAlbum("Trip", "c", "Bob", 1, "d", "bob"));
        assertEquals(2, data.getAllAlbums().size());
        data.close();
    }

    @Test
    public void ownerQueriesCollectPendingAlbumsAndDeleteOwner() {
        AlbumDataSource data = data();
        long full = data.createOrUpdateAlbum("A", "c", "Ann", 1, "d", "a");
        data.createOrUpdatePhoto(full, "p", "");
        data.createOrUpdateAlbum("B", "c", "Ann", 1, "d", "b");
        data.createOrUpdateAlbum("C", "c", "Bob", 1, "d", "c");
        List<Album> pending = new ArrayList<Album>();
        assertEquals(1, data.getAllPhotosForOwner("Ann", pending).size());
        assertEquals(1, pending.size());
        assertEquals("B", pending.get(0).getAlbumTitle());

        data.deleteOwner("Ann");
        assertEquals(1, data.getAllAlbums().size());
        assertTrue(data.getPhotosInAlbum(full).isEmpty());
        data.close();
    }
}
