/*
 * Activity that shows an incoming pin-shortcut request with its icon and label. On confirmation it
 * places the shortcut and accepts the request. onCreate builds a 1x1 DragItem from the request's
 * ShortcutInfo and shows it. The place action stores it through DragDropDatabase, notifies the
 * home callbacks, and only then accepts the request. Cancel, an older platform, or a missing
 * request all close the activity without accepting.
 */
package g.app.gl.al.shortcut;

import android.content.Intent;
import android.content.pm.LauncherApps;
import android.content.pm.ShortcutInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.gl.launcher.DrawerHost;
import app.gl.launcher.LauncherState;
import app.gl.launcher.R;
import app.gl.launcher.ThemeUtils;
import app.gl.drag.DragDropDatabase;
import app.gl.drag.DragItem;

public class PinShortcutRequestReceiver extends AppCompatActivity {


    //Pin Item Request
    private LauncherApps.PinItemRequest pinItemRequest;
    /**
     * Filled in onCreate and replaced by the result of placeItem, which is null when placement
     * fails.
     */
    DragItem shortcutItem = new DragItem();


    private LauncherApps.PinItemRequest getPinItemRequest(Intent intent) {
        Parcelable parcelableExtra = intent.getParcelableExtra(LauncherApps.EXTRA_PIN_ITEM_REQUEST);
        if (parcelableExtra instanceof LauncherApps.PinItemRequest)
            return (LauncherApps.PinItemRequest) parcelableExtra;
        else
            return null;
    }

    /**
     * Closes without accepting, so the requesting app is not told the shortcut was pinned.
     */
    public void onCancelClick(View view) {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {


        super.onCreate(savedInstanceState);

        //Pin requests need API 26
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            finish();
            return;
        }


        //Find pin shortcut request from intent
        pinItemRequest = getPinItemRequest(getIntent());
        if (pinItemRequest == null) {
            finish();
            return;
        }


        //Finally set view
        setContentView(R.layout.add_new_pinned_item);

        //init views
        ImageView imageView = findViewById(R.id.wimview);
        TextView textView = findViewById(R.id.wtxtview);


        LauncherApps launcherApps = (LauncherApps) getApplicationContext().getSystemService(LAUNCHER_APPS_SERVICE);


        ShortcutInfo shortcutInfo = pinItemRequest.getShortcutInfo();


        // Deep shortcut icon
        shortcutItem.icon = launcherApps.getShortcutIconDrawable(shortcutInfo, 0);
        shortcutItem.fallbackIcon = ThemeUtils.drawableToPng(shortcutItem.icon);


        //Deep shortcut extra fields
        shortcutItem.intentUri = shortcutInfo.getId();

        //Set label
        shortcutItem.label = shortcutInfo.getShortLabel().toString();

        //Set package name
        shortcutItem.packageName = shortcutInfo.getPackage();

        shortcutItem.spanX = 1;
        shortcutItem.spanY = 1;

        //Set class name from the shortcut id
        shortcutItem.className = "++" + shortcutInfo.getId();


        //Set shortcut data to views
        imageView.setImageDrawable(shortcutItem.icon);
        textView.setText(shortcutItem.label);
        // The label is read back from the TextView, so the stored label is the text that was
        // shown.
        shortcutItem.label = textView.getText().toString();
    }

    /**
     * The request is accepted only after placement succeeds. A failed placement shows a toast and
     * leaves the request unaccepted. The activity closes either way.
     */
    public void onPlaceAutomaticallyClick(View view) {


        //Move icon to byte[]
        shortcutItem.fallbackIcon = ThemeUtils.drawableToPng(shortcutItem.icon);


        DragDropDatabase db = new DragDropDatabase(getApplicationContext());

        // Preferences are loaded from the application when they are not yet set, before placeItem
        // runs.
        if (LauncherState.prefs == null) {
            LauncherState.initPreferences(getApplication());
        }

        //Place shortcut automatically
        shortcutItem = db.placeItem(shortcutItem);

        if (shortcutItem == null) {
            Toast.makeText(getApplicationContext(), R.string.cant_add_shortcut, Toast.LENGTH_SHORT).show();
        } else {
            DrawerHost callback = LauncherState.homeCallbacks;
            if (callback != null) {
                callback.onDragItem(shortcutItem);
            }

            //Accept pin request
            pinItemRequest.accept();
        }
        finish();

    }


}
