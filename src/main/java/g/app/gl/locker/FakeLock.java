/*
 * Shows a pattern or PIN lock for the app named by the pname extra, displaying that app's icon,
 * with options taken from intent extras and the secret from a local SQLite database. onCreate
 * reads the options, loads the secret and lock type, then builds the lock view inside
 * R.layout.password_view under the id PASSWORD_VIEW_ID. onStart and onStop look the view up by
 * that id to start and stop its fingerprint sensor. The view reports back through LockCallback:
 * unlocking tells Passwordservice.stateListener about the package, while back and forgotten PIN
 * send the user to the home screen.
 */
package g.app.gl.locker;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import app.gl.launcher.R;
import app.gl.launcher.password;

import app.pinpad.LockCallback;
import app.pinpad.LockScreenView;
import app.pinpad.PinPadView;

public class FakeLock extends AppCompatActivity implements LockCallback {
    /**
     * password is null until onCreate loads it, and becomes empty when the table has no rows.
     */
    private String packageName, password;
    private boolean usePattern, useFingerprint, adaptive;
    private int bottomMargin=0;
    private boolean stealthMode;
    private boolean vibrate=false;
    private int theme=0;

    private void showLock()
    {
        // usePattern may already have been overwritten by the database row, so the stored type
        // takes precedence over the pattern extra.
        if(usePattern)
            setupPatternLock();
        else
            setupPinLock();
    }

    private void goHome()
    {
        Intent startMain = new Intent(Intent.ACTION_MAIN);
        startMain.addCategory(Intent.CATEGORY_HOME);
        startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(startMain);
    }

    private void openPasswordScreen()
    {
        Intent intent=new Intent(this,password.class);
        Bundle extras=new Bundle();
        extras.putString("forgotted","fromService");
        intent.putExtras(extras);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY| Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    private void setupPatternLock()
    {
        setContentView(R.layout.password_view);
        PackageManager pm=getPackageManager();
        Drawable icon;
        // Three-step icon lookup: the app's own icon resource, then the package manager's
        // application icon, then the default activity icon when the package cannot be resolved.
        try {
            ApplicationInfo ai = pm.getPackageInfo(packageName, 0).applicationInfo;
            icon=pm.getDrawable(packageName, ai.icon, null);
        } catch (Exception e) {
            try{
                icon=pm.getApplicationIcon(packageName);
            }catch (Exception e1){
                icon=pm.getDefaultActivityIcon();
            }
        }
        LockScreenView lockScreenView = new LockScreenView(this);
        lockScreenView.setId(R.id.PASSWORD_VIEW_ID);
        // The pattern view gets stealthMode in this slot, while the PIN view below always
        // gets false.
        lockScreenView.configure(this, password, theme, vibrate, stealthMode, useFingerprint);
        lockScreenView.showPatternLockWithBackground(this,adaptive, bottomMargin, icon);
        LinearLayout linearLayout = findViewById(R.id.password_view);
        linearLayout.addView(lockScreenView,
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        // Runs after addView, once the lock view has its parent.
        lockScreenView.blockParentClicks();
    }

    private void setupPinLock()
    {
        setContentView(R.layout.password_view);
        PackageManager pm=getPackageManager();
        Drawable icon;
        try {
            ApplicationInfo ai = pm.getPackageInfo(packageName, 0).applicationInfo;
            icon=pm.getDrawable(packageName, ai.icon, null);
        } catch (Exception e) {
            try{
                icon=pm.getApplicationIcon(packageName);
            }catch (Exception e1){
                icon=pm.getDefaultActivityIcon();
            }
        }
        PinPadView pinPadView= new PinPadView(this);
        pinPadView.setId(R.id.PASSWORD_VIEW_ID);
        pinPadView.configure(this, password, theme, vibrate, false, useFingerprint);
        pinPadView.initLayoutWithBackground(this,adaptive, bottomMargin, icon);
        LinearLayout linearLayout = findViewById(R.id.password_view);
        linearLayout.addView(pinPadView,
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        pinPadView.disableParentClick();
    }

    private void releaseView()
    {
        // Finds the view by the same two ids the setup methods used; any exception from the
        // lookup, the cast or the stop call is swallowed.
        try {
            if (usePattern) {
                LockScreenView lockScreenView = ((LockScreenView) findViewById(R.id.password_view).findViewById(R.id.PASSWORD_VIEW_ID));
                lockScreenView.stopFingerprint();
            } else {
                PinPadView pinPadView = ((PinPadView) findViewById(R.id.password_view).findViewById(R.id.PASSWORD_VIEW_ID));
                pinPadView.stopFingerprint();
            }
        } catch (Exception e) {
            return;
        }
    }

    @Override
    public void onForgotPin() {
        // Home is launched first, then the password activity is opened on top with the
        // forgotted=fromService extra and no history, and this lock closes.
        goHome();
        openPasswordScreen();
        finish();
    }

    @Override
    public void onUnlocked() {
        // The listener is a static field on Passwordservice and may be null; either way the
        // activity closes.
        if(Passwordservice.stateListener!=null)
            Passwordservice.stateListener.onStateChanged(false,packageName, true);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back never returns to the locked app: it launches the home screen and closes the lock.
        goHome();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Called before super.onCreate so this activity opens with no transition animation.
        overridePendingTransition(0,0);
        super.onCreate(savedInstanceState);
        if(Passwordservice.relockPending)
            finish();
        // Lets the window lay out past the system decor and screen limits.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        Intent i=getIntent();
        adaptive=i.getBooleanExtra("Adaptive", true);
        stealthMode = i.getBooleanExtra("Hipdep", false);
        theme=i.getIntExtra("theme", 0);
        // Defaults: adaptive and pattern are true, every other option is off or zero.
        usePattern=i.getBooleanExtra("pattern", true);
        useFingerprint=i.getBooleanExtra("useFinger",false);
        packageName=i.getStringExtra("pname");
        vibrate=i.getBooleanExtra("vibrate", false);
        bottomMargin=i.getIntExtra("bottomM",0);
        // The field is per instance, so each newly created lock reads the database again.
        if(password==null)
        {
            SQLiteDatabase db=openOrCreateDatabase("PasswordDB",MODE_PRIVATE,null);
            Cursor cursor=db.rawQuery("SELECT * FROM password",null);
            if (cursor.getCount()==0)
            {
                // An empty table leaves an empty secret and finishes the activity.
                password="";
                finish();
            }
            else
            {
                while(cursor.moveToNext())
                {
                    // Column 0 holds the lock type, 0 meaning PIN and anything else pattern, and
                    // column 1 the secret; with several rows the last one read wins.
                    if (cursor.getInt(0)==0)
                        usePattern=false;
                    else
                        usePattern=true;
                    password=cursor.getString(1);
                }
            }
            cursor.close();
            db.close();
        }
        // A missing pname extra finishes the activity.
        if(packageName == null)
            finish();
        showLock();
    }

    @Override
    protected void onDestroy() {
        // Stops the sensor; onStop runs the same release, so this call may repeat it.
        releaseView();
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        try {
            // Listening starts on every onStart and is stopped in onStop, so the sensor runs only
            // between those two calls.
            if (usePattern) {
                LockScreenView lockScreenView = ((LockScreenView) findViewById(R.id.password_view).findViewById(R.id.PASSWORD_VIEW_ID));
                lockScreenView.startFingerprint(this);
            } else {
                PinPadView pinPadView = ((PinPadView) findViewById(R.id.password_view).findViewById(R.id.PASSWORD_VIEW_ID));
                pinPadView.startFingerprint(this);
            }
        } catch (Exception e) {
            return;
        }
    }

    @Override
    protected void onStop() {
        releaseView();
        super.onStop();
    }
}
