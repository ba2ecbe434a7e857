/*
 * Holds one stored photo row (id, album id, stored URL, caption) and turns the stored URL into the
 * URL for a requested scale. The stored URL comes in one of three shapes, told apart by host
 * substring: two URLs joined by '>', a JSON array of URLs, or a single URL into which the scale is
 * spliced.
 */
package com.zalnetix.SharedAlbumViewer.Model;

import org.json.JSONArray;
import org.json.JSONException;

public class Photo {

	private long mId, mAlbumId;
	private String mPhotoUrl;
	private String mCaption;

	public Photo(long id, long albumId, String photourl, String caption) {
		this.mId = id;
		this.mAlbumId = albumId;
		this.mPhotoUrl = photourl;
		this.mCaption = caption;
	}

	public Photo() {

	}

	public long getId() {
		return mId;
	}

	public void setId(long id) {
		this.mId = id;
	}

	public long getAlbumId() {
		return mAlbumId;
	}

	public void setAlbumId(long albumId) {
		this.mAlbumId = albumId;
	}

	public String getPhotoUrl(String scale) {
		String scaledPhotoUrl;
		if (this.mPhotoUrl.contains("staticflickr.com") || this.mPhotoUrl.contains("unsplash.com") || this.mPhotoUrl.contains("pixabay.com")) {
			// Matches the "full>thumbnail" form written by refreshFlickrAlbum: "s1024" picks the
			// part before '>', and any other scale picks the part after it.
			String[] photos = this.mPhotoUrl.split(">");
			if (scale.equalsIgnoreCase("s1024"))
				scaledPhotoUrl = photos[0];
			else
				scaledPhotoUrl = photos[1];
		} else if (this.mPhotoUrl.contains("500px.org")) {
			JSONArray url_array;
			try {
				// Holds the image_url array string stored by refresh500pxAlbum. "s1024" takes
				// element 0 and any other scale takes element 1; a parse failure yields an empty
				// URL.
				url_array = new JSONArray(this.mPhotoUrl);
				if (scale.equalsIgnoreCase("s1024"))
					scaledPhotoUrl = url_array.getString(0);
				else
					scaledPhotoUrl = url_array.getString(1);
			} catch (JSONException e) {
				e.printStackTrace();
				scaledPhotoUrl = "";
			}
		} else {
			if (this.mPhotoUrl.contains("/Ic42/"))
				scaledPhotoUrl = this.mPhotoUrl.replace("/Ic42/", "/" + scale
						+ "-Ic42/");
			else {
				int t = this.mPhotoUrl.lastIndexOf("/");
				String first = this.mPhotoUrl.substring(0, t);
				if (!first.endsWith("/"))
					first += "/";
				scaledPhotoUrl = first + scale + "/"
						+ this.mPhotoUrl.substring(t + 1);
			}
		}
		return scaledPhotoUrl;
	}

	public void setPhotoUrl(String photoUrl) {
		this.mPhotoUrl = photoUrl;
	}

	public String getCaption() {
		return mCaption;
	}

	public void setCaption(String caption) {
		this.mCaption = caption;
	}

}
