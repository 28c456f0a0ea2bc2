/*
 * Wraps a non-cancelable dialog showing only an indeterminate progress spinner; the constructor
 * builds it, show displays it, and dismiss cancels and drops it, after which show does nothing.
 */
package app.gl.launcher;

import android.app.Dialog;
import android.content.Context;
import android.widget.ProgressBar;

class LoadingDialog {
  private Dialog dialog;

  LoadingDialog(Context context) {
    createDialog(context);
  }

  private void createDialog(Context context) {
    if (dialog != null) {
      dialog.cancel();
    }
    dialog = null;
    dialog = new Dialog(context, R.style.CustomProgress);
    ProgressBar progressBar = new ProgressBar(context);
    progressBar.setIndeterminate(true);
    dialog.setContentView(progressBar);
    // The back key cannot close the dialog, so dismiss is the way to remove it.
    dialog.setCancelable(false);
  }

  void dismiss() {
    if (dialog != null) {
      dialog.cancel();
    }
    dialog = null;
  }

  void show() {
    if (dialog != null) {
      dialog.show();
    }
  }
}
