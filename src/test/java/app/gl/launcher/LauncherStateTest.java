package app.gl.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LauncherStateTest {

    @Test
    public void clearingPackagePrefsDropsCountAndSwitchAndSpaceIsChecked() {
        Context context = RuntimeEnvironment.getApplication();
        LauncherState.initPreferences(context);
        UnreadCountPrefs.setUnreadCount("com.example.mail", 3);
        LauncherState.prefs.edit().putBoolean("UNREADCOUNT_com.example.mail", false).commit();
        assertEquals(3, UnreadCountPrefs.getUnreadCount("com.example.mail"));

        UnreadCountPrefs.clearPackagePrefs("com.example.mail");

        assertEquals(0, UnreadCountPrefs.getUnreadCount("com.example.mail"));
        assertFalse(LauncherState.prefs.contains("UNREADCOUNT_com.example.mail"));
        assertEquals("true", LauncherState.freeSpaceStatus(context, 1024));
    }
}
