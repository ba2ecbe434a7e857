/*
 * Builds the list of contacts who own public albums, shown by FriendListActivity. The constructor
 * reads a cached list from the app's cache directory. If that yields nothing, or on reload,
 * LoadingContactsTask scans the device contacts for addresses ending in gmail.com and requests
 * each user's feed once per stored token. Each answer is parsed on the network thread into an
 * Owner and passed to the handler, which merges it into mUserInfo, reports progress to the
 * activity and runs filter to rebuild mShownUsers, the only list the adapter methods read. Once
 * the scan has ended and every id has an entry, the list is sorted by name and written back to the
 * cache file.
 */
package com.zalnetix.SharedAlbumViewer;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalnetix.SharedAlbumViewer.Model.Album;
import com.zalnetix.SharedAlbumViewer.Model.Owner;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class FriendListAdapter extends BaseAdapter {
	private static final String TAG = FriendListAdapter.class.getSimpleName();
	private static final String PICASA_API_USER = "https://picasaweb.google.com/data/feed/api/user/";
	
	private final Context mContext;
	/**
	 * Keyed by the user name taken from the email. Insertion order is the display order, and it
	 * becomes name order after the final sort.
	 */
	private Map<String, Owner> mUserInfo;
	private List<Owner> mShownUsers;
	
	FileOutputStream fos = null;
	ObjectOutputStream out = null;
	
	FileInputStream fin = null;
	ObjectInputStream in = null;
	
	/**
	 * Ids already requested. It is synchronized because the background scan adds to it while the
	 * handler reads its size on the main thread.
	 */
	Set<String> ids = Collections.synchronizedSet(new HashSet<String>());
	/**
	 * Set by onStop on the main thread and read by the background scan, hence volatile.
	 */
	private volatile boolean mIsCancel = false;
	
	String filename;
	final private int UPDATE_LIST = 1;
	final private int FILTER = 2;
	
    OkHttpClient client = new OkHttpClient();
    Call call = null;
    /**
     * Set only when the scan ends without a cancel. Until then, progress is capped at 50.
     */
    private volatile boolean finishedAllContacts = false;
    /**
     * Built while the activity creates the adapter in onCreate, so it runs on the main thread. The
     * map, the shown list and the calls to the activity are all touched only here or on that
     * thread.
     */
    final Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message inputMessage)
        {
        	switch (inputMessage.what) {
        	case FILTER:
        		filter();
        		break;
	        case UPDATE_LIST:
	        	Owner owner = (Owner)inputMessage.obj;
	        	if (owner != null) {
		        	// The same user is requested once per token, so later answers merge their
		        	// albums into the first entry for that id, and give it the name and picture that
		        	// a failed earlier answer left out.
		        	if (mUserInfo.containsKey(owner.googleId)) {
		        		Owner known = mUserInfo.get(owner.googleId);
		        		known.mergeAlbums(owner.albums);
		        		if (known.name == null) {
		        			known.name = owner.name;
		        			known.profilePic = owner.profilePic;
		        		}
		        	} else {
		        		mUserInfo.put(owner.googleId, owner);
		        	}
		        	notifyDataSetChanged();
	        	}
	        	
	        	// All contacts answered: sort by name and cache the list
	        	if (finishedAllContacts && mUserInfo.size() == ids.size()) {
	    			List<Owner> userList = new ArrayList<Owner>(mUserInfo.values());
	    		    Collections.sort(userList, new Comparator<Owner>() {
						@Override
						public int compare(Owner lhs, Owner rhs) {
							// Owners without a name, from failed or unreadable feeds, sort first.
							if (lhs.name == null) {
								return rhs.name == null ? 0 : -1;
							}
							
							if (rhs.name == null) {
								return 1;
							}
							
							return lhs.name.compareToIgnoreCase(rhs.name);
						}
					});
    		        	    		
    		        // Refilling the LinkedHashMap in sorted order is what makes filter show the
    		        // names alphabetically.
    		        mUserInfo.clear();
    		        for (Owner o : userList) {
    		        	mUserInfo.put(o.googleId, o);
    		        }
    		        
    		        notifyDataSetChanged();
    		        
    		        try {
    		            fos = new FileOutputStream(filename);
    		            out = new ObjectOutputStream(fos);
    		            // The whole sorted list is stored, including owners without a name or
    		            // albums, and the constructor reads it back as an ArrayList.
    		            out.writeObject(userList);
    		            out.close();
    		            fos.close();
    		        } catch (FileNotFoundException e) {
    		            e.printStackTrace();
    		        } catch (IOException e) {
    		            e.printStackTrace();
    		        } finally {
    		            try { if (fos != null) fos.close(); } catch (IOException e) { }
    		        }
	        	}
	            // Example: 10 ids and 4 entries give 40%. Before the scan ends the value is the
	            // entry count capped at 50, so 7 entries show 7%. An empty id set reports 100 at
	            // once, so the activity turns its buttons back on.
	            if (finishedAllContacts) {
	            	if (ids.size() == 0) {
	            		((FriendListActivity)mContext).updateProgress(100);
	            	} else {
	            		((FriendListActivity)mContext).updateProgress(mUserInfo.size() * 100 / ids.size());
	            	}
	            } else {
	                ((FriendListActivity)mContext).updateProgress(mUserInfo.size() < 50 ? mUserInfo.size() : 50);
	            }
	            
	        	filter();
	        }
	        super.handleMessage(inputMessage);
        }
    };
    
	/**
	 * Must be created on a thread with a Looper, because the handler field binds to the creating
	 * thread.
	 */
	public FriendListAdapter(Context context) {
		mContext = context;
		
		filename = context.getCacheDir().getAbsolutePath() + "/contacts";
		
		mUserInfo = new LinkedHashMap<String, Owner>();
		mShownUsers = new ArrayList<Owner>();
		
        // Used by getView for the profile pictures: a placeholder while loading, an error icon on
        // failure, and caching in memory and on disk.
        options = new DisplayImageOptions.Builder()
        .showImageOnLoading(R.mipmap.photo_album)
        .showImageOnFail(R.drawable.ic_action_error)
        .cacheInMemory(true)
        .cacheOnDisk(true)
        .considerExifParams(true)
        .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
        .bitmapConfig(Bitmap.Config.ARGB_8888)
        .build();
		
		try {
			fin = new FileInputStream(filename);
			in = new ObjectInputStream(fin);
			// A missing or unreadable file only prints its exception and leaves the map empty.
			List<Owner> userList = (ArrayList<Owner>) in.readObject();
			for (Owner o : userList) {
				mUserInfo.put(o.googleId, o);
			}
			// mShownUsers stays empty here until filter runs, which the activity triggers through
			// setFilter.
			notifyDataSetChanged();
            in.close();
            fin.close();
        } catch (FileNotFoundException f) {
            f.printStackTrace();
        } catch (IOException f) {
            f.printStackTrace();
        } catch (ClassNotFoundException c) {
            c.printStackTrace();
        } finally {
            try { if (fin != null) fin.close(); } catch (IOException f) { }
        }
        // Any cached owner skips the scan, so new contacts are fetched only by reload.
        if (mUserInfo == null || mUserInfo.size() == 0) {
			new LoadingContactsTask().execute();
		}
	}
	
	/**
	 * Clears all state, including the cancel flag that onStop set, and rescans from the start. The
	 * cache file is overwritten only when the new scan completes.
	 */
	public void reload() {
		mUserInfo.clear();
		mShownUsers.clear();
		ids.clear();
		finishedAllContacts = false;
		mIsCancel = false;
		
		notifyDataSetChanged();
		
		new LoadingContactsTask().execute();
	}
	
    /**
     * Requests one user's feed, with the token as access_token when one is given. The tag lets
     * client.cancel drop every pending call of this adapter. Both callbacks run on an OkHttp
     * thread and hand the result to the handler instead of touching the adapter.
     */
    private void getUserInfo(final String id, String token){
    	
	    Request request = new Request.Builder()
		    .url(PICASA_API_USER + id + (token == null ? "" : "?access_token=" + token))
		    .tag(this)
		    .build();
	
	    call = client.newCall(request);
	    call.enqueue(new com.squareup.okhttp.Callback() {	
	        @Override
	        public void onFailure(Request request, IOException e) {
	        	// A failed request still counts as answered, with an owner that filter() hides.
	        	Owner owner = new Owner();
	        	owner.googleId = id;
	        	handler.sendMessage(handler.obtainMessage(UPDATE_LIST, owner));
	        }
	
	        @Override
	        public void onResponse(Response response) throws IOException {
	        	Owner owner = new Owner();
	        	String xmlString = response.body().string();
	        	
	        	// The body is parsed whatever the response status. Any failure below is swallowed,
	        	// and the owner is still sent with whatever name, picture and albums were set
	        	// before the failure.
	        	try {
		    		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		    		try {
		    			// DOCTYPE declarations are refused where the parser supports it, and
		    			// entity references are not expanded.
		    			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		    		} catch (ParserConfigurationException e) {
		    			// parser does not support this feature
		    		}
		    		dbf.setExpandEntityReferences(false);
		    		DocumentBuilder db = dbf.newDocumentBuilder();
		    		InputSource is = new InputSource(new StringReader(xmlString));
		    		Document doc = db.parse(is);
		    		doc.getDocumentElement().normalize();
		    		
		    		Element feed = (Element)doc.getElementsByTagName("feed").item(0);
		    		Element author = (Element)feed.getElementsByTagName("author").item(0);
		    		owner.name = author.getElementsByTagName("name").item(0).getTextContent();
		    		// The icon URL is kept with the "/s64-c" part removed.
		    		owner.profilePic = feed.getElementsByTagName("icon").item(0).getTextContent().replace("/s64-c", "");
		    		NodeList entryList = feed.getElementsByTagName("entry");
		    		
		    		for (int i = 0; i < entryList.getLength(); i++) {
		    			Album album = new Album();
		    			
		    			Element entry = (Element) entryList.item(i);
		    			// Apostrophes are removed from album titles and owner names.
		    			String title = entry.getElementsByTagName("title").item(0).getTextContent().replace("'", "");
		    			album.setAlbumTitle(title);
		    			album.setAlbumOwner(owner.name.replace("'", ""));
		    			
		    			Element media = (Element)entry.getElementsByTagName("media:group").item(0);
    	    			String cover = ((Element)media.getElementsByTagName("media:content").item(0)).getAttribute("url");
    	    			album.setAlbumCover(cover);
    	    			
    	    			String description = entry.getElementsByTagName("summary").item(0).getTextContent();
    	    			album.setAlbumDescription(description);
    	    			
    	    			NodeList linkList = entry.getElementsByTagName("link");
    	    			String albumUrl = "";
    	    			for (int j = 0; j < linkList.getLength(); j++) {
    	    				Element link = (Element)linkList.item(j);
    	    				// Among the entry's links, the last one whose rel is the feed relation
    	    				// gives the album URL. If there is none, the URL stays empty.
    	    				if (link.getAttribute("rel").equals("http://schemas.google.com/g/2005#feed")) {
    	    					albumUrl = link.getAttribute("href");
    	    				}
    	    			}
    	    			album.setAlbumUrl(albumUrl);
    	    			
    	    			int count = Integer.parseInt(entry.getElementsByTagName("gphoto:numphotos").item(0).getTextContent());
    	    			// Albums with no photos are dropped, so an owner whose albums are all
    	    			// empty is hidden by the default filter.
    	    			if (count > 0) {
    	    				album.setAlbumPhotoCount(count);
    		    			owner.albums.add(album);
    	    			}
		    		}
	        	} catch (Exception e) {
	        		
	        	}
	
	    		owner.googleId = id;

	    		Message msg = handler.obtainMessage();
		        msg.what = UPDATE_LIST;
		        msg.obj = owner;
		
		        handler.sendMessage(msg);
	        }
	
	    });
	}
	
    protected void showResult(String page) {
    }

	DisplayImageOptions options;

	@Override
	public int getCount() {
		// Counts only the owners that pass the filter, which is also the count the activity logs.
		return mShownUsers.size();
	}
	
	public int getTotalAlbumsCount() {
		int count = 0;
		for (Owner o : mShownUsers) {
			count += o.albums.size();
		}
		return count;
	}

	@Override
	public Object getItem(int position) {
		return mShownUsers.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0. Rows are addressed only by position.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		if (row == null) {
			LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = inflater.inflate(R.layout.friend_row, null);
			
			ViewHolder holder = new ViewHolder();
			holder.icon = (ImageView)row.findViewById(R.id.profile_photo);
			holder.name = (TextView)row.findViewById(R.id.name);
			holder.albumInfo = (TextView)row.findViewById(R.id.album_info);
			holder.box = (CheckBox)row.findViewById(R.id.check);
			row.setTag(holder);
		}
		
		// Rows show the name followed by the id in brackets, or "Unknown Name" when the feed gave
		// no name.
		if (mShownUsers.size() != 0) {
			ViewHolder holder = (ViewHolder)row.getTag();
			ImageView imageView = holder.icon;
			ImageLoader.getInstance().displayImage(mShownUsers.get(position).profilePic, imageView, options);
			
			TextView name = holder.name;
			if (mShownUsers.get(position).name != null) {
				name.setText(mShownUsers.get(position).name + " (" + mShownUsers.get(position).googleId + ")");
			} else {
				name.setText("Unknown Name");
			}
			
			TextView albumInfo = holder.albumInfo;
			if (mShownUsers.get(position).albums != null && !mShownUsers.get(position).albums.isEmpty()) {
				int size = mShownUsers.get(position).albums.size();
				// Example: two albums of 5 and 3 photos give "2 albums 8 photos".
				String text = size + (size > 1 ? " albums " : " album ");
				
				int count = 0;
				for (Album album : mShownUsers.get(position).albums) {
					count += album.getAlbumPhotoCount();
				}
				text += count + " photos";
				
				albumInfo.setText(text);
			} else {
				albumInfo.setText("No public album");
			}
			
			CheckBox box = holder.box;
			box.setChecked(mShownUsers.get(position).selected);
		}
		return row;
	}
	
	private static class ViewHolder {
		ImageView icon;
		TextView name;
		TextView albumInfo;
		CheckBox box;
	}
	
	/**
	 * Built from the shown rows only, into a fresh HashSet that the activity hands to the
	 * application.
	 */
	public Set<Owner> getSelected() {
		Set<Owner> selected = new HashSet<>();
		for (Owner o : mShownUsers) {
			if (o.selected) {
				selected.add(o);
			}
		}
		
		return selected;
	}
	
	/**
	 * Only sets a flag. The scan checks it between rows and cancels the network calls when its
	 * loop ends. Callbacks already queued still reach the handler.
	 */
	public void cancel() {
		mIsCancel= true;
	}
	
	private class LoadingContactsTask extends AsyncTask<Void, Void, Void> {	    
	    @Override
	    protected Void doInBackground(Void... params) {
	    	// Give a pending token fetch some time to finish
	    	int trials = 5;
	    	// Waits up to five sleeps of 500 ms, 2.5 s in all, while the application is still
	    	// fetching a token.
	    	while (SharedAlbumApplication.getInstance().sIsFetchingToken && trials > 0) {
	    		trials--;
	    		try {
					Thread.sleep(500);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
	    	}

	        ContentResolver cr = mContext.getContentResolver();
	        Cursor cur = null;
	        try {
	            
	            cur = cr.query(ContactsContract.Contacts.CONTENT_URI,
	                    null, null, null, null);
	 
	            if (cur != null && cur.getCount() > 0) {
	                while (cur.moveToNext() && !mIsCancel) {
	                    String id = cur.getString(cur.getColumnIndex(
	                            ContactsContract.Contacts._ID));
	                    cur.getString(cur.getColumnIndex(
	                            ContactsContract.Contacts.DISPLAY_NAME));
	                    Cursor emailCur = null;
	                    try {
	                        emailCur = cr.query(
	                                ContactsContract.CommonDataKinds.Email.CONTENT_URI, null,
	                                ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?",
	                                new String[]{id}, null);
	                        
	                        while (emailCur.moveToNext() && !mIsCancel) {
	                            String email = emailCur.getString(emailCur.getColumnIndex(
	                                    ContactsContract.CommonDataKinds.Email.DATA));
	                            emailCur.getString(emailCur.getColumnIndex(
	                                    ContactsContract.CommonDataKinds.Email.TYPE));
	                            
	                            if (email != null && email.endsWith("gmail.com")) {
	                            	try {
	                            		String username = email.substring(0, email.indexOf('@')).replace(".", "");	                    			
	                            		// With no tokens, one request is made without a token.
	                            		// With N tokens, N requests are made for the same id, and
	                            		// the handler merges their answers.
	                            		if(!ids.contains(username)) {
	                            			if (SharedAlbumApplication.getInstance().sTokens.isEmpty()) {
	                            				getUserInfo(username, null);
	                            			} else {
	                            				for (String token : SharedAlbumApplication.getInstance().sTokens.values()) {
	                            					getUserInfo(username, token);
	                            				}
	                            			}
	                            			ids.add(username);
	                            		}
	                            	} catch (Exception e) {
	                    				e.printStackTrace();
	                            	}
	                            }
	                        }
	                    } finally {
	                        if (emailCur != null) {
	                            emailCur.close();
	                        }
	                    }
	                }
	                
	                if (mIsCancel) {
	                	client.cancel(FriendListAdapter.this);
	                }
	            }
	        } finally {
	            if (cur != null) {
	                cur.close();
	            }
	        }
	        
			// A cancelled scan leaves this false, so the list is neither sorted nor cached until a
			// reload.
			finishedAllContacts = !mIsCancel;
	        
	        return null;
	    }

	    /**
	     * An update with no owner completes a scan that found no gmail address, or whose feeds all
	     * answered before it ended.
	     */
	    @Override
	    protected void onPostExecute(Void result) {
	    	handler.sendEmptyMessage(UPDATE_LIST);
	    }
	}
	
	private boolean mIsAll = false;
	/**
	 * Stores the mode and lets the handler run filter, so the list is rebuilt on the main thread
	 * after any updates already queued.
	 */
	public void setFilter(boolean isAll) {
		mIsAll = isAll;
		Message msg = handler.obtainMessage();
        msg.what = FILTER;
        handler.sendMessage(msg);
	}
	
	/**
	 * Rebuilds mShownUsers from mUserInfo in its order. It leaves out owners without a name and,
	 * unless mIsAll is set, owners without albums. The map itself keeps them all.
	 */
	private void filter() {
		mShownUsers.clear();
		
		if (mIsAll) {
			for (Owner u : mUserInfo.values()) {
				if (u.name != null && !u.name.isEmpty()) {
					mShownUsers.add(u);
				}
			}
		} else {
			for (Owner u : mUserInfo.values()) {
				if (u.name != null && !u.name.isEmpty() && u.albums.size() != 0) {
					mShownUsers.add(u);
				}
			}
		}
		
		notifyDataSetChanged();
	}
}
