package com.zalnetix.SharedAlbumViewer.Model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// Owner of albums
public class Owner implements Serializable {
    /**
     * Google profile id
     */
    public String googleId;

    public String name;
    public String profilePic;
    public List<Album> albums;
    /**
     * Not serialized, so a deserialized Owner always has selected false.
     */
    public transient boolean selected;

    public Owner() {
        selected = false;
        albums = new ArrayList<Album>();
    }

    // Merge albums. For albums with the same URL, a.k.a. the same album, there could be two copies. Use the one with more photos.
    public void mergeAlbums(List<Album> newAlbums) {
        Map<String, Album> map = new HashMap<String, Album>();
        for(Album al : albums) {
            map.put(al.getAlbumUrl(), al);
        }
        for(Album al : newAlbums) {
            if(map.containsKey(al.getAlbumUrl())) {
                Album al2 = map.get(al.getAlbumUrl());
                if(al.getAlbumPhotoCount() > al2.getAlbumPhotoCount()) {
                    map.put(al.getAlbumUrl(), al);
                }
            } else {
                map.put(al.getAlbumUrl(), al);
            }
        }
        albums.clear();
        albums.addAll(map.values());
    }
}
