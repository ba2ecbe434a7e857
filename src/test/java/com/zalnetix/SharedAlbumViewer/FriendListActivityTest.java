/*
 * Drives the friend picker through Robolectric against a contacts provider and served album feeds,
 * all prepared before the activity starts. The search runs as soon as setupActivity creates the
 * activity, so contacts, albums and tokens must be in place first. Each test then waits with
 * idleUntil until the list is filled and the update button is enabled again. It then checks the
 * list, the cache file, the returned selection or the hand-off to system settings. Tokens put in
 * app.sTokens decide which albums each feed request can see.
 */
package com.zalnetix.SharedAlbumViewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.zalnetix.SharedAlbumViewer.Model.Owner;
import com.squareup.okhttp.mockwebserver.MockResponse;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import standin.Contacts;

public class FriendListActivityTest extends AppTest {

    @Test
    public void withoutThePermissionItOffersTheAppSettings() {
        FriendListActivity friends = Robolectric.setupActivity(FriendListActivity.class);
        // No grantContacts here, so the activity lacks the contacts permission: its button opens
        // this package's system settings page instead of searching, and the activity finishes as
        // it hands off.
        friends.findViewById(R.id.button).performClick();
        Intent settings = shadowOf(friends).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.zalnetix.SharedAlbumViewer", settings.getDataString());
        assertTrue(friends.isFinishing());
    }

    private static Owner owner(FriendListActivity friends, int position) {
        // The adapter holds Owner items, so position 0 is the first friend shown.
        return (Owner) ((ListView) friends.findViewById(R.id.friends)).getAdapter().getItem(position);
    }

    /** Waits for the list to show one friend with this many albums, with the search finished. */
    private static void awaitFriend(FriendListActivity friends, int albums) throws Exception {
        ListView list = (ListView) friends.findViewById(R.id.friends);
        // All three conditions must hold at once: a count of 1 can appear before the last feed
        // answer has merged in its albums.
        idleUntil(() -> list.getAdapter().getCount() == 1 && owner(friends, 0).albums.size() == albums
                && friends.findViewById(R.id.update).isEnabled());
    }

    @Test
    public void contactsAlbumsAreFoundPerTokenMergedCachedAndReturned() throws Exception {
        grantContacts();
        // Only gmail.com contacts are looked up; Carl's example.com address is skipped and Bob has
        // no albums served, so the list ends with Ann alone.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY)
                .add("Ann Lee", "ann.lee@gmail.com").add("Bob", "bob@gmail.com").add("Carl", "carl@example.com");
        File trip = album("picasa/annlee/Trip", "a.png", "b.png");
        File secret = album("picasa/annlee/Secret", "c.png");
        Files.write(new File(secret, "token").toPath(), "tok".getBytes());
        album("picasa/annlee/Empty");
        app.sTokens.put(account("ann@gmail.com", null), "tok");
        app.sTokens.put(account("me@gmail.com", null), "other");

        FriendListActivity friends = Robolectric.setupActivity(FriendListActivity.class);
        awaitFriend(friends, 2);
        Owner ann = owner(friends, 0);
        assertEquals("annlee", ann.googleId);
        assertTrue(new File(app.getCacheDir(), "contacts").exists());

        ((ListView) friends.findViewById(R.id.friends)).performItemClick(null, 0, 0);
        // With row 0 selected, update returns RESULT_OK and leaves Ann first in
        // app.sSelectedOwners.
        friends.findViewById(R.id.update).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(friends).getResultCode());
        assertEquals(ann, app.sSelectedOwners.iterator().next());

        // The next list comes from the cache file, and refresh asks the feeds again.
        for (File f : trip.listFiles())
            f.delete();
        // With Trip gone from what the feeds serve, a count of 2 can only come from the cache
        // file, and a count of 1 only from a new search.
        trip.delete();
        FriendListActivity cached = Robolectric.setupActivity(FriendListActivity.class);
        awaitFriend(cached, 2);
        cached.findViewById(R.id.refresh).performClick();
        awaitFriend(cached, 1);
        // The album left is the one behind the token.
        assertEquals("Secret", owner(cached, 0).albums.get(0).getAlbumTitle());
    }

    @Test
    public void failedAnswersCountAndALaterAnswerNamesTheFriend() throws Exception {
        grantContacts();
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY)
                .add("Ann Lee", "ann.lee@gmail.com").add("Bob", "bob@gmail.com");
        album("picasa/annlee/Trip", "a.png");
        app.sTokens.put(account("ann@gmail.com", null), "bad");
        app.sTokens.put(account("me@gmail.com", null), "good");
        // Bob's requests fail; Ann's answer for "bad" can't be read and comes before the one for "good".
        answer((request, own) -> request.getPath().contains("/bob") ? new MockResponse().setStatus("HTTP/1.1 broken")
                : request.getPath().endsWith("=bad") ? new MockResponse().setResponseCode(500)
                : request.getPath().endsWith("=good") ? own.setBodyDelay(300, TimeUnit.MILLISECONDS) : own);

        // Ann still appears with one album even though Bob's answers broke and her first answer
        // was a 500, so failed answers are counted rather than ending the search.
        FriendListActivity friends = Robolectric.setupActivity(FriendListActivity.class);
        awaitFriend(friends, 1);
        // The name reads "annlee", not the contact's "Ann Lee". Only the delayed answer for "good"
        // can be read, so that later answer is what names her.
        assertEquals("annlee", owner(friends, 0).name);
    }

    @Test
    public void refreshWithoutGmailContactsEnds() throws Exception {
        grantContacts();
        // Carl's example.com address leaves nobody to search for.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY).add("Carl", "carl@example.com");
        FriendListActivity friends = Robolectric.setupActivity(FriendListActivity.class);
        Button update = (Button) friends.findViewById(R.id.update);
        // Even with nothing to ask, refresh must put the screen back in its idle state: progress
        // hidden, update re-enabled with its normal label, and refresh enabled again.
        friends.findViewById(R.id.refresh).performClick();
        idleUntil(() -> update.isEnabled());
        assertEquals(View.GONE, friends.findViewById(R.id.progress).getVisibility());
        assertEquals(app.getString(R.string.update), update.getText().toString());
        assertTrue(friends.findViewById(R.id.refresh).isEnabled());
    }
}
