/*
 * Hosts one of several preference screens, chosen by the which extra of the launching intent, and
 * completes the shortcut picks that swipe preferences start. onCreate installs a static
 * ThemeListener. The nested fragments use it directly and other code can get it from
 * getThemeListener. A style selection broadcasts and recreates the activity, and a shortcut pick
 * records its target and opens that target's create-shortcut activity. The result returns through
 * onActivityResult to handleShortcutResult, which extracts a label and an intent URI. saveShortcut
 * then writes them to the swipe table of SwipeDB and to preferences. The static scrollPosition
 * carries the requested list position from onCreate to HomeFragment.
 */
package app.gl.launcher;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.gl.drag.DragItem;
import g.app.gl.al.preference.Swipe_pref;
import g.app.gl.al.shortcut.PinShortcutHelper;

public class GLsettings extends AppCompatActivity {

    /**
     * The preference whose shortcut name is updated after a save. onShortcutPicked sets it, but it
     * is not saved across a recreation, so saveShortcut looks it up again by key when it is null.
     */
    private Swipe_pref swipePref;
    /**
     * Both fields are null until onShortcutPicked runs, and kept across a recreation by
     * onSaveInstanceState. saveShortcut reads them, so it must only run after a pick.
     */
    private String shortcutType=null;
    private ComponentName shortcutComponent=null;

    /**
     * Replaces the row for shortcutType with one holding the type, the target package and the
     * intent URI. It then stores the target class under the type plus cna and the label, with the
     * shortcut suffix appended, under the type itself. Any exception closes the database if open
     * and shows the sorry toast.
     */
    private void saveShortcut(String label, String intentUri){
        label=label.concat(getString(R.string.shortcut));
        SQLiteDatabase db = null;
        try {
            db = openOrCreateDatabase("SwipeDB", Context.MODE_PRIVATE, null);
            // Deleting before inserting leaves a single row for this type after each save.
            db.execSQL("DELETE FROM swipe WHERE type=?", new Object[]{shortcutType});
            db.execSQL("INSERT INTO swipe VALUES(?,?,?);", new Object[]{shortcutType, shortcutComponent.getPackageName(), intentUri});
            LauncherState.prefs.edit()
                    .putString(shortcutType+"cna",shortcutComponent.getClassName())
                    .putString(shortcutType,label)
                    .apply();
            db.close();
            // After a recreation the preference is the new screen's one under the same key.
            if (swipePref == null)
                swipePref = (Swipe_pref) ((PreferenceFragmentCompat) getSupportFragmentManager()
                        .findFragmentById(android.R.id.content)).findPreference(shortcutType);
            swipePref.setShortcutName(label);
        } catch (Exception e) {
            if (db != null && db.isOpen()) db.close();
            showToast(R.string.sorry);
        }
    }
    /**
     * From Android O on, the result is first tried as a pinned-shortcut request through
     * PinShortcutHelper; an item from it is saved with a marker prefix distinct from the legacy
     * one. Otherwise the legacy EXTRA_SHORTCUT_INTENT and EXTRA_SHORTCUT_NAME extras are read. A
     * missing intent or any exception, such as null extras or a missing name, shows cant_select_sh
     * and nothing is saved.
     */
    private void handleShortcutResult(Intent data){
        Intent shortcutIntent;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                DragItem dragItem=new DragItem();
                PinShortcutHelper pinManager=new PinShortcutHelper(this);
                DragItem result=pinManager.populateItem(dragItem,data);
                if(result!=null){
                    saveShortcut(result.label,"!sh!!"+result.intentUri);
                    return;
                }

            }
            Bundle extra = data.getExtras();
            shortcutIntent = (Intent) extra.get(Intent.EXTRA_SHORTCUT_INTENT);
            if(shortcutIntent==null){
                showToast(R.string.cant_select_sh);
                return;
            }
            String label = extra.get(Intent.EXTRA_SHORTCUT_NAME).toString();
            // toUri(0) turns the shortcut intent into text so it can be stored in the database
            // column.
            saveShortcut(label, "!sh!"+shortcutIntent.toUri(0));
        } catch (Exception e) {
            showToast(R.string.cant_select_sh);
        }
    }
    private void showToast(int stringId){
        Toast.makeText(this,stringId,Toast.LENGTH_SHORT).show();
    }

    /**
     * Only successful results for 112, the request code onShortcutPicked uses, are handled; a
     * cancelled pick leaves the stored shortcut as it was.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == 112) {
                handleShortcutResult(data);
            }
        }
    }

    /**
     * Static so the static nested fragments can reach it; each onCreate replaces it, so it always
     * refers to the latest activity instance.
     */
    private static ThemeListener themeListener;

    public static ThemeListener getThemeListener(){
        return themeListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        setTheme(ThemeUtils.currentThemeStyle());
        super.onCreate(savedInstanceState);
        // Restores a pending pick so that a result delivered after recreation still has the type
        // and target saveShortcut needs.
        if (savedInstanceState != null) {
            shortcutType = savedInstanceState.getString("shortcutType");
            shortcutComponent = savedInstanceState.getParcelable("shortcutComponent");
        }
        try {
            themeListener=new ThemeListener() {
                @Override
                public void onStyleSelected(int styleRes) {
                    // The broadcast goes out first; recreate then rebuilds this activity, whose
                    // onCreate applies the current style from ThemeUtils.
                    sendThemeChanged();
                    recreate();
                }

                @Override
                public void onShortcutPicked(final ComponentName component, final String type, Swipe_pref pref) {

                    shortcutComponent=component;
                    shortcutType=type;
                    swipePref=pref;

                    Intent intent = new Intent(
                            Intent.ACTION_CREATE_SHORTCUT);
                    intent.setComponent(shortcutComponent);
                    startActivityForResult(intent, 112);
                }
            };

            FragmentTransaction transaction;
            PreferenceFragmentCompat preferenceFragment;
            // Missing extras or a missing which value throws here and is caught below, showing the
            // sorry toast and leaving the screen empty; an unknown value leaves it empty without a
            // message.
            switch (getIntent().getExtras().getString("which")) {
                case "home_gest":
                    // home_gest and home_drawer both show HomeFragment under the same title and
                    // differ only in the list position it scrolls to, 0 or 11.
                    scrollPosition=0;
                    setTitle(getString(R.string.home_ges));
                    transaction = getSupportFragmentManager().beginTransaction();
                    preferenceFragment = new HomeFragment();
                    // Every screen goes into android.R.id.content, which saveShortcut relies on to
                    // find the fragment again.
                    transaction.replace(android.R.id.content, preferenceFragment);
                    transaction.commit();
                    break;
                case "home_drawer":
                    setTitle(getString(R.string.home_ges));
                    scrollPosition=11;
                    transaction = getSupportFragmentManager().beginTransaction();
                    preferenceFragment = new HomeFragment();
                    transaction.replace(android.R.id.content, preferenceFragment);
                    transaction.commit();
                    break;
                case "dock":
                        setTitle(getString(R.string.dock));
                        transaction = getSupportFragmentManager().beginTransaction();
                        preferenceFragment = new DockFragment();
                        transaction.replace(android.R.id.content, preferenceFragment);
                        transaction.commit();
                break;
                case "app_drawer":
                        setTitle(getString(R.string.app_drawer));
                        transaction = getSupportFragmentManager().beginTransaction();
                        preferenceFragment = new AppDrawerFragment();
                        transaction.replace(android.R.id.content, preferenceFragment);
                        transaction.commit();
                    break;
                case "look_feel":
                        setTitle(getString(R.string.look_and_feel));
                        transaction = getSupportFragmentManager().beginTransaction();
                        preferenceFragment = new LookAndFeelFragment();
                        transaction.replace(android.R.id.content, preferenceFragment);
                        transaction.commit();
                    break;
                case "swipe":
                        setTitle(getString(R.string.swipe));
                        transaction = getSupportFragmentManager().beginTransaction();
                        preferenceFragment = new SwipeFragment();
                        transaction.replace(android.R.id.content, preferenceFragment);
                        transaction.commit();
                    break;
                case "folder":
                        setTitle(getString(R.string.folder));
                        transaction = getSupportFragmentManager().beginTransaction();
                        preferenceFragment = new FolderFragment();
                        transaction.replace(android.R.id.content, preferenceFragment);
                        transaction.commit();
                    break;
                default:
                    break;
            }
        }catch (Exception e){
            Toast.makeText(this,R.string.sorry,Toast.LENGTH_SHORT).show();
        }
        // Runs even when fragment setup failed, so the action bar is configured in every case.
        ThemeUtils.setupActionBar(this);
    }

    public static class HomeFragment extends PreferenceFragmentCompat {
        RecyclerView listView;
        /**
         * Set by onCreatePreferences and consumed by the first onResume after it.
         */
        private boolean scrollPending =false;
        @Override
        public void onResume() {
            super.onResume();
            // Scrolls at most once per creation, since the flag is cleared whether or not a scroll
            // happened. Position 0 uses a plain smooth scroll; other positions are aligned to the
            // top.
            if(listView!=null&& scrollPending){
                if(scrollPosition!=0)
                    ((LinearLayoutManager) listView.getLayoutManager()).scrollToPositionWithOffset(scrollPosition,0);
                else listView.smoothScrollToPosition(scrollPosition);
            }
            scrollPending=false;
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            addPreferencesFromResource(R.xml.pref_home);
            setHasOptionsMenu(true);
            scrollPending =true;
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            // Stored so onResume can scroll; it stays null until the view exists.
            listView = getListView();
        }




        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            // The up button starts SettingsActivity instead of finishing this activity; each
            // fragment here repeats this handling.
            if (item.getItemId() == android.R.id.home) {
                startActivity(new Intent(getActivity(), SettingsActivity.class));
                return true;
            }
            return super.onOptionsItemSelected(item);
        }
    }

    public static class AppDrawerFragment extends PreferenceFragmentCompat {

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            addPreferencesFromResource(R.xml.gl_appdrawer_pref);
            setHasOptionsMenu(true);
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            if (item.getItemId() == android.R.id.home) {
                startActivity(new Intent(getActivity(), SettingsActivity.class));
                return true;
            }
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Loads gl_dock_pref, with the lock handling below, and the shared up-navigation handling.
     */
    public static class DockFragment extends PreferenceFragmentCompat {

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            addPreferencesFromResource(R.xml.gl_dock_pref);

            // When HOMELOCKED is set, dock_size_pref and DOCK are disabled, and a header built
            // from home_locked_unlock_for_dock is added to dock_pref_screen.
            if (LauncherState.prefs.getBoolean("HOMELOCKED", false)) {
                // The header is not selectable, so it only displays the message.
                Preference preference = new Preference(getActivity().getApplicationContext());
                preference.setLayoutResource(R.layout.pref_header_no_top);
                preference.setTitle(R.string.home_locked_unlock_for_dock);
                preference.setSelectable(false);
                findPreference("dock_size_pref").setEnabled(false);
                findPreference("DOCK").setEnabled(false);
                ((PreferenceScreen) findPreference("dock_pref_screen")).addPreference(preference);
            }
            setHasOptionsMenu(true);
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            if (item.getItemId() == android.R.id.home) {
                startActivity(new Intent(getActivity(), SettingsActivity.class));
                return true;
            }
            return super.onOptionsItemSelected(item);
        }
    }

    public static class FolderFragment extends PreferenceFragmentCompat {

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            addPreferencesFromResource(R.xml.gl_folder_pref);
            setHasOptionsMenu(true);
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            if (item.getItemId() == android.R.id.home) {
                startActivity(new Intent(getActivity(), SettingsActivity.class));
                return true;
            }
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Loads gl_swipe_pref and shares the same up-navigation handling as the other fragments.
     */
    public static class SwipeFragment extends PreferenceFragmentCompat {

        @Override
        public void onStart() {
            super.onStart();
        }

        @Override
        public void onPause() {
            super.onPause();
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            addPreferencesFromResource(R.xml.gl_swipe_pref);
            setHasOptionsMenu(true);
            LauncherState.prefs.getBoolean("ISPRO",false);
            if(1==0){
                ((PreferenceCategory)findPreference("swipe_2_preference")).setSummary(R.string.pro_feature);
            }
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);


        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            if (item.getItemId() == android.R.id.home) {
                startActivity(new Intent(getActivity(), SettingsActivity.class));
                return true;
            }
            return super.onOptionsItemSelected(item);
        }
    }

    public static class LookAndFeelFragment extends PreferenceFragmentCompat  {

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            addPreferencesFromResource(R.xml.gl_theme_pref);
            setHasOptionsMenu(true);

                // BLACKSYSTEMDECOR is removed below API 23, so the API 26 branch below only edits
                // it when it still exists.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    ((PreferenceCategory) findPreference("CUSTHEMECAT")).removePreference(findPreference("BLACKSYSTEMDECOR"));
                }

                // With a navigation bar on display, the category and the transparency option are
                // retitled to cover both bars; without one, the navigation bar color option is
                // removed.
                if(LauncherState.prefs.getBoolean("ISNAVINDISP",false)){
                    findPreference("CUSTHEMECAT").setTitle(R.string.status_nav_bar);
                    findPreference("ISINVISNAV").setSummary(R.string.transparent_navigation_status);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        findPreference("BLACKSYSTEMDECOR").setSummary(R.string.dark_theme_navigation_status);}
                    }else{
                        ((PreferenceCategory) findPreference("CUSTHEMECAT")).removePreference(findPreference("NAVBARCLR"));
                }
            // The THEME value must arrive as an Integer for the cast: 0 selects AppThemeforPrefW
            // and any other value AppThemeforPrefB. The listener then broadcasts and recreates the
            // activity, and the new value is always accepted.
            findPreference("THEME").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    themeListener.onStyleSelected((Integer) newValue == 0 ? R.style.AppThemeforPrefW: R.style.AppThemeforPrefB);
                    return true;
                }
            });
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            if (item.getItemId() == android.R.id.home) {
                // Unlike the other fragments, this start adds FLAG_ACTIVITY_NEW_TASK.
                startActivity(new Intent(getActivity(), SettingsActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                return true;
            }
            return super.onOptionsItemSelected(item);
        }

    }
    /**
     * The activity implements both callbacks in onCreate: a style selection recreates the screen
     * and a shortcut pick starts the create-shortcut flow.
     */
    public interface ThemeListener{
        public void onStyleSelected(int styleRes);
        void onShortcutPicked(ComponentName component, String type, Swipe_pref pref);
    }
    /**
     * Sends the THEME_CHANGED action as an implicit broadcast just before the activity recreates
     * itself.
     */
    private void sendThemeChanged(){
        Intent intent=new Intent();
        intent.setAction("g.app.gl.al.THEME_CHANGED");
        sendBroadcast(intent);
    }
    /**
     * Set by onCreate only for the two home cases and read by HomeFragment in onResume; other
     * screens leave the previous value in place.
     */
    private static int scrollPosition = 0;

    @Override
    public Resources.Theme getTheme() {
        return super.getTheme();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A pick whose shortcut screen is still open is saved by the recreated instance.
        outState.putString("shortcutType", shortcutType);
        outState.putParcelable("shortcutComponent", shortcutComponent);
    }

    @Override
    protected void onStop() {
        // What the preference screens changed reaches the home screen.
        LauncherState.homeCallbacks.onSettingsChanged(true);
        super.onStop();
    }
}
