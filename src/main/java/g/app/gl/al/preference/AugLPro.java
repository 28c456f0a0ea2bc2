/*
 * Settings entry whose tap builds an UpgradeDialog from the context stored at construction; it
 * holds no value of its own.
 */
package g.app.gl.al.preference;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.Preference;

import app.gl.launcher.UpgradeDialog;

public class AugLPro extends Preference{
    /**
     * Kept because onClick() needs a context to build the UpgradeDialog. A new dialog is built on each
     * call.
     */
    private Context context;

    public AugLPro(Context context) {
        super(context);
        this.context = context;
    }

    public AugLPro(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public AugLPro(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
    }

    public AugLPro(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.context = context;
    }

    @Override
    protected void onClick() {
        // Nothing is persisted and no change listener runs; the dialog receives only the context.
        new UpgradeDialog(context);
    }
    
}
