package com.zalnetix.SharedAlbumViewer;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.parse.ParseReset;
import com.squareup.okhttp.mockwebserver.MockResponse;
import com.squareup.okhttp.mockwebserver.RecordedRequest;
import com.zalnetix.SharedAlbumViewer.Model.AlbumDataSource;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.BiFunction;
import java.util.function.BooleanSupplier;

import standin.PhotoServices;
import standin.StartExample;

/**
 * Runs the app in Robolectric against the photo-service stand-in, serving a folder that each test fills.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    static final String SCOPE = "oauth2:https://picasaweb.google.com/data/";
    static final String FEED = "https://picasaweb.google.com/data/feed/api/user/";
    private static final Path PNG = Paths.get(System.getProperty("standin.sample"), "picasa/annexample/Holiday/beach.png");

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    PhotoServices services;
    SharedAlbumApplication app;
    ActivityController<AlbumGridActivity> main;

    @Before
    public void startServices() throws Exception {
        app = SharedAlbumApplication.getInstance();
        services = new PhotoServices(folder.getRoot()).start();
    }

    @After
    public void stopServices() throws Exception {
        services.close();
        ImageLoader.getInstance().destroy();
        ParseReset.reset();
    }

    /** An album folder of the stand-in, e.g. album("picasa/ann/Trip", "a.png"), with a photo per name. */
    File album(String path, String... photos) throws Exception {
        File dir = new File(folder.getRoot(), path);
        dir.mkdirs();
        for (String photo : photos)
            Files.copy(PNG, new File(dir, photo).toPath());
        return dir;
    }

    /** Restarts the stand-in so that change turns each of its answers, given with its request, into the one sent. */
    void answer(BiFunction<RecordedRequest, MockResponse, MockResponse> change) throws Exception {
        services.close();
        services = new PhotoServices(folder.getRoot()) {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return change.apply(request, super.dispatch(request));
            }
        }.start();
    }

    void grantContacts() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
    }

    Account account(String name, String token) {
        Account account = new Account(name, "com.google");
        shadowOf(AccountManager.get(app)).addAccount(account);
        if (token != null)
            AccountManager.get(app).setAuthToken(account, SCOPE, token);
        return account;
    }

    AlbumDataSource data() {
        AlbumDataSource data = new AlbumDataSource(app);
        data.open();
        return data;
    }

    /** The main screen, as the splash screen starts it. */
    AlbumGridActivity mainScreen() {
        grantContacts();
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        Intent main = shadowOf(splash).getNextStartedActivityForResult().intent;
        shadowOf(splash).getNextStartedActivity();
        this.main = Robolectric.buildActivity(AlbumGridActivity.class, main).setup();
        return this.main.get();
    }

    static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        StartExample.idleUntil(condition);
    }
}
