/*
 * Lets the user pick where the home-screen gesture area sits (top half, bottom half or a centred
 * fill band), how much it is inset vertically and horizontally, and a boolean switch, and previews
 * the choice live as padding on a sample view. Once the first layout has given that view a size,
 * loadSettings reads the stored choices and finds the option buttons by their tags. Each tap
 * handler stores the tapped view's tag, clears the highlight on its sibling buttons and calls
 * computePadding, which reapplies the padding and the highlights. On stop, changed values are
 * written back and the home callbacks are told.
 */
package app.gl.launcher;

import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import g.app.gl.al.custom.MySwitch;

public class GestureRegion extends AppCompatActivity {

	/**
	 * Option buttons are looked up inside this group by tag, and the tag strings double as the
	 * stored preference values.
	 */
	private ViewGroup hostView;
	/**
	 * Preview view: its padding shows the gesture area, and its on-screen size is the basis for
	 * every padding value.
	 */
	private ViewGroup dragView;

	private int viewHeight;
	private int viewWidth;

	private int paddingTop;
	private int paddingBottom;
	private int paddingLeft;
	private int paddingRight;

	private String position;
	private String verticalSize;
	private String horizontalSize;

	private TextView topButton;
	private TextView bottomButton;
	private TextView fillButton;

	private TextView noneVerticalButton;
	private TextView smallVerticalButton;
	private TextView mediumVerticalButton;
	private TextView largeVerticalButton;

	private TextView noneHorizontalButton;
	private TextView smallHorizontalButton;
	private TextView mediumHorizontalButton;

	private MySwitch gestureOnHomeSwitch;

	/**
	 * Used for top and bottom, where the vertical size is ignored by padding(). The container is
	 * dimmed to half alpha as well as disabled.
	 */
	private void setVerticalControlsEnabled(boolean enabled) {
		findViewById(R.id.control_vertical_size).setEnabled(enabled);
		findViewById(R.id.control_vertical_size).setAlpha(enabled ? 1f : 0.5f);
		noneVerticalButton.setEnabled(enabled);
		smallVerticalButton.setEnabled(enabled);
		mediumVerticalButton.setEnabled(enabled);
		largeVerticalButton.setEnabled(enabled);
	}

	/**
	 * Also clears the button's background, so disabling drops its highlight.
	 */
	private void setNoneHorizontalEnabled(boolean enabled) {
		noneHorizontalButton.setBackground(null);
		noneHorizontalButton.setAlpha(enabled ? 1f : 0.5f);
		noneHorizontalButton.setEnabled(enabled);
	}

	/**
	 * Caches the padding in fields before updateSelection, which applies them to the preview.
	 */
	private void computePadding() {
		Rect padding = padding(horizontalSize, position, verticalSize, viewWidth, viewHeight);
		paddingLeft = padding.left;
		paddingTop = padding.top;
		paddingRight = padding.right;
		paddingBottom = padding.bottom;
		updateSelection();
	}

	/** The padding the three choices leave in a view of viewWidth by viewHeight; home draws gestures inside it. */
	static Rect padding(String horizontalSize, String position, String verticalSize, int viewWidth, int viewHeight) {
		int paddingTop, paddingBottom, paddingLeft, paddingRight;

		// Any value other than the two named ones, including "mediumHorizontal", takes the widest
		// inset. Division happens before doubling, so a width of 1000 gives 125 for small and 250
		// for the default.
		switch (horizontalSize) {
		case "noneHorizontal":
			paddingLeft = paddingRight = 0;
			break;
		case "smallHorizontal":
			paddingLeft = paddingRight = viewWidth / 8;
			break;
		default:
			paddingLeft = paddingRight = (viewWidth / 8) * 2;
			break;
		}

		// Top and bottom each pad away half the height and ignore verticalSize. Any other
		// position, including "fill", uses the vertical size on both edges.
		switch (position) {
		case "top":
			paddingTop = 0;
			paddingBottom = viewHeight / 2;
			break;
		case "bottom":
			paddingTop = viewHeight / 2;
			paddingBottom = 0;
			break;
		default:

			switch (verticalSize) {
			case "noneVertical":
				paddingTop = paddingBottom = 0;
				break;
			case "smallVertical":
				paddingTop = paddingBottom = viewHeight / 8;
				break;
			case "mediumVertical":
				paddingTop = paddingBottom = (viewHeight / 8) * 2;
				break;
			default:
				// Large, or any unknown value: with a height of 1600, the top and bottom are 600
				// each, leaving a 400-pixel band in the middle.
				paddingTop = paddingBottom = (viewHeight / 8) * 3;
				break;
			}
			break;
		}

		return new Rect(paddingLeft, paddingTop, paddingRight, paddingBottom);
	}

	private void hideActionBar() {
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.hide();
		}
	}

	/**
	 * Must run after layout, because before that the visible rect is empty and every padding would
	 * be 0. onCreate calls it once from a one-shot layout listener.
	 */
	private void loadSettings() {
		// load old stuff
		Rect rect = new Rect();
		dragView.getGlobalVisibleRect(rect);

		viewHeight = rect.height();
		viewWidth = rect.width();

		position = LauncherState.prefs.getString("HOMEGESPOSITION", "fill");
		verticalSize = LauncherState.prefs.getString("HOMEGESVERTICALSIZE",
				"smallVertical");
		horizontalSize = LauncherState.prefs.getString("HOMEGESHORIZONTALSIZE",
				"smallHorizontal");

		topButton = (TextView) hostView.findViewWithTag("top");
		bottomButton = (TextView) hostView.findViewWithTag("bottom");
		fillButton = (TextView) hostView.findViewWithTag("fill");

		noneVerticalButton = (TextView) hostView.findViewWithTag("noneVertical");
		smallVerticalButton = (TextView) hostView.findViewWithTag("smallVertical");
		mediumVerticalButton = (TextView) hostView.findViewWithTag("mediumVertical");
		largeVerticalButton = (TextView) hostView.findViewWithTag("largeVertical");

		noneHorizontalButton = (TextView) hostView.findViewWithTag("noneHorizontal");
		smallHorizontalButton = (TextView) hostView.findViewWithTag("smallHorizontal");
		mediumHorizontalButton = (TextView) hostView.findViewWithTag("mediumHorizontal");

		gestureOnHomeSwitch = (MySwitch) findViewById(R.id.gesture_on_home_only);
		gestureOnHomeSwitch.setChecked(LauncherState.prefs.getBoolean(
				"HOMEGESONMAINHONLY", false));
		// Brings the controls into line with the stored position, as the tap handlers would: the
		// vertical size only counts for fill, and "none" horizontal is not offered in fill.
		if (!position.equals("fill")) {
			setVerticalControlsEnabled(false);
		} else {
			setNoneHorizontalEnabled(false);
		}

		computePadding();
	}

	/**
	 * Uses the same defaults as loadSettings, so values the user never touched still compare equal
	 * and nothing is written.
	 */
	private boolean hasSettingsChanged() {
		return !LauncherState.prefs.getString("HOMEGESPOSITION", "fill").equals(position) ||
				!LauncherState.prefs.getString("HOMEGESVERTICALSIZE","smallVertical").equals(verticalSize) ||
				!LauncherState.prefs.getString("HOMEGESHORIZONTALSIZE", "smallHorizontal").equals(horizontalSize) ||
				LauncherState.prefs.getBoolean("HOMEGESONMAINHONLY", false) != gestureOnHomeSwitch.isChecked();
	}

	/**
	 * commit writes synchronously, so the new values are already stored when onStop notifies the
	 * home callbacks straight after.
	 */
	private void saveSettings() {

		// save the new value
		LauncherState.prefs.edit()
                .putString("HOMEGESPOSITION", position)
                .putString("HOMEGESVERTICALSIZE", verticalSize)
                .putString("HOMEGESHORIZONTALSIZE",horizontalSize)
                .putBoolean("HOMEGESONMAINHONLY", gestureOnHomeSwitch.isChecked())
                .commit();
	}

	/**
	 * Only highlights the current choices. Clearing the other buttons is up to the tap handler
	 * that ran before it.
	 */
	private void updateSelection() {
		hostView.findViewWithTag(verticalSize).setBackgroundResource(
				R.drawable.checker_alternate);
		hostView.findViewWithTag(horizontalSize).setBackgroundResource(
				R.drawable.checker_alternate);
		hostView.findViewWithTag(position).setBackgroundResource(
				R.drawable.checker_alternate);
		dragView.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
	}

	/**
	 * Top and bottom share this setup: "none" horizontal becomes available again and the vertical
	 * controls are turned off.
	 */
	public void bottomPosition(View view) {
		position = (String) view.getTag();
		topButton.setBackground(null);
		fillButton.setBackground(null);
		setNoneHorizontalEnabled(true);
		setVerticalControlsEnabled(false);
		computePadding();
	}

	public void fillPosition(View view) {
		position = (String) view.getTag();
		bottomButton.setBackground(null);
		topButton.setBackground(null);
		setVerticalControlsEnabled(true);
		setNoneHorizontalEnabled(false);
		// "none" horizontal cannot be chosen in fill mode, so a stored "none" is moved to small
		// before the padding is recomputed.
		if (horizontalSize.equals("noneHorizontal")) {
			horizontalSize = "smallHorizontal";
		}
		computePadding();
	}

	/**
	 * Only flips the switch state. The value is read and saved in onStop.
	 */
	public void gestureOnHomeOnly(View view) {
		gestureOnHomeSwitch.setChecked(!gestureOnHomeSwitch.isChecked());
	}

	public void largeVertical(View view) {
		verticalSize = (String) view.getTag();
		smallVerticalButton.setBackground(null);
		mediumVerticalButton.setBackground(null);
		noneVerticalButton.setBackground(null);
		computePadding();
	}

	public void mediumHorizontal(View view) {
		horizontalSize = (String) view.getTag();
		smallHorizontalButton.setBackground(null);
		noneHorizontalButton.setBackground(null);
		computePadding();
	}

	public void mediumVertical(View view) {
		verticalSize = (String) view.getTag();
		smallVerticalButton.setBackground(null);
		noneVerticalButton.setBackground(null);
		largeVerticalButton.setBackground(null);
		computePadding();
	}

	public void noneHorizontal(View view) {
		horizontalSize = (String) view.getTag();
		smallHorizontalButton.setBackground(null);
		mediumHorizontalButton.setBackground(null);
		computePadding();
	}

	public void noneVertical(View view) {
		verticalSize = (String) view.getTag();
		smallVerticalButton.setBackground(null);
		mediumVerticalButton.setBackground(null);
		largeVerticalButton.setBackground(null);
		computePadding();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate so the views inflated later pick it up.
		setTheme(ThemeUtils.currentThemeStyle());
		super.onCreate(savedInstanceState);
		hideActionBar();
		setContentView(R.layout.gesture_region);

		dragView = (ViewGroup) findViewById(R.id.drag_view_host);
		hostView = (ViewGroup) findViewById(R.id.host);

		findViewById(R.id.control_position).setBackgroundResource(
				ThemeUtils.aboutIconRes());
		findViewById(R.id.control_vertical_size).setBackgroundResource(
				ThemeUtils.aboutIconRes());
		findViewById(R.id.control_horizontal_size)
				.setBackgroundResource(
						ThemeUtils.aboutIconRes());

		// Waits for the first layout so the preview has real dimensions, then removes itself so
		// the settings load only once.
		dragView.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						loadSettings();
						dragView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					}
				});
	}

	@Override
	protected void onStop() {
		
		// If settings were changed, update homeCallbacks
		if (hasSettingsChanged()) {
			saveSettings();
			LauncherState.homeCallbacks.onGestureRegionChanged();
		}

		super.onStop();
	}

	public void smallHorizontal(View view) {
		horizontalSize = (String) view.getTag();
		mediumHorizontalButton.setBackground(null);
		noneHorizontalButton.setBackground(null);
		computePadding();
	}

	public void smallVertical(View view) {
		verticalSize = (String) view.getTag();
		noneVerticalButton.setBackground(null);
		mediumVerticalButton.setBackground(null);
		largeVerticalButton.setBackground(null);
		computePadding();
	}

	public void topPosition(View view) {
		position = (String) view.getTag();
		bottomButton.setBackground(null);
		fillButton.setBackground(null);
		setNoneHorizontalEnabled(true);
		setVerticalControlsEnabled(false);
		computePadding();
	}
}
