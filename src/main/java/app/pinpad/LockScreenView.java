/*
 * A vertical, centered layout that shows a pattern lock screen, with fingerprint unlock as an
 * option. configure must run first: it stores the callback, the expected pattern, the flags and
 * the two theme colors. Then one of the showPatternLock variants inflates the pattern layout, sets
 * the margin and background, and calls bindControls, which wires up the message text, the pattern
 * listener, the forgot-pin link and the fingerprint view. A finished pattern reaches checkPattern
 * through patternListener, which either reports onUnlocked or shows the wrong state and clears it.
 * Fingerprint results come back through onFailed, onError and onSuccess.
 */
package app.pinpad;

import android.content.Context;
import android.content.res.Resources;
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
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import app.gl.launcher.R;
import app.gl.launcher.ThemeUtils;
import g.app.gl.fingerprint.FingerPrintView;
import g.app.gl.pattern.MaterialLockView;

import java.util.List;

public class LockScreenView extends LinearLayout implements FingerPrintView.FingerPrintListener, ErrorDisplay {

    /**
     * Root of the inflated pattern layout; each show variant inflates a new one and adds it to
     * this view.
     */
    private View contentView;
    private LockCallback callback;
    private FingerPrintView fingerPrintView;
    private TextView messageView;
    /**
     * Simple-string form of the last detected pattern; checkPattern resets it to "" after every
     * comparison.
     */
    private String enteredPattern;
    private MaterialLockView patternView;
    /**
     * Compared with equals, so a null value makes every entered pattern fail.
     */
    private String correctPattern;
    private int accentColor;
    private int backgroundColor;
    private boolean vibrateOnError = false;
    private boolean stealthMode = false;
    /**
     * configure sets this from its lockType argument; a value of 2 makes applyDefaultGradient
     * leave the holder background as it is.
     */
    private int lockType = 0;
    /**
     * Both bindControls and startFingerprint check this before they start the fingerprint view.
     */
    private boolean fingerprintEnabled = false;

    public LockScreenView(Context context) {
        super(context);
        setOrientation(LinearLayout.VERTICAL);
        setGravity(Gravity.CENTER);
    }

    /**
     * Scales by the display density and truncates toward zero, e.g. 10dp at density 1.5 gives
     * 15px.
     */
    private int dpToPx(int dp) {
        Resources r = getResources();
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
    }

    @Override
    public void onFailed() {
        fingerPrintView.setColorFilter(Color.RED, PorterDuff.Mode.SRC_ATOP);
    }

    /**
     * Needs messageView, so bindControls must have run before any fingerprint error arrives.
     */
    @Override
    public void onError(final int errorCode, final String error) {
        messageView.setVisibility(VISIBLE);
        String msg = error;
        // Error code 0 replaces the given text with the permission message.
        if (errorCode == 0) msg = getContext().getString(R.string.no_finger_permission);
        messageView.setText(msg);
    }

    /**
     * Sets up the message view, the pattern view, the forgot-pin link and
     * the fingerprint view of the inflated layout.
     *
     * @param activity The parent activity
     * @param showFp   whether the fingerprint view should be started
     */
    public void bindControls(FragmentActivity activity, boolean showFp) {
        // Needs contentView and patternView, so this can only run after a show variant has
        // inflated the layout and looked up the pattern view.
        messageView = contentView.findViewById(R.id.msgpass);

        // Stealth and tactile settings are copied from the fields only here, so configure must run
        // before this call.
        patternView.setInStealthMode(stealthMode);
        patternView.setTactileFeedbackEnabled(vibrateOnError);
        patternView.setOnPatternListener(patternListener);

        contentView.findViewById(R.id.forgotpin).setOnClickListener(v -> callback.onForgotPin());

        fingerPrintView = contentView.findViewById(R.id.hopen_finger_img);
        // The fingerprint view starts only when the caller asks for it and configure enabled it;
        // showPatternLockPlain passes false and leaves the start to startFingerprint.
        if (showFp && fingerprintEnabled) {
            fingerPrintView.start(activity, this, accentColor);
        }
    }

    public void setBottomMargin(View view, int bottomMargin) {
        // The cast requires LinearLayout.LayoutParams; any other params type throws
        // ClassCastException. Setting the params again makes the new margin take effect.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) view.getLayoutParams();
        layoutParams.bottomMargin = bottomMargin;
        view.setLayoutParams(layoutParams);
    }

    /**
     * Full theme: background color, default gradient, white forgot-pin text, hidden header image
     * and a fixed 10dp margin under the pattern.
     */
    public void showPatternLock(FragmentActivity activity) {
        contentView = LayoutInflater.from(getContext()).inflate(R.layout.hopen_pattern, null, false);
        addView(contentView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        patternView = contentView.findViewById(R.id.pattern);
        setBottomMargin(patternView, dpToPx(10));

        setBackgroundColor(backgroundColor);
        applyDefaultGradient();
        ((TextView) contentView.findViewById(R.id.forgotpin)).setTextColor(Color.WHITE);

        contentView.findViewById(R.id.hopenImageView).setVisibility(GONE);

        bindControls(activity, true);
        // refreshColors runs after bindControls because it needs messageView, which bindControls
        // looks up.
        refreshColors();
    }

    /**
     * Shows the pattern lock without setting background, colors or
     * starting the fingerprint view.
     */
    public void showPatternLockPlain(FragmentActivity activity, int lockMargin) {
        // Because refreshColors is not called, the accent color is not applied to the message or
        // the pattern circles.
        contentView = LayoutInflater.from(getContext()).inflate(R.layout.hopen_pattern, null, false);
        addView(contentView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        patternView = contentView.findViewById(R.id.pattern);
        setBottomMargin(patternView, lockMargin);

        bindControls(activity, false);
    }

    /**
     * Same as showPatternLock, except the header image shows the locker drawable and the margin
     * comes from the caller.
     */
    public void showPatternLockWithIcon(FragmentActivity activity, int lockMargin) {
        contentView = LayoutInflater.from(getContext()).inflate(R.layout.hopen_pattern, null, false);
        addView(contentView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        patternView = contentView.findViewById(R.id.pattern);
        setBottomMargin(patternView, lockMargin);

        setBackgroundColor(backgroundColor);
        applyDefaultGradient();
        ((TextView) contentView.findViewById(R.id.forgotpin)).setTextColor(Color.WHITE);
        ((ImageView) contentView.findViewById(R.id.hopenImageView)).setImageResource(R.drawable.augl_locker);

        bindControls(activity, true);
        refreshColors();
    }

    public void showPatternLockWithBackground(FragmentActivity activity, boolean adaptive, int lockMargin, Drawable backgroundDrawable) {
        contentView = LayoutInflater.from(getContext()).inflate(R.layout.hopen_pattern, null, false);
        addView(contentView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        patternView = contentView.findViewById(R.id.pattern);
        setBottomMargin(patternView, lockMargin);

        // bindControls must come first because applyBackgroundImage ends with refreshColors, which
        // needs messageView.
        bindControls(activity, true);
        applyBackgroundImage(adaptive, backgroundDrawable);
    }

    /**
     * Like showPatternLock but without the gradient, and with the caller's margin.
     */
    public void showPatternLockWithMargin(FragmentActivity activity, int lockMargin) {
        contentView = LayoutInflater.from(getContext()).inflate(R.layout.hopen_pattern, null, false);
        addView(contentView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        patternView = contentView.findViewById(R.id.pattern);
        setBottomMargin(patternView, lockMargin);

        setBackgroundColor(backgroundColor);
        contentView.findViewById(R.id.hopenImageView).setVisibility(GONE);

        bindControls(activity, true);
        refreshColors();
    }

    /**
     * Must be called before any show variant, since those read the colors and flags stored here.
     */
    public void configure(LockCallback callback, String correctPattern, int lockType, boolean vibrateOnError,
                          boolean stealthMode, boolean fingerprintEnabled) {
        this.callback = callback;
        this.correctPattern = correctPattern;
        this.vibrateOnError = vibrateOnError;
        this.lockType = lockType;

        // get colors
        int[] colors = ThemeUtils.dialogColorsFor(lockType);
        // Index 0 of the theme pair is the background and index 1 is the accent.
        backgroundColor = colors[0];
        accentColor = colors[1];

        this.stealthMode = stealthMode;

        this.fingerprintEnabled = fingerprintEnabled;
    }

    /**
     * Clears any drawn pattern, puts the drawable in the header image and blanks the message. With
     * adaptive set, it samples one pixel of the drawable and uses it as the top color of a
     * gradient that fades to transparent. On any exception it falls back to the plain background
     * color.
     */
    public void applyBackgroundImage(boolean adaptive, Drawable backgroundDrawable) {
        patternView.clearPattern();

        // Background
        ((ImageView) contentView.findViewById(R.id.hopenImageView)).setImageDrawable(backgroundDrawable);

        if (messageView != null)
            messageView.setText("");

        try {
            if (adaptive) {
                // Bitmap.createBitmap throws when a size is 0 or less, as with drawables that
                // report -1, and the outer catch then handles it.
                Bitmap bitmap = Bitmap.createBitmap(backgroundDrawable.getIntrinsicWidth(), backgroundDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                backgroundDrawable.setBounds(0, 0, backgroundDrawable.getIntrinsicWidth(), backgroundDrawable.getIntrinsicHeight());
                backgroundDrawable.draw(canvas);
                canvas.save();


                int clr;
                try {
                    // Samples at a quarter of the width and height, e.g. (100, 200) for a 400x800
                    // bitmap.
                    clr = bitmap.getPixel(bitmap.getWidth() / 4, bitmap.getHeight() / 4);
                    // Pixels with alpha below 200 are treated as too transparent and replaced by
                    // the fixed fallback 0xFFFF8000.
                    if (Color.alpha(clr) < 200) clr = 0xFFFF8000;
                } catch (Exception e) {
                    clr = 0xFFFF8000;
                }
                int sum = Color.red(clr) + Color.green(clr) + Color.blue(clr);
                // The RGB sum runs from 0 to 765; near-white samples such as (240, 230, 220) = 690
                // and near-black samples below 100 are replaced by the fallback.
                if (sum > 665 || sum < 100) clr = 0xFFFF8000;
                int[] colors = {clr, Color.TRANSPARENT};

                GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
                contentView.findViewById(R.id.hopen_clr_hlder).setBackground(gradient);
                // Only a strongly red sample, e.g. (230, 40, 40), switches the forgot-pin text to
                // white.
                if (Color.red(clr) > 200 && Color.green(clr) < 90 && Color.blue(clr) < 90) ((TextView) contentView.findViewById(R.id.forgotpin)).setTextColor(Color.WHITE);
                setBackgroundColor(backgroundColor);

            } else {
                setBackgroundColor(backgroundColor);
            }
        } catch (Exception ignored) {
            setBackgroundColor(backgroundColor);
        }
        refreshColors();
    }

    /**
     * Applies the accent color to the message view and the
     * {@link MaterialLockView}.
     */
    public void refreshColors() {
        // Both views are looked up by the show variant and bindControls, so this must run after
        // them.
        messageView.setTextColor(accentColor);
        patternView.setCircleColor(accentColor);
    }

    /**
     * On a match it resets the entry and unlocks. Otherwise it shows the wrong state, vibrates for
     * 200ms if enabled, and clears the pattern after 200ms; it resets the entry in both cases.
     */
    public void checkPattern() {
        if (enteredPattern.equals(correctPattern)) {
            enteredPattern = "";
            callback.onUnlocked();
        } else {
            patternView.setDisplayMode(MaterialLockView.PatternDisplayMode.Wrong);
            boolean posted;
            try {
                if (vibrateOnError)
                    ((Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE)).vibrate(200);
                // The no-argument Handler posts to the looper of the calling thread.
                posted = new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        patternView.clearPattern();
                    }
                }, 200);
                // postDelayed returns false when the looper is quitting, so the pattern is cleared
                // at once instead.
                if (!posted) patternView.clearPattern();
            } catch (Exception ignored) {
                patternView.clearPattern();
            }
            enteredPattern = "";
        }
    }

    /**
     * lockType 2 keeps whatever background the layout gives the color holder.
     */
    public void applyDefaultGradient() {
        if (lockType != 2) {
            GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0xFFFF8000, Color.TRANSPARENT});
            contentView.findViewById(R.id.hopen_clr_hlder).setBackground(gradient);
        }
    }

    @Override
    public void showError() {
        // Needs fingerPrintView, which bindControls sets.
        fingerPrintView.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.errorpassword));
    }

    @Override
    public void onSuccess() {
        // A fingerprint match unlocks through the same callback as a correct pattern.
        callback.onUnlocked();
    }

    /**
     * Starts or restarts the fingerprint view, e.g. after stopFingerprint or after the plain
     * variant. The null check covers calls made before bindControls.
     */
    public void startFingerprint(FragmentActivity activity) {
        if (fingerPrintView != null && fingerprintEnabled)
            fingerPrintView.start(activity, this, accentColor);
    }

    public void stopFingerprint() {
        if (fingerPrintView != null)
            fingerPrintView.cancel();
    }

    /**
     * Sets an empty click listener on the parent, so clicks on it are
     * consumed while this view is shown.
     */
    public void blockParentClicks() {
        // The parent must be a LinearLayout; any other parent type throws ClassCastException in
        // the cast below.
        if (getParent() == null) return; // there may be no parent
        ((LinearLayout) getParent()).setOnClickListener(view -> {
            // do nothing
        });
    }

    /**
     * Only onPatternDetected acts; the other callbacks just pass to the base listener.
     */
    MaterialLockView.PatternListener patternListener =
            new MaterialLockView.PatternListener() {


                @Override
                public void onPatternStart() {
                    super.onPatternStart();
                }

                @Override
                public void onPatternCellAdded(List<MaterialLockView.PatternCell> pattern, String simplePattern) {
                    super.onPatternCellAdded(pattern, simplePattern);
                }

                @Override
                public void onPatternCleared() {
                    super.onPatternCleared();
                }

                @Override
                public void onPatternDetected(List<MaterialLockView.PatternCell> pattern, String simplePattern) {
                    // The pattern is stored before checkPattern because that method compares this
                    // field and then resets it to "".
                    enteredPattern = simplePattern;
                    checkPattern();
                    super.onPatternDetected(pattern, simplePattern);
                }
            };
}
