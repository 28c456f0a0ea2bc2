/*
 * Settings switch that only passes the layout context and attributes through to SwitchCompat.
 */
package g.app.gl.al.custom;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.SwitchCompat;

/**
 * The launcher's on/off switch in its settings layouts.
 */
public class MySwitch extends SwitchCompat {

    public MySwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
