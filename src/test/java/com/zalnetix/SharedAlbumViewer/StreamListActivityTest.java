/*
 * Checks the stream subscription screen. Checked boxes choose 500px and Flickr streams, and the
 * subscribe button hides itself and sends one request per checked stream. The activity finishes
 * once every request has answered. Only streams that returned photos are stored as albums, with
 * their photos.
 */
package com.zalnetix.SharedAlbumViewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.CheckBox;

import com.zalnetix.SharedAlbumViewer.Model.Album;
import com.zalnetix.SharedAlbumViewer.Model.AlbumDataSource;
import com.squareup.okhttp.mockwebserver.MockResponse;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

public class StreamListActivityTest extends AppTest {

    @Test
    public void subscribingStoresEveryCheckedStreamAndClosesWhenAllAnswered() throws Exception {
        album("500px/popular", "lake.png", "sky.png");
        album("flickr/71332142@N00", "red.png");
        StreamListActivity streams = Robolectric.setupActivity(StreamListActivity.class);
        ((CheckBox) streams.findViewById(R.id.subscribe_500px_popular)).setChecked(true);
        ((CheckBox) streams.findViewById(R.id.subscribe_flickr_colors)).setChecked(true);
        // This group is not served: its failed answer still counts.
        ((CheckBox) streams.findViewById(R.id.subscribe_flickr_artistic)).setChecked(true);
        // So does one whose answer the refresh can't read.
        answer((request, own) -> request.getPath().contains("52240578442")
                ? new MockResponse().setBody("<rsp stat=\"fail\"><err code=\"1\" msg=\"Group not found\"/></rsp>") : own);
        ((CheckBox) streams.findViewById(R.id.subscribe_flickr_food)).setChecked(true);
        // Four streams are checked but only two are served with photos, so two albums are stored.
        streams.findViewById(R.id.subscribe).performClick();
        assertEquals(View.GONE, streams.findViewById(R.id.subscribe).getVisibility());
        idleUntil(streams::isFinishing);

        AlbumDataSource data = data();
        List<Album> albums = data.getAllAlbums();
        assertEquals(2, albums.size());
        // The stored order puts 500px first and Flickr second. The Flickr album takes its title
        // from the group, and its photos keep the large _b URL for s1024.
        assertEquals("Flickr", albums.get(1).getAlbumOwner());
        assertEquals("!Catchy Colors", albums.get(1).getAlbumTitle());
        assertTrue(data.getPhotosInAlbum(albums.get(1)).get(0).getPhotoUrl("s1024").endsWith("_b.jpg"));
        assertEquals("500px", albums.get(0).getAlbumOwner());
        assertEquals("popular", albums.get(0).getAlbumTitle());
        assertEquals(2, data.getPhotosInAlbum(albums.get(0)).size());
    }

    @Test
    public void withNothingCheckedNothingIsSent() {
        StreamListActivity streams = Robolectric.setupActivity(StreamListActivity.class);
        streams.findViewById(R.id.subscribe).performClick();
        // With nothing checked, the button stays and the activity stays open.
        assertEquals(View.VISIBLE, streams.findViewById(R.id.subscribe).getVisibility());
        assertFalse(streams.isFinishing());
    }
}
