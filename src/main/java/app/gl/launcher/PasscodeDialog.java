/*
 * Shows an AlertDialog that asks for a new passcode twice, as a four-character PIN typed on a
 * keypad or as a drawn pattern, and reports it to a PasscodeListener once an entry matches the
 * first one. setup stores the options and builds the matching dialog, and it has to run before any
 * keypad click or pattern callback can work. Keypad clicks and pattern completion both lead into
 * onEntryComplete, which counts entries and hands off to verifyEntry. The fields input, firstInput
 * and attemptCount carry the state between entries, and dismiss cancels the dialog.
 */
package app.gl.launcher;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import g.app.gl.pattern.MaterialLockView;

import java.util.List;

/**
 * Passcode prompt supporting both PIN (numeric keypad) and
 * pattern (material lock view) input. Handles the two-step "enter, then
 * confirm" flow: the first entry is stored, each later entry is compared
 * against it, and a mismatch vibrates briefly and clears the input for a retry.
 */
public class PasscodeDialog implements View.OnClickListener {
    private PasscodeListener listener;
    private Context context;

    /**
     * Accent color for the pattern circles and the back and clear keys. It also restores the PIN
     * text color after a mismatch, and Color.WHITE selects the dark dialog theme.
     */
    private int color;
    /**
     * Used as the pattern view's bottom margin and as the keypad container's top margin.
     */
    private int marginPx;
    private boolean usePattern;

    /**
     * Assigned only in PIN mode. Every use is either behind a !usePattern check or in onClick,
     * which only the keypad buttons reach.
     */
    private TextView pinDisplay;
    private View dialogView;

    /**
     * Assigned only in pattern mode; each use is in a usePattern branch or in the pattern
     * callbacks.
     */
    private MaterialLockView patternView;

    // First entry captured during a two-step setup, compared against the
    // confirm entry on later passes.
    private String firstInput = "";
    // The entry currently being composed (reset after each completed entry).
    private String input = "";

    // 0 before the first completed entry, 1 after it; from 2 on each entry
    // is compared against the first one.
    private int attemptCount = 0;

    /**
     * Called with the entry once it matches the first one. Nothing in this class closes the dialog
     * at that point; dismiss is a separate call.
     */
    interface PasscodeListener {
        void onPasscodeEntered(String entry);
    }

    private AlertDialog dialog;
    private TextView messageView;

    /**
     * The start, progress and reset overrides only forward to the base class; only completion
     * feeds the entry flow.
     */
    MaterialLockView.PatternListener patternListener = new MaterialLockView.PatternListener() {
        @Override
        public void onPatternStart() {
            super.onPatternStart();
        }

        @Override
        public void onPatternProgress(List<MaterialLockView.PatternCell> progressPattern, String simplePattern) {
            super.onPatternProgress(progressPattern, simplePattern);
        }

        @Override
        public void onPatternReset() {
            super.onPatternReset();
        }

        @Override
        public void onPatternComplete(List<MaterialLockView.PatternCell> pattern, String simplePattern) {
            // simplePattern is the entry, and onEntryComplete runs before the base callback sees
            // the completion.
            input = simplePattern;
            onEntryComplete();
            super.onPatternComplete(pattern, simplePattern);
        }
    };

    private void onEntryComplete() {
        // A pattern entry shorter than 4 characters is not a valid passcode.
        if(usePattern && input.length() < 4) {
            // attemptCount of 1 or more means a first entry exists, so the prompt asks for a
            // correct confirmation rather than showing the other message.
            messageView.setText(attemptCount >= 1 ? R.string.confirm_pattern_crctly : R.string.pattern_have_4_dig);
            patternView.clearPattern();
            return;
        }

        attemptCount++;
        verifyEntry();
    }

    /**
     * On the first counted entry, the entry is stored as firstInput and the prompt switches to
     * confirm. Each later entry is compared to firstInput, which is never replaced. For example,
     * "1234" then "1243" is a mismatch, and a third entry of "1234" at attemptCount 3 matches and
     * reaches the listener. A match returns before input is cleared.
     */
    private void verifyEntry() {
        if(attemptCount == 1) {
            if(!usePattern) {
                messageView.setText(R.string.confirm_pin);
                pinDisplay.setText("");
            } else {
                messageView.setText(R.string.confirm_pattern);
            }
            firstInput = input;
        } else if(attemptCount >= 2) {
            if(input.equals(firstInput)) {
                listener.onPasscodeEntered(input);
                return;
            } else {
                if(!usePattern) {
                    messageView.setText(R.string.confirm_pin_crctly);
                    pinDisplay.setTextColor(Color.RED);
                } else {
                    messageView.setText(R.string.confirm_pattern_crctly);
                    patternView.setDisplayMode(MaterialLockView.PatternDisplayMode.Wrong);
                }

                // If vibrating or scheduling the reset throws, the display is reset right away
                // instead of after 200 ms.
                try {
                    vibrateAndReset();
                } catch (Exception e) {
                    if(!usePattern) {
                        pinDisplay.setText("");
                        pinDisplay.setTextColor(color);
                    } else {
                        patternView.clearPattern();
                    }
                }
            }
        } else {
            return;
        }
        // Clear the buffer so the next entry starts empty.
        input = "";
    }

    /**
     * Vibrates for 200 ms, then after 200 ms on a Handler bound to the calling thread's Looper
     * clears the PIN text and restores its color, or clears the pattern. The red text or Wrong
     * display stays visible until then.
     */
    private void vibrateAndReset() {
        Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        v.vibrate(200);

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(!usePattern) {
                    pinDisplay.setText("");
                    pinDisplay.setTextColor(color);
                } else {
                    patternView.clearPattern();
                }
            } }, 200);
    }

    /**
     * The pattern view's layout params are cast to LinearLayout.LayoutParams, so its parent in
     * this layout has to be a LinearLayout. Setting the params again makes the margin change take
     * effect.
     */
    private void showPatternDialog() {
        dialogView = LayoutInflater.from(context).inflate(R.layout.hopen_pattern, null, false);
        patternView = (MaterialLockView) dialogView.findViewById(R.id.pattern);
        ((LinearLayout.LayoutParams)patternView.getLayoutParams()).bottomMargin = marginPx;
        patternView.setLayoutParams(patternView.getLayoutParams());
        dialogView.findViewById(R.id.hopenImageView).setVisibility(View.GONE);
        messageView = (TextView) dialogView.findViewById(R.id.msgpass);
        messageView.setVisibility(View.VISIBLE);
        dialogView.findViewById(R.id.forgotpin).setVisibility(View.GONE);
        messageView.setText(R.string.draw_new_pattern);
        patternView.setInStealthMode(false);
        patternView.setTactileFeedbackEnabled(true);
        patternView.setCircleColor(color);
        patternView.setOnPatternListener(patternListener);
        // An accent of Color.WHITE picks the dark device theme; any other color picks the light
        // one.
        dialog = new AlertDialog.Builder(context,
                color == Color.WHITE ? AlertDialog.THEME_DEVICE_DEFAULT_DARK
                        : AlertDialog.THEME_DEVICE_DEFAULT_LIGHT).create();
        dialog.setView(dialogView);
        dialog.show();
    }

    /**
     * The casts require the keypad container's parent to be a RelativeLayout and the pattern
     * view's parent a LinearLayout. All twelve keys, digits 0 to 9 plus clear and back, route to
     * onClick.
     */
    private void showPinDialog() {
        dialogView = LayoutInflater.from(context).inflate(R.layout.hopen, null, false);
        pinDisplay = (TextView) dialogView.findViewById(R.id.textPassword);
        dialogView.findViewById(R.id.hopenImageView).setVisibility(View.GONE);
        messageView = (TextView) dialogView.findViewById(R.id.msgpass);
        messageView.setVisibility(View.VISIBLE);
        View container = dialogView.findViewById(R.id.hopen_container);
        ((RelativeLayout.LayoutParams) container.getLayoutParams()).topMargin = marginPx;
        container.setLayoutParams(container.getLayoutParams());
        dialogView.findViewById(R.id.forgotpin).setVisibility(View.GONE);
        View v = dialogView.findViewById(R.id.pattern);
        ((LinearLayout.LayoutParams)v.getLayoutParams()).bottomMargin = marginPx;
        v.setLayoutParams(v.getLayoutParams());
        messageView.setText(R.string.enter_new_pin);
        dialogView.findViewById(R.id.button0).setOnClickListener(this);
        dialogView.findViewById(R.id.button1).setOnClickListener(this);
        dialogView.findViewById(R.id.button2).setOnClickListener(this);
        dialogView.findViewById(R.id.button3).setOnClickListener(this);
        dialogView.findViewById(R.id.button4).setOnClickListener(this);
        dialogView.findViewById(R.id.button5).setOnClickListener(this);
        dialogView.findViewById(R.id.button6).setOnClickListener(this);
        dialogView.findViewById(R.id.button7).setOnClickListener(this);
        dialogView.findViewById(R.id.button8).setOnClickListener(this);
        dialogView.findViewById(R.id.button9).setOnClickListener(this);
        dialogView.findViewById(R.id.buttonC).setOnClickListener(this);
        dialogView.findViewById(R.id.buttonB).setOnClickListener(this);
        ImageButton backKey = dialogView.findViewById(R.id.buttonB);
        ImageButton clearKey = dialogView.findViewById(R.id.buttonC);
        // Tints the back and clear icons with the accent color, with SRC_ATOP keeping the icon
        // shapes.
        backKey.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        clearKey.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        dialog = new AlertDialog.Builder(context,
                color == Color.WHITE ? AlertDialog.THEME_DEVICE_DEFAULT_DARK
                        : AlertDialog.THEME_DEVICE_DEFAULT_LIGHT).create();
        dialog.setView(dialogView);
        dialog.show();
    }

    /**
     * Does nothing if setup has not built a dialog yet.
     */
    public void dismiss() {
        if(dialog != null)
            dialog.cancel();
    }

    /**
     * Must run before anything else here. usePattern true shows the pattern prompt, false the PIN
     * keypad. Only topMargin is stored, and it is applied to the layout margins of whichever view
     * is built.
     */
    public void setup(Context context, PasscodeListener listener, boolean usePattern, int color, int bottomMargin, int topMargin) {
        this.listener = listener;
        this.context = context;
        this.color = color;
        this.marginPx = topMargin;
        this.usePattern = usePattern;
        if(usePattern) {
            showPatternDialog();
        } else {
            showPinDialog();
        }
    }

    @Override
    public void onClick(View v) {
        // Digit keys are Buttons whose text is the digit. The clear and back keys are
        // ImageButtons, which are not Buttons, so they are identified by a tag that reads "clear"
        // or "back". Any other tag text would be appended like a digit.
        input = pinDisplay.getText().toString();

        String text = v instanceof Button ?  ((Button) v).getText().toString() : v.getTag().toString();
        switch (text) {
            case "clear":
                pinDisplay.setText("");
                input = "";
                break;
            case "back":
                // Back on an empty display does nothing. Otherwise one character is dropped, so
                // "12" becomes "1".
                if (!pinDisplay.getText().toString().equals(""))
                    pinDisplay.setText(input.substring(0, input.length() - 1));
                break;
            default:
                pinDisplay.append(text);
                break;
        }

        input = pinDisplay.getText().toString();

        // Reaching four characters completes the entry, since there is no submit key.
        if(input.length() == 4)
            onEntryComplete();
    }
}
