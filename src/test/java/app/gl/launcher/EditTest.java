/*
 * Robolectric tests that walk the launcher's edit screens the way a user does and check the result
 * twice: once on the live HomeActivity, and once on a home rebuilt after the old one is destroyed,
 * so that only stored state can carry the change. IconEdit is reached from the drawer's selection
 * bar or by dropping a home icon on Edit. WallpaperSet is reached from IconEdit, the home menu's
 * user picture or its wallpaper row, and it crops a custom icon, the owner picture or the
 * wallpaper. StartHelper and Help are driven page by page. Shared helpers follow a fixed order:
 * pickImage answers WallpaperSet's gallery pick with a generated PNG, then tapSet waits for the
 * save thread and idles the main looper before anything is asserted.
 */
package app.gl.launcher;

import static app.gl.launcher.HomeActivityTest.addPages;
import static app.gl.launcher.HomeActivityTest.buildHome;
import static app.gl.launcher.HomeActivityTest.find;
import static app.gl.launcher.HomeActivityTest.installApp;
import static app.gl.launcher.HomeActivityTest.installIconPack;
import static app.gl.launcher.HomeActivityTest.placeOnHome;
import static app.gl.launcher.HomeActivityTest.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowVideoView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Set;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;

import app.icons.CustomImageLoader;
import g.app.gl.al.views.UserImageView;

/**
 * Native graphics mode gives bitmaps real pixels, which the PNG encoding in png() and the sameAs
 * pixel comparison of the stored icon need.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditTest {

    /**
     * Taken fresh before each test; it opens the ViewDB and LockDB databases, reads files and
     * resources, and holds the content-resolver stream that image() registers.
     */
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Must run before any test or helper reads LauncherState.prefs.
        LauncherState.initPreferences(app);
        // A finger left down on a home item by an earlier test's drag.
        HomeActivity.setTouchDown(false);
    }

    @Test
    public void labelAndIconChangedInIconEditShowInTheDrawerAfterRestart() {
        ComponentName notes = installApp("com.example.notes", "Notes");
        installIconPack("com.example.pack");
        ActivityController<HomeActivity> home = buildHome();
        // Runs the drawer long press and the selection bar's Edit. The returned controller is
        // already set up, so its views can be used.
        ActivityController<IconEdit> editor = editInDrawer(home.get(), notes);
        IconEdit edit = editor.get();

        // The new label, typed in the label dialog.
        edit.findViewById(R.id.icon_edit_label).performClick();
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.name_alert_hint)).setText("Memo");
        dialog.findViewById(R.id.name_alert_ok).performClick();
        assertEquals("Memo", ((TextView) edit.findViewById(R.id.icon_edit_label)).getText().toString());

        // The new icon, picked from the icon pack (row 1; row 0 is the gallery).
        ListView list = edit.findViewById(R.id.icon_edit_list);
        // Guards the click below: position 1 must be the pack's entry, or the click would open the
        // gallery row at position 0.
        assertEquals("com.example.pack", ((DrawerItem) list.getAdapter().getItem(1)).packageName);
        list.performItemClick(null, 1, 1);
        // The pick goes to the icon pack's package. receiveResult hands back a content Uri that
        // image() backs with PNG bytes.
        ShadowActivity.IntentForResult pick = shadowOf(edit).getNextStartedActivityForResult();
        assertEquals("com.example.pack", pick.intent.getPackage());
        shadowOf(edit).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(image()));
        // The assertions below run only after the editor is finished and destroyed, because
        // leave() is what makes its changes go out.
        leave(editor);

        // Shown at once in the drawer, and again after the launcher restarts.
        assertEquals("Memo", drawerEntry(home.get(), notes).displayName);
        // The first home is destroyed so that the rebuilt home can only show what was persisted.
        home.pause().stop().destroy();
        DrawerItem entry = drawerEntry(buildHome().get(), notes);
        assertEquals("Memo", entry.displayName);
        // The stored icon is read from drawer_edit_table by package name. Its decoded pixels must
        // match the bitmap the rebuilt drawer shows.
        Cursor row = app.openOrCreateDatabase("ViewDB", Context.MODE_PRIVATE, null).rawQuery(
                "SELECT icon FROM drawer_edit_table WHERE pname=?", new String[]{notes.getPackageName()});
        assertTrue(row.moveToNext());
        byte[] picked = row.getBlob(0);
        row.close();
        assertTrue(bitmapOf(entry.icon).sameAs(BitmapFactory.decodeByteArray(picked, 0, picked.length)));
        // After the restart, the entry's activeIcon and icon are distinct objects.
        assertNotSame(entry.activeIcon, entry.icon);
    }

    @Test
    public void labelChangedInIconEditShowsOnTheHomePageAfterRestart() {
        ComponentName notes = installApp("com.example.notes", "Notes");
        placeOnHome(notes, addPages(1)[0], 1, 1);
        ActivityController<HomeActivity> home = buildHome();

        // Long press the icon on the home page and drop it on Edit.
        ViewGroup page = (ViewGroup) ((ViewGroup) home.get().findViewById(R.id.home_pager)).getChildAt(0);
        View icon = page.getChildAt(0);
        // Confirms the view's drag tag is for the notes app before it is dragged.
        assertEquals("com.example.notes", ((app.gl.drag.DragItem) icon.getTag()).packageName);
        int[] at = new int[2];
        icon.getLocationOnScreen(at);
        // The finger goes down 10 px inside the icon before the long click. The drag then starts
        // from a known touch point.
        touch(home.get(), MotionEvent.ACTION_DOWN, at[0] + 10, at[1] + 10);
        icon.performLongClick();
        // Runs the main-looper work that the long click posts, so the drag bar exists before it is
        // searched.
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup root = home.get().findViewById(R.id.home_root);
        // The drag bar is looked up as the last child added to home_root. Inside it, the Edit
        // target is found by its string.
        View edit = findText(root.getChildAt(root.getChildCount() - 1), app.getString(R.string.drag_edit));
        edit.getLocationOnScreen(at);
        // Moving to 20 px in from Edit's left edge and to half its height, then lifting there,
        // drops the icon on Edit. The drop should start IconEdit.
        touch(home.get(), MotionEvent.ACTION_MOVE, at[0] + 20, at[1] + edit.getHeight() / 2);
        touch(home.get(), MotionEvent.ACTION_UP, at[0] + 20, at[1] + edit.getHeight() / 2);
        Intent intent = shadowOf(home.get()).getNextStartedActivity();
        // IconEdit is started with from=HOME on this path.
        assertEquals("HOME", intent.getStringExtra("from"));

        ActivityController<IconEdit> editor = Robolectric.buildActivity(IconEdit.class, intent).setup();
        assertEquals("Notes", ((TextView) editor.get().findViewById(R.id.icon_edit_label)).getText().toString());
        editor.get().findViewById(R.id.icon_edit_label).performClick();
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.name_alert_hint)).setText("Memo");
        dialog.findViewById(R.id.name_alert_ok).performClick();
        leave(editor);

        // The new label must appear in the pager of the live home and in a freshly built one.
        assertNotNull(findText(home.get().findViewById(R.id.home_pager), "Memo"));
        home.pause().stop().destroy();
        assertNotNull(findText(buildHome().get().findViewById(R.id.home_pager), "Memo"));
    }

    @Test
    public void galleryImageCroppedInWallpaperSetBecomesTheCustomIcon() throws Exception {
        ComponentName notes = installApp("com.example.notes", "Notes");
        ActivityController<HomeActivity> home = buildHome();
        ActivityController<IconEdit> editor = editInDrawer(home.get(), notes);
        ((ListView) editor.get().findViewById(R.id.icon_edit_list)).performItemClick(null, 0, 0);
        Intent crop = shadowOf(editor.get()).getNextStartedActivity();
        assertEquals("DIYicon", crop.getStringExtra("which"));
        // The editor hands over to the crop screen and closes.
        assertTrue(editor.get().isFinishing());
        // The editor is finishing, so its lifecycle is ended before the crop screen takes over.
        editor.pause().stop().destroy();

        WallpaperSet screen = pickImage(crop);
        // The icon is the square the user framed.
        int side = screen.findViewById(R.id.cp_img).getWidth();
        assertEquals(side, screen.findViewById(R.id.cp_img).getHeight());
        setImage(screen);

        // Checked in the open drawer first, then again after a rebuild.
        assertEquals(side, bitmapOf(drawerEntry(home.get(), notes).icon).getWidth());
        home.pause().stop().destroy();
        Bitmap icon = bitmapOf(drawerEntry(buildHome().get(), notes).icon);
        assertEquals(side, icon.getWidth());
        assertEquals(side, icon.getHeight());
    }

    @Test
    public void pictureCroppedFromTheHomeMenuBecomesTheOwnerPicture() throws Exception {
        // LockDB's owner table is seeded with one row before HomeActivity is built. The connection
        // is closed so that the app opens its own.
        SQLiteDatabase lockDb = app.openOrCreateDatabase("LockDB", Context.MODE_PRIVATE, null);
        lockDb.execSQL("CREATE TABLE IF NOT EXISTS owner(no INTEGER)");
        lockDb.execSQL("INSERT INTO owner VALUES(1)");
        lockDb.close();
        HomeActivity home = buildHome().get();
        // A long press on home opens the home menu; a long press on its user picture picks one.
        home.onCancel("swipe_on_home");
        UserImageView user = home.findViewById(R.id.home_menu_user);
        user.onLongPress();
        // The long press on the picture starts the crop screen with which=OWNER.
        Intent crop = shadowOf(home).getNextStartedActivity();
        assertEquals("OWNER", crop.getStringExtra("which"));

        setImage(pickImage(crop));

        assertTrue(LauncherState.prefs.getBoolean("OWNERIMG", false));
        // The file must exist and be non-empty.
        assertTrue(new java.io.File(app.getFilesDir(), "ownerimg").length() > 0);
        // The home menu shows it from now on.
        home.onCancel("swipe_on_home");
        user = home.findViewById(R.id.home_menu_user);
        RoundedBitmapDrawable picture = (RoundedBitmapDrawable) user.getDrawable();
        assertTrue(picture.isCircular());
        assertEquals(picture.getBitmap().getWidth(), picture.getBitmap().getHeight());
        // No guest picture yet: the loader says so and clears the flag.
        assertNull(new CustomImageLoader().loadCustomImage(app, "guestimg"));
        assertFalse(LauncherState.prefs.getBoolean("GUESTIMG", true));
    }

    @Test
    public void firstStartShowsStartHelperOnceAndItEndsOnHome() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(StartHelper.class.getName(), next.getComponent().getClassName());

        ActivityController<StartHelper> helper = Robolectric.buildActivity(StartHelper.class, next).setup();
        // The flag is already true right after setup, before any of the tour has been seen.
        assertTrue(LauncherState.prefs.getBoolean("STARTHELPERCOMPLETED", false));
        assertNotNull(helper.get().findViewById(R.id.welcomeIcon));
        // The tour: four videos, then the basics list headed by the trial note.
        helper.get().findViewById(R.id.goTutorial).performClick();
        VideoView video = helper.get().findViewById(R.id.video);
        // The tour's first video is the app drawer one, addressed by its android.resource Uri.
        assertEquals("android.resource://" + app.getPackageName() + "/" + R.raw.appdrawer,
                shadowOf(video).getVideoURIString());
        // Four Next taps leave the last of the four videos. The list then has one row per
        // basics_help entry plus one extra row.
        for (int i = 0; i < 4; i++)
            helper.get().findViewById(R.id.help_next_button).performClick();
        ListView list = helper.get().findViewById(R.id.help_list_view);
        assertEquals(app.getResources().getStringArray(R.array.basics_help).length + 1, list.getAdapter().getCount());
        helper.get().findViewById(R.id.help_done_button).performClick();
        assertTrue(helper.get().isFinishing());

        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        next = shadowOf(home).getNextStartedActivity();
        // The second start may launch nothing at all (null) or something else, but never
        // StartHelper.
        assertTrue(next == null || !StartHelper.class.getName().equals(next.getComponent().getClassName()));
    }

    @Test
    public void labelDialogRefusesBracketsAndTheAppsOwnNameMeansNoCustomLabel() {
        ComponentName notes = installApp("com.example.notes", "Notes");
        ActivityController<IconEdit> editor = editInDrawer(buildHome().get(), notes);
        editor.get().findViewById(R.id.icon_edit_label).performClick();
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        EditText field = dialog.findViewById(R.id.name_alert_hint);
        field.setText("Memo!");
        dialog.findViewById(R.id.name_alert_ok).performClick();
        // The dialog is still showing, so the refused text did not close it.
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.custom_label_rule), field.getError().toString());

        field.setText("Memo");
        dialog.findViewById(R.id.name_alert_ok).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(editor.get().findViewById(R.id.icon_edit_reset_label).isEnabled());
        // Typing the app's own name again stores no custom label.
        editor.get().findViewById(R.id.icon_edit_label).performClick();
        dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.name_alert_hint)).setText("Notes");
        dialog.findViewById(R.id.name_alert_ok).performClick();
        // The row is keyed by package name. After the own-name entry, its label column holds
        // "[!]".
        Cursor row = app.openOrCreateDatabase("ViewDB", Context.MODE_PRIVATE, null).rawQuery(
                "SELECT label FROM drawer_edit_table WHERE pname=?", new String[]{notes.getPackageName()});
        assertTrue(row.moveToNext());
        assertEquals("[!]", row.getString(0));
        row.close();
        assertFalse(editor.get().findViewById(R.id.icon_edit_reset_label).isEnabled());
    }

    @Test
    public void extrasWithoutWhichCropTheWallpaper() {
        assertNull(pickImage(new Intent(app, WallpaperSet.class).putExtra("from", "HOME")).findViewById(R.id.crop_face_text));
    }

    @Test
    public void aSaveThatFailsTakesDownItsProgressAndAsksToTryAgain() throws Exception {
        // The owner picture's file can't be written: a folder has its name.
        assertTrue(new java.io.File(app.getFilesDir(), "ownerimg").mkdirs());
        WallpaperSet crop = pickImage(new Intent(app, WallpaperSet.class).putExtra("which", "OWNER"));
        tapSet(crop);
        // No ProgressDialog that was ever shown may still be showing after the failed save.
        for (android.app.Dialog shown : ShadowDialog.getShownDialogs())
            assertFalse(shown instanceof android.app.ProgressDialog && shown.isShowing());
        // The latest dialog is the one that asks to try again.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(crop.isFinishing());
    }

    @Test
    public void panningKeepsTheImageWithinItsEdgesAndRotatingStartsAfresh() {
        WallpaperSet crop = pickImage(new Intent(app, WallpaperSet.class));
        android.widget.ImageView image = crop.findViewById(R.id.cp_img);
        float[] m = new float[9];
        // In the matrix values, m[0] is the x scale, m[2] the x translation and m[5] the y
        // translation.
        image.getImageMatrix().getValues(m);
        Bitmap picture = bitmapOf(image.getDrawable());
        // The picture fills the view at the least zoom; the overhang is how far it can move.
        float overhangX = picture.getWidth() * m[0] - image.getWidth();
        assertTrue(overhangX > 40);

        // The picture starts at translation 0, so a 40 px drag left gives -40.
        drag(image, -40, 0);
        image.getImageMatrix().getValues(m);
        assertEquals(-40, m[2], 0.5);
        // A very long drag left stops where the right edges meet, at -overhangX.
        drag(image, -5000, 0);
        image.getImageMatrix().getValues(m);
        assertEquals(-overhangX, m[2], 1);
        // A very long drag right and down stops with the top-left corner at the view's origin.
        drag(image, 5000, 5000);
        image.getImageMatrix().getValues(m);
        assertEquals(0, m[2], 0.01);
        assertEquals(0, m[5], 0.01);

        crop.rotateImage(null);
        image.getImageMatrix().getValues(m);
        // For a 90-degree rotation the matrix's m[0] slot holds cos 90°, which is 0.
        assertEquals(0, m[0], 0.001); // turned a quarter
    }

    @Test
    public void helpOpensOnEachPage() throws Exception {
        // Entries 3 and 4 share the home drawer video and the home menu captions.
        int[] videos = {R.raw.appdrawer, R.raw.gesture, R.raw.contact, R.raw.homedrawer, R.raw.homedrawer};
        int[] captions = {R.array.open_app_drawer_help, R.array.how_to_use_gestue_help,
                R.array.contact_search_help, R.array.home_menu_help, R.array.home_menu_help};
        int basics = app.getResources().getStringArray(R.array.basics_help).length;
        for (int which = 0; which <= 12; which++) {
            Help help = Robolectric.buildActivity(Help.class,
                    new Intent(app, Help.class).putExtra("which", which)).setup().get();
            ListView list = help.findViewById(R.id.help_list_view);
            VideoView video = help.findViewById(R.id.video);
            // An index of 4 or less selects a video page. Any higher value falls to the basics
            // page.
            if (which <= 4) {
                assertEquals("android.resource://" + app.getPackageName() + "/" + videos[which],
                        shadowOf(video).getVideoURIString());
                // A newly opened page is in the START state, so its video has been started.
                assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
                assertEquals(app.getResources().getStringArray(captions[which]).length,
                        list.getAdapter().getCount());
            } else {
                assertNull(video);
                assertEquals(basics, list.getAdapter().getCount());
            }
        }
        // Next walks from the first video to the basics page.
        Help help = Robolectric.buildActivity(Help.class).setup().get();
        for (int i = 0; i < 4; i++)
            help.showNext(null);
        assertNull(help.findViewById(R.id.video));
        assertEquals(basics, ((ListView) help.findViewById(R.id.help_list_view)).getAdapter().getCount());
        // The videos are real MP4 files.
        try (InputStream in = app.getResources().openRawResource(R.raw.appdrawer)) {
            byte[] head = new byte[8];
            assertEquals(8, in.read(head));
            // In an MP4 file, bytes 4 to 7 hold the box type "ftyp", which these checks read.
            assertEquals("ftyp", new String(head, 4, 4, "US-ASCII"));
        }
    }

    @Test
    public void pickedAndCroppedImageBecomesTheWallpaper() throws Exception {
        HomeActivity home = buildHome().get();
        home.onCancel("swipe_on_home");
        // Opening the menu first puts home_menu_wallpaper into the view tree.
        home.findViewById(R.id.home_menu_wallpaper).performClick();
        WallpaperSet crop = pickImage(shadowOf(home).getNextStartedActivity());
        setImage(crop);
        // The screen hands WallpaperManager what the crop view shows, at the view's size (the
        // capture is recycled once it is saved, so its pixels can't be read back here).
        Bitmap wallpaper = shadowOf(WallpaperManager.getInstance(app)).getBitmap(WallpaperManager.FLAG_SYSTEM);
        assertNotNull(wallpaper);
        View view = crop.findViewById(R.id.cp_img);
        assertEquals(view.getWidth(), wallpaper.getWidth());
        assertEquals(view.getHeight(), wallpaper.getHeight());
    }

    /** Long press on the app in the drawer, then the selection bar's edit. */
    private ActivityController<IconEdit> editInDrawer(HomeActivity home, ComponentName app) {
        // A bare View stands in for the pressed cell. Only the item and the "drawer" source are
        // used to open the selection bar.
        home.onItemLongClicked(drawerEntry(home, app), new View(home), "drawer");
        home.findViewById(R.id.dragop_edit).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(IconEdit.class.getName(), intent.getComponent().getClassName());
        // setup() runs create, start and resume, so the editor's views are ready when it returns.
        return Robolectric.buildActivity(IconEdit.class, intent).setup();
    }

    /** The user leaves the editor with back; Android then stops it, and its changes go out. */
    private static void leave(ActivityController<? extends Activity> screen) {
        // Back alone only marks the screen finishing. The changes go out in the pause, stop and
        // destroy calls that follow.
        screen.get().onBackPressed();
        assertTrue(screen.get().isFinishing());
        screen.pause().stop().destroy();
    }

    /** The drawer's own entry for the app (R.id.grid holds every drawer entry). */
    private static DrawerItem drawerEntry(HomeActivity home, ComponentName app) {
        // Both the package and the class name must match. If no entry matches, an AssertionError
        // is thrown, so callers never receive null.
        ListAdapter adapter = ((GridView) home.findViewById(R.id.grid)).getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            DrawerItem item = (DrawerItem) adapter.getItem(i);
            if (item.packageName.equals(app.getPackageName()) && item.className.equals(app.getClassName()))
                return item;
        }
        throw new AssertionError("not in the drawer: " + app);
    }

    /**
     * A picture the gallery hands over. (Robolectric's MediaStore.Images.Media.getBitmap gives a
     * blank bitmap for any content, so the tests tell pictures apart by what the app makes of
     * them, not by their pixels.)
     */
    private Uri image() {
        // The Uri is always the same one. Each call registers the bytes of a fresh 64x48 PNG for
        // it on the content resolver, so any screen that opens the Uri reads them.
        Uri uri = Uri.parse("content://media/external/images/media/1");
        shadowOf(app.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png()));
        return uri;
    }

    private static Bitmap bitmapOf(Drawable drawable) {
        // This throws ClassCastException for any drawable that is not a BitmapDrawable.
        return ((BitmapDrawable) drawable).getBitmap();
    }

    private static View findText(View root, String text) {
        // contentEquals compares the text as a CharSequence, so styled text with the same
        // characters still matches.
        return find(root, v -> v instanceof TextView && text.contentEquals(((TextView) v).getText()));
    }

    /** One finger down on the view, moved by dx, dy, and up. */
    private static void drag(View view, float dx, float dy) {
        // All three events share one down time. DOWN is at the view's centre, and the single MOVE
        // and the UP are both at the centre shifted by dx, dy, so the whole move is one step.
        long now = android.os.SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            boolean moved = action != MotionEvent.ACTION_DOWN;
            MotionEvent event = MotionEvent.obtain(now, now, action, moved ? x + dx : x, moved ? y + dy : y, 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
    }

    /** Starts WallpaperSet as the user does, and answers its gallery pick with a plain image. */
    private WallpaperSet pickImage(Intent intent) {
        // Mounted storage and the write permission are set before setup, so the screen goes on to
        // its gallery pick.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        WallpaperSet crop = Robolectric.buildActivity(WallpaperSet.class, intent).setup().get();
        // The first idle lets the screen post its pick request. The second lets it handle the
        // returned image before it is used.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult pick = shadowOf(crop).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        shadowOf(crop).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(image()));
        shadowOf(Looper.getMainLooper()).idle();
        return crop;
    }

    /** Taps Set, waits for its save thread to end and hand back to the screen, which then closes. */
    private void setImage(WallpaperSet crop) throws InterruptedException {
        tapSet(crop);
        assertTrue(crop.isFinishing());
    }

    /** Taps Set and waits for its save thread to end and hand back to the screen. */
    private static void tapSet(WallpaperSet crop) throws InterruptedException {
        // Threads are listed before the tap. Threads that appear afterwards with the default
        // "Thread-" name are the save work, and each is joined for up to 30 s. The final idle then
        // runs whatever they posted back to the main thread.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        assertTrue(crop.findViewById(R.id.crop_set).performClick());
        for (Thread saver : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(saver) && saver.getName().startsWith("Thread-")) saver.join(30_000);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static byte[] png() {
        // The picture is a solid blue 64x48 bitmap. PNG is lossless, so the quality value of 100
        // has no effect.
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }
}
