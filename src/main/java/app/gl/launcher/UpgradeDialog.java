/*
 * Builds and shows an informational dialog from the constructor itself; its only button has a null
 * listener, so pressing it just closes the dialog.
 */
package app.gl.launcher;

import android.app.AlertDialog;
import android.content.Context;

/**
 * Tells about the paid version of the launcher. It shows itself when built; nothing can be bought
 * from it and it unlocks nothing.
 */
public class UpgradeDialog {

    public UpgradeDialog(Context context) {
        new AlertDialog.Builder(context, ThemeUtils.currentThemeDialogStyle())
                .setTitle(R.string.upgrade_title)
                .setMessage(R.string.upgrade_message)
                .setPositiveButton(R.string.alert_dia_name_ok, null)
                .show();
    }
}
