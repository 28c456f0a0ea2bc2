/*
 * Asks the stored recovery question and checks the typed answer against the first row of
 * forgotans, then reports through RecoveryListener: onAnswered on a match, onCancelled when the
 * dialog closes otherwise. The constructor builds the dialog and shows it at once, and dismiss()
 * closes it. The notifyOnCancel flag is shared by the click handlers and the cancel listener, and
 * it keeps a successful answer from also being reported as a cancellation.
 */
package app.gl.launcher;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

class ForgotPasswordDialog {
    private AlertDialog dialog;
    private boolean notifyOnCancel;

    ForgotPasswordDialog(final Context context, final RecoveryListener listener, final SQLiteDatabase db, SharedPreferences prefs) {
        View d = LayoutInflater.from(context).inflate(R.layout.forgot_password, null, false);
        d.findViewById(R.id.forgot_qn).setVisibility(View.GONE);
        d.findViewById(R.id.forgot_custom_qn).setVisibility(View.GONE);
        d.findViewById(R.id.forgot_qn_host).setVisibility(View.VISIBLE);
        notifyOnCancel = true;

        // THEME 0 selects black text and any other value white; the answer hint uses the same
        // color at alpha 0x90.
        int textColor = prefs.getInt("THEME", 0) == 0 ? Color.BLACK : Color.WHITE;
        ((TextView)d.findViewById(R.id.forgot_custom_qn_hint)).setTextColor(textColor);
        ((TextView)d.findViewById(R.id.forgot_ans_text)).setTextColor(textColor);
        ((TextView)d.findViewById(R.id.forgot_title)).setTextColor(textColor);
        ((TextView)d.findViewById(R.id.forgot_ans)).setTextColor(textColor);
        ((TextView)d.findViewById(R.id.forgot_ans)).setHint("");
        ((TextView)d.findViewById(R.id.forgot_ans)).setHintTextColor((textColor == Color.BLACK) ? 0x90000000 : 0x90FFFFFF);
        ((TextView)d.findViewById(R.id.forgot_hint)).setText(R.string.forgot_ans_case_s);
        final String[] qns = {
                context.getString(R.string.what_is_your_fav_clr),
                context.getString(R.string.your_fav_car),
                context.getString(R.string.your_fav_food),
                context.getString(R.string.your_dob),
                context.getString(R.string.custom_question)
        };

        String qn;
        // Column 0 of the first row picks a preset question, with 4 meaning a custom question
        // whose text is in column 1; with no row the first preset question is asked.
        Cursor c = db.rawQuery("SELECT * FROM forgot", null);
        if(c.moveToNext()) {
            if(c.getInt(0) == 4) {
                qn = c.getString(1);
                // A custom question without a question mark gets one appended, so "Pet name"
                // becomes "Pet name ?".
                if(!qn.contains("?")) {
                    qn += " ?";
                }
                ((TextView)d.findViewById(R.id.forgot_custom_qn_hint)).setText(qn);
            } else {
                ((TextView)d.findViewById(R.id.forgot_custom_qn_hint)).setText(qns[c.getInt(0)]);
            }
        } else {
            ((TextView)d.findViewById(R.id.forgot_custom_qn_hint)).setText(qns[0]);
        }
        c.close();

        d.findViewById(R.id.forgot_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notifyOnCancel = true;
                dialog.cancel();
            }
        });

        d.findViewById(R.id.forgot_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The answer is trimmed but compared case-sensitively, so " Red " matches "Red"
                // but not "red".
                String ansTxt = ((TextView)d.findViewById(R.id.forgot_ans)).getText().toString().trim();
                Cursor c = db.rawQuery("SELECT * FROM forgotans", null);
                if(c.moveToNext()) {
                    // A wrong answer clears the field, shows the error as a hint and returns
                    // before cancelling, so the dialog stays open for another try.
                    if(!ansTxt.equals(c.getString(0))) {
                        notifyOnCancel = true;
                        ((TextView)d.findViewById(R.id.forgot_ans)).setText("");
                        ((TextView)d.findViewById(R.id.forgot_ans)).setHint(R.string.forgot_wrong_ans);
                        c.close();
                        return;
                    } else {
                        listener.onAnswered();
                        notifyOnCancel = false;
                    }
                } else {
                    // With no stored answer, empty input counts as correct; any other input falls
                    // through to cancel with the flag still true, so onCancelled fires.
                    if(ansTxt.equals("")) {
                        notifyOnCancel = false;
                        listener.onAnswered();
                    }
                }
                c.close();
                dialog.cancel();
            }
        });


        dialog = new AlertDialog.Builder(context, ThemeUtils.currentThemeDialogStyle()).setView(d).create();
        // Every close goes through cancel, so this listener runs for the cancel button, a correct
        // answer and dismiss().
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                if(notifyOnCancel) {
                    listener.onCancelled();
                }
            }
        });
        dialog.show();
    }

    /**
     * Closes through cancel, so onCancelled is reported unless a correct answer was already given.
     */
    public void dismiss() {
        if(dialog != null) {
            dialog.cancel();
        }
    }

    interface RecoveryListener {
        void onAnswered();
        void onCancelled();
    }

}
