/*
 * Keeps the app locker's settings in LockDB as single-row flags plus a package list, and every
 * change restarts Passwordservice through restartLocker so it reads the new rows. onCreate creates
 * the tables and wires the switch, the owner checkbox, the password button and the app list.
 * onResume shows the switch as on only when the stored flag, a password and both permissions are
 * all present. turnOn checks the prerequisites in a fixed order and opens a ConfirmDialog for the
 * first one missing, and onConfirm then sends the user to the matching screen.
 */
package app.gl.launcher;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.provider.Settings;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import g.app.gl.locker.Passwordservice;

/**
 * The app locker's settings: turn it on (LockDB locked), say whether the owner is using the phone
 * (LockDB owner, which keeps the apps unlocked) and pick the apps to lock (LockDB lockedapps).
 * Turning it on needs a password and the usage-access and draw-over-apps permissions the locker
 * service works with; it then starts Passwordservice.
 */
public class LockActivity extends AppCompatActivity implements ConfirmDialog.ConfirmListener {
    private SQLiteDatabase lockDb;
    private CompoundButton lockSwitch;
    private final List<ResolveInfo> apps = new ArrayList<>();

    /** Restarts a locker that is on, so that it reads the stored settings again. */
    static void restartLocker(Context context) {
        // The service is always stopped, then started again only when the locked table holds a 1,
        // so turning the locker off leaves it stopped.
        Intent service = new Intent(context, Passwordservice.class);
        context.stopService(service);
        SQLiteDatabase db = context.openOrCreateDatabase("LockDB", MODE_PRIVATE, null);
        // The table is created here as well, since this static method may run before LockActivity
        // has created it.
        db.execSQL("CREATE TABLE IF NOT EXISTS locked(no INTEGER)");
        Cursor c = db.rawQuery("SELECT * FROM locked WHERE no=1", null);
        boolean on = c.getCount() > 0;
        c.close();
        db.close();
        // ContextCompat uses startForegroundService on newer Android and startService on older
        // versions.
        if (on) ContextCompat.startForegroundService(context, service);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // prefs is filled first in case this screen opens before the launcher, and setTheme comes
        // before super.onCreate so the theme applies to the views.
        if (LauncherState.prefs == null) LauncherState.initPreferences(this);
        setTheme(ThemeUtils.currentThemeStyle());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lock_activity);

        lockDb = openOrCreateDatabase("LockDB", MODE_PRIVATE, null);
        lockDb.execSQL("CREATE TABLE IF NOT EXISTS locked(no INTEGER)");
        lockDb.execSQL("CREATE TABLE IF NOT EXISTS owner(no INTEGER)");
        lockDb.execSQL("CREATE TABLE IF NOT EXISTS lockedapps(pname VARCHAR)");

        lockSwitch = findViewById(R.id.lock_switch);
        lockSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click has already flipped the switch, so isChecked is the requested state,
                // and turnOn may set it back off.
                if (lockSwitch.isChecked()) turnOn();
                else setLocked(false);
            }
        });

        CheckBox owner = findViewById(R.id.lock_owner);
        owner.setChecked(count("SELECT * FROM owner WHERE no=1") > 0);
        owner.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                // Deleting and then inserting keeps exactly one row, holding 1 or 0, and the
                // readers only count rows with no=1.
                lockDb.execSQL("DELETE FROM owner");
                lockDb.execSQL("INSERT INTO owner VALUES(?)", new Object[]{checked ? 1 : 0});
                restartLocker(LockActivity.this);
            }
        });

        findViewById(R.id.lock_set_password).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(LockActivity.this, password.class));
            }
        });

        loadApps();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The permissions may have been taken back while away.
        lockSwitch.setChecked(count("SELECT * FROM locked WHERE no=1") > 0 && hasPassword()
                && hasUsageAccess() && canDrawOverlays());
    }

    private void loadApps() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        List<String> names = new ArrayList<>();
        List<String> packages = new ArrayList<>();
        for (ResolveInfo info : getPackageManager().queryIntentActivities(main, 0)) {
            String pname = info.activityInfo.packageName;
            // Keeps one entry per package, so an app with several launcher activities appears
            // once, and this app itself is left out.
            if (pname.equals(getPackageName()) || packages.contains(pname)) continue;
            packages.add(pname);
            apps.add(info);
        }
        // The labels are built only after sorting, so their indices match apps, and the click
        // handler depends on that.
        Collections.sort(apps, new ResolveInfo.DisplayNameComparator(getPackageManager()));
        for (ResolveInfo info : apps) names.add(info.loadLabel(getPackageManager()).toString());

        final ListView list = findViewById(R.id.lock_apps_list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, names));
        for (int i = 0; i < apps.size(); i++) {
            list.setItemChecked(i, count("SELECT * FROM lockedapps WHERE pname=?",
                    apps.get(i).activityInfo.packageName) > 0);
        }
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String pname = apps.get(position).activityInfo.packageName;
                // The row is deleted first and inserted again only when checked, so repeated taps
                // leave at most one row per package.
                lockDb.execSQL("DELETE FROM lockedapps WHERE pname=?", new Object[]{pname});
                if (list.isItemChecked(position)) {
                    lockDb.execSQL("INSERT INTO lockedapps VALUES(?)", new Object[]{pname});
                }
                restartLocker(LockActivity.this);
            }
        });
    }

    /**
     * The row count serves as an existence test, and args bind in order to the ? placeholders.
     */
    private int count(String sql, String... args) {
        Cursor c = lockDb.rawQuery(sql, args);
        int n = c.getCount();
        c.close();
        return n;
    }

    private boolean hasPassword() {
        SQLiteDatabase db = openOrCreateDatabase("PasswordDB", MODE_PRIVATE, null);
        // Only whether a row exists matters here, and the stored values are never read.
        db.execSQL("CREATE TABLE IF NOT EXISTS password(type INTEGER, secret VARCHAR)");
        Cursor c = db.rawQuery("SELECT * FROM password", null);
        boolean has = c.getCount() > 0;
        c.close();
        db.close();
        return has;
    }

    private boolean hasUsageAccess() {
        AppOpsManager appOps = (AppOpsManager) getSystemService(Context.APP_OPS_SERVICE);
        // Only MODE_ALLOWED counts, so MODE_DEFAULT is treated as no access.
        return appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(),
                getPackageName()) == AppOpsManager.MODE_ALLOWED;
    }

    private boolean canDrawOverlays() {
        // Before Android M the overlay permission is granted at install, so it counts as present.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(this);
    }

    /** Asks for what is missing first; the switch goes on only when nothing is. */
    private void turnOn() {
        // The checks run in order: password, then usage access, then overlay. Only the first
        // missing one is reported, so after fixing it, pressing the switch again shows the next.
        String action = !hasPassword() ? "make_password"
                : !hasUsageAccess() ? "no_usage_stats"
                : !canDrawOverlays() ? "no_draw_overlay" : null;
        if (action == null) {
            setLocked(true);
            return;
        }
        // The switch is reset because the click had already turned it on.
        lockSwitch.setChecked(false);
        int title = action.equals("make_password") ? R.string.no_password_title
                : action.equals("no_usage_stats") ? R.string.no_usage_stats_title : R.string.no_draw_overlay_title;
        int msg = action.equals("make_password") ? R.string.no_password_msg
                : action.equals("no_usage_stats") ? R.string.no_usage_stats_msg : R.string.no_draw_overlay_msg;
        // The action string goes through the dialog and comes back in onConfirm, where it picks
        // the screen to open.
        new ConfirmDialog(this, this, getString(msg), getString(title), action).show();
    }

    private void setLocked(boolean on) {
        lockDb.execSQL("DELETE FROM locked");
        lockDb.execSQL("INSERT INTO locked VALUES(?)", new Object[]{on ? 1 : 0});
        restartLocker(this);
    }

    @Override
    public void onConfirm(ConfirmDialog dialog, boolean answer, String action) {
        if (!answer) return;
        switch (action) {
            case "make_password":
                startActivity(new Intent(this, password.class));
                break;
            case "no_usage_stats":
                startActivity(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS));
                break;
            case "no_draw_overlay":
                // The package URI opens this app's own overlay setting rather than the general
                // list.
                startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + getPackageName())));
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // Closes the LockDB handle opened in onCreate, which the listeners used while the screen
        // lived.
        lockDb.close();
        super.onDestroy();
    }
}
