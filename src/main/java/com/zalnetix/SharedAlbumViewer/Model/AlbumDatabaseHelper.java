/*
 * Defines the albums.db schema and the table and column name constants that the data source uses.
 * Albums hold owner, title, cover, url, photo count and description, and photos point back to an
 * album through its integer row id. SQLiteOpenHelper runs onCreate on the first open and onUpgrade
 * when DATABASE_VERSION is higher than the stored version.
 */
package com.zalnetix.SharedAlbumViewer.Model;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class AlbumDatabaseHelper extends SQLiteOpenHelper {
    public static final String DATABASE_NAME = "albums.db";
    /**
     * Raising this makes the next open call onUpgrade, which drops both tables and every stored
     * row.
     */
    public static final int DATABASE_VERSION = 1;

    // Table name
    public static final String TABLE_ALBUMS = "table_albums";
    public static final String TABLE_PHOTOS = "table_photos";

    /**
     * Primary key name in both tables; _id is the name that Android cursor adapters look up.
     */
    public static final String COLUMN_ID = "_id";
    /**
     * Holds an album's _id; no foreign key is declared, so photo rows outlive their album unless
     * they are deleted separately.
     */
    public static final String COLUMN_PHOTO_ALBUM_ID = "album_id";
    public static final String COLUMN_ALBUM_TITLE = "album_title";
    public static final String COLUMN_ALBUM_COVER = "album_cover";
    public static final String COLUMN_ALBUM_OWNER = "album_owner";
    public static final String COLUMN_ALBUM_PHOTO_COUNT = "album_photo_count";
    public static final String COLUMN_ALBUM_DESCRIPTION = "album_description";
    public static final String COLUMN_ALBUM_URL = "album_url";
    public static final String COLUMN_PHOTO_URL = "photo_url";
    public static final String COLUMN_PHOTO_CAPTION = "photo_caption";

    // Database creation SQL statement
    private static final String DATABASE_CREATE_ALBUMS =
            "create table "
                    + TABLE_ALBUMS + "(" + COLUMN_ID
                    + " integer primary key autoincrement, " + COLUMN_ALBUM_OWNER + " text not null, " + COLUMN_ALBUM_TITLE
                    + " text not null, " + COLUMN_ALBUM_COVER + " text not null, " + COLUMN_ALBUM_URL + " text not null, "
                    + COLUMN_ALBUM_PHOTO_COUNT + " integer, " + COLUMN_ALBUM_DESCRIPTION + " text);";

    /**
     * Owner, title, cover and url must be non-null in albums; in photos only the url is required,
     * so a null caption or album id is stored as given.
     */
    private static final String DATABASE_CREATE_PHOTOS =
            "create table "
                    + TABLE_PHOTOS + "(" + COLUMN_ID
                    + " integer primary key autoincrement, " + COLUMN_PHOTO_ALBUM_ID + " integer, "
                    + COLUMN_PHOTO_URL + " text not null, " + COLUMN_PHOTO_CAPTION + " text);";

    public AlbumDatabaseHelper(Context context, String name,
                               SQLiteDatabase.CursorFactory factory, int version) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Creates the albums table, then the photos table; SQLiteOpenHelper runs both statements
        // inside its creation transaction.
        db.execSQL(DATABASE_CREATE_ALBUMS);
        db.execSQL(DATABASE_CREATE_PHOTOS);
    }

    @Override
    // Method is called during an upgrade of the database,
    // e.g. if you increase the database version
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w(AlbumDatabaseHelper.class.getName(),
                "Upgrading database from version " + oldVersion + " to "
                        + newVersion + ", which will destroy all old data");
        // Drops both tables before recreating them, so every album and photo row is lost on any
        // version change; the new_albums preferences are not touched here.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_ALBUMS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_PHOTOS);
        onCreate(db);
    }

}
