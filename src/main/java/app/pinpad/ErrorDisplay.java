/*
 * Links fingerprint cancels to a view's error display: each default method forwards to the other,
 * so an implementation overrides at least one of them.
 */
package app.pinpad;

import g.app.gl.fingerprint.FingerPrintView;

/**
 * A lock view that shows a fingerprint error. A fingerprint cancel shows the error, so a view
 * overrides either one.
 */
public interface ErrorDisplay extends FingerPrintView.FingerPrintListener {

    default void showError() {
        onCancel();
    }

    @Override
    default void onCancel() {
        showError();
    }
}
