/*
 * Holds one album's metadata as stored in the albums table, plus in-memory lists of its photos and
 * of child albums. Both lists start empty and the setters replace them by reference, so a caller
 * shares whatever list it passes in or gets back.
 */
package com.zalnetix.SharedAlbumViewer.Model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Album implements Serializable {
    private List<Album> mGroup;
    private List<Photo> mPhotos;

    /**
     * Stays 0 until set; AlbumDataSource fills it from the _id column and uses it as the key that
     * links photo rows to this album.
     */
    private long mId;         // db Id
    private String mAlbumOwner;
    private String mAlbumTitle;
    private String mAlbumCoverUri;
    private String mAlbumUrl;
    /**
     * Holds the count given by the caller, not the size of mPhotos; Owner.mergeAlbums compares
     * this value to choose between two copies of the same album.
     */
    private int    mAlbumPhotoCount;
    private String mAlbumDescription;

    public Album() {
        mGroup = new ArrayList<Album>();  // child album(sub album) group in this album
        mPhotos = new ArrayList<Photo>();
    }

    public Album(long id, String title, String cover, String owner, int photoCount, String description, String url) {
        // Chains to the no-argument constructor so that both lists exist before the fields are
        // assigned.
        this();
        this.mId = id;
        this.mAlbumOwner = owner;
        this.mAlbumTitle = title;
        this.mAlbumCoverUri = cover;
        this.mAlbumUrl = url;
        this.mAlbumPhotoCount = photoCount;
        this.mAlbumDescription = description;
    }

    public List<Album> getGroup() {
        return mGroup;
    }

    public void setGroup(List<Album> group) {
        this.mGroup = group;
    }

    public String getAlbumOwner() {
        return mAlbumOwner;
    }

    public void setAlbumOwner(String owner) {
        this.mAlbumOwner = owner;
    }

    public String getAlbumTitle() {
        return mAlbumTitle;
    }

    public void setAlbumTitle(String title) {
        this.mAlbumTitle = title;
    }

    public String getAlbumCover() {
        return mAlbumCoverUri;
    }

    public void setAlbumCover(String cover) {
        this.mAlbumCoverUri = cover;
    }

    public String getAlbumUrl() {
        return mAlbumUrl;
    }

    public void setAlbumUrl(String url) {
        this.mAlbumUrl = url;
    }

    public int getAlbumPhotoCount() {
        return mAlbumPhotoCount;
    }

    public void setAlbumPhotoCount(int photoCount) {
        this.mAlbumPhotoCount = photoCount;
    }

    public String getAlbumDescription() {
        return mAlbumDescription;
    }

    public void setAlbumDescription(String description) {
        this.mAlbumDescription = description;
    }

    @Override
    public String toString() {
        // Joins the fields with single spaces; cover and url are dereferenced through toString(),
        // so both must be non-null here, while a null owner, title or description prints as
        // "null".
        return mAlbumOwner + " " + mAlbumTitle + " " + mAlbumCoverUri.toString() + " " + mAlbumUrl.toString() + " "
                + mAlbumPhotoCount + " " + mAlbumDescription;
    }

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        this.mId = id;
    }

    public void setPhotos(List<Photo> photos) {
        mPhotos = photos;
    }

    public List<Photo> getPhotos() {
        return mPhotos;
    }
}
