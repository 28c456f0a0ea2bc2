/*
 * Persists a gesture size as an int and edits it with a seek bar inside a custom row layout.
 * Binding sizes a preview image to twice the value and sets the bar's range to 15 dp in pixels. It
 * shows the value as a percentage of that range. Dragging only updates the preview and the text;
 * the value is saved when the touch ends.
 */
package g.app.gl.al.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import app.gl.launcher.R;

public class GestureSizeSeekBar extends Preference {
    private int gestureSize;
    public GestureSizeSeekBar(Context context, AttributeSet attrs){
        super(context, attrs);
        setLayoutResource(R.layout.gesture_size_skbar);
    }
    private int dpToPx(Context context, int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /**
     * Tapping the row does nothing; only the bar changes the value.
     */
    @Override
    protected void onClick() {

    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {

        return a.getInteger(index, 0);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        final TextView summary = (TextView) holder.findViewById(R.id.gesture_size_summary);
        final SeekBar bar = (SeekBar) holder.findViewById(R.id.gesture_size_skbar);
        final ImageView img = (ImageView) holder.findViewById(R.id.gesture_size_img);
        final View imgHost = holder.findViewById(R.id.gesture_size_img_host);
        // The value is in pixels, limited to 15 dp, and the preview host is a square 10 dp larger.
        // At density 2 the maximum is 30 and the host 50. A value of 15 gives a 30-pixel preview
        // and 50 percent.
        final int maxSz = dpToPx(holder.itemView.getContext(), 15);
        LinearLayout.LayoutParams imgHostParams = (LinearLayout.LayoutParams) imgHost.getLayoutParams();
        imgHostParams.height =  maxSz + dpToPx(holder.itemView.getContext(), 10);
        imgHostParams.width = imgHostParams.height;
        imgHost.setLayoutParams(imgHostParams);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) img.getLayoutParams();
        params.width = gestureSize*2;
        params.height = gestureSize*2;
        img.setLayoutParams(params);
        bar.setProgress(gestureSize);
        // Integer division truncates the percentage; 7 of 30 shows 23.
        summary.setText(String.format(holder.itemView.getContext().getString(R.string.size_of_gesture), gestureSize*100/maxSz));
        bar.setMax(maxSz);
        // The listener is attached after setProgress, so binding itself does not run
        // onProgressChanged. It reuses the same params object to resize the preview.
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                summary.setText(String.format(seekBar.getContext().getString(R.string.size_of_gesture), progress*100/maxSz));
                params.width = progress*2;
                params.height = progress*2;
                img.setLayoutParams(params);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Only the position at release is persisted; notifyChanged then rebinds the row
                // with it.
                gestureSize = seekBar.getProgress();
                persistInt(gestureSize);
                notifyChanged();
            }
        });
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        if (restoreValue){
            gestureSize = getPersistedInt(gestureSize);
        }else {
            gestureSize = (int) defaultValue;
            persistInt(gestureSize);
        }
    }
}
