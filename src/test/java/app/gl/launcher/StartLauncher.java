/*
 * Runs the launcher as a demo under Robolectric on a 360x640dp xhdpi screen. installApps puts the
 * APPS entries into the package manager, and HomeActivity then starts from the home intent.
 * screenshot draws the decor view to a PNG under target/start and reports the labels that are
 * visible. start builds the report line by line (home, drawer, tap Mail) and writes it to
 * target/start/labels.txt. That write depends on screenshot having created the folder first.
 */
package app.gl.launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (./start): Robolectric as the launcher's host. The host's part: a device whose
 * package manager holds a few launchable apps. Then HomeActivity starts as the system starts a
 * launcher, the home screen and the open drawer are drawn to target/start/*.png, and a tap on
 * Mail in the drawer starts Mail.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartLauncher {
    /**
     * Package and label pairs handed to HomeActivityTest.installApp; start looks Mail up by its
     * label.
     */
    static final String[][] APPS = {
            {"com.example.notes", "Notes"}, {"com.example.camera", "Camera"},
            {"com.example.mail", "Mail"}, {"com.example.browser", "Browser"},
            {"com.example.clock", "Clock"}};

    static void installApps() {
        for (String[] app : APPS) HomeActivityTest.installApp(app[0], app[1]);
    }

    static Intent homeIntent() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
    }

    /** The texts of the TextViews a person sees on the screen, top to bottom. */
    static List<String> shownLabels(View v) {
        List<String> out = new ArrayList<>();
        // A view that is not shown or has no visible area adds nothing, and its children are
        // skipped as well.
        if (!v.isShown() || !v.getGlobalVisibleRect(new Rect())) return out;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.add(((TextView) v).getText().toString());
        }
        // Children are visited in index order, each after its parent's own text, so the list
        // follows the view tree's order.
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                out.addAll(shownLabels(((ViewGroup) v).getChildAt(i)));
            }
        }
        return out;
    }

    static String screenshot(Activity activity, String name) throws IOException {
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, so it can only be made after setup has
        // laid out the window.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF37474F); // the device's plain wallpaper, behind the launcher's window
        root.draw(new Canvas(bitmap));
        File dir = new File("target/start");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The returned line names the file and lists the visible labels, joined by commas.
        return name + ".png: " + String.join(", ", shownLabels(root));
    }

    @Test
    public void start() throws IOException {
        installApps();
        ActivityController<HomeActivity> controller =
                Robolectric.buildActivity(HomeActivity.class, homeIntent()).setup();
        HomeActivity home = controller.get();
        String report = screenshot(home, "home") + "\n";
        home.openDrawer();
        // Idling lets the drawer's posted opening finish before the drawer is drawn.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        report += screenshot(home, "drawer") + "\n";
        android.widget.AdapterView<?> grid = home.findViewById(R.id.grid);
        for (int i = 0; i < grid.getCount(); i++) {
            if (((DrawerItem) grid.getItemAtPosition(i)).displayName.equals("Mail")) {
                while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) ;
                grid.performItemClick(null, i, 0);
                report += "tap Mail: started "
                        + shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent()
                        .flattenToShortString() + "\n";
            }
        }
        // The report is written last, into the folder that screenshot created.
        try (FileOutputStream out = new FileOutputStream("target/start/labels.txt")) {
            out.write(report.getBytes());
        }
    }
}
