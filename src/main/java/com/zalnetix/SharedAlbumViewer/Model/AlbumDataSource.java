/*
 * Wraps the SQLite albums and photos tables for the model layer: a caller calls open() first, then
 * creates, queries and deletes rows, and finally calls close(). Albums are matched by title plus
 * owner and photos by album row id plus photo url, so each createOrUpdate method inserts when
 * nothing matches and updates when exactly one row matches. The cursorTo helpers turn rows into
 * Album and Photo objects. A "new_albums" shared-preferences file, keyed by album url, flags
 * albums as new and is kept in step when albums are inserted, get a new url or are deleted.
 */
package com.zalnetix.SharedAlbumViewer.Model;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.zalnetix.SharedAlbumViewer.SharedAlbumApplication;

import java.util.ArrayList;
import java.util.List;

public class AlbumDataSource {

    private static final String TAG = "AlbumDataSource: ";
    // Database fields
    private static final String[] ALBUM_COLUMNS = { AlbumDatabaseHelper.COLUMN_ID, AlbumDatabaseHelper.COLUMN_ALBUM_TITLE,
            AlbumDatabaseHelper.COLUMN_ALBUM_COVER, AlbumDatabaseHelper.COLUMN_ALBUM_OWNER, AlbumDatabaseHelper.COLUMN_ALBUM_PHOTO_COUNT,
            AlbumDatabaseHelper.COLUMN_ALBUM_DESCRIPTION, AlbumDatabaseHelper.COLUMN_ALBUM_URL };
    /**
     * Lists the columns that cursorToPhoto reads; a name missing here makes getColumnIndexOrThrow
     * throw.
     */
    private static final String[] PHOTO_COLUMNS = { AlbumDatabaseHelper.COLUMN_ID, AlbumDatabaseHelper.COLUMN_PHOTO_ALBUM_ID,
            AlbumDatabaseHelper.COLUMN_PHOTO_CAPTION, AlbumDatabaseHelper.COLUMN_PHOTO_URL };

    private final AlbumDatabaseHelper mDbHelper;
    /**
     * Null until open(); every query and write method dereferences it, so open() must be called
     * first.
     */
    private SQLiteDatabase mDatabase = null;

    public AlbumDataSource(Context context) {
        mDbHelper = new AlbumDatabaseHelper(context, AlbumDatabaseHelper.DATABASE_NAME, null, AlbumDatabaseHelper.DATABASE_VERSION);
    }

    /**
     * Calls getWritableDatabase again every 500 ms until it returns, blocking the calling thread
     * for as long as opening fails; an interrupt is printed and the loop keeps trying.
     */
    public void open() throws SQLException {
        mDatabase = null;
        while(mDatabase == null) {
            try {
                mDatabase = mDbHelper.getWritableDatabase();
            } catch(SQLiteException e) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
            }
        }
    }

    /**
     * Closes through the helper, which closes the database it handed out; mDatabase keeps its
     * reference, so open() has to run again before further use.
     */
    public void close() {
        mDbHelper.close();
    }

    /**
     * Returns the new row id on insert (-1 if the insert fails) or the existing _id on update; if
     * more than one row matches title and owner, nothing is written and 0 is returned.
     */
    public long createOrUpdateAlbum(String title, String cover, String owner, int photoCount, String description, String url) {
        ContentValues values = new ContentValues();
        values.put(AlbumDatabaseHelper.COLUMN_ALBUM_TITLE, title);
        values.put(AlbumDatabaseHelper.COLUMN_ALBUM_COVER, cover);
        values.put(AlbumDatabaseHelper.COLUMN_ALBUM_OWNER, owner);
        values.put(AlbumDatabaseHelper.COLUMN_ALBUM_PHOTO_COUNT, photoCount);
        values.put(AlbumDatabaseHelper.COLUMN_ALBUM_DESCRIPTION, description);
        values.put(AlbumDatabaseHelper.COLUMN_ALBUM_URL, url);

        // Title and owner together identify an album; the url is not part of the key, so a changed
        // url updates the same row.
        String selection = AlbumDatabaseHelper.COLUMN_ALBUM_TITLE + "=? AND " + AlbumDatabaseHelper.COLUMN_ALBUM_OWNER + "=?";
        // String.valueOf turns a null title or owner into the text "null" instead of a null bind
        // argument.
        String[] selectionArgs = { String.valueOf(title), String.valueOf(owner) };

        long id = 0;
        Cursor c = null;
        try {
            // update if the album already exists
            c = mDatabase.query(AlbumDatabaseHelper.TABLE_ALBUMS, ALBUM_COLUMNS, selection, selectionArgs, null, null, null);
            if (c.getCount() == 0) {
                // Insert the new row
                id = mDatabase.insert(AlbumDatabaseHelper.TABLE_ALBUMS, null, values);

                // The album is not in database. Set its new state to true.
                SharedPreferences sp = SharedAlbumApplication.getInstance().getSharedPreferences("new_albums", Context.MODE_PRIVATE);
                SharedPreferences.Editor ed = sp.edit();
                // Flags the album as new under its url; an existing key with the same url is
                // overwritten.
                ed.putBoolean(url, true);
                ed.commit();
            } else if (c.getCount() == 1) {
                c.moveToFirst();
                // Read before the update so the stored url can be compared with the incoming one.
                String oldUrl = c.getString(c.getColumnIndexOrThrow(AlbumDatabaseHelper.COLUMN_ALBUM_URL));
                // A url that differs only in case counts as unchanged, so its "new" flag is kept:
                // a set flag moves to the new url.
                SharedPreferences sp = SharedAlbumApplication.getInstance().getSharedPreferences("new_albums", Context.MODE_PRIVATE);
                // Example: stored "A/x", incoming "a/x" with a flag under "A/x": equalsIgnoreCase
                // is true, but the second part holds, so the flag moves to "a/x". Identical urls,
                // or a case-only change with no stored flag, skip the block.
                if(!oldUrl.equalsIgnoreCase(url) || (!oldUrl.equals(url) && sp.contains(oldUrl))) {
                    // The album url changed: drop the old url from shared preferences and mark the new one as new.
                    SharedPreferences.Editor ed = sp.edit();
                    ed.remove(oldUrl);
                    ed.putBoolean(url, true);
                    ed.commit();
                }

                // Update the row
                mDatabase.update(AlbumDatabaseHelper.TABLE_ALBUMS, values, selection, selectionArgs);
                // The cursor still sits on the first row from moveToFirst above, so this reads the
                // updated row's _id.
                int columnIndex = c.getColumnIndexOrThrow(AlbumDatabaseHelper.COLUMN_ID);
                id = c.getLong(columnIndex);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return id;
    }

    /**
     * Returns a Photo built from the arguments and the row id: the new id on insert (-1 on
     * failure), the existing id on update, or 0 when several rows match and nothing is written.
     */
    public Photo createOrUpdatePhoto(long albumId, String photoUrl, String photoCaption) {
        ContentValues values = new ContentValues();
        values.put(AlbumDatabaseHelper.COLUMN_PHOTO_ALBUM_ID, albumId);
        values.put(AlbumDatabaseHelper.COLUMN_PHOTO_URL, photoUrl);
        values.put(AlbumDatabaseHelper.COLUMN_PHOTO_CAPTION, photoCaption);

        long id = 0;
        Cursor c = null;
        // albumId is a long concatenated into the SQL, while the url is passed as a bound
        // argument, so any characters in the url are matched literally.
        try {
            // update if the photo already exists
            c = mDatabase.query(AlbumDatabaseHelper.TABLE_PHOTOS, PHOTO_COLUMNS, AlbumDatabaseHelper.COLUMN_PHOTO_ALBUM_ID + " = " + albumId
                    + " AND " + AlbumDatabaseHelper.COLUMN_PHOTO_URL + "=?", new String[] { String.valueOf(photoUrl) }, null, null, null);
            if (c.getCount() == 0) {
                // Insert the new row
                id = mDatabase.insert(AlbumDatabaseHelper.TABLE_PHOTOS, null, values);
            } else if (c.getCount() == 1) {
                // Update the row
                mDatabase.update(AlbumDatabaseHelper.TABLE_PHOTOS, values, AlbumDatabaseHelper.COLUMN_PHOTO_ALBUM_ID + "=? AND "
                        + AlbumDatabaseHelper.COLUMN_PHOTO_URL + "=?", new String[] { String.valueOf(albumId), String.valueOf(photoUrl) });
                // Looking up the index needs no cursor position, but moveToFirst must come before
                // getLong.
                int columnIndex = c.getColumnIndexOrThrow(AlbumDatabaseHelper.COLUMN_ID);
                c.moveToFirst();
                id = c.getLong(columnIndex);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return new Photo(id, albumId, photoUrl, photoCaption);
    }

    /**
     * Removes the album's new flag first, then its row, then every photo row that carries its id.
     */
    public void deleteAlbum(Album album) {
        long id = album.getId();
        // Delete its state in shared preferences if exists as well
        SharedPreferences sp = SharedAlbumApplication.getInstance().getSharedPreferences("new_albums", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sp.edit();
        ed.remove(album.getAlbumUrl());
        ed.commit();

        mDatabase.delete(AlbumDatabaseHelper.TABLE_ALBUMS, AlbumDatabaseHelper.COLUMN_ID + " = " + id, null);
        mDatabase.delete(AlbumDatabaseHelper.TABLE_PHOTOS, AlbumDatabaseHelper.COLUMN_PHOTO_ALBUM_ID + " = " + id, null);
    }

    public void deleteAllPhotosInAlbum(Album album) {
        long id = album.getId();
        // Deletes only photo rows; the album row and its new flag stay.
        deleteAllPhotosInAlbum(id);
    }

    public void deleteAllPhotosInAlbum(long albumId) {
        mDatabase.delete(AlbumDatabaseHelper.TABLE_PHOTOS, AlbumDatabaseHelper.COLUMN_PHOTO_ALBUM_ID + " = " + albumId, null);
    }

    public void deletePhoto(Photo photo) {
        long id = photo.getId();
        mDatabase.delete(AlbumDatabaseHelper.TABLE_PHOTOS, AlbumDatabaseHelper.COLUMN_ID + " = " + id, null);
    }

    public List<Photo> getPhotosInAlbum(Album album) {
        long albumId = album.getId();
        return getPhotosInAlbum(albumId);
    }

    /**
     * Returns every photo of the album in query order, or an empty list; on an empty cursor
     * moveToFirst leaves isAfterLast true, so the loop does not run.
     */
    public List<Photo> getPhotosInAlbum(long albumRowId) {
        List<Photo> photos = new ArrayList<Photo>();

        Cursor c = null;
        try {
            c = mDatabase.query(AlbumDatabaseHelper.TABLE_PHOTOS, PHOTO_COLUMNS, AlbumDatabaseHelper.COLUMN_PHOTO_ALBUM_ID + " = "
                    + albumRowId, null, null, null, null);
            c.moveToFirst();
            while (!c.isAfterLast()) {
                Photo photo = cursorToPhoto(c);
                photos.add(photo);
                c.moveToNext();
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return photos;
    }

    /**
     * Loads every album ordered by owner ascending; the photo and child lists of each returned
     * Album stay empty.
     */
    public List<Album> getAllAlbums() {
        List<Album> albums = new ArrayList<Album>();

        Cursor c = null;
        try {
            c = mDatabase.query(AlbumDatabaseHelper.TABLE_ALBUMS, ALBUM_COLUMNS, null, null, null, null, AlbumDatabaseHelper.COLUMN_ALBUM_OWNER + " ASC");
            c.moveToFirst();
            while (!c.isAfterLast()) {
                Album album = cursorToAlbum(c);
                albums.add(album);
                c.moveToNext();
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return albums;
    }

    /**
     * Returns the photos of all the owner's albums in one list and refills pending, which is
     * cleared first and changed in place, with the owner's albums that have no stored photos.
     * Example: album A with 3 photos and album B with none give a 3-photo list and pending = [B].
     * pending must be non-null.
     */
    public List<Photo> getAllPhotosForOwner(String owner, List<Album> pending) {
        List<Album> albums = new ArrayList<Album>();

        Cursor c = null;
        try {
            c = mDatabase.query(AlbumDatabaseHelper.TABLE_ALBUMS, ALBUM_COLUMNS, AlbumDatabaseHelper.COLUMN_ALBUM_OWNER + " = ?", new String[] { String.valueOf(owner) }, null, null, AlbumDatabaseHelper.COLUMN_ALBUM_OWNER + " ASC");
            c.moveToFirst();
            while (!c.isAfterLast()) {
                Album album = cursorToAlbum(c);
                albums.add(album);
                c.moveToNext();
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        List<Photo> photos = new ArrayList<Photo>();
        pending.clear();
        for (Album al : albums) {
            // Runs one photo query per album, after the album cursor has been closed.
            List<Photo> ps = getPhotosInAlbum(al);
            if (ps.size() == 0) {
                pending.add(al);
            } else {
                photos.addAll(ps);
            }
        }

        return photos;
    }

    /**
     * Reads the cursor's current row without moving it; the caller positions the cursor.
     */
    private Photo cursorToPhoto(Cursor c) {
        Photo photo = new Photo();

        int columnIndex = c.getColumnIndexOrThrow(AlbumDatabaseHelper.COLUMN_ID);
        photo.setId(c.getLong(columnIndex));
        columnIndex = c.getColumnIndexOrThrow(AlbumDatabaseHelper.COLUMN_PHOTO_ALBUM_ID);
        photo.setAlbumId(c.getLong(columnIndex));
        columnIndex = c.getColumnIndexOrThrow(AlbumDatabaseHelper.COLUMN_PHOTO_CAPTION);
        photo.setCaption(c.getString(columnIndex));
        columnIndex = c.getColumnIndexOrThrow(AlbumDatabaseHelper.COLUMN_PHOTO_URL);
        photo.setPhotoUrl(c.getString(columnIndex));

        return photo;
    }

    /**
     * Reads the current row without moving it; the photo and child lists of the new Album stay
     * empty.
     */
    private Album cursorToAlbum(Cursor c) {
        Album album = new Album();

        int columnIndex = c.getColumnIndexOrThrow(AlbumDatabaseHelper.COLUMN_ID);
        album.setId(c.getLong(columnIndex));
        columnIndex = c.getColumnIndexOrThrow(AlbumDatabaseHelper.COLUMN_ALBUM_TITLE);
        album.setAlbumTitle(c.getString(columnIndex));
        columnIndex = c.getColumnIndexOrThrow(AlbumDatabaseHelper.COLUMN_ALBUM_COVER);
        album.setAlbumCover(c.getString(columnIndex));
        columnIndex = c.getColumnIndexOrThrow(AlbumDatabaseHelper.COLUMN_ALBUM_OWNER);
        album.setAlbumOwner(c.getString(columnIndex));
        columnIndex = c.getColumnIndexOrThrow(AlbumDatabaseHelper.COLUMN_ALBUM_PHOTO_COUNT);
        album.setAlbumPhotoCount(c.getInt(columnIndex));
        columnIndex = c.getColumnIndexOrThrow(AlbumDatabaseHelper.COLUMN_ALBUM_DESCRIPTION);
        album.setAlbumDescription(c.getString(columnIndex));
        columnIndex = c.getColumnIndexOrThrow(AlbumDatabaseHelper.COLUMN_ALBUM_TITLE);
        album.setAlbumTitle(c.getString(columnIndex));
        columnIndex = c.getColumnIndexOrThrow(AlbumDatabaseHelper.COLUMN_ALBUM_URL);
        album.setAlbumUrl(c.getString(columnIndex));

        return album;
    }

    /**
     * Collects the owner's albums and closes the cursor before any delete, then deletes each
     * album's photos and then, through deleteAlbum, its flag and row.
     */
    public void deleteOwner(String owner) {
        List<Album> albums = new ArrayList<Album>();

        Cursor c = null;
        try {
            c = mDatabase.query(AlbumDatabaseHelper.TABLE_ALBUMS, ALBUM_COLUMNS, AlbumDatabaseHelper.COLUMN_ALBUM_OWNER + " = ?", new String[] { String.valueOf(owner) }, null, null, AlbumDatabaseHelper.COLUMN_ALBUM_OWNER + " ASC");
            c.moveToFirst();
            while (!c.isAfterLast()) {
                Album album = cursorToAlbum(c);
                albums.add(album);
                c.moveToNext();
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        for (Album album : albums) {
            deleteAllPhotosInAlbum(album);
            deleteAlbum(album);
        }
    }

}
