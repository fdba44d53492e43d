/*
 * Launches the app's launcher activity under Robolectric and waits for the episode list to fill,
 * using a DeviceHost that holds one media entry per track file. It then prints the list and
 * renders the whole window to a PNG. The try-with-resources block closes the host only after the
 * picture is written.
 */
package cloud.torviria.HajarBoussak;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Starts the app as a phone would: launches the manifest's launcher activity, lets DeviceHost
 * run the services until the episode list shows, prints the list screen and saves a picture of
 * it to target/screen.png. Run with: mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class Start {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        try (DeviceHost host = new DeviceHost()) {
            for (String file : app.getResources().getStringArray(R.array.Podcast26507_track_files)) {
                host.addMedia(file, 30 * 60_000);
            }
            Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(app.getPackageName());
            // resolveActivity gives null when the package declares no launcher activity, and the
            // test then fails here with a NullPointerException.
            ActivityInfo launcher = app.getPackageManager().resolveActivity(launch, 0).activityInfo;
            launch.setClassName(launcher.packageName, launcher.name);
            // The class is loaded by the resolved name, so the manifest decides which activity
            // starts. asSubclass throws ClassCastException if that class is not an Activity.
            // setup() drives the activity through create, start, resume and visible.
            Activity activity = Robolectric.buildActivity(
                    Class.forName(launcher.name).asSubclass(Activity.class), launch).setup().get();

            ListView list = activity.findViewById(R.id.recycler);
            // The rows come only after the services have worked, so the condition polls the list's
            // child count, and 30_000 is passed as the wait limit.
            host.waitFor(() -> list.getChildCount() > 0, 30_000);
            System.out.println(((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
            // getChildCount counts only the rows currently laid out, not every adapter item, so
            // only the visible episodes are printed.
            for (int i = 0; i < list.getChildCount(); i++) {
                View row = list.getChildAt(i);
                // stripTrailing drops the padding spaces left when a row's status text is empty.
                System.out.println(("  " + text(row, R.id.title_text) + "  " + text(row, R.id.status_text)).stripTrailing());
            }

            View window = activity.getWindow().getDecorView();
            // The decor view has its size only after setup has laid it out; a zero width or height
            // would make createBitmap throw IllegalArgumentException.
            Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
            window.draw(new Canvas(picture));
            // The path is relative to the working directory. If the target folder is absent,
            // FileOutputStream throws FileNotFoundException.
            try (OutputStream out = new FileOutputStream("target/screen.png")) {
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
    }

    /**
     * Throws NullPointerException if the row has no view with that id, and ClassCastException if
     * that view is not a TextView.
     */
    private static CharSequence text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText();
    }
}
