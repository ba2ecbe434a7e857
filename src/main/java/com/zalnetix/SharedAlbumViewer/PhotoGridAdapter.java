/*
 * Supplies the photo grid with photos loaded from the local album database, either for one album
 * row or, in group mode, for all albums of an owner. Each query opens the data source, reads the
 * photo list and closes it again, and reloadPhotos repeats the query in whichever mode the
 * constructor chose. In group mode the query also fills a list of pending albums.
 * PhotoGridActivity reads that list to pick the next album whose details it downloads, then calls
 * reloadPhotos to show the new photos.
 */
package com.zalnetix.SharedAlbumViewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalnetix.SharedAlbumViewer.Model.Album;
import com.zalnetix.SharedAlbumViewer.Model.AlbumDataSource;
import com.zalnetix.SharedAlbumViewer.Model.Photo;
import com.zalnetix.SharedAlbumViewer.Utils.AlbumUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class PhotoGridAdapter extends BaseAdapter {

	/**
	 * Holds the tile's child views in the tile's tag, so a recycled tile skips the findViewById
	 * lookups.
	 */
	private static class ViewHolder {
		ImageView image;
		TextView caption;
	}

	private final Context mContext;
	private final AlbumDataSource mData;
	private List<Photo> mPhotos;
	/**
	 * Filled by getAllPhotosForOwner in group mode; left empty by the single-album constructor.
	 */
	private List<Album> mPending = new ArrayList<Album>();
	private long id;
	/**
	 * Null selects single-album mode in reloadPhotos; a non-null owner selects group mode.
	 */
	private String mOwner = null;

	DisplayImageOptions options = new DisplayImageOptions.Builder().showImageOnLoading(R.mipmap.photo_album)
			.showImageOnFail(R.drawable.ic_action_error).cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
			.bitmapConfig(Bitmap.Config.ARGB_8888).build();

	public PhotoGridAdapter(Context c, long albumRowId) {
		super();
		id = albumRowId;
		mContext = c;
		mData = new AlbumDataSource(c);
		mData.open();
		mPhotos = mData.getPhotosInAlbum(albumRowId);
		mData.close();
	}

	public PhotoGridAdapter(PhotoGridActivity c, String owner) {
		super();
		mOwner = owner;
		mContext = c;
		mData = new AlbumDataSource(c);
		mData.open();
		// get all photos for the owner, collecting pending albums
		mPhotos = mData.getAllPhotosForOwner(owner, mPending);
		mData.close();
	}

	public List<Album> getPendingAlbums() {
		return mPending;
	}

	@Override
	public int getCount() {
		return mPhotos.size();
	}

	@Override
	public Object getItem(int position) {
		return mPhotos.get(position);
	}

	@Override
	public long getItemId(int position) {
		return mPhotos.get(position).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final View photoTile;
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			photoTile = inflater.inflate(R.layout.photo_tile, null);
			final ViewHolder holder = new ViewHolder();
			holder.image = ((ImageView) photoTile.findViewById(R.id.photo_thumbnail));
			holder.caption = ((TextView) photoTile.findViewById(R.id.photo_caption));
			photoTile.setTag(holder);
		} else
			photoTile = convertView;

		int size = AlbumUtils.getTileSize();
		// The size is read on every bind, so recycled tiles also take a new size after
		// onConfigurationChanged updates it.
		photoTile.setLayoutParams(new AbsListView.LayoutParams(size, size));
		ViewHolder holder = (ViewHolder) photoTile.getTag();
		ImageView image = holder.image;

		ImageLoader.getInstance().displayImage(mPhotos.get(position).getPhotoUrl("s350"), image, options);

		TextView textView = holder.caption;

		String caption = mPhotos.get(position).getCaption();
		// INVISIBLE rather than GONE keeps the caption's space, so tiles with and without captions
		// lay out alike.
		if (caption != null && !caption.isEmpty()) {
			textView.setVisibility(View.VISIBLE);
			textView.setText(mPhotos.get(position).getCaption());
		} else
			textView.setVisibility(View.INVISIBLE);

		return photoTile;
	}

	/**
	 * Ends with notifyDataSetChanged, so it must run on the UI thread; PhotoGridActivity calls it
	 * from onPostExecute and from runOnUiThread.
	 */
	public void reloadPhotos() {
		mData.open();
		if (mOwner == null)
			mPhotos = mData.getPhotosInAlbum(id);
		else
			mPhotos = mData.getAllPhotosForOwner(mOwner, mPending);
		mData.close();
		notifyDataSetChanged();
	}

}
