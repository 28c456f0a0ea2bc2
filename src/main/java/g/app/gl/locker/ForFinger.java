/*
 * Tells Passwordservice.stateListener, if set, about a state change with true, an empty package
 * and false, then finishes without showing anything.
 */
package g.app.gl.locker;

import android.app.Activity;
import android.os.Bundle;

public class ForFinger extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Passwordservice.stateListener != null)
            Passwordservice.stateListener.onStateChanged(true,"", false);
        finish();
    }

}
