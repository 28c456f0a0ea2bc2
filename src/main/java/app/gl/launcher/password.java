/*
 * Collects a security question, its answer and a PIN or pattern, then stores the secret and the
 * related settings in SQLite. onCreate opens both databases and creates any missing tables, and
 * sets up the question spinner and the buttons. The OK button validates the form and opens a
 * PasscodeDialog, whose onPasscodeEntered callback writes every table, restarts the locker and
 * finishes. When started by the locker, a recovery question is asked before the form can be used,
 * and cancelling it closes the activity. Both databases stay open from onCreate until onDestroy.
 */
package app.gl.launcher;

import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Sets the PIN or pattern that unlocks the hidden apps and the locked apps, with the security
 * question that recovers it. Opened with "forgotted" = "fromService" (the locker's "forgot"), the
 * question is asked first; "opened" (Hidden, after the question was answered) sets a new one at
 * once.
 */
public class password extends AppCompatActivity implements PasscodeDialog.PasscodeListener {
    private PasscodeDialog passcodeDialog;
    private SQLiteDatabase passwordDb, lockDb;
    private String[] questions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The activity can be started by the locker before the launcher has loaded its
        // preferences; the theme, the checkbox and the saves below all read LauncherState.prefs.
        if (LauncherState.prefs == null) LauncherState.initPreferences(this);
        setTheme(ThemeUtils.currentThemeStyle());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.password_setup);

        passwordDb = openOrCreateDatabase("PasswordDB", MODE_PRIVATE, null);
        // CREATE TABLE IF NOT EXISTS makes these statements safe to run on every start, whether or
        // not the tables already exist.
        passwordDb.execSQL("CREATE TABLE IF NOT EXISTS password(type INTEGER, secret VARCHAR)");
        passwordDb.execSQL("CREATE TABLE IF NOT EXISTS passwordhide(type INTEGER, secret VARCHAR)");
        passwordDb.execSQL("CREATE TABLE IF NOT EXISTS passwordpattern(hide INTEGER, vibrate INTEGER)");
        passwordDb.execSQL("CREATE TABLE IF NOT EXISTS augutils(key VARCHAR, value VARCHAR)");
        passwordDb.execSQL("CREATE TABLE IF NOT EXISTS theme(adaptive INTEGER, theme INTEGER, bottom INTEGER)");
        lockDb = openOrCreateDatabase("LockDB", MODE_PRIVATE, null);
        lockDb.execSQL("CREATE TABLE IF NOT EXISTS forgot(id NUMBER,question VARCHAR);");
        lockDb.execSQL("CREATE TABLE IF NOT EXISTS forgotans(answer VARCHAR);");

        // The same questions, in the same order, as ForgotPasswordDialog asks them back.
        questions = new String[]{
                getString(R.string.what_is_your_fav_clr),
                getString(R.string.your_fav_car),
                getString(R.string.your_fav_food),
                getString(R.string.your_dob),
                getString(R.string.custom_question)
        };
        Spinner spinner = findViewById(R.id.forgot_qn);
        spinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, questions));
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 4 is the last entry of questions, the custom one; only then does the
                // user get a field to type the question.
                findViewById(R.id.forgot_custom_qn).setVisibility(position == 4 ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        ((CheckBox) findViewById(R.id.pass_finger)).setChecked(LauncherState.prefs.getBoolean("FINGER_LOCK", true));
        ((TextView) findViewById(R.id.forgot_hint)).setText(R.string.forgot_ans_case_s);
        ((Button) findViewById(R.id.forgot_ok)).setText(R.string.set_password);
        findViewById(R.id.forgot_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.forgot_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                askPasscode();
            }
        });

        // The locker's lock screen sends the user here directly: only the right answer lets a
        // new password be set.
        if ("fromService".equals(getIntent().getStringExtra("forgotted"))) {
            new ForgotPasswordDialog(this, new ForgotPasswordDialog.RecoveryListener() {
                @Override
                public void onAnswered() {
                }

                // Answering correctly leaves the form open for a new secret, while backing out
                // finishes the activity before anything is saved.
                @Override
                public void onCancelled() {
                    finish();
                }
            }, lockDb, LauncherState.prefs);
        }
    }

    private void askPasscode() {
        TextView answer = findViewById(R.id.forgot_ans);
        TextView custom = findViewById(R.id.forgot_custom_qn);
        // trim() makes a whitespace-only answer count as empty; each failed check marks its field
        // and returns without opening the passcode dialog.
        if (answer.getText().toString().trim().isEmpty()) {
            answer.setError(getString(R.string.cant_be_empty));
            return;
        }
        // The custom question text is required only when the custom entry is selected.
        if (((Spinner) findViewById(R.id.forgot_qn)).getSelectedItemPosition() == 4
                && custom.getText().toString().trim().isEmpty()) {
            custom.setError(getString(R.string.cant_be_empty));
            return;
        }
        passcodeDialog = new PasscodeDialog();
        // The pattern radio button chooses between pattern and PIN entry, and the dialog takes the
        // second colour of the current theme's dialog colours.
        passcodeDialog.setup(this, this, ((RadioButton) findViewById(R.id.pass_pattern)).isChecked(),
                ThemeUtils.dialogColorsFor(LauncherState.prefs.getInt("THEME", 0))[1], 0, 0);
    }

    @Override
    public void onPasscodeEntered(String entry) {
        passcodeDialog.dismiss();
        // The type is 1 for a pattern and 0 for a PIN, read from the same radio button that chose
        // the entry mode.
        int type = ((RadioButton) findViewById(R.id.pass_pattern)).isChecked() ? 1 : 0;
        boolean finger = ((CheckBox) findViewById(R.id.pass_finger)).isChecked();
        LauncherState.prefs.edit().putBoolean("FINGER_LOCK", finger).apply();

        // One row per table: Hidden reads passwordhide, the locker the other four.
        passwordDb.execSQL("DELETE FROM password");
        passwordDb.execSQL("INSERT INTO password VALUES(?,?)", new Object[]{type, entry});
        passwordDb.execSQL("DELETE FROM passwordhide");
        passwordDb.execSQL("INSERT INTO passwordhide VALUES(?,?)", new Object[]{type, entry});
        passwordDb.execSQL("DELETE FROM passwordpattern");
        passwordDb.execSQL("INSERT INTO passwordpattern VALUES(?,?)", new Object[]{
                LauncherState.prefs.getBoolean("HIDEPATTERN", false) ? 1 : 0,
                LauncherState.prefs.getBoolean("VIBRATEPATTERN", false) ? 1 : 0});
        // Only the "finger" key is replaced, so any other rows in augutils are kept.
        passwordDb.execSQL("DELETE FROM augutils WHERE key=?", new Object[]{"finger"});
        // The flag is stored as the text "true" or "false".
        passwordDb.execSQL("INSERT INTO augutils VALUES(?,?)", new Object[]{"finger", String.valueOf(finger)});
        passwordDb.execSQL("DELETE FROM theme");
        passwordDb.execSQL("INSERT INTO theme VALUES(?,?,?)", new Object[]{1, LauncherState.prefs.getInt("THEME", 0), 0});

        int question = ((Spinner) findViewById(R.id.forgot_qn)).getSelectedItemPosition();
        // For a built-in question the stored text is the string in the current language; in every
        // case the index is stored with the text.
        String text = question == 4
                ? ((TextView) findViewById(R.id.forgot_custom_qn)).getText().toString().trim()
                : questions[question];
        lockDb.execSQL("DELETE FROM forgot");
        lockDb.execSQL("INSERT INTO forgot VALUES(?,?)", new Object[]{question, text});
        lockDb.execSQL("DELETE FROM forgotans");
        // The answer is stored trimmed, matching the trimmed value that askPasscode checked for
        // emptiness.
        lockDb.execSQL("INSERT INTO forgotans VALUES(?)",
                new Object[]{((TextView) findViewById(R.id.forgot_ans)).getText().toString().trim()});

        // A running locker read the old secret when it started.
        LockActivity.restartLocker(this);
        Toast.makeText(this, R.string.password_set, Toast.LENGTH_SHORT).show();
        finish();
    }

    @Override
    protected void onDestroy() {
        // These close the handles opened in onCreate; both databases are used only while the
        // activity exists.
        passwordDb.close();
        lockDb.close();
        super.onDestroy();
    }
}
