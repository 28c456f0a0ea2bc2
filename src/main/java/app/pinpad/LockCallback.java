/*
 * Callbacks a lock screen uses to report an unlock or a forgotten-PIN request.
 */
package app.pinpad;

public interface LockCallback {

    void onForgotPin();

    void onUnlocked();
}
