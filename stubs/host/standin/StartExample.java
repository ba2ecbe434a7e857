// The start example, the host's part and no more: starts the photo-service stand-in on the sample
// folder stubs/sample, gives the host one contact with a gmail address and one gmail account,
// launches SplashActivity under Robolectric, grants the contacts permission, opens a sample album
// link with the app as the host does when a user opens one, and prints what the main screen then
// shows. Run by the README's start command.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.widget.GridView;
import android.widget.TextView;

import com.zalnetix.SharedAlbumViewer.AlbumGridActivity;
import com.zalnetix.SharedAlbumViewer.R;
import com.zalnetix.SharedAlbumViewer.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class StartExample {
    public static final String LINK = "https://picasaweb.google.com/annexample/Holiday";

    @Test
    public void start() throws Exception {
        try (PhotoServices services = new PhotoServices(new File(System.getProperty("standin.sample"))).start()) {
            Application app = RuntimeEnvironment.getApplication();
            Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY).add("Ann Example", "ann.example@gmail.com");
            shadowOf(AccountManager.get(app)).addAccount(new Account("me@gmail.com", "com.google"));

            SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
            shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
            splash.onRequestPermissionsResult(1, new String[] { Manifest.permission.READ_CONTACTS },
                    new int[] { PackageManager.PERMISSION_GRANTED });
            Robolectric.buildActivity(AlbumGridActivity.class, shadowOf(splash).getNextStartedActivity()).setup();

            AlbumGridActivity main = (AlbumGridActivity) open(new Intent(Intent.ACTION_VIEW, Uri.parse(LINK)));
            idleUntil(() -> main.getCount() > 0);
            GridView grid = (GridView) main.findViewById(R.id.albums);
            System.out.println("Main screen after opening " + LINK + ":");
            for (int i = 0; i < grid.getAdapter().getCount(); i++) {
                TextView title = (TextView) grid.getAdapter().getView(i, null, grid).findViewById(R.id.photo_caption);
                System.out.println("  tile " + (i + 1) + ": " + title.getText());
            }
        }
    }

    /** Starts the activity that the host picks for this intent from the app's manifest. */
    public static Activity open(Intent intent) throws ClassNotFoundException {
        ActivityInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0).activityInfo;
        intent.setClassName(info.packageName, info.name);
        return Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity.class), intent).setup().get();
    }

    /** Runs the main looper until the condition holds, while background work goes on. */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }
}
