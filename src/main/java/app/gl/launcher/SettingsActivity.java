/*
 * Lists the settings screens from a string array and, on a tap, starts the activity named in the
 * matching row of SCREENS, adding the "which" extra for the GLsettings sections. It listens for
 * the theme-change broadcast and recreates itself so that it matches the new theme. The receiver
 * is registered in onCreate and unregistered in onDestroy, and recreate() runs that same pair
 * again.
 */
package app.gl.launcher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The launcher's settings: one row per settings screen. The size, dock, gesture region and
 * drawer background editors open from the preference screens listed here.
 */
public class SettingsActivity extends AppCompatActivity {

    /** Class, extra name and extra value of each row of R.array.settings_screens, in order. */
    private static final String[][] SCREENS = {
            {"app.gl.launcher.GLsettings", "which", "home_gest"},
            {"app.gl.launcher.GLsettings", "which", "home_drawer"},
            {"app.gl.launcher.GLsettings", "which", "app_drawer"},
            {"app.gl.launcher.GLsettings", "which", "dock"},
            {"app.gl.launcher.GLsettings", "which", "folder"},
            {"app.gl.launcher.GLsettings", "which", "swipe"},
            {"app.gl.launcher.GLsettings", "which", "look_feel"},
            {"app.gl.launcher.GestureHomeList", null, null},
            {"app.gl.launcher.Hidden", null, null},
            {"app.gl.launcher.password", null, null},
            {"app.gl.launcher.LockActivity", null, null},
            {"app.gl.launcher.Help", null, null},
    };

    /** GLsettings' THEME_CHANGED: this screen, open below it, takes the new theme too. */
    private final BroadcastReceiver themeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            recreate();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme has to be applied before super.onCreate and setContentView, or the views are
        // inflated with the old theme.
        setTheme(ThemeUtils.currentThemeStyle());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_main);
        ListView list = findViewById(R.id.settings_list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.settings_screens)));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Relies on SCREENS having at least as many rows as the string array and in the
                // same order; a longer array would throw ArrayIndexOutOfBoundsException for its
                // extra rows.
                Intent intent = new Intent().setClassName(SettingsActivity.this, SCREENS[position][0]);
                // Rows with a null extra name start their activity with no extras.
                if (SCREENS[position][1] != null) intent.putExtra(SCREENS[position][1], SCREENS[position][2]);
                startActivity(intent);
            }
        });
        ThemeUtils.setupActionBar(this);
        // Paired with the unregister in onDestroy; a recreate triggered by this receiver destroys
        // this instance first, so there is only ever one registration.
        registerReceiver(themeReceiver, new IntentFilter("g.app.gl.al.THEME_CHANGED"));
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(themeReceiver);
        super.onDestroy();
    }
}
