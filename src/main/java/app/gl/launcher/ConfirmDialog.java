/*
 * Builds a yes/no alert from the yes_no_alert_dialog layout in one of three ways: preference
 * colors with no text, a fixed white background with text and action-dependent button labels, or
 * preference colors with text. Every constructor wires both buttons the same way: a click cancels
 * the dialog, then calls ConfirmListener.onConfirm with true for OK or false for cancel, along
 * with the action string given at construction. The constructors only create the dialog and do not
 * show it, so callers must call show(); cancel() and setCancelable() pass through to the same
 * AlertDialog.
 */
package app.gl.launcher;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

class ConfirmDialog {
    /**
     * Assigned as the last step of each constructor; the click handlers read it only when clicked,
     * and by then it is set.
     */
    private AlertDialog dialog;
    private ConfirmListener listener;

    /**
     * Creates a new instance of this class
     * @param context   context to initialize dialog
     * @param listener  listener to respond to user action
     * @param action    an arbitrary string to distinguish
     *                  between actions which occurred
     *                  from two or more different invocations
     *                  from within the same listener
     * @param prefs     SharedPreferences instance
     *                  to get theme related specifications
     */

    ConfirmDialog(Context context, ConfirmListener listener, String action, SharedPreferences prefs) {
        this.listener = listener;
        // Inflated with no parent and not attached; the AlertDialog takes the view through
        // setView.
        View d = LayoutInflater.from(context).inflate(R.layout.yes_no_alert_dialog, null, false);
        // When unset, the color preferences fall back to black text, blue buttons, an orange title
        // and a white background.
        int textColor = prefs.getInt("DALERTTXTCLR", Color.BLACK);
        int buttonColor = prefs.getInt("DALERTBTNCLR", 0xFF1198E6);
        int headColor = prefs.getInt("DALERTTITLECLR", 0xFFFF8000);
        d.setBackgroundColor(prefs.getInt("DALERTBKCLR", Color.WHITE));
        ((TextView)d.findViewById(R.id.yes_no_alert_msg)).setTextColor(textColor);
        ((TextView)d.findViewById(R.id.yes_no_alert_title)).setTextColor(headColor);
        ((Button)d.findViewById(R.id.yes_no_alert_ok)).setTextColor(buttonColor);
        ((Button)d.findViewById(R.id.yes_no_alert_cancel)).setTextColor(buttonColor);

        d.findViewById(R.id.yes_no_alert_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancelling before notifying means the dialog is already closing when the
                // listener runs.
                dialog.cancel();
                // ConfirmDialog.this passes the outer dialog, not the anonymous click listener.
                listener.onConfirm(ConfirmDialog.this, true, action);
            }
        });

        d.findViewById(R.id.yes_no_alert_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                listener.onConfirm(ConfirmDialog.this, false, action);
            }
        });
        if (dialog != null) {
            dialog.cancel();
        }
        // No theme is passed, so the context's default alert theme applies; nothing appears until
        // show() is called.
        dialog = new AlertDialog.Builder(context).setView(d).create();
    }

    /**
     * Creates a new instance of this class
     * @param context   context to initialize dialog
     * @param listener  listener to respond to user action
     * @param msg       dialog message
     * @param title     dialog title
     * @param action    an arbitrary string to distinguish
     *                  between actions which occurred
     *                  from two or more different invocations
     *                  from within the same listener
     */

    ConfirmDialog(Context context, ConfirmListener listener, String msg, String title, String action) {
        this.listener = listener;
        View d = LayoutInflater.from(context).inflate(R.layout.yes_no_alert_dialog, null, false);
        // This variant ignores the color preferences: it keeps a white background and sets no text
        // colors.
        d.setBackgroundColor(Color.WHITE);

        ((TextView)d.findViewById(R.id.yes_no_alert_msg)).setText(msg);
        ((TextView)d.findViewById(R.id.yes_no_alert_title)).setText(title);

        // Maps the action to an OK-button style; any action not listed leaves mode at -1, which
        // reaches the default branch and labels OK give_permission.
        int mode = -1;
        switch(action) {
            case "unread":
                mode = 0;
                break;
            case "wallpaper_not_exit":
                mode = 1;
                break;
            case "wallpaper_exit":
                mode = 2;
                break;
            case "widget_picker":
                mode = 3;
                break;
            case "clear_data":
                mode = 4;
                break;
            case "free_trial":
                mode = 5;
                break;
            case "admin_approve":
                mode = 6;
                break;
            case "set_passwords":
                mode = 7;
                break;
            case "make_password":
                mode = 8;
                break;
        }
        switch(mode) {
            // Modes 0 to 4 are single-button notices: OK reads got_it and the cancel button is
            // removed, so a click can only return true.
            case 2:
            case 1:
            case 0:
            case 3:
            case 4:
                ((Button)d.findViewById(R.id.yes_no_alert_ok)).setText(R.string.got_it);
                d.findViewById(R.id.yes_no_alert_cancel).setVisibility(View.GONE);
                break;
            // For example "free_trial" becomes 5, which keeps both buttons and labels OK
            // goto_gesture_list.
            case 5:
                ((Button)d.findViewById(R.id.yes_no_alert_ok)).setText(R.string.goto_gesture_list);
                break;
            case 8:
            case 7:
                ((Button)d.findViewById(R.id.yes_no_alert_ok)).setText(R.string.set_password);
                break;
            case 6:
                ((Button)d.findViewById(R.id.yes_no_alert_ok)).setText(R.string.activate);
                break;
            default:
                ((Button)d.findViewById(R.id.yes_no_alert_ok)).setText(R.string.give_permission);
                break;
        }
        ((Button)d.findViewById(R.id.yes_no_alert_cancel)).setText(R.string.alert_dia_name_cancel);
        // mode is reused for a second, separate mapping that only decides whether cancel reads
        // exit; the numbers matter only in being 0 to 4.
        mode = -1;
        switch(action) {
            case "wallpaper_permission":
                mode = 2;
                break;

            case "wallpaper_permission_allow":
                mode = 1;
                break;

            case "no_usage_stats":
                mode = 3;
                break;

            case "set_passwords":
                mode = 4;
                break;

            case "no_draw_overlay":
                mode = 0;
                break;
        }
        // An action may hit both switches: "set_passwords" gives OK set_password and cancel exit,
        // while "wallpaper_permission" is missing from the first switch, so its OK reads
        // give_permission and its cancel reads exit.
        if(mode == 0 || mode == 1 || mode == 2 || mode == 3 || mode == 4) {
            ((Button)d.findViewById(R.id.yes_no_alert_cancel)).setText(R.string.exit);
        }

        d.findViewById(R.id.yes_no_alert_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                listener.onConfirm(ConfirmDialog.this, true, action);
            }
        });

        d.findViewById(R.id.yes_no_alert_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                listener.onConfirm(ConfirmDialog.this, false, action);
            }
        });

        if (dialog != null) {
            dialog.cancel();
        }
        // Unlike the other constructors, this one forces the device-default light theme.
        dialog = new AlertDialog.Builder(context, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT).setView(d).create();
    }

    /**
     * Creates a new instance of this class
     * @param context   context to initialize dialog
     * @param listener  listener to respond to user action
     * @param title     dialog title
     * @param msg       dialog message
     * @param action    an arbitrary string to distinguish
     *                  between actions which occurred
     *                  from two or more different invocations
     *                  from within the same listener
     * @param prefs     SharedPreferences instance
     *                  to get theme related specifications
     */

    ConfirmDialog(Context context, ConfirmListener listener, String title, String msg, String action, SharedPreferences prefs) {
        this.listener = listener;
        View d = LayoutInflater.from(context).inflate(R.layout.yes_no_alert_dialog, null, false);
        int textColor = prefs.getInt("DALERTTXTCLR", Color.BLACK);
        int buttonColor = prefs.getInt("DALERTBTNCLR", 0xFF1198E6);
        int headColor = prefs.getInt("DALERTTITLECLR", 0xFFFF8000);
        // Same preference colors and defaults as the first constructor, applied alongside the
        // given title and message.
        d.setBackgroundColor(prefs.getInt("DALERTBKCLR", Color.WHITE));
        ((TextView)d.findViewById(R.id.yes_no_alert_msg)).setTextColor(textColor);
        ((TextView)d.findViewById(R.id.yes_no_alert_msg)).setText(msg);
        ((TextView)d.findViewById(R.id.yes_no_alert_title)).setText(title);
        ((TextView)d.findViewById(R.id.yes_no_alert_title)).setTextColor(headColor);
        ((Button)d.findViewById(R.id.yes_no_alert_ok)).setTextColor(buttonColor);
        ((Button)d.findViewById(R.id.yes_no_alert_cancel)).setTextColor(buttonColor);

        d.findViewById(R.id.yes_no_alert_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                listener.onConfirm(ConfirmDialog.this, true, action);
            }
        });

        d.findViewById(R.id.yes_no_alert_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                listener.onConfirm(ConfirmDialog.this, false, action);
            }
        });
        if (dialog != null) {
            dialog.cancel();
        }
        // Created with the context's default theme and left hidden until show().
        dialog = new AlertDialog.Builder(context).setView(d).create();
    }

    /**
     * Delegates to the AlertDialog, which is never null after construction.
     */
    public void cancel() {
        this.dialog.cancel();
    }

    /**
     * Only the two buttons call onConfirm; no cancel listener is set, so closing the dialog any
     * other way reaches no listener.
     */
    void setCancelable(boolean val) {
        this.dialog.setCancelable(val);
    }
    public void show() {
        this.dialog.show();
    }

    /**
     * answer is true for the OK button and false for cancel; the dialog argument is the instance
     * whose button was clicked.
     */
    interface ConfirmListener {
        void onConfirm(ConfirmDialog dialog, boolean answer, String action);
    }
}
