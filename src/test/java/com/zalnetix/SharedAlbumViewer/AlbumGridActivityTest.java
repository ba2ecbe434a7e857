package com.zalnetix.SharedAlbumViewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.GridView;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.zalnetix.SharedAlbumViewer.Model.Album;
import com.zalnetix.SharedAlbumViewer.Model.AlbumDataSource;
import com.zalnetix.SharedAlbumViewer.Model.Owner;
import com.zalnetix.SharedAlbumViewer.Utils.AlbumUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Collections;

import standin.StartExample;

public class AlbumGridActivityTest extends AppTest {

    private static Album tile(AlbumGridActivity main, int position) {
        return (Album) ((GridView) main.findViewById(R.id.albums)).getAdapter().getItem(position);
    }

    private static void click(AlbumGridActivity main, int position, boolean longPress) {
        GridView grid = (GridView) main.findViewById(R.id.albums);
        if (longPress)
            grid.getOnItemLongClickListener().onItemLongClick(grid, null, position, 0);
        else
            grid.performItemClick(null, position, 0);
    }

    @Test
    public void gridShowsStoredAlbumsAGroupTileAndTheNewOnes() {
        AlbumDataSource data = data();
        data.createOrUpdateAlbum("A", "ca", "Ann", 2, "d", "a");
        data.createOrUpdateAlbum("B", "cb", "Ann", 3, "d", "b");
        long c = data.createOrUpdateAlbum("C", "cc", "Bob", 1, "d", "c");
        data.close();
        app.getSharedPreferences("group", 0).edit().putBoolean("Ann", true).commit();
        app.getSharedPreferences("new_albums", 0).edit().remove("c").commit();

        AlbumGridActivity main = mainScreen();
        assertEquals(2, ((GridView) main.findViewById(R.id.albums)).getNumColumns());
        assertEquals(2, main.getCount());
        assertEquals(Collections.singletonList(0), main.getTags());
        assertEquals(2, tile(main, 0).getGroup().size());
        assertEquals(5, tile(main, 0).getAlbumPhotoCount());
        assertEquals("C", tile(main, 1).getAlbumTitle());

        click(main, 0, false);
        ShadowActivity.IntentForResult photos = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(PhotoGridActivity.class.getName(), photos.intent.getComponent().getClassName());
        Bundle extras = photos.intent.getExtras();
        assertEquals("Ann", extras.getString("album_owner"));
        assertEquals("Ann", extras.getString("album_title"));
        assertEquals(5, extras.getInt("album_size"));
        assertEquals("a", extras.getString("album_url"));
        assertTrue(app.getSharedPreferences("new_albums", 0).getAll().isEmpty());

        click(main, 1, false);
        assertEquals(c, shadowOf(main).getNextStartedActivityForResult().intent.getLongExtra("album_row_id", 0));
    }

    @Test
    public void longPressDeletesAnAlbumOrAGroupOwner() {
        AlbumDataSource data = data();
        data.createOrUpdateAlbum("A", "c", "Ann", 1, "d", "a");
        data.createOrUpdateAlbum("B", "c", "Ann", 1, "d", "b");
        data.createOrUpdateAlbum("C", "c", "Bob", 1, "d", "c");
        data.close();
        app.getSharedPreferences("group", 0).edit().putBoolean("Ann", true).commit();
        AlbumGridActivity main = mainScreen();

        click(main, 1, true);
        assertEquals(1, main.getCount());
        click(main, 0, true);
        assertEquals(0, main.getCount());
        assertTrue(data().getAllAlbums().isEmpty());
    }

    @Test
    public void menuOpensFriendsAndStreamsAndStoresTheChosenOwnersAsGroups() {
        AlbumGridActivity main = mainScreen();
        shadowOf(main).clickMenuItem(R.id.select_streams);
        assertEquals(StreamListActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        shadowOf(main).clickMenuItem(R.id.albums_of_friends);
        assertTrue(app.sPromptForToken);
        Intent friends = shadowOf(main).getNextStartedActivity();
        assertEquals(FriendListActivity.class.getName(), friends.getComponent().getClassName());

        Owner ann = new Owner();
        ann.name = "Ann";
        ann.albums.add(new Album(0, "A", "c", "Ann", 2, "d", FEED + "ann/album/A"));
        ann.albums.add(new Album(0, "B", "c", "Ann", 1, "d", FEED + "ann/album/B"));
        app.sSelectedOwners.add(ann);
        shadowOf(main).receiveResult(friends, Activity.RESULT_OK, null);
        this.main.pause().resume();
        assertEquals(1, main.getCount());
        assertEquals(2, tile(main, 0).getGroup().size());
        assertTrue(app.getSharedPreferences("group", 0).getBoolean("Ann", false));
    }

    @Test
    public void tokensOfGmailAccountsReachTheApplication() throws Exception {
        Account ann = account("ann@gmail.com", "tok");
        account("bob@example.com", "other");
        mainScreen();
        idleUntil(() -> !app.sIsFetchingToken);
        assertEquals(Collections.singletonMap(ann, "tok"), app.sTokens);
    }

    @Test
    public void consentIsAskedForOnlyWhenPromptingAndItsResultFetchesTheToken() throws Exception {
        Account ann = account("ann@gmail.com", null);
        AlbumGridActivity main = mainScreen();
        idleUntil(() -> !app.sIsFetchingToken);
        assertNull(shadowOf(main).getNextStartedActivityForResult());

        shadowOf(main).clickMenuItem(R.id.albums_of_friends);
        shadowOf(main).getNextStartedActivityForResult();
        idleUntil(() -> !app.sIsFetchingToken);
        ShadowActivity.IntentForResult consent = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(GoogleAuthUtil.ACTION_CONSENT, consent.intent.getAction());
        assertEquals(AlbumUtils.REQUEST_CODE_RECOVER_FROM_PLAY_SERVICES_ERROR, consent.requestCode);

        AccountManager.get(app).setAuthToken(ann, SCOPE, "tok");
        shadowOf(main).receiveResult(consent.intent, Activity.RESULT_OK, new Intent());
        idleUntil(() -> "tok".equals(app.sTokens.get(ann)));
    }

    private AlbumGridActivity openLink(String link) throws Exception {
        int toasts = ShadowToast.shownToastCount();
        AlbumGridActivity main = (AlbumGridActivity) StartExample.open(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        idleUntil(() -> main.getCount() > 0 || ShadowToast.shownToastCount() > toasts);
        return main;
    }

    @Test
    public void anAlbumLinkIsStoredAndShown() throws Exception {
        album("picasa/ann/Trip", "a.png", "b.png");
        AlbumGridActivity main = openLink("https://picasaweb.google.com/ann/Trip");
        assertEquals("Trip", tile(main, 0).getAlbumTitle());
        assertEquals("ann", tile(main, 0).getAlbumOwner());
        assertEquals(2, data().getPhotosInAlbum(tile(main, 0)).size());
        assertEquals(Collections.singletonList(0), main.getTags());
    }

    @Test
    public void aLinkThatCantBeStoredTellsWhy() throws Exception {
        File locked = album("picasa/ann/Secret", "a.png");
        java.nio.file.Files.write(new File(locked, "token").toPath(), "key".getBytes());
        album("picasa/ann/Empty");

        assertEquals(0, openLink("https://picasaweb.google.com/ann/Secret").getCount());
        assertEquals(app.getString(R.string.locked_album), ShadowToast.getTextOfLatestToast());
        openLink("https://picasaweb.google.com/ann/Empty");
        assertEquals(app.getString(R.string.not_album), ShadowToast.getTextOfLatestToast());
        System.setProperty("https.proxyHost", "standin.invalid");
        openLink("https://picasaweb.google.com/ann/Trip");
        assertEquals(app.getString(R.string.no_connection), ShadowToast.getTextOfLatestToast());
    }
}
