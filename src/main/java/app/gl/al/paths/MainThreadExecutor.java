/*
 * Executor that posts each command to a Handler on the main looper, so commands run later on the
 * main thread in posting order; getInstance lazily creates one shared instance.
 */
package app.gl.al.paths;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

public class MainThreadExecutor implements Executor {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private static MainThreadExecutor instance;

    public static MainThreadExecutor getInstance() {
        if (instance == null) {
            instance = new MainThreadExecutor();
        }
        return instance;
    }

    @Override
    public void execute(Runnable command) {
        handler.post(command);
    }
}
