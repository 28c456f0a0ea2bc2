/*
 * Shows a fingerprint icon and runs one fingerprint authentication, reporting the outcome to the
 * FingerPrintListener passed to start. start picks the path by API level. Below 23 it does
 * nothing. From 23 to 27 it drives the platform FingerprintManager through a
 * FingerprintAuthenticator, whose callbacks come back to this view. From 28 it shows an androidx
 * BiometricPrompt. Both paths turn their events into onSuccess, onFailed, onCancel or onError
 * calls on the stored listener, and cancel stops whichever path the same API check selects.
 */
package g.app.gl.fingerprint;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ImageView;

import androidx.biometric.BiometricPrompt;
import androidx.fragment.app.FragmentActivity;

import app.gl.launcher.R;
import app.gl.al.paths.MainThreadExecutor;

public class FingerPrintView extends ImageView implements FingerprintAuthenticator.FingerprintCallback {

    /**
     * Set only by start, so start must run before any authentication callback arrives; every relay
     * method dereferences it directly.
     */
    private FingerPrintListener callback;
    /**
     * Kept so cancel can stop the prompt on API 28 and up.
     */
    private BiometricPrompt biometricPrompt;
    /**
     * Kept so cancel can stop the FingerprintManager request on API 23 to 27.
     */
    private FingerprintAuthenticator fingerprintAuth;

    public FingerPrintView(Context context) {
        super(context);
    }

    public FingerPrintView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private String getString(int resourceID) {
        return getContext().getString(resourceID);
    }

    /**
     * Shows the biometric prompt for Android 9.0+
     */
    private void showBiometricPrompt(FragmentActivity activity) {
        biometricPrompt = new BiometricPrompt(activity, MainThreadExecutor.getInstance(),
                new BiometricPrompt.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationFailed() {
                        callback.onFailed();
                    }
                    @Override
                    public void onAuthenticationError(int errorCode, CharSequence errString) {
                        super.onAuthenticationError(errorCode, errString);
                        // Any error hides the icon, but only the codes tested below reach the
                        // listener; other codes, such as the negative button being pressed,
                        // produce no callback.
                        setVisibility(GONE);
                        if(errorCode==BiometricPrompt.ERROR_UNABLE_TO_PROCESS) {
                            callback.onFailed();
                        }
                        else if(errorCode==BiometricPrompt.ERROR_HW_UNAVAILABLE || errorCode ==BiometricPrompt.ERROR_LOCKOUT || errorCode==BiometricPrompt.ERROR_LOCKOUT_PERMANENT) {
                            callback.onCancel();
                        }
                    }
                    @Override
                    public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                        callback.onSuccess();
                    }
                });

        // Show biometric prompt
        BiometricPrompt.PromptInfo.Builder promptInfo = new BiometricPrompt.PromptInfo.Builder()
                .setTitle(getString(R.string.authenticate))
                .setSubtitle("")
                .setDescription("")
                .setNegativeButtonText(getString(R.string.alert_dia_name_cancel));
        final BiometricPrompt.PromptInfo fbBiometricPrompt = promptInfo.build();

        biometricPrompt.authenticate(fbBiometricPrompt);
    }

    private void startFingerprintListening() {
        Context context = getContext();
        FingerprintManager fingerprintManager = (FingerprintManager) context
                .getSystemService(Context.FINGERPRINT_SERVICE);
        // Without a manager or a detected sensor the method returns silently, leaving visibility
        // unchanged and the listener uncalled.
        if (fingerprintManager != null && fingerprintManager.isHardwareDetected()) {//if the manager's are supported on the device
            //Permission has not been granted
            if (androidx.core.content.ContextCompat.checkSelfPermission(context, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
                // A missing USE_FINGERPRINT permission is the only case reported through onError,
                // always with code 0 and a null message.
                callback.onError(0, null);
            } else {
                // No enrolled fingerprint also ends quietly, before the icon is made visible.
                if (!fingerprintManager.hasEnrolledFingerprints())     //User has not configured fingerprint
                    return;
                try {
                    // The icon is shown before the request starts; if creating or starting the
                    // request throws, it is hidden again.
                    setVisibility(VISIBLE);
                    //Initialise the fingerprint authenticator
                    fingerprintAuth = new FingerprintAuthenticator(context, this);
                    //Start the authentication request
                    fingerprintAuth.authenticate(fingerprintManager, null);
                } catch (Exception ignore) {
                    setVisibility(GONE);
                }
            }
        }
    }

    @Override
    public void onSucceeded() {
        callback.onSuccess();
    }

    public void start(FragmentActivity activity, FingerPrintListener callback, int color) {
        // Below API 23 the listener is not even stored, and cancel later falls to its else branch
        // where biometricPrompt is still null.
        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.M)
            return;
        this.callback = callback;
        //Set color for fingerprint icon
        setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        // API 23 to 27 uses FingerprintManager; 28 and up uses BiometricPrompt, which draws its
        // own dialog while this view is only made visible.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            startFingerprintListening();
        } else {
            setVisibility(VISIBLE);
            showBiometricPrompt(activity);
        }
    }

    /**
     * In this view onError is used only for the missing-permission case.
     */
    public interface FingerPrintListener {
        void onCancel();
        void onError(int errorCode, String errorMsg);
        void onFailed();
        void onSuccess();
    }

    @Override
    public void onFailed() {
        callback.onFailed();
    }

    /**
     * Any FingerprintManager error is passed on as onCancel, not onError.
     */
    @Override
    public void onError() {
        callback.onCancel();
    }
    //Stops a running authentication
    public void cancel()
    {
        // Uses the same API ranges as start, so it stops the request that start created.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            if (fingerprintAuth != null)
                fingerprintAuth.cancel();
        } else {
            if (biometricPrompt != null)
                biometricPrompt.cancelAuthentication();
        }
    }
}
