/*
 * Shows a four-digit PIN keypad, optionally with fingerprint unlock, as a vertical LinearLayout
 * that hosts the inflated hopen layout. configure must run first because it sets the PIN, colours,
 * vibration and fingerprint flag that the init methods read. One initLayout variant then inflates
 * and adds the layout, and calls bindViews to wire the keys and, if allowed, start fingerprint
 * sensing. Each key press rebuilds the typed text, and at four characters checkPin compares it
 * with the PIN. A match or a fingerprint success calls onUnlocked on the LockCallback; a mismatch
 * flashes the digits red, shakes them and clears them shortly after.
 */
package app.pinpad;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Vibrator;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import app.gl.launcher.R;
import app.gl.launcher.ThemeUtils;
import g.app.gl.fingerprint.FingerPrintView;

public class PinPadView extends LinearLayout implements View.OnClickListener,FingerPrintView.FingerPrintListener,ErrorDisplay{

    /**
     * Receives onUnlocked and onForgotPin; set by configure and used without a null check, so
     * configure must precede any key press.
     */
    private LockCallback pinListener;
    private TextView passwordText;
    /**
     * Compared with the typed text by equals only when four characters are typed, so a PIN of any
     * other length can never match from the keypad.
     */
    private String correctPin;
    /**
     * Mirror of passwordText's text, refreshed on every key press.
     */
    private String enteredPin;
    private int backgroundColor,textColor;
    private boolean vibrateOnError=false;
    private View contentView;
    /**
     * Theme mode passed to ThemeUtils.dialogColorsFor; mode 2 also suppresses the orange holder
     * gradient.
     */
    private int mode=0;
    private TextView messageView;
    private boolean fingerprintEnabled=false;
    /**
     * Looked up in bindViews; null before a layout is bound.
     */
    private FingerPrintView fingerprintView;

    public PinPadView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
    }

    /**
     * Truncates toward zero, e.g. 10dp at density 2.625 gives 26.25, returned as 26.
     */
    private int dpToPx(int dp) {
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
        return (int) px;
    }


    @Override
    public void onFailed() {
        // A failed finger read tints the fingerprint image red.
        fingerprintView.setColorFilter(Color.RED, PorterDuff.Mode.SRC_ATOP);
    }

    @Override
    public void onError(int errorCode, String err) {
        // Needs a bound layout, since messageView is set in bindViews.
        messageView.setVisibility(View.VISIBLE);
        // An error code of 0 replaces the supplied message with the no-permission text.
        if(errorCode==0){
            err=getContext().getString(R.string.no_finger_permission);
        }
        messageView.setText(err);
    }

    public void setBottomMargin(View view, int bottomMargin) {
        // The view's layout params must be LinearLayout.LayoutParams, the LayoutParams this class
        // inherits; other params make the cast throw.
        LayoutParams params = (LayoutParams) view.getLayoutParams();
        params.bottomMargin = bottomMargin;
        view.setLayoutParams(params);
    }

    /**
     * Full variant: 10dp under the view with id pattern, orange gradient unless mode 2, white
     * forgot-PIN text, then key colours. Each init call inflates and adds a new copy of hopen, and
     * contentView then refers to the newest.
     */
    public void initLayout(FragmentActivity fragmentActivity){
        contentView= LayoutInflater.from(getContext()).inflate(R.layout.hopen,null,false);
        addView(contentView,new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
        setBottomMargin(contentView.findViewById(R.id.pattern),dpToPx(10));
        setBackgroundColor(backgroundColor);
        applyHolderGradient();
        ((TextView)contentView.findViewById(R.id.forgotpin)).setTextColor(Color.WHITE);
        bindViews(fragmentActivity,true);
        applyTextColors();
    }

    /**
     * Same as initLayout but with a caller-chosen margin, no gradient, and the hopen image hidden.
     */
    public void initLayoutWithoutImage(FragmentActivity fragmentActivity,int bottomMargin){
        contentView=LayoutInflater.from(getContext()).inflate(R.layout.hopen,null,false);
        addView(contentView,new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
        setBottomMargin(contentView.findViewById(R.id.pattern),bottomMargin);
        setBackgroundColor(backgroundColor);
        contentView.findViewById(R.id.hopenImageView).setVisibility(View.GONE);
        bindViews(fragmentActivity,true);
        applyTextColors();
    }

    /**
     * Only inflates and wires keys: no background or text colour is applied, and fingerprint
     * sensing is never started here.
     */
    public void initLayoutWithoutFingerprint(FragmentActivity fragmentActivity,int bottomMargin){
        contentView=LayoutInflater.from(getContext()).inflate(R.layout.hopen,null,false);
        addView(contentView,new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
        setBottomMargin(contentView.findViewById(R.id.pattern),bottomMargin);
        bindViews(fragmentActivity,false);
    }

    /**
     * Like initLayout with a caller-chosen margin, showing the locker drawable in the image slot.
     */
    public void initLayoutWithLockerImage(FragmentActivity fragmentActivity,int bottomMargin){
        contentView=LayoutInflater.from(getContext()).inflate(R.layout.hopen,null,false);
        addView(contentView,new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
        setBottomMargin(contentView.findViewById(R.id.pattern),bottomMargin);
        setBackgroundColor(backgroundColor);
        applyHolderGradient();
        ((TextView)contentView.findViewById(R.id.forgotpin)).setTextColor(Color.WHITE);
        ((ImageView)contentView.findViewById(R.id.hopenImageView)).setImageResource(R.drawable.augl_locker);
        bindViews(fragmentActivity,true);
        applyTextColors();
    }

    /**
     * Digit keys are Buttons whose text is the digit; buttonC and buttonB are read through their
     * tags in onClick. fingerprintView is looked up even when sensing is not started, so
     * startFingerprint and stopFingerprint can reach it later.
     */
    public void bindViews(final FragmentActivity fragmentActivity, boolean bindFingerprint){
        passwordText=contentView.findViewById(R.id.textPassword);
        messageView=contentView.findViewById(R.id.msgpass);
        contentView.findViewById(R.id.button0).setOnClickListener(this);
        contentView.findViewById(R.id.button1).setOnClickListener(this);
        contentView.findViewById(R.id.button2).setOnClickListener(this);
        contentView.findViewById(R.id.button3).setOnClickListener(this);
        contentView.findViewById(R.id.button4).setOnClickListener(this);
        contentView.findViewById(R.id.button5).setOnClickListener(this);
        contentView.findViewById(R.id.button6).setOnClickListener(this);
        contentView.findViewById(R.id.button7).setOnClickListener(this);
        contentView.findViewById(R.id.button8).setOnClickListener(this);
        contentView.findViewById(R.id.button9).setOnClickListener(this);
        contentView.findViewById(R.id.buttonC).setOnClickListener(this);
        contentView.findViewById(R.id.buttonB).setOnClickListener(this);
        contentView.findViewById(R.id.forgotpin).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                pinListener.onForgotPin();
            }
        });
        fingerprintView=contentView.findViewById(R.id.hopen_finger_img);
        // Sensing starts only when the caller allows it and configure enabled fingerprint.
        if(bindFingerprint && fingerprintEnabled){
            fingerprintView.start(fragmentActivity,this,textColor);
        }
    }

    /**
     * bindViews runs before applyBackgroundImage because the latter writes to passwordText and
     * messageView, which bindViews looks up.
     */
    public void initLayoutWithBackground(final FragmentActivity fragmentActivity, boolean adaptive, int bottomMargin, Drawable bg){
        contentView=LayoutInflater.from(getContext()).inflate(R.layout.hopen,null,false);
        addView(contentView,new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
        setBottomMargin(contentView.findViewById(R.id.pattern),bottomMargin);
        bindViews(fragmentActivity,true);
        applyBackgroundImage(adaptive,bg);
    }

    /**
     * Must run before an init method, which reads backgroundColor, textColor and the fingerprint
     * flag; colors[0] becomes the background and colors[1] the text colour.
     */
    public void configure(LockCallback listener,String correctPin, int mode, boolean vibrateOnError,boolean fpEnabled,boolean fingerprintEnabled){
        pinListener=listener;
        this.correctPin=correctPin;
        this.vibrateOnError=vibrateOnError;
        this.mode=mode;
        int[] colors= ThemeUtils.dialogColorsFor(mode);
        backgroundColor=colors[0];
        textColor=colors[1];
        this.fingerprintEnabled=fingerprintEnabled;
    }

    /**
     * Clears typed digits and any message, then tints the holder from the background image when
     * adaptive is set.
     */
    public void applyBackgroundImage(boolean adaptive, Drawable bg){
        passwordText.setText("");
        ((ImageView)contentView.findViewById(R.id.hopenImageView)).setImageDrawable(bg);
        if(messageView!=null) {
            messageView.setText("");
        }
        try {
            if(adaptive) {
                // Renders the drawable at its intrinsic size so a colour can be sampled. Drawables
                // with no intrinsic size report -1, createBitmap then throws, and the outer catch
                // falls back to the plain background.
                Bitmap bitmap = Bitmap.createBitmap(bg.getIntrinsicWidth(), bg.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                bg.setBounds(0, 0, bg.getIntrinsicWidth(), bg.getIntrinsicHeight());
                bg.draw(canvas);
                canvas.save();
                int tint;
                try {
                    // Samples the pixel a quarter of the way in from the top-left corner; a mostly
                    // transparent sample (alpha under 200) falls back to orange 0xFFFF8000.
                    tint = bitmap.getPixel(bitmap.getWidth() / 4, bitmap.getHeight() / 4);
                    if (Color.alpha(tint) < 200) {
                        tint = 0xFFFF8000;
                    }
                } catch (Exception e) {
                    tint = 0xFFFF8000;
                }
                int r = Color.red(tint);
                int g = Color.green(tint);
                int b = Color.blue(tint);
                // For example a sample of (240, 230, 220) sums to 690 and (30, 30, 30) to 90; both
                // are replaced by orange in the check below.
                int sum = r + g + b;
                // too bright or too dark: fall back to orange
                if (sum > 665 || sum < 100) {
                    tint = 0xFFFF8000;
                }
                int[] color = new int[]{tint, 0};
                // The gradient runs from the tint at the top to fully transparent at the bottom.
                GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, color);
                contentView.findViewById(R.id.hopen_clr_hlder).setBackground(gd);
                r = Color.red(tint);
                g = Color.green(tint);
                b = Color.blue(tint);
                // A strongly red tint gets white forgot-PIN text; the orange fallback has green
                // 128, so it does not pass this test.
                if (r > 200 && g < 90 && b < 90) {
                    ((TextView) contentView.findViewById(R.id.forgotpin)).setTextColor(Color.WHITE);
                }
                setBackgroundColor(backgroundColor);
            } else {
                setBackgroundColor(backgroundColor);
            }
        } catch (Exception e) {
            setBackgroundColor(backgroundColor);
        }

        // Text colours are applied on every path, including after a failure.
        applyTextColors();
    }

    @Override
    public void onCancel() {
        // Cancellation shakes the fingerprint image with the same animation used for a wrong PIN.
        fingerprintView.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.errorpassword));
    }

    /**
     * Restarts sensing after the layout is bound; does nothing before bindViews or when
     * fingerprint is disabled.
     */
    public void startFingerprint(FragmentActivity fragmentActivity){
        if(fingerprintView!=null && fingerprintEnabled){
            fingerprintView.start(fragmentActivity,this,textColor);
        }
    }

    @Override
    public void onSuccess() {
        pinListener.onUnlocked();
    }

    /**
     * Requires bindViews to have run, since passwordText and messageView are dereferenced
     * directly.
     */
    public void applyTextColors(){
        passwordText.setTextColor(textColor);
        messageView.setTextColor(textColor);
        ((Button) contentView.findViewById(R.id.button0)).setTextColor(textColor);
        ((Button) contentView.findViewById(R.id.button1)).setTextColor(textColor);
        ((Button) contentView.findViewById(R.id.button2)).setTextColor(textColor);
        ((Button) contentView.findViewById(R.id.button3)).setTextColor(textColor);
        ((Button) contentView.findViewById(R.id.button4)).setTextColor(textColor);
        ((Button) contentView.findViewById(R.id.button5)).setTextColor(textColor);
        ((Button) contentView.findViewById(R.id.button6)).setTextColor(textColor);
        ((Button) contentView.findViewById(R.id.button7)).setTextColor(textColor);
        ((Button) contentView.findViewById(R.id.button8)).setTextColor(textColor);
        ((Button) contentView.findViewById(R.id.button9)).setTextColor(textColor);
        ((ImageButton) contentView.findViewById(R.id.buttonB)).setColorFilter(textColor, PorterDuff.Mode.SRC_ATOP);
        ((ImageButton) contentView.findViewById(R.id.buttonC)).setColorFilter(textColor, PorterDuff.Mode.SRC_ATOP);
    }

    @Override
    public void onClick(View view) {
        enteredPin = passwordText.getText().toString();
        // Buttons are identified by their label text and other views by their tag, so the image
        // buttons rely on the tags "clear" and "back"; any other value is appended to the typed
        // text.
        String tag = "";
        if (view instanceof Button)
            tag = ((Button) view).getText().toString();
        else
            tag = (view).getTag().toString();
        switch (tag) {
            case "clear":
                passwordText.setText("");
                enteredPin = "";
                break;
            case "back":
                // Back on empty text does nothing; otherwise the last character is dropped, e.g.
                // "123" becomes "12".
                if (!passwordText.getText().toString().equals("")) {
                    passwordText.setText(enteredPin.substring(0, enteredPin.length() - 1));
                }
                break;
            default:
                passwordText.append(tag);
                break;
        }
        enteredPin = passwordText.getText().toString();
        // The check fires only when the text reaches exactly four characters, e.g. pressing 1, 2,
        // 3, 4 triggers it on the fourth press.
        if (enteredPin.length() == 4) {
            checkPin();
        }
    }

    public void checkPin() {
        // Assumes configure set a non-null correctPin.
        if (correctPin.equals(enteredPin)) {
            passwordText.setText("");
            enteredPin = "";
            pinListener.onUnlocked();
        } else {
            passwordText.setTextColor(Color.RED);
            // The errorpassword animation shakes the digits while they show in red.
            passwordText.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.errorpassword));
            try {
                if(vibrateOnError) {
                    Vibrator vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
                    vibrator.vibrate(200);
                }
                // The Handler binds to the calling thread's Looper, so this must run on a thread
                // that has one, such as the UI thread; after 200 ms it clears the digits and
                // restores the configured text colour.
                Handler handler = new Handler();
                boolean done = handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        passwordText.setText("");
                        passwordText.setTextColor(textColor);
                    }
                }, 200);
                // postDelayed returns false when the message cannot be queued, so the reset is
                // done at once instead.
                if (!done) {
                    passwordText.setText("");
                    passwordText.setTextColor(textColor);
                }
            } catch (Exception e) {
                passwordText.setText("");
                passwordText.setTextColor(textColor);
            }
            // enteredPin is cleared at once even though the red digits stay visible until the
            // delayed reset.
            enteredPin = "";
        }
    }

    public void applyHolderGradient() {
        // Mode 2 keeps the holder's own background; other modes get orange fading to transparent
        // downward.
        if(mode!=2) {
            int[] color = new int[]{0xFFFF8000, 0};
            GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, color);
            contentView.findViewById(R.id.hopen_clr_hlder).setBackground(gd);
        }
    }

    /**
     * An empty click listener makes the parent clickable, so taps on it are consumed and do
     * nothing. The parent must be a LinearLayout or the cast throws; with no parent nothing
     * happens.
     */
    public void disableParentClick(){
        if(getParent()==null)
            return;
        ((LinearLayout)getParent()).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
    }

    /**
     * Cancels sensing once a layout has been bound; before that it does nothing.
     */
    public void stopFingerprint(){
        if(fingerprintView!=null)
            fingerprintView.cancel();
    }

}
