package g.app.gl.fingerprint;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;

/**
 * Runs one FingerprintManager session and forwards its outcomes to a FingerprintCallback. Help
 * messages are dropped.
 */
public class FingerprintAuthenticator extends FingerprintManager.AuthenticationCallback {
    // Context
    private Context context;
    // Callback
    private FingerprintCallback callback;
    // Cancellation
    private CancellationSignal cancellationSignal;

    FingerprintAuthenticator(Context context, FingerprintCallback callback) {
        //Get the context
        this.context = context;
        //Set the callback
        this.callback = callback;
    }

    /**
     * Cancel fingerprint authentication
     */
    public void cancel() {
        // Call the cancel signal
        if (cancellationSignal != null) {
            cancellationSignal.cancel();
            // Cleared so a second cancel() does nothing.
            cancellationSignal = null;
        }
    }

    /**
     * Start authentication request
     * @param fingerprintManager Fingerprint manager for when the fingerprint is identified
     * @param cryptoObject Crypto object for the request, may be null
     */
    public void authenticate(FingerprintManager fingerprintManager, FingerprintManager.CryptoObject cryptoObject) {
        //Permission has not been granted
        if (androidx.core.content.ContextCompat.checkSelfPermission(context, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
            // Returns without starting, and no callback fires, so the caller is never told.
            return;
        }
        //Initialise cancellation signal
        cancellationSignal = new CancellationSignal();
        //Run authentication request
        fingerprintManager.authenticate(cryptoObject, cancellationSignal, 0, this, null);
    }

    @Override
    public void onAuthenticationError(int errorCode, CharSequence errorMessage) {
        // All error codes are collapsed into one onError() with no details.
        callback.onError();
    }

    @Override
    public void onAuthenticationFailed() {
        callback.onFailed();
    }

    @Override
    public void onAuthenticationHelp(int helpCode, CharSequence helpMessage) {
    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        callback.onSucceeded();
    }

    /**
     * Provide callbacks for the authenticator
     */
    public interface FingerprintCallback
    {
        void onSucceeded();
        void onFailed();
        void onError();
    }
}
