/*
 * Opens PhotoGridActivity for one stored album and checks each way it reaches the photos. These
 * are a feed URL tried with each account token and then without one, an HTML album page, and a
 * viewer link with an auth key. They also include 500px and Flickr stream URLs and a group of
 * pending albums. open writes the album row, passes row id, title, size, owner and URL as extras,
 * and keeps the id. awaitPhotos and awaitToast poll until the grid is filled with progress hidden,
 * or until a given message is toasted.
 */
package com.zalnetix.SharedAlbumViewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.GridView;

import com.zalnetix.SharedAlbumViewer.Model.AlbumDataSource;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import standin.PhotoServices;

public class PhotoGridActivityTest extends AppTest {
    /**
     * The tests append to these URLs the same feature name or group id they use as the album
     * folder.
     */
    private static final String PX = "https://api.500px.com/v1/photos?consumer_key=YOUR_500PX_CONSUMER_KEY&image_size[]=1080&image_size[]=20&rpp=100&feature=";
    private static final String FLICKR = "https://api.flickr.com/services/rest/?&method=flickr.groups.pools.getPhotos&api_key=YOUR_FLICKR_API_KEY&group_id=";

    /**
     * Row id of the album stored by the last open, checked against the gallery intent.
     */
    private long id;

    private PhotoGridActivity open(String title, String owner, String url) {
        AlbumDataSource data = data();
        id = data.createOrUpdateAlbum(title, "cover", owner, 1, "d", url);
        data.close();
        Intent intent = new Intent(app, PhotoGridActivity.class).putExtra("album_row_id", id).putExtra("album_title", title)
                .putExtra("album_size", 1).putExtra("album_owner", owner).putExtra("album_url", url);
        return Robolectric.buildActivity(PhotoGridActivity.class, intent).setup().get();
    }

    private static GridView grid(PhotoGridActivity photos) {
        return (GridView) photos.findViewById(R.id.photos);
    }

    private static void awaitPhotos(PhotoGridActivity photos, int count) throws Exception {
        // Both conditions must hold together: the grid may reach the count while progress is still
        // shown.
        idleUntil(() -> grid(photos).getAdapter().getCount() == count && photos.findViewById(R.id.progress).getVisibility() == View.GONE);
    }

    private static void awaitToast(int text) throws Exception {
        String expected = SharedAlbumApplication.getInstance().getString(text);
        idleUntil(() -> expected.equals(ShadowToast.getTextOfLatestToast()));
    }

    private File secret() throws Exception {
        File secret = album("picasa/ann/Secret", "a.png", "b.png");
        // The token file makes the album readable only with "tok".
        Files.write(new File(secret, "token").toPath(), "tok".getBytes());
        return secret;
    }

    @Test
    public void aFeedAlbumTriesEachTokenInTurn() throws Exception {
        secret();
        app.sTokens.put(account("a@gmail.com", null), "wrong");
        app.sTokens.put(account("b@gmail.com", null), "tok");
        // With both "wrong" and "tok" held, the two photos still show, so a failing token does not
        // end the attempt.
        PhotoGridActivity photos = open("Secret", "ann", FEED + "ann/album/Secret");
        awaitPhotos(photos, 2);
        // The album_size extra of 1 appears in the title, and the owner becomes the action bar
        // subtitle.
        assertEquals("Secret (1)", photos.getTitle().toString());
        assertEquals("ann", photos.getActionBar().getSubtitle());
    }

    @Test
    public void whenEveryTokenFailsTheFeedIsAskedWithoutOneAndAFailureIsALockedAlbum() throws Exception {
        secret();
        album("picasa/ann/Open", "c.png");
        // With no tokens at all, an open album is read by asking the feed without one.
        PhotoGridActivity open = open("Open", "ann", FEED + "ann/album/Open");
        awaitPhotos(open, 1);

        app.sTokens.put(account("a@gmail.com", null), "wrong");
        // The only token is wrong and the tokenless request can't read Secret, so the activity
        // reports a locked album and shows no photos.
        PhotoGridActivity photos = open("Secret", "ann", FEED + "ann/album/Secret");
        awaitToast(R.string.locked_album);
        assertEquals(0, grid(photos).getAdapter().getCount());
    }

    @Test
    public void anHtmlAlbumPageAndAViewerLinkRefreshTheAlbum() throws Exception {
        album("picasa/ann/Trip", "a.png", "b.png", "c.png");
        // The HTML page URL for Trip loads the same three photos.
        awaitPhotos(open("Trip", "ann", "https://picasaweb.google.com/ann/Trip"), 3);

        String aid = PhotoServices.albumId(secret());
        // The viewer link names the owner, album id and auth key. After loading, the stored album
        // URL becomes the page form with ?authkey=tok.
        PhotoGridActivity viewer = open("Secret", "ann", "https://picasaweb.google.com/m/viewer#album/ann/" + aid + ",authkey:tok");
        awaitPhotos(viewer, 2);
        assertTrue(data().getAllAlbums().stream().anyMatch(a -> a.getAlbumUrl().equals("https://picasaweb.google.com/ann/Secret?authkey=tok")));
    }

    @Test
    public void aLockedAlbumAndNoConnectionAreTold() throws Exception {
        secret();
        // The page form without an auth key can't read Secret.
        open("Secret", "ann", "https://picasaweb.google.com/ann/Secret");
        awaitToast(R.string.locked_album);

        // Without an active network, the next album reports no connection instead of loading.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        open("Trip", "ann", "https://picasaweb.google.com/ann/Trip");
        awaitToast(R.string.no_connection);
    }

    @Test
    public void streamAlbumsAreFetchedAgain() throws Exception {
        album("500px/fresh", "a.png", "b.png");
        // Only album rows are stored, so these photos come from the 500px feature and the Flickr
        // group each time they are opened.
        awaitPhotos(open("fresh", "500px", PX + "fresh"), 2);
        album("flickr/52240578442@N01", "c.png");
        awaitPhotos(open("Food", "Flickr", FLICKR + "52240578442@N01"), 1);
    }

    @Test
    public void aGroupLoadsItsPendingAlbumsOneAfterAnother() throws Exception {
        album("picasa/ann/A", "a.png");
        album("picasa/ann/B", "b.png", "c.png");
        // The "group" flag for ann makes opening A also load her other stored album B. A has 1
        // photo and B has 2, for 3 in all, and the title switches to the groups label.
        app.getSharedPreferences("group", 0).edit().putBoolean("ann", true).commit();
        AlbumDataSource data = data();
        data.createOrUpdateAlbum("B", "cover", "ann", 2, "d", FEED + "ann/album/B");
        data.close();
        PhotoGridActivity photos = open("A", "ann", FEED + "ann/album/A");
        awaitPhotos(photos, 3);
        assertTrue(photos.getTitle().toString().startsWith(app.getString(R.string.groups)));
    }

    @Test
    public void aTapOpensTheGalleryThereAndTheMenuPlaysASlideshow() throws Exception {
        album("picasa/ann/Trip", "a.png", "b.png");
        PhotoGridActivity photos = open("Trip", "ann", "https://picasaweb.google.com/ann/Trip");
        awaitPhotos(photos, 2);
        // Tapping position 1 starts the gallery at that photo for this album row.
        grid(photos).performItemClick(null, 1, 0);
        Intent gallery = shadowOf(photos).getNextStartedActivity();
        assertEquals(GalleryViewActivity.class.getName(), gallery.getComponent().getClassName());
        assertEquals(1, gallery.getIntExtra("PHOTO_POSITION", -1));
        assertEquals(id, gallery.getLongExtra("album_row_id", 0));

        // The slideshow menu item starts the gallery with SLIDESHOW set.
        shadowOf(photos).clickMenuItem(R.id.slideshow);
        assertTrue(shadowOf(photos).getNextStartedActivity().getBooleanExtra("SLIDESHOW", false));
    }
}
