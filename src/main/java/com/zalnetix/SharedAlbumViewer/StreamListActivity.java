/*
 * Lets the user tick photo streams from two services and fetches each ticked stream once. A click
 * on subscribe counts the ticked boxes into subscriptions, locks the boxes, swaps the button for a
 * progress bar and queues one asynchronous OkHttp request per ticked stream. Each response goes to
 * AlbumUtils for parsing, and each callback, whether the request succeeded or failed, decrements
 * the shared counter through finishSubscription, which finishes the activity at zero. Back is
 * ignored while requests are outstanding.
 */
package com.zalnetix.SharedAlbumViewer;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ProgressBar;

import com.zalnetix.SharedAlbumViewer.Utils.AlbumUtils;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

public class StreamListActivity extends Activity {

    private static final String TAG = "StreamListActivity";
    /**
     * One client serves every request this activity queues.
     */
    private OkHttpClient client = new OkHttpClient();
    /**
     * Number of outstanding requests: the click handler raises it on the UI thread, and callbacks
     * lower it under the activity's lock.
     */
    private int subscriptions = 0;

    /**
     * Base query ending in "feature="; each request url is this base with a name from albums_500px
     * appended, for example base + "popular".
     */
    private static final String api_500px = "https://api.500px.com/v1/photos?consumer_key=YOUR_500PX_CONSUMER_KEY&image_size[]=1080&image_size[]=20&rpp=100&feature=";
    /**
     * Insertion-ordered, so the nth key pairs with sub_flickr[n]; each key is also passed to
     * AlbumUtils as the album name.
     */
    private static final Map<String, String> api_flickr;

    static {
        api_flickr = new LinkedHashMap<>();
        api_flickr.put("!Catchy Colors",  "https://api.flickr.com/services/rest/?&method=flickr.groups.pools.getPhotos&api_key=YOUR_FLICKR_API_KEY&group_id=71332142@N00");
        api_flickr.put("FlickrCentral",   "https://api.flickr.com/services/rest/?&method=flickr.groups.pools.getPhotos&api_key=YOUR_FLICKR_API_KEY&group_id=34427469792@N01");
        api_flickr.put("Nikon Digital",   "https://api.flickr.com/services/rest/?&method=flickr.groups.pools.getPhotos&api_key=YOUR_FLICKR_API_KEY&group_id=35034364564@N01");
        api_flickr.put("Beautiful Capture","https://api.flickr.com/services/rest/?&method=flickr.groups.pools.getPhotos&api_key=YOUR_FLICKR_API_KEY&group_id=347276@N23");
        api_flickr.put("Artistic Photography","https://api.flickr.com/services/rest/?&method=flickr.groups.pools.getPhotos&api_key=YOUR_FLICKR_API_KEY&group_id=58898522%40N00");
        api_flickr.put("Travel Photography","https://api.flickr.com/services/rest/?&method=flickr.groups.pools.getPhotos&api_key=YOUR_FLICKR_API_KEY&group_id=41425956@N00");
        api_flickr.put("ShowCase Images", "https://api.flickr.com/services/rest/?&method=flickr.groups.pools.getPhotos&api_key=YOUR_FLICKR_API_KEY&group_id=2119332@N20");
        api_flickr.put("Our best collection","https://api.flickr.com/services/rest/?&method=flickr.groups.pools.getPhotos&api_key=YOUR_FLICKR_API_KEY&group_id=2202321@N20");
        api_flickr.put("Food",            "https://api.flickr.com/services/rest/?&method=flickr.groups.pools.getPhotos&api_key=YOUR_FLICKR_API_KEY&group_id=52240578442@N01");
    }

    /**
     * Order must match the sub_500px indices 0 to 3 assigned in onCreate.
     */
    private String[] albums_500px = {"popular", "upcoming", "fresh", "editors"};

    /**
     * Sizes match albums_500px (4) and api_flickr (9); the getStreamInfo methods index these
     * arrays in step with those collections.
     */
    private CheckBox[] sub_500px = new CheckBox[4];
    private CheckBox[] sub_flickr = new CheckBox[9];

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.streams);
        setTitle(R.string.select_streams);
        setFinishOnTouchOutside(false);
        SharedAlbumApplication.sTrack += "Open stream list.\n";

        sub_500px[0] = (CheckBox) findViewById(R.id.subscribe_500px_popular);
        sub_500px[1] = (CheckBox) findViewById(R.id.subscribe_500px_upcoming);
        sub_500px[2] = (CheckBox) findViewById(R.id.subscribe_500px_fresh);
        sub_500px[3] = (CheckBox) findViewById(R.id.subscribe_500px_editors);

        sub_flickr[0] = (CheckBox) findViewById(R.id.subscribe_flickr_colors);
        sub_flickr[1] = (CheckBox) findViewById(R.id.subscribe_flickr_central);
        sub_flickr[2] = (CheckBox) findViewById(R.id.subscribe_flickr_nikon);
        sub_flickr[3] = (CheckBox) findViewById(R.id.subscribe_flickr_capture);
        sub_flickr[4] = (CheckBox) findViewById(R.id.subscribe_flickr_artistic);
        sub_flickr[5] = (CheckBox) findViewById(R.id.subscribe_flickr_travel);
        sub_flickr[6] = (CheckBox) findViewById(R.id.subscribe_flickr_showcase);
        sub_flickr[7] = (CheckBox) findViewById(R.id.subscribe_flickr_best);
        sub_flickr[8] = (CheckBox) findViewById(R.id.subscribe_flickr_food);

        final ProgressBar pg = (ProgressBar)findViewById(R.id.progressBar);
        final Button bn = (Button) findViewById(R.id.subscribe);
        bn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The full count is taken before any request is queued, so no early callback can
                // bring it to zero while requests are still to come.
                for (CheckBox box : sub_500px) {
                    subscriptions += box.isChecked()?1:0;
                }
                for (CheckBox box : sub_flickr) {
                    subscriptions += box.isChecked()?1:0;
                }

                SharedAlbumApplication.sTrack += String.format("Subscribed %d streams.\n", subscriptions);

                // With nothing ticked, the screen stays unchanged and back still works, because
                // subscriptions is still 0.
                if (subscriptions > 0) {
                    for (CheckBox box : sub_500px) {
                        box.setEnabled(false);
                    }

                    for (CheckBox box : sub_flickr) {
                        box.setEnabled(false);
                    }

                    // Once hidden, the button can't be clicked again, so each stream is requested
                    // only once.
                    bn.setVisibility(View.GONE);
                    pg.setVisibility(View.VISIBLE);

                    getStreamInfo500px();
                    getStreamInfoFlickr();
                }
            }
        });
    }

    /**
     * Walks api_flickr in insertion order and queues a request only for ticked boxes; callbacks
     * run on OkHttp's background threads, not the UI thread.
     */
    private void getStreamInfoFlickr() {
        int i = 0;
        for (final String album : api_flickr.keySet()) {
            // i advances on every key, ticked or not, so it stays aligned with sub_flickr; for
            // example, with only the third box ticked, only the key at index 2 is requested.
            if (sub_flickr[i++].isChecked()) {
                Request request = new Request.Builder()
                        .url(api_flickr.get(album))
                        .tag(this)
                        .build();
                Call call = client.newCall(request);
                call.enqueue(new Callback() {
                    @Override
                    public void onFailure(Request request, IOException e) {
                        // A failed request still counts down, so the activity closes even when
                        // every stream fails.
                        finishSubscription();
                    }

                    @Override
                    public void onResponse(Response response) throws IOException {
                        // parse the response and refresh the album; a refresh that throws still
                        // counts down
                        try {
                            AlbumUtils.refreshFlickrAlbum(album, api_flickr.get(album), response);
                        } finally {
                            finishSubscription();
                        }
                    }
                });
            } // end of checking which stream to subscribe to
        }
    }

    @Override
    public void onBackPressed() {
        // Back does nothing while any request is pending; once the last one arrives,
        // finishSubscription closes the activity itself.
        if (subscriptions == 0) {
            super.onBackPressed();
        }
    }

    /**
     * Called exactly once per request, whether it succeeded or failed, on the network threads, one
     * at a time. The last one to arrive closes the activity.
     */
    private synchronized void finishSubscription() {
        subscriptions--;
        if (subscriptions == 0) {
            finish();
        }
    }

    /**
     * Same pattern as the Flickr method: i tracks albums_500px, and the request url is the base
     * plus the stream name.
     */
    private void getStreamInfo500px() {
        int i = 0;
        for (final String album : albums_500px) {
            if (sub_500px[i++].isChecked()) {
                Request request = new Request.Builder()
                        .url(api_500px + album)
                        .tag(this)
                        .build();
                Call call = client.newCall(request);
                call.enqueue(new Callback() {
                    @Override
                    public void onFailure(Request request, IOException e) {
                        finishSubscription();
                    }

                    @Override
                    public void onResponse(Response response) throws IOException {
                        // parse the response and refresh the album
                        try {
                            // A refresh that throws still counts down through finally, and the
                            // exception then propagates to OkHttp.
                            AlbumUtils.refresh500pxAlbum(album, api_500px + album, response);
                        } finally {
                            finishSubscription();
                        }
                    }
                });
            } // end of checking which stream to subscribe to
        }
    }

}
