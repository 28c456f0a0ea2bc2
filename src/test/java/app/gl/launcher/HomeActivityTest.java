package app.gl.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;

import app.gl.drag.CustomViewPager;
import app.gl.drag.DragDropLayout;
import app.gl.drag.DragItem;
import app.gl.drag.HomeGridLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    /** A launchable app on the device's package manager. */
    static ComponentName installApp(String pkg, String label) {
        Context context = RuntimeEnvironment.getApplication();
        ComponentName cn = new ComponentName(pkg, pkg + ".Main");
        ActivityInfo info = shadowOf(context.getPackageManager()).addActivityIfNotPresent(cn);
        info.nonLocalizedLabel = label;
        info.applicationInfo.nonLocalizedLabel = label;
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(cn, filter);
        return cn;
    }

    static HomeActivity startHome() {
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        return Robolectric.buildActivity(HomeActivity.class, home).setup().get();
    }

    @Test
    public void startShowsTheFirstHomePageAndTheDock() {
        installApp("com.example.mail", "Mail");
        HomeActivity home = startHome();

        assertSame(home, LauncherState.homeCallbacks);
        CustomViewPager pager = home.findViewById(R.id.home_pager);
        assertEquals(1, pager.getAdapter().getCount());
        assertTrue(pager.getChildAt(0) instanceof HomeGridLayout);
        ViewGroup dock = home.findViewById(R.id.dock_host);
        assertTrue(dock.getChildAt(0) instanceof DragDropLayout);
        assertEquals(1, ((ViewGroup) home.findViewById(R.id.page_indicator)).getChildCount());
        assertEquals(1, LauncherState.pageCount);
    }

    @Test
    public void tapOnAnAppOfTheHomePageStartsIt() {
        ComponentName mail = installApp("com.example.mail", "Mail");
        Context context = RuntimeEnvironment.getApplication();
        SQLiteDatabase db = context.openOrCreateDatabase("ViewDB", Context.MODE_PRIVATE, null);
        db.execSQL("CREATE TABLE IF NOT EXISTS drag_drop_table(id NUMBER,pageid NUMBER,x NUMBER,y NUMBER,spanx NUMBER,spany NUMBER,pname VARCHAR,cname VARCHAR,label VARCHAR,current_icon BLOB,icon BLOB,intent VARCHAR,wiid NUMBER);");
        db.execSQL("CREATE TABLE IF NOT EXISTS page_table(pageid NUMBER);");
        db.execSQL("INSERT INTO page_table VALUES(0)");
        ContentValues row = new ContentValues();
        row.put("id", 1);
        row.put("pageid", 0);
        row.put("x", 1);
        row.put("y", 2);
        row.put("spanx", 1);
        row.put("spany", 1);
        row.put("pname", mail.getPackageName());
        row.put("cname", mail.getClassName());
        row.put("label", "[!]");
        db.insert("drag_drop_table", null, row);

        HomeActivity home = startHome();
        HomeGridLayout page = (HomeGridLayout) ((ViewGroup) home.findViewById(R.id.home_pager)).getChildAt(0);
        View icon = page.getChildAt(0);
        assertEquals(mail.getPackageName(), ((DragItem) icon.getTag()).packageName);
        icon.performClick();

        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(mail, started.getComponent());
    }
}
