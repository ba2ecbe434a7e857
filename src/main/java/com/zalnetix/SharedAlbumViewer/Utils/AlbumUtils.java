/*
 * Static helpers that fetch album data, parse it and write albums and photos through
 * AlbumDataSource, plus screen-size, bitmap-sampling, hashing, connectivity and OAuth token
 * helpers. The four album loaders take an XML feed URL, an HTML album page URL, or an already
 * executed response carrying either XML photo elements or a JSON photos array. Each loader creates
 * or updates the album row first and then adds photo rows under its id. Tokens for accounts ending
 * in gmail.com are fetched in parallel by FetchTokenTask into the shared tokens map, and the
 * caller is called back once no entry is null. The screen and tile fields stay zero until
 * updateTileSize runs.
 */
package com.zalnetix.SharedAlbumViewer.Utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.Toast;

import com.zalnetix.SharedAlbumViewer.IFetchTokenCallback;
import com.zalnetix.SharedAlbumViewer.Model.AlbumDataSource;
import com.zalnetix.SharedAlbumViewer.SharedAlbumApplication;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.GooglePlayServicesAvailabilityException;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.select.Elements;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class AlbumUtils {

    static final int REQUEST_CODE_PICK_ACCOUNT = 1000;

    static final int REQUEST_CODE_RECOVER_FROM_AUTH_ERROR = 1001;

    /**
     * The recovery intent and the Play services error dialog both report back to the activity
     * under this request code.
     */
    public static final int REQUEST_CODE_RECOVER_FROM_PLAY_SERVICES_ERROR = 1002;

    /**
     * The parse methods return these in place of a photo count. A positive return value is always
     * the count of photos.
     */
    public static final int RESULT_LOCKED_ALBUM = -1;
    public static final int RESULT_NON_ALBUM = 0;
    public static final int RESULT_NO_CONNECTION = -2;

    /**
     * OAuth2 scope string passed to GoogleAuthUtil.getToken for every account.
     */
    private static final String SCOPE = "oauth2:https://picasaweb.google.com/data/";

    private static int sTileSize = 0;
    public static int sScreenWidth = 0;
    public static int sScreenHeight = 0;

    /**
     * Maps each account ending in gmail.com to its token. The value is null while the fetch is
     * pending, an empty string if the fetch failed, and the token otherwise. Shared by all
     * FetchTokenTask instances, which write to it in onPostExecute on the UI thread.
     */
    private static Map<Account, String> tokens = new HashMap<Account, String>();

    public static int getTileSize() {
        return sTileSize;
    }

    /**
     * Portrait tiles are half the screen width and landscape tiles a third, using integer
     * division. A 720x1280 screen gives 360 and a 1280x720 screen gives 426. Before Honeycomb, 5
     * more pixels are subtracted.
     */
    public static void updateTileSize(Activity c) {
        DisplayMetrics metrics = new DisplayMetrics();
        c.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        sScreenWidth = metrics.widthPixels;
        sScreenHeight = metrics.heightPixels;
        if (sScreenWidth < sScreenHeight) {
            sTileSize = sScreenWidth / 2;
        } else {
            sTileSize = sScreenWidth / 3;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
            sTileSize -= 5;
    }

    /**
     * Returns 1 when the image fits. Otherwise it rounds the ratio of the image's shorter side to
     * the matching requested side. Example: a 4000x3000 image with a 800x600 request has width >
     * height, so the result is round(3000/600) = 5.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            // Calculate ratios of height and width to requested height and
            // width
            if (width > height) {
                inSampleSize = Math.round((float) height / (float) reqHeight);
            } else {
                inSampleSize = Math.round((float) width / (float) reqWidth);
            }
        }
        return inSampleSize;
    }

    /**
     * Returns the MD5 of the UTF-8 bytes as 32 uppercase hex characters, or null if the encoding
     * or digest is unavailable.
     */
    public static String getKey(String text) {
        byte[] bytesOfText = null;
        try {
            bytesOfText = text.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        byte[] thedigest = null;
        if (md != null && bytesOfText != null) {

            thedigest = md.digest(bytesOfText);
            return getHex(thedigest);
        } else
            return null;
    }

    private static String getHex(byte[] raw) {
        final String HEXES = "0123456789ABCDEF";
        if (raw == null) {
            return null;
        }
        final StringBuilder hex = new StringBuilder(2 * raw.length);
        for (final byte b : raw) {
            // Writes the high nibble first, so byte 0x3A becomes "3A".
            hex.append(HEXES.charAt((b & 0xF0) >> 4)).append(HEXES.charAt((b & 0x0F)));
        }
        return hex.toString();
    }

    /**
     * True only when an active network exists, is connected and is available.
     */
    public static boolean hasDataConnection() {
        ConnectivityManager conMgr = (ConnectivityManager) SharedAlbumApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo i = conMgr.getActiveNetworkInfo();
        if (i == null)
            return false;
        if (!i.isConnected())
            return false;
        return i.isAvailable();
    }

    /**
     * call.execute blocks, so this must run off the main thread. Any status other than 200 is
     * thrown as an Exception whose message is the status code. Every failure is printed and
     * rethrown. Returns gphoto:numphotos, and rows are written only when it is positive.
     */
    public static Integer parseAlbumPageXML(String uri) throws Exception{

        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder().url(uri).build();
        Call call = client.newCall(request);

        int count = RESULT_NON_ALBUM;
        try {
            Response response = call.execute();
            int code = response.code();
            if (code != 200) {
                throw new Exception(Integer.toString(code));
            }
            String xmlString = response.body().string();
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            try {
                // Refuses any DOCTYPE, so no external entities or entity expansion are processed;
                // parsers that lack this feature skip it silently.
                dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException e) {
                // feature not supported by this parser
            }
            DocumentBuilder db = dbf.newDocumentBuilder();
            InputSource is = new InputSource(new StringReader(xmlString));
            Document doc = db.parse(is);
            doc.getDocumentElement().normalize();
            Element feed = (Element) doc.getElementsByTagName("feed").item(0);
            Element author = (Element) feed.getElementsByTagName("author").item(0);
            String name = author.getElementsByTagName("name").item(0).getTextContent().replace("'", "");
            String title = feed.getElementsByTagName("title").item(0).getTextContent().replace("'", "");
            String cover = feed.getElementsByTagName("icon").item(0).getTextContent().replace("s160-c", "s350");
            count = Integer.parseInt(feed.getElementsByTagName("gphoto:numphotos").item(0).getTextContent());
            String description = feed.getElementsByTagName("subtitle").item(0).getTextContent();
            String albumUrl = "";
            NodeList linkList = feed.getElementsByTagName("link");
            // The album URL is the href of the first link whose rel is the feed relation, and
            // stays empty if no link matches.
            for (int j = 0; j < linkList.getLength(); j++) {
                Element link = (Element) linkList.item(j);
                if (link.getAttribute("rel").equals("http://schemas.google.com/g/2005#feed")) {
                    albumUrl = link.getAttribute("href");
                    break;
                }
            }
            if (count > 0) {
                AlbumDataSource dataSource = new AlbumDataSource(SharedAlbumApplication.getInstance());
                dataSource.open();
                try {
                    // The album row comes first because every photo row needs its id. The finally
                    // block closes the data source even when an entry without content or summary
                    // throws.
                    long albumId = dataSource.createOrUpdateAlbum(title, cover, name, count, description, albumUrl);
                    NodeList entryList = feed.getElementsByTagName("entry");
                    for (int i = 0; i < entryList.getLength(); i++) {
                        Element photo = (Element) entryList.item(i);
                        Element content = (Element) photo.getElementsByTagName("content").item(0);
                        String photoUrl = content.getAttribute("src");
                        String caption = photo.getElementsByTagName("summary").item(0).getTextContent();
                        dataSource.createOrUpdatePhoto(albumId, photoUrl, caption);
                    }
                } finally {
                    dataSource.close();
                }
            }
        } catch (Exception e) {
            System.out.println("XML Pasing Excpetion = " + e);
            throw e;
        }
        return count;
    }

    /**
     * Returns the photo count, RESULT_NO_CONNECTION on UnknownHostException, or
     * RESULT_LOCKED_ALBUM for any other failure, including a missing meta tag or link.
     */
    public static Integer parseAlbumPageHTML(Uri uri) {
        org.jsoup.nodes.Document doc;
        int result = RESULT_NON_ALBUM;
        try {
            String albumUrlString = uri.toString();
            if (albumUrlString.contains("m/viewer#album")) {
                albumUrlString = albumUrlString.replaceFirst("viewer#album/", "viewAlbum?uname=");
                int temp = albumUrlString.lastIndexOf("/");
                albumUrlString = albumUrlString.substring(0, temp) + "&aid=" + albumUrlString.substring(temp + 1);
                albumUrlString = albumUrlString.replaceFirst(",authkey:", "&authkey=");
                doc = Jsoup.connect(albumUrlString).get();
                org.jsoup.nodes.Element head = doc.head();
                String albumTitle = head.select("title").text();
                albumTitle = albumTitle.replaceAll("[^a-zA-Z0-9]", "");
                albumUrlString = albumUrlString.replace("m/viewAlbum?uname=", "");
                albumUrlString = albumUrlString.replaceAll("&aid=[0-9]*&", "/" + albumTitle + "?");
            }
            doc = Jsoup.connect(albumUrlString).get();
            org.jsoup.nodes.Element head = doc.head();
            String title = head.select("meta[name=title]").first().attr("content").replace("'", "");
            String description = head.select("meta[name=description]").first().attr("content");
            String cover = head.select("link[rel=image_src]").first().attr("href");
            cover = cover.replace("s144-c", "s350");
            // The owner is the text between the first and second '-' in the page title, so "Album
            // - Owner - Site" gives "Owner".
            String owner = doc.title().split("-")[1].trim().replace("'", "");
            Elements linkItems = doc.body().select("div.lhcl_feedview").select("a");
            // Feed links come in pairs, an image link followed by a caption link, so pair i sits
            // at indices 2i and 2i+1. An odd trailing link is ignored.
            int count = linkItems.size() / 2;
            if (count > 0) {
                AlbumDataSource dataSource = new AlbumDataSource(SharedAlbumApplication.getInstance());
                dataSource.open();
                long albumId = dataSource.createOrUpdateAlbum(title, cover, owner, count, description, albumUrlString);
                for (int i = 0; i < count; i++) {
                    int img = i * 2;
                    int text = i * 2 + 1;
                    String photoUrl = linkItems.get(img).select("img").first().attr("src");
                    // Drops a size segment such as "/s144/", so the stored URL carries no scale
                    // and getPhotoUrl can splice one in.
                    if (photoUrl.matches(".*/s[0-9]*/.*")) {
                        photoUrl = photoUrl.replaceFirst("/s[0-9]*/", "/");
                    }
                    String caption = linkItems.get(text).text();
                    dataSource.createOrUpdatePhoto(albumId, photoUrl, caption);
                }
                dataSource.close();
            }
            // Zero means no photo pairs were found and nothing was written.
            result = count;
        } catch (UnknownHostException e) {
            result = RESULT_NO_CONNECTION;
            Log.d("parseAlbumPage", e.toString());
        } catch (Exception e) {
            result = RESULT_LOCKED_ALBUM;
            Log.d("parseAlbumPage", e.toString());
        }
        return result;
    }

    /**
     * Marks fetching as started. When offline, only a toast is shown. Otherwise the map is cleared
     * and seeded with null for every matching account before any task starts, so no task can see a
     * complete map until all tasks have finished. With no matching account, no task runs and the
     * callback is never called.
     */
    public static void getAllTokens(IFetchTokenCallback activity) {
        SharedAlbumApplication.getInstance().sIsFetchingToken = true;
        if (!hasDataConnection()) {
            Toast.makeText(SharedAlbumApplication.getInstance(), "No network connection available", Toast.LENGTH_SHORT).show();
        } else {
            tokens.clear();
            AccountManager mAccountManager = AccountManager.get(SharedAlbumApplication.getInstance());
            Account[] accounts = mAccountManager.getAccountsByType("com.google");
            for (Account account : accounts) {
                if (account.name.endsWith("gmail.com"))
                    tokens.put(account, null);
            }
            for (Account account : accounts) {
                if (account.name.endsWith("gmail.com")) {
                    // From Honeycomb on, tasks run on the thread pool so the accounts are fetched
                    // in parallel.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                        new FetchTokenTask(activity, account, SCOPE).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    else
                        new FetchTokenTask(activity, account, SCOPE).execute();
                }
            }
        }
    }

    /**
     * On RESULT_OK, re-runs the fetch only for accounts whose entry is still null or empty. A null data
     * intent is treated as an unknown error for any result code.
     */
    public static void handleAuthorizeResult(IFetchTokenCallback activity, int resultCode, Intent data) {
        if (data == null) {
            Log.v("Token", "Unknown error, click the button again");
            return;
        }
        if (resultCode == Activity.RESULT_OK) {
            Log.i("Token", "Retrying");
            // execute() puts these retries on AsyncTask's serial executor from Honeycomb on, so
            // they run one after another.
            for (Account account : tokens.keySet()) {
                if (tokens.get(account) == null || tokens.get(account).isEmpty())
                    new FetchTokenTask(activity, account, SCOPE).execute();
            }
            return;
        }
        if (resultCode == Activity.RESULT_CANCELED) {
            Log.v("Token", "User rejected authorization.");
            return;
        }

        Log.v("Token", "Unknown error, click the button again");
    }

    /**
     * The class lock and the application lock are both shared with refresh500pxAlbum, so the two
     * refreshes never write at the same time. Reading and parsing errors are printed before any
     * database write happens.
     */
    public synchronized static void refreshFlickrAlbum(String album, String albumUrl, Response response) {
        try {
            String xmlString = response.body().string();
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            try {
                dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException e) {
                // feature not supported by this parser
            }
            DocumentBuilder db = dbf.newDocumentBuilder();
            InputSource is = new InputSource(new StringReader(xmlString));
            Document doc = db.parse(is);
            doc.getDocumentElement().normalize();
            Element rsp = (Element) doc.getElementsByTagName("rsp").item(0);
            Element photos = (Element) rsp.getElementsByTagName("photos").item(0);
            NodeList photoList = photos.getElementsByTagName("photo");
            synchronized (SharedAlbumApplication.getInstance()) {
                AlbumDataSource dataSource = new AlbumDataSource(SharedAlbumApplication.getInstance());
                dataSource.open();
                long albumId = 0;
                for (int i = 0; i < photoList.getLength(); i++) {
                    Element photo = (Element) photoList.item(i);
                    String id = photo.getAttribute("id");
                    String title = photo.getAttribute("title");
                    String farm = photo.getAttribute("farm");
                    String server = photo.getAttribute("server");
                    String secret = photo.getAttribute("secret");
                    String thumbnailUrl = "https://farm" + farm + ".staticflickr.com/" + server + "/" + id + "_" + secret + "_n.jpg";
                    String photoUrl = "https://farm" + farm + ".staticflickr.com/" + server + "/" + id + "_" + secret + "_b.jpg";
                    // The first photo creates the album, supplies its cover and clears the album's
                    // old photos. An empty photo list therefore leaves the stored album untouched.
                    // The count is stored as 100 whatever the list length.
                    if (i == 0) {
                        albumId = dataSource.createOrUpdateAlbum(album, thumbnailUrl, "Flickr", 100, "Flickr group " + album, albumUrl);
                        dataSource.deleteAllPhotosInAlbum(albumId);
                    }
                    // Joined with '>' so getPhotoUrl can split the pair again: "s1024" yields the
                    // _b URL and any other scale the _n URL.
                    dataSource.createOrUpdatePhoto(albumId, photoUrl + ">" + thumbnailUrl, title);
                }
                dataSource.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the photos array from the JSON body, then updates the album row before deleting and
     * re-adding its photos. A JSONException from a later photo stops the loop and is printed, and
     * the photos already stored remain.
     */
    public synchronized static void refresh500pxAlbum(String title, String albumUrl, Response response) throws IOException {
        JSONArray photoArray = null;
        try {
            photoArray = new JSONObject(response.body().string()).getJSONArray("photos");
            int length = photoArray.length();
            synchronized (SharedAlbumApplication.getInstance()) {
                AlbumDataSource dataSource = new AlbumDataSource(SharedAlbumApplication.getInstance());
                dataSource.open();
                try {
                    String cover = "";
                    try {
                        // If the array is empty or image_url is not a JSON array string, this
                        // falls into the catch and the cover stays empty.
                        JSONArray url_array = new JSONArray(photoArray.getJSONObject(0).getString("image_url"));
                        cover = url_array.getString(1);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    long albumId = dataSource.createOrUpdateAlbum(title, cover, "500px", 100, "500px stream " + title, albumUrl);
                    dataSource.deleteAllPhotosInAlbum(albumId);
                    for (int i = 0; i < length; i++) {
                        // The image_url string is stored unparsed, and getPhotoUrl parses it as an
                        // array when it contains 500px.org.
                        String photoUrl = photoArray.getJSONObject(i).getString("image_url");
                        String caption = photoArray.getJSONObject(i).getString("name");
                        dataSource.createOrUpdatePhoto(albumId, photoUrl, caption);
                    }
                } finally {
                    dataSource.close();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches one account's token in the background and records it in the shared map on
     * completion. A failure is stored as an empty string, so it still counts as finished.
     */
    private static class FetchTokenTask extends AsyncTask<Void, Void, String> {

        private IFetchTokenCallback mActivity;
        private String mScope;
        private Account mAccount;

        public FetchTokenTask(IFetchTokenCallback activity, Account account, String scope) {
            this.mActivity = activity;
            this.mAccount = account;
            this.mScope = scope;
        }

        protected String doInBackground(Void... params) {
            return fetchToken(mActivity, mAccount, mScope);
        }

        /**
         * Runs on the UI thread, so updates from parallel tasks never interleave. Only the last
         * outstanding task to finish finds no null value and calls back, passing the shared map
         * itself.
         */
        protected void onPostExecute(String token) {
            tokens.put(mAccount, token);
            for (String value : tokens.values()) {
                if (value == null)
                    return;
            }
            mActivity.fetchTokenCallback(tokens);
        }

        /**
         * Casts the callback to Context and Activity, so it must be an Activity. Returns an empty
         * string on any handled failure, and a recoverable auth error also schedules UI work
         * through handleException.
         */
        private String fetchToken(IFetchTokenCallback activity, Account account, String scope) {
            String token = "";
            try {
                token = GoogleAuthUtil.getToken((Context) activity, account, scope);
            } catch (UserRecoverableAuthException e1) {
                // The user can recover from this, so show some UI in the
                // activity.
                handleException((Activity) activity, e1);
            } catch (GoogleAuthException e) {
                // Some other type of unrecoverable exception has occurred.
            } catch (IOException e) {
                // The fetchToken() method handles Google-specific exceptions,
                // so this indicates something went wrong at a higher level.
                e.printStackTrace();
            }
            return token;
        }

        private void handleException(final Activity activity, final Exception e) {
            // Because this call comes from the AsyncTask, we must ensure
            // that the following
            // code instead executes on the UI thread.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // This branch must come first because GooglePlayServicesAvailabilityException
                    // is a subclass of UserRecoverableAuthException. Swapping the branches would
                    // send it to the recovery intent instead of the dialog.
                    if (e instanceof GooglePlayServicesAvailabilityException) {
                        // The Google Play services APK is old, disabled, or
                        // not present.
                        // Show a dialog created by Google Play services that
                        // allows
                        // the user to update the APK
                        int statusCode = ((GooglePlayServicesAvailabilityException) e)
                                .getConnectionStatusCode();
                        Dialog dialog = GooglePlayServicesUtil.getErrorDialog(statusCode,
                                activity,
                                REQUEST_CODE_RECOVER_FROM_PLAY_SERVICES_ERROR);
                        dialog.show();
                    } else if (e instanceof UserRecoverableAuthException) {
                        // Unable to authenticate, such as when the user has
                        // not yet granted
                        // the app access to the account, but the user can
                        // fix this.
                        // Forward the user to an activity in Google Play
                        // services.
                        if (SharedAlbumApplication.getInstance().sPromptForToken) {
                            Intent intent = ((UserRecoverableAuthException) e)
                                    .getIntent();
                            // When sPromptForToken is false, no screen is shown and the empty
                            // token stays in the map.
                            activity.startActivityForResult(intent,
                                    REQUEST_CODE_RECOVER_FROM_PLAY_SERVICES_ERROR);
                        }
                    }
                }
            });
        }
    }
}
