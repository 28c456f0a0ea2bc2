/*
 * Shows a name-entry dialog with a title, a message and one text field, coloured from the DALERT
 * preferences. OK trims the text and passes it to NameValidator, closing the dialog only when it
 * returns true; a validator can call showError to mark the field and return false to keep it open.
 * Cancel always closes it. The dialog is built in the constructor but appears only when show() is
 * called.
 */
package app.gl.launcher;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class InputDialog {

    private Context context;
    private NameValidator validator;
    private AlertDialog dialog;
    private EditText inputField;
    private String initialText = "";

    InputDialog(Context context, NameValidator nameValidator, String inputText, String title, String message, String hint) {
        this.context = context;
        this.validator = nameValidator;
        this.initialText = inputText;
        buildDialog(title,message,hint);
    }

    private void applyColors(View dialogLayout){
        // Built-in colours apply when the preferences hold none.
        int textColor = LauncherState.prefs.getInt("DALERTTXTCLR",Color.BLACK);
        int btnColor = LauncherState.prefs.getInt("DALERTBTNCLR",0xff1198E6);
        int titleColor = LauncherState.prefs.getInt("DALERTTITLECLR",0xffff8000);
        dialogLayout.setBackgroundColor(LauncherState.prefs.getInt("DALERTBKCLR",Color.WHITE));
        ((TextView)dialogLayout.findViewById(R.id.name_alert_msg)).setTextColor(textColor);
        ((TextView)dialogLayout.findViewById(R.id.name_alert_title)).setTextColor(titleColor);
        ((Button)dialogLayout.findViewById(R.id.name_alert_cancel)).setTextColor(btnColor);
        ((Button)dialogLayout.findViewById(R.id.name_alert_ok)).setTextColor(btnColor);
        EditText input = (EditText)dialogLayout.findViewById(R.id.name_alert_hint);
        input.setTextColor(textColor);
        // The hint uses the text colour at alpha 120 of 255, a faded form of the same colour.
        input.setHintTextColor(Color.argb(120,Color.red(textColor),Color.green(textColor),Color.blue(textColor)));
        // buildDialog runs this first and then sets the caller's hint, which replaces this one.
        input.setHint(R.string.cant_be_empty);
    }

    private void buildDialog(String title,String msg,String hint){
        View layout = LayoutInflater.from(context).inflate(R.layout.alert_dialog_for_name,null,false);
        inputField = (EditText)layout.findViewById(R.id.name_alert_hint);
        applyColors(layout);
        ((TextView)layout.findViewById(R.id.name_alert_title)).setText(title);
        ((TextView)layout.findViewById(R.id.name_alert_msg)).setText(msg);
        inputField.setHint(hint);
        inputField.setText(initialText);
        layout.findViewById(R.id.name_alert_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Surrounding spaces are removed before validation, so "  Work " is checked as
                // "Work".
                String input = inputField.getText().toString().trim();
                if(validator.validate(input)) dismiss();
            }
        });
        layout.findViewById(R.id.name_alert_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        dialog = new AlertDialog.Builder(context)
                .setView(layout)
                .create();
    }

    public void dismiss(){
        if(dialog != null) dialog.cancel();
    }

    public void showError(String errorMsg){
        inputField.setError(errorMsg);
    }

    public void setInputFilters(InputFilter[] filters){
        inputField.setFilters(filters);
    }

    public void show(){
        if(dialog != null) dialog.show();
    }

    public interface NameValidator {
        boolean validate(String text);
    }
}
